/*
 * Shows a detail screen for one movie passed in as a parcelable extra. onCreate reads the Movie
 * and binds every view field, then initGui fills the sections in a fixed order: information,
 * schedules, synopsis, trailer and actors gallery. Each section is filled when its data is present
 * and hidden when it is not. Trailer playback goes through the static startTrailer, which opens
 * VideoActivity with the trailer under the same MOVIE_KEY. The screen also tags an analytics page
 * view and supplies a custom action bar whose back action ends in onBackPressed.
 */
package fr.zenrevan.chorus.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractCustomActionBar;
import fr.zenrevan.chorus.abstracts.CustomActionBar;
import fr.zenrevan.chorus.model.Movie;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Display the movie information.
 */
public class MovieActivity extends BaseActivity implements CustomActionBar, View.OnClickListener {

    /**
     * Extra key used twice: the incoming Movie parcelable is read under it, and startTrailer sends
     * the trailer value to VideoActivity under it.
     */
    public static final String MOVIE_KEY = "movie_key";

    /**
     * Set once in onCreate before any view setup and never reassigned, so onClick and initGui can
     * use it without null checks.
     */
    private Movie mMovie;
    private View mLayoutImageMovie;
    private ImageView mImageViewMovie;
    private TextView mTextViewTitle;
    private TextView mTextViewDate;
    private TextView mTextViewDuration;
    private TextView mTextViewType;
    private TextView mTextViewDirector;
    private TextView mTextViewActors;
    private View mLayoutStartTrailer;
    private View mSchedulesTitle;
    private TableLayout mTableLayoutSchedules;
    private View mSynopsisTitle;
    private TextView mTextViewSynopsis;
    private View mTrailerTitle;
    private View mLayoutImageTrailer;
    private ImageView mImageViewTrailer;
    private ImageButton mImageButtonPlay;
    private View mActorsGalleryTitle;
    private LinearLayout mLayoutActorsGallery;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        // Fails fast when the extra is missing, because every later step dereferences mMovie.
        if (b == null || b.getParcelable(MOVIE_KEY) == null) {
            throw new IllegalArgumentException("A Movie has to be passed in parameter of MovieActivity");
        }
        mMovie = (Movie) b.getParcelable(MOVIE_KEY);

        // Init content view and layouts
        setContentView(R.layout.activity_movie);
        // These lookups must run after setContentView, otherwise findViewById returns null and
        // initGui would crash on the first view it touches.
        mLayoutImageMovie = findViewById(R.id.layout_image_movie);
        mImageViewMovie = (ImageView) findViewById(R.id.image_view_movie);
        mTextViewTitle = (TextView) findViewById(R.id.text_view_title);
        mTextViewDate = (TextView) findViewById(R.id.text_view_date);
        mTextViewDuration = (TextView) findViewById(R.id.text_view_duration);
        mTextViewType = (TextView) findViewById(R.id.text_view_type);
        mTextViewDirector = (TextView) findViewById(R.id.text_view_director);
        mTextViewActors = (TextView) findViewById(R.id.text_view_actors);
        mLayoutStartTrailer = findViewById(R.id.layout_start_trailer);
        mSchedulesTitle = findViewById(R.id.text_view_schedules_title);
        mTableLayoutSchedules = (TableLayout) findViewById(R.id.table_layout_schedules);
        mSynopsisTitle = findViewById(R.id.text_view_synopsis_title);
        mTextViewSynopsis = (TextView) findViewById(R.id.text_view_synopsis_detail);
        mTrailerTitle = findViewById(R.id.text_view_trailer_title);
        mLayoutImageTrailer = findViewById(R.id.layout_image_trailer);
        mImageViewTrailer = (ImageView) findViewById(R.id.image_view_trailer);
        mImageButtonPlay = (ImageButton) findViewById(R.id.image_button_play);
        mActorsGalleryTitle = findViewById(R.id.text_view_actors_gallery_title);
        mLayoutActorsGallery = (LinearLayout) findViewById(R.id.layout_actors_gallery);

        // Init layouts
        initGui(mMovie);

        // Hide video play widgets
        if (mMovie.getTrailer() == null || mMovie.getTrailer().isEmpty()) {
            // Runs after initGui, so this hides the play button and start layout on top of
            // whatever initTrailerLayout set, whenever the trailer is null or an empty string.
            mImageButtonPlay.setVisibility(View.GONE);
            mLayoutStartTrailer.setVisibility(View.GONE);
        }

