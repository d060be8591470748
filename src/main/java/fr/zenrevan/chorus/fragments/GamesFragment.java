/*
 * Lists game highlights as image tiles and opens the chosen game's link in a web view activity.
 * initGui builds one bordered tile for each highlight that has a portfolio image and stores the
 * highlight in the tile's tag, and onClick passes it to launchGame. launchGame fetches the session
 * user, appends the user's id to the link on a worker thread, and starts WebViewActivity on the UI
 * thread. A non-cancelable ProgressDialogFragment, found through a shared tag, is shown when the
 * user lookup fails and is removed through dismissLoadingDialog.
 */
package fr.zenrevan.chorus.fragments;

import android.app.Activity;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragmentWithDefaultTopBarre;
import fr.zenrevan.chorus.activities.WebViewActivity;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.HighLight;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.chorus.views.ResizableImageView;

import java.util.List;

/**
 * This fragment shows the list of available games and launches them in a web view
 */
public class GamesFragment extends AbstractFragmentWithDefaultTopBarre implements View.OnClickListener {

    private static final int GAMES_RESULT = 64084;
    private ViewGroup mGamesContainer;
    /**
     * Highlight relaunched by onActivityResult when the GAMES_RESULT request returns OK.
     */
    private HighLight pendingHighLight;
    /**
     * Shared by showLoadingDialog and dismissLoadingDialog so both find the same dialog fragment.
     */
    static final String LOADING_DIALOG_TAG = "progress_dialog";


    public static void launchGame(final HighLight mHighLight, final FragmentActivity mContext) {

        // If the user lookup fails, the page is still tagged and the loading dialog is shown, then
        // dismissed by the error consumer.
        App.getApplication().getSessionManager().getUser().doOnError(throwable -> {
            AnalyticsUtils.getInstance().tag(
                    AnalyticsUtils.KLATPage.KLATPage_Jeux_concours_TITLE,
                    AnalyticsUtils.buildParam("TITLE",mHighLight.getTitle()));
            GamesFragment.showLoadingDialog(mContext);
        }).subscribe(user -> {
            // On success the page is tagged with the game's title before the link is built.
            AnalyticsUtils.getInstance().tag(
                    AnalyticsUtils.KLATPage.KLATPage_Jeux_concours_TITLE,
                    AnalyticsUtils.buildParam("TITLE",mHighLight.getTitle()));
            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    User mTempUser = user;
                    final String link;
                    final String userID;
                    // A null user or a user without an id leaves the link as it is; otherwise
                    // user_id is appended to the existing query, so a link whose query is a=1
                    // becomes a=1&user_id=<id>.
                    if (mTempUser != null) {
                        userID = mTempUser.getUserID();
                    } else {
                        userID = null;
                    }
                    Uri.Builder uriBuilder = Uri.parse(mHighLight.getLinkUrl()).buildUpon();
                    if (userID != null) {
                        uriBuilder.appendQueryParameter("user_id", userID);
                    }
                    link = uriBuilder.toString();
                    // Starting an activity and running fragment transactions belong on the UI
                    // thread, so the built link is posted back there.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(mContext, WebViewActivity.class);
                            intent.putExtra("url", link);
                            mContext.startActivity(intent);
                            // Removes the loading dialog if one is attached; when none was shown,
                            // dismissLoadingDialog commits nothing.
                            GamesFragment.dismissLoadingDialog(mContext);
                        }
                    });
                }
            });
            mThread.start();
        }, throwable -> {
            // show() in doOnError only commits its transaction, so pending transactions are run
            // first; that makes the new dialog findable by its tag before it is removed.
            mContext.getSupportFragmentManager().executePendingTransactions();
            GamesFragment.dismissLoadingDialog(mContext);
        });
    }

    public static void showLoadingDialog(FragmentActivity mContext) {
        // The old dialog is removed and the new one added in one transaction, so at most one
        // dialog with this tag stays attached.
        FragmentTransaction ft = mContext.getSupportFragmentManager().beginTransaction();
        Fragment prev = mContext.getSupportFragmentManager().findFragmentByTag(LOADING_DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ProgressDialogFragment newFragment = new ProgressDialogFragment();
        newFragment.show(ft, LOADING_DIALOG_TAG);
    }

    public static void dismissLoadingDialog(FragmentActivity mContext) {
        FragmentTransaction ft = mContext.getSupportFragmentManager().beginTransaction();
        Fragment prev = mContext.getSupportFragmentManager().findFragmentByTag(LOADING_DIALOG_TAG);
        if (prev != null) {
            // The transaction is committed only when a dialog was found; otherwise it is dropped
            // without a commit.
            ft.remove(prev);
            ft.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_games, container, false);
        mGamesContainer = (ViewGroup) v.findViewById(R.id.games_container);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Games are loaded only when a center is stored; with no center the container stays empty.
        if (SharedPreferencesStorage.getCenter() != null) {
            initGui(DataHandler.getInstance().loadHighLightsList(
                    DataHandler.HighLightsListType.GAMES));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each attach records one page view.
        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Jeux_concours, null);
    }

    private void initGui(List<HighLight> list) {
        Context ctx = mGamesContainer.getContext();
        for (HighLight mHighLight : list) {
            // Highlights without a portfolio image get no tile at all.
            if (mHighLight.getPortFolioImageUrl() == null) {
                continue;
            }
            final String url = mHighLight.getPortFolioImageUrl();
            FrameLayout frameLayout = new FrameLayout(ctx);
            // Each tile stacks a centered spinner under a full-width image, with the border drawn
            // as a foreground above both.
            frameLayout.setForeground(getResources().getDrawable(R.drawable.bkg_border));
            final ProgressBar progressBar = new ProgressBar(ctx);
            progressBar.setIndeterminate(true);
            FrameLayout.LayoutParams progressBarParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            progressBarParams.gravity = Gravity.CENTER;
            frameLayout.addView(progressBar, progressBarParams);

            final ResizableImageView imageView = new ResizableImageView(ctx);
            FrameLayout.LayoutParams imageViewParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            imageViewParams.gravity = Gravity.CENTER;
            frameLayout.addView(imageView, imageViewParams);
            // The spinner hides whether loading succeeds or fails; only a successful load gives
            // the image a white background.
            ImageLoader.getInstance().displayImage(url, imageView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageView.setBackgroundColor(Color.WHITE);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            frameLayout.setOnClickListener(this);
            // The tag is how onClick gets back the highlight for this tile.
            frameLayout.setTag(mHighLight);
            LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            int defaultMargin = getResources().getDimensionPixelSize(R.dimen.default_margin);
            // Integer halving: a default margin of 16 px gives 8 px above and below, so
            // neighboring tiles end up 16 px apart; 15 px would give 7.
            int partialMargin = defaultMargin / 2;
            frameLayoutParams.setMargins(defaultMargin, partialMargin, defaultMargin, partialMargin);
            mGamesContainer.addView(frameLayout, frameLayoutParams);
        }
    }

    @Override
    public void onClick(View v) {
        // A click that arrives while detached is ignored, since launchGame needs a
        // FragmentActivity.
        if (getActivity() != null) {
            launchGame((HighLight) v.getTag(), getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for GAMES_RESULT relaunches the pending game; every other result goes
        // to the superclass.
        if (requestCode == GAMES_RESULT && resultCode == Activity.RESULT_OK) {
            launchGame(pendingHighLight, getActivity());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static class ProgressDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setMessage(getString(R.string.recup_connexion_info));
            progress.setIndeterminate(true);
            // Not cancelable, so the dialog stays until dismissLoadingDialog removes it.
            setCancelable(false);
            return progress;
        }
    }

}
