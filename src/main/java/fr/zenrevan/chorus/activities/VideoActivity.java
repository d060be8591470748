/*
 * Plays a video from the URL extra with standard media controls, hiding the progress indicator
 * once the player is prepared. If playback reports an error and an alternative URL was given, it
 * switches to that URL once. A second error, or an error with no alternative, shows a toast and
 * finishes. Playback pauses when the activity pauses.
 */
package fr.zenrevan.chorus.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import fr.zenrevan.chorus.R;

/**
 * Default activity used to play video.
 */
public class VideoActivity extends BaseActivity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	/**
	 * Constant used to retrieve/store movie's URL in Bundle.
	 */
	public static final String URL_KEY = "movie_key";
	public static final String ALTERNATIVE_URL_KEY = "alternative_movie_key";

	private VideoView mVideoView;
	private Uri mAlternativeUri;
	/**
	 * Set on the first error so the alternative URL is tried at most one time.
	 */
	private boolean mAlternativeUrlTested;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Bundle extras = getIntent().getExtras();
		if(extras == null || extras.getString(URL_KEY) == null){
			throw new IllegalArgumentException("A URL has to be passed in parameter of VideoActivity");
		}

		// The alternative URL is optional; without it the first playback error ends the activity.
		if (extras.getString(ALTERNATIVE_URL_KEY) != null) {
			mAlternativeUri = Uri.parse(extras.getString(ALTERNATIVE_URL_KEY));
		}

		setContentView(R.layout.activity_video);
		mVideoView = (VideoView) findViewById(R.id.video_view);
		Uri uri = null;

		try {
			uri = Uri.parse(extras.getString(URL_KEY));
		} catch (Exception e) {
			Toast.makeText(this, R.string.unavailable_video, Toast.LENGTH_SHORT).show();
			finish();
		}

		mVideoView.setVideoURI(uri);

		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		findViewById(android.R.id.progress).setVisibility(View.GONE);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mAlternativeUri != null && !mAlternativeUrlTested) {
			mAlternativeUrlTested = true;
			mVideoView.setVideoURI(mAlternativeUri);
			mVideoView.start();
		} else {
			Toast.makeText(this, R.string.unavailable_video, Toast.LENGTH_SHORT).show();
			finish();
		}
		// Returning true marks the error as handled, so VideoView shows no error dialog of its
		// own.
		return true;
	}

}