        // Hit Analytics
        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Cinema_TITLE,
                AnalyticsUtils.buildParam("TITLE", mMovie.getTitle()));

        // Initialize the action bar
        updateTitle(getString(R.string.nd_cinema));
    }

    @Override
    public void onClick(View view) {
        // Both the play button and the start-trailer layout lead to the same launch, so either
        // view counts as a trailer tap.
        if (view == mImageButtonPlay || view == mLayoutStartTrailer) {
            startTrailer(this, mMovie);
        }
    }

    /**
     * Start the trailer of the movie in a VideoActivity.
     *
     * @throws NullPointerException if parameters are null
     */
    public static void startTrailer(Context context, Movie movie) {
        // Rejects null arguments before any work, so a caller's bad input surfaces as an exception
        // rather than a silent no-op.
        if (context == null || movie == null) {
            throw new NullPointerException();
        }
        // Launching is skipped while Android reports an automated UI test monkey, so random taps
        // during such tests never open the video screen.
        if (!ActivityManager.isUserAMonkey()) {
            if (App.isConnectedOrConnecting()) {
                Intent intent = new Intent(context, VideoActivity.class);
                // The extra carries only the trailer value, not the whole Movie, even though the
                // key has the same name.
                intent.putExtra(MOVIE_KEY, movie.getTrailer());
                context.startActivity(intent);
            } else {
                // With no connection the user only gets a short toast, and no activity is started.
                Toast.makeText(context, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Initialize the movie information layout.
     */
    private void initGui(Movie movie) {
        // The order matters only in that initTrailerLayout hides mLayoutStartTrailer; onCreate
        // then applies its own trailer check after this whole call.
        initInformationLayout(movie);
        initSchedulesLayout(movie);
        initSynopsisLayout(movie);
        initTrailerLayout(movie);
        initActorsGalleryLayout(movie);
    }

    /**
     * Initialize the movie information layout part.
     */
    private void initInformationLayout(Movie movie) {
        // StringUtils.isNotBlank treats null, empty and whitespace-only values alike, so a value
        // such as "  " hides its view just as null does.
        if (StringUtils.isNotBlank(movie.getImageUrl())) {
            ImageLoader.getInstance().displayImage(movie.getImageUrl(), mImageViewMovie);
        } else {
            // Hides the whole image container rather than just the ImageView, so no empty frame is
            // left on screen.
            mLayoutImageMovie.setVisibility(View.GONE);
        }
        if (StringUtils.isNotBlank(movie.getTitle())) {
            mTextViewTitle.setText(movie.getTitle());
        } else {
            mTextViewTitle.setVisibility(View.GONE);
        }
        if (StringUtils.isNotBlank(movie.getStartingDateLabel())) {
            // Each label comes from a string resource with a "%@" placeholder. For example, a
            // template such as "Released: %@" with a label "12 May" becomes "Released: 12 May".
            // Every occurrence of "%@" is replaced.
            String date = StringUtils.replace(getString(R.string.movie_date), "%@", movie.getStartingDateLabel());
            mTextViewDate.setText(date);
        } else {
            mTextViewDate.setVisibility(View.GONE);
        }
        if (StringUtils.isNotBlank(movie.getDuration())) {
            String duration = StringUtils.replace(getString(R.string.movie_duration), "%@", movie.getDuration());
            mTextViewDuration.setText(duration);
        } else {
            mTextViewDuration.setVisibility(View.GONE);
        }
        if (StringUtils.isNotBlank(movie.getType())) {
            String type = StringUtils.replace(getString(R.string.movie_type), "%@", movie.getType());
            mTextViewType.setText(type);
        } else {
            mTextViewType.setVisibility(View.GONE);
        }
        if (StringUtils.isNotBlank(movie.getDirector())) {
            String director = StringUtils.replace(getString(R.string.movie_director), "%@", movie.getDirector());
            mTextViewDirector.setText(director);
        } else {
            mTextViewDirector.setVisibility(View.GONE);
        }
        if (StringUtils.isNotBlank(movie.getActors())) {
            String actors = StringUtils.replace(getString(R.string.movie_actors), "%@", movie.getActors());
            mTextViewActors.setText(actors);
        } else {
            mTextViewActors.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize the movie schedules layout part.
     */
    private void initSchedulesLayout(Movie movie) {
        // Show layout if there is schedule for this movie
        if (movie.getSchedulesJsonObjectsList() != null && !movie.getSchedulesJsonObjectsList().isEmpty()) {
            // Each schedule JSON object becomes one TableRow holding two TextViews: a bold version
            // column and the literal schedule text.
            for (JSONObject schedule : movie.getSchedulesJsonObjectsList()) {
                TableRow tableRow = new TableRow(this);
                TextView textViewVersion = new TextView(this);
                // Right-pads the version to 10 characters to line up the second column. For
                // example, "VF" gets 8 trailing spaces, while a value longer than 10 is left as
                // is.
                textViewVersion.setText(StringUtils.rightPad(movie.getScheduleItem("version", schedule), 10));
                textViewVersion.setTextColor(Color.BLACK);
                textViewVersion.setTypeface(Typeface.DEFAULT_BOLD);
                tableRow.addView(textViewVersion);
                TextView textViewSchedule = new TextView(this);
                textViewSchedule.setText(movie.getScheduleItem("literal_schedule", schedule));
                textViewSchedule.setTextColor(Color.BLACK);
                tableRow.addView(textViewSchedule);
                mTableLayoutSchedules.addView(tableRow);
            }
        } else {
            // Only the title is hidden; the table stays in the layout but has no rows.
            mSchedulesTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize movie synopsis layout part.
     */
    private void initSynopsisLayout(Movie movie) {
        // Show layout if synopsis is present
        if (StringUtils.isNotBlank(movie.getSynopsis())) {
            // The synopsis title is left visible only on this branch; when there is no synopsis,
            // both the title and the text are hidden together.
            mTextViewSynopsis.setText(movie.getSynopsis());
        } else {
            mSynopsisTitle.setVisibility(View.GONE);
            mTextViewSynopsis.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize movie trailer layout part.
     */
    private void initTrailerLayout(Movie movie) {
        // Hide video play widgets
        mTrailerTitle.setVisibility(View.GONE);
        // Hides the title, image and start layout no matter what the movie contains, so this
        // section never shows from here.
        mLayoutImageTrailer.setVisibility(View.GONE);
        mLayoutStartTrailer.setVisibility(View.GONE);
    }

    /**
     * Initialize the actors gallery layout part.
     */
    private void initActorsGalleryLayout(Movie movie) {
        // Show layout if there are actors images
        if (movie.getActorImageList() != null && !movie.getActorImageList().isEmpty()) {
            // The margin is read once in pixels and applied to both sides of every image, so two
            // neighbouring images end up separated by twice this value.
            int marginDimension = getResources().getDimensionPixelSize(R.dimen.extra_small_margin);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Loop over all pictures
            for (String picture : movie.getActorImageList()) {
                // Check for picture URL
                if (StringUtils.isNotBlank(picture)) {
                    // Inflate layout and set margins
                    FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.layout_image_default, mLayoutActorsGallery, false);
                    // The view is inflated with the gallery as parent but not attached, which
                    // gives it layout params from the gallery. They are copied into
                    // LinearLayout.LayoutParams so the margins can be set before it is added.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(layout.getLayoutParams());
                    params.leftMargin = marginDimension;
                    params.rightMargin = marginDimension;
                    layout.setLayoutParams(params);
                    // Display picture
                    ImageView imageView = (ImageView) layout.findViewById(R.id.image_view);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Image loading runs through the shared ImageLoader singleton. Blank URLs were
                    // filtered out above, so only non-blank strings reach it.
                    ImageLoader.getInstance().displayImage(picture, imageView);
                    mLayoutActorsGallery.addView(layout);
                }
            }
            // Intercept touch event on horizontal scroll view to disable
            // parent's scroll
            mLayoutActorsGallery.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Asks the gallery's parent not to intercept the touch, so a horizontal swipe
                    // on the gallery is not taken over by an enclosing scroll view.
                    mLayoutActorsGallery.getParent().requestDisallowInterceptTouchEvent(true);
                    // Returns false so the event is not consumed and still reaches normal touch
                    // handling.
                    return false;
                }
            });
        } else {
            mActorsGalleryTitle.setVisibility(View.GONE);
            mLayoutActorsGallery.setVisibility(View.GONE);
        }
    }

    @Override
    public AbstractCustomActionBar createCustomActionBar() {
        // Built anonymously so goBack can reach the enclosing activity through MovieActivity.this.
        return new AbstractCustomActionBar(false, true, null, getString(R.string.nd_news)) {

            @Override
            public void goBack() {
                super.goBack();
                // Runs after the base goBack, so the activity's normal back handling finishes the
                // action.
                MovieActivity.this.onBackPressed();
            }
        };
    }
}
