/*
 * Builds one ViewPager page per IViewPageable item: a FrameLayout holding a centered spinner under
 * a full-size image fetched by ImageLoader. Pages whose item has a non-empty link get a border and
 * open that link on tap. onClick passes the tagged item to startHighLight, which fetches the
 * session user, appends the user's id to the link, opens it in WebViewActivity on the UI thread
 * and logs an analytics event. The static helpers show and remove a blocking progress dialog under
 * one fragment tag.
 */
package fr.zenrevan.chorus.adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.WebViewActivity;
import fr.zenrevan.chorus.interfaces.IViewPageable;
import fr.zenrevan.chorus.model.HighLight;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter implements View.OnClickListener {
    /**
     * Shared by the show and dismiss helpers so that both find the same fragment.
     */
    static final String LOADING_DIALOG_TAG = "progress_dialog";
    private final Context mContext;
    private final List<? extends IViewPageable> mImagesList;

    /**
     * Needs the session user first. If getting the user fails, the loading dialog is dismissed and
     * the error goes to an empty consumer. The URL is built on a new thread, the activity start is
     * posted back to the UI thread, and the analytics tag runs on the background thread.
     */
    public static void startHighLight(HighLight highLight, FragmentActivity fragmentActivity){
        App.getApplication().getSessionManager().getUser()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError((error) -> {
                    dismissLoadingDialog(fragmentActivity);
                })
                .subscribe(user -> {
                    new Thread(() -> {
                        String userId = user != null ? user.getUserID() : null;
                        // Appends to any existing query: a link ending in ?a=1 with user id 42
                        // becomes ?a=1&user_id=42. With no user, the link is used unchanged.
                        Uri.Builder builder = Uri.parse(highLight.getLinkUrl()).buildUpon();
                        if (userId != null) {
                            builder.appendQueryParameter("user_id", userId);

                        }

                        String url = builder.toString();

                        // startActivity runs on the UI thread, so the call is posted from the
                        // worker thread.
                        fragmentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                Intent intent = new Intent(fragmentActivity, WebViewActivity.class);
                                intent.putExtra("url", url);
                                fragmentActivity.startActivity(intent);
                            }
                        });

                        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Slider_home_TITLE, AnalyticsUtils.buildParam("TITLE", highLight.getTitle()));
                    }).start();
                }, error -> {
                });
    }

    /**
     * Removes any dialog already under the tag in the same transaction, so at most one loading
     * dialog is attached. show commits the transaction.
     */
    public static void showLoadingDialog(FragmentActivity fragmentActivity){
        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = fragmentActivity.getSupportFragmentManager().findFragmentByTag(LOADING_DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment newFragment = new ProgressDialogFragment();
        newFragment.show(ft, LOADING_DIALOG_TAG);
    }

    /**
     * Commits only when a dialog was found, so calling this with none showing does nothing.
     */
    public static void dismissLoadingDialog(FragmentActivity fragmentActivity){
        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = fragmentActivity.getSupportFragmentManager().findFragmentByTag(LOADING_DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }
    }

    public static class ProgressDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.recup_connexion_info));
            dialog.setIndeterminate(true);
            // Not cancelable, so the dialog stays until dismissLoadingDialog removes it.
            setCancelable(false);
            return dialog;
        }
    }



    /**
     * Both arguments are required; a null argument throws here rather than later in getCount or
     * instantiateItem.
     */
    public ImagePagerAdapter(Context context, List<? extends IViewPageable> imagesList) {
        if (context == null || imagesList == null) {
            throw new NullPointerException();
        }

        mContext = context;
        mImagesList = imagesList;
    }

    @Override
    public int getCount() {
        return mImagesList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout layout = new FrameLayout(mContext);

        // Added before the image view, so the image is drawn over the spinner once loaded.
        final ProgressBar progressBar = new ProgressBar(mContext);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        layout.addView(progressBar, lp);

        final ImageView imageView = new ImageView(mContext);
        {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            layout.addView(imageView, layoutParams);
        }
        ImageLoader.getInstance().displayImage(mImagesList.get(position).getPortFolioImageUrl(), imageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The background turns white only on success; on failure the spinner is hidden and
                // the page stays empty.
                imageView.setBackgroundColor(Color.WHITE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.GONE);
            }
        });

        // Only items with a non-empty link are clickable, and their tag is the item itself, read
        // back in onClick.
        if (mImagesList.get(position).getLinkUrl() != null && !mImagesList.get(position).getLinkUrl().equals("")) {
            layout.setTag((mImagesList.get(position)));
            layout.setForeground(layout.getContext().getResources().getDrawable(R.drawable.bkg_border));
            layout.setOnClickListener(this);
        }

        container.addView(layout);

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page object is the layout returned by instantiateItem, which isViewFromObject
        // compares by identity.
        container.removeView((ViewGroup) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public void onClick(View v) {
        // The tag must be a HighLight and the view's context a FragmentActivity, or the casts
        // throw ClassCastException.
        HighLight highLight = (HighLight) v.getTag();

        startHighLight(highLight, (FragmentActivity) v.getContext());


    }
}
