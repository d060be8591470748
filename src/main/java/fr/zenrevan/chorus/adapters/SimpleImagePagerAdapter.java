/*
 * Pages a list of image URL strings in a ViewPager. Each page is a FrameLayout with a centered
 * spinner under a full-size image loaded by ImageLoader, and pages have no click handling. Static
 * helpers show and remove a non-cancelable progress dialog kept under one fragment tag, so at most
 * one is attached at a time.
 */
package fr.zenrevan.chorus.adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import fr.zenrevan.chorus.R;

import java.util.List;

public class SimpleImagePagerAdapter extends PagerAdapter implements View.OnClickListener {
    /**
     * The show and dismiss helpers both look the fragment up by this tag.
     */
    static final String LOADING_DIALOG_TAG = "progress_dialog";
    private final Context mContext;
    private final List<String> mImagesList;

    public static class ProgressDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.recup_connexion_info));
            dialog.setIndeterminate(true);
            // Back presses and outside taps do not close the dialog; only dismissLoadingDialog
            // removes it.
            setCancelable(false);
            return dialog;
        }
    }



    /**
     * Null arguments throw at once. The list is held by reference, so getCount reads its current
     * size.
     */
    public SimpleImagePagerAdapter(Context context, List<String> imagesList) {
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

        final ProgressBar progressBar = new ProgressBar(mContext);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        // The spinner is added first, so the image view added later lies above it.
        layout.addView(progressBar, lp);

        final ImageView imageView = new ImageView(mContext);
        {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            layout.addView(imageView, layoutParams);
        }
        // Each string is passed straight to ImageLoader as the image URI.
        ImageLoader.getInstance().displayImage(mImagesList.get(position), imageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The white background appears only after a successful load; a failed load just
                // hides the spinner.
                imageView.setBackgroundColor(Color.WHITE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.GONE);
            }
        });


        // The same layout is both added to the pager and returned as the page key.
        container.addView(layout);

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page layout created by instantiateItem.
        container.removeView((ViewGroup) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The identity check works because the page key is the view itself.
        return view == object;
    }


    /**
     * Clears any dialog already under the tag in the same transaction before showing a new one;
     * show commits the transaction.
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
     * Commits only when a dialog is present, so extra calls do nothing.
     */
    public static void dismissLoadingDialog(FragmentActivity fragmentActivity){
        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = fragmentActivity.getSupportFragmentManager().findFragmentByTag(LOADING_DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }
    }

    @Override
    public void onClick(View v) {
    }
}
