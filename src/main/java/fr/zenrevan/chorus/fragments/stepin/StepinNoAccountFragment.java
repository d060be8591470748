/*
 * Introduces the Step-in app: it plays a bundled video, lists numbered instruction texts, and
 * offers a button that opens the app through the host callback when the app is installed, or else
 * opens its store listing. Two of the texts embed a welcome promo code and a step count. These
 * start as placeholder strings, and loadData replaces them from the session user's Step-in
 * configuration before refreshText rewrites those texts. Unlike the other Step-in screens, the
 * host callback is optional here.
 */
package fr.zenrevan.chorus.fragments.stepin;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragment;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.fragments.HomeFragment;
import fr.zenrevan.chorus.network.RxException;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class StepinNoAccountFragment extends AbstractFragment implements View.OnFocusChangeListener {

    private HomeFragment.StepinCallback stepinCallback;
    /**
     * Placeholders rendered on first layout; loadData overwrites both, with "ERROR" when the
     * configuration is empty.
     */
    String welcomePromoCode = "Loading..";
    String welcomeSteps = "Loading...";
    private TextView bottomText2;
    private TextView point2;
    private VideoView videoView;
    /**
     * Lets onFocusChange redirect focus to the logo only once.
     */
    private boolean firstFocusOnVideo = true;
    private ImageView logo;

    public StepinNoAccountFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // No exception when the host lacks the callback; the download click then does nothing if
        // the app is installed.
        if(context instanceof HomeFragment.StepinCallback) {
            stepinCallback = (HomeFragment.StepinCallback) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_stepin_no_account, container, false);
        view.setOnFocusChangeListener(this);

        ((TextView) view.findViewById(R.id.text_header)).setText(Html.fromHtml(getString(R.string.comment_faire)));
        ((TextView) view.findViewById(R.id.stepin_bottom_text)).setText(Html.fromHtml(getString(R.string.stepin_bottom_text)));

        bottomText2 = (TextView) view.findViewById(R.id.stepin_bottom_text2);
        bottomText2.setText(Html.fromHtml(String.format(getString(R.string.stepin_bottom_text2), welcomePromoCode)));

        final ImageView playImageView = (ImageView) view.findViewById(R.id.play_image_view);

        videoView = (VideoView) view.findViewById(R.id.player);
        // Builds an android.resource URI from the package name and the raw resource id of the
        // bundled video.
        String videoTestPath = "android.resource://" + getActivity().getPackageName() + "/" + R.raw.stepin_video;
        videoView.setFocusable(false);
        videoView.setVideoURI(Uri.parse(videoTestPath));
        // One listener for both the container and the play icon: it toggles between play and
        // pause, and the icon is visible only while the video is paused.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playImageView.setVisibility(View.VISIBLE);
                } else {
                    videoView.start();
                    playImageView.setVisibility(View.GONE);
                }
            }
        };

        view.findViewById(R.id.player_container).setOnClickListener(onClickListener);
        playImageView.setOnClickListener(onClickListener);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // When playback ends, the video goes back to 100 ms, pauses and shows the play
                // icon again, matching the state it had before the first start.
                videoView.seekTo(100);
                videoView.pause();
                playImageView.setVisibility(View.VISIBLE);
            }
        });
        // Positions the video at 100 ms before any playback.
        videoView.seekTo(100);

        TextView point1 = (TextView) view.findViewById(R.id.text1);
        point2 = (TextView) view.findViewById(R.id.text2);
        TextView point3 = (TextView) view.findViewById(R.id.text3);
        TextView point4 = (TextView) view.findViewById(R.id.text4);
        TextView point5 = (TextView) view.findViewById(R.id.text5);

        point1.setText(Html.fromHtml(getString(R.string.stepin_point_1)));
        point2.setText(Html.fromHtml(String.format(getString(R.string.stepin_point_2), welcomeSteps, welcomePromoCode)));
        // Inserts the stored center's title in upper case.
        point3.setText(Html.fromHtml(getString(R.string.stepin_point_3, SharedPreferencesStorage.getCenter().getTitle().toUpperCase())));
        point4.setText(Html.fromHtml(getString(R.string.stepin_point_4)));
        point5.setText(Html.fromHtml(getString(R.string.stepin_point_5)));

        Button downloadBtn = (Button) view.findViewById(R.id.download_stepin_button);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(hasStepinApp()) {
                    if(stepinCallback != null) {
                        stepinCallback.onStartStepinApplication(StepinFragment.STEPIN_APP_STORES_LIST);
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.cosm.stepin"));
                    startActivity(intent);
                }

            }
        });
        logo = ((ImageView)view.findViewById(R.id.top_logo));
        // Must follow the assignments of point2 and bottomText2, because the result handler calls
        // refreshText, which writes both.
        loadData();
        return view;
    }

    private void refreshText() {
        // Re-renders the two texts that embed the welcome values, using the same format strings as
        // onCreateView.
        point2.setText(Html.fromHtml(String.format(getString(R.string.stepin_point_2), welcomeSteps, welcomePromoCode)));
        bottomText2.setText(Html.fromHtml(String.format(getString(R.string.stepin_bottom_text2), welcomePromoCode)));
    }

    private void loadData() {

        // Bound to the lifecycle and observed on the main thread because the handler updates
        // views.
        App.getApplication().getSessionManager().getUser()
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    // An empty configuration puts "ERROR" into both texts instead of the
                    // placeholders.
                    if(!user.getStepinData().getStepinConfiguration().isEmpty()) {
                        welcomePromoCode = user.getStepinData().getStepinConfiguration().getPromoCode();
                        welcomeSteps = user.getStepinData().getStepinConfiguration().getStepsNumber();
                    } else {
                        welcomeSteps = "ERROR";
                        welcomePromoCode = "ERROR";
                    }
                    refreshText();
                }, RxException::propagate);
    }


    private boolean hasStepinApp() {
        return App.getApplication().isStepinInstalledOnDevice();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The flag is cleared on the first match, so the redirect to the logo happens at most once
        // per fragment instance.
        if(firstFocusOnVideo && view.equals(videoView) && hasFocus) {
            firstFocusOnVideo = false;
            logo.requestFocus();
        }
    }
}
