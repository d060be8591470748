/*
 * Shows the movies playing at the cinema taken from the stored center. Data arrives through a
 * cached RoboSpice request and is listed in a ListView under a cinema header. onAttach takes the
 * SpiceManager from the host activity and reads the cinema. onViewCreated fills the headers and
 * bottom bar, then starts the request; its listener either builds the MovieAdapter or shows the
 * empty view. Tapping a row or its schedules button opens MovieActivity with the Movie as an
 * extra, and the bottom bar offers share, call and map actions through Actions.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragmentWithDefaultTopBarre;
import fr.zenrevan.chorus.activities.MovieActivity;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.interfaces.IRobospiceActivity;
import fr.zenrevan.chorus.model.Cinema;
import fr.zenrevan.chorus.model.Movie;
import fr.zenrevan.chorus.net.MoviesListRequest;
import fr.zenrevan.chorus.util.Actions;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MoviesListFragment extends AbstractFragmentWithDefaultTopBarre implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    // 12 hours
    private static final long CACHE_DURATION = 43200000L;
    /**
     * Prefix of the RoboSpice cache key. The cinema id is appended so each cinema's list is cached
     * on its own, and onDetach must build the same key to cancel the request.
     */
    private static final String CACHE_KEY = "movies-list-cache-key";
    private View mHeaderAbove;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private View mEmptyView;
    /**
     * Tinted with the center's main color. The whole bar becomes a click target for sharing only
     * when the cinema has no phone number.
     */
    private FrameLayout mLayoutBottomBar;
    // Actions
    private View mLayoutCinemaActions;
    private ImageButton mImageButtonCall;
    private ImageButton mImageButtonShare;
    private ImageButton mImageButtonMap;
    private TextView mTextViewShare;
    /**
     * Set in onAttach and read by every later callback, so the view and request code rely on
     * onAttach having run first.
     */
    private Cinema mCinema;
    private SpiceManager mSpiceManager;
    /**
     * Stays null until a request succeeds with a non-empty list.
     */
    private MovieAdapter mMovieAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IRobospiceActivity) {
            this.mSpiceManager = ((IRobospiceActivity) context).getSpiceManager();
            // The cinema comes from the stored center, not from fragment arguments.
            this.mCinema = SharedPreferencesStorage.getCenter().getCinema();
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Cinema_accueil_cinema, null);
        } else {
            throw new IllegalArgumentException(context.getClass().getSimpleName() + " must implement " +
                    IRobospiceActivity.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks views up here; filling them waits for onViewCreated.
        View view = inflater.inflate(R.layout.fragment_movies_list, container, false);
        mHeaderAbove = view.findViewById(R.id.header);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mProgressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        mEmptyView = view.findViewById(android.R.id.empty);
        mLayoutBottomBar = (FrameLayout) view.findViewById(R.id.footer);
        mLayoutBottomBar.setBackgroundColor(SharedPreferencesStorage.getCenter().getMainColor());
        mLayoutCinemaActions = view.findViewById(R.id.layout_cinema_actions);
        mImageButtonCall = (ImageButton) view.findViewById(R.id.image_button_call);
        mImageButtonShare = (ImageButton) view.findViewById(R.id.image_button_share);
        mImageButtonMap = (ImageButton) view.findViewById(R.id.image_button_map);
        mTextViewShare = (TextView) view.findViewById(R.id.text_view_share);
        mListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list header is added in initGui before the listener calls setAdapter, which older
        // ListView versions require.
        initGui(mCinema);
        MoviesListRequest request = new MoviesListRequest(mCinema.getId());
        // Cached for CACHE_DURATION under CACHE_KEY plus the id, so an id of 42 gives the key
        // movies-list-cache-key42.
        mSpiceManager.execute(request, CACHE_KEY + mCinema.getId(), CACHE_DURATION, new MoviesListRequestListener());
    }

    @Override
    public void onDestroyView() {
        // Drops the adapter when the view hierarchy is torn down, since the fragment instance may
        // outlive its views.
        mListView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Cancels by request class and the same key built in onViewCreated; a different key would
        // not match the pending request.
        mSpiceManager.cancel(MoviesListRequest.class, CACHE_KEY + mCinema.getId());
        super.onDetach();
    }

    /**
     * The ListView counts the header added in initGui as position 0, so row position 1 maps to
     * movie 0. The header is added as not selectable; a position 0 would stay 0 and open the first
     * movie.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Skip the list header
        if (position >= 1) {
            position--;
        }
        startMovieActivity(mMovieAdapter.getItem(position));
    }

    @Override
    public void onClick(View view) {
        // Share answers both the share button and the whole bottom bar, which initBottomBar wires
        // only when there is no phone number.
        if (view == mImageButtonShare || view == mLayoutBottomBar) {
            Actions.getInstance().displayShareIntent(getActivity(), mCinema);
        } else if (view == mImageButtonCall) {
            Actions.getInstance().startDialIntent(getActivity(), mCinema.getPhoneNumber());
        } else if (view == mImageButtonMap) {
            Actions.getInstance().startMapActivity(getActivity(), mCinema.getId());
        }
    }

    /**
     * Fills two copies of the cinema header. The fixed one above the list shows while loading or
     * when the list is empty. The other is added as the list header and scrolls with the movies;
     * onRequestSuccess hides the fixed one once rows exist.
     */
    private void initGui(Cinema cinema) {
        // Init header
        initHeader(mHeaderAbove, cinema);
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.layout_cinema_header, null);
        initHeader(headerView, cinema);
        // Passing false makes the header not selectable, so row clicks cannot land on it as an
        // item.
        mListView.addHeaderView(headerView, null, false);
        mListView.setSelectionAfterHeaderView();

        // With pauseOnScroll false and pauseOnFling true, image loading pauses only during flings.
        final PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
        mListView.setOnScrollListener(listener);

        // Init bottom bar
        initBottomBar();
    }

    /**
     * Works on either header layout, since both are looked up through the same image_view and
     * text_view_access_details ids. A blank logo or access label hides its view.
     */
    private void initHeader(View headerView, Cinema cinema) {
        final ImageView imageView = (ImageView) headerView.findViewById(R.id.image_view);
        if (StringUtils.isNotBlank(cinema.getLogoUrl())) {
            ImageLoader.getInstance().displayImage(cinema.getLogoUrl(), imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(cinema.getAccessLabel())) {
            // Remove "\n" and extra styling from text
            String formattedText = Html.fromHtml(cinema.getAccessLabel()).toString().replace("\n", "");
            final TextView textViewAccessDetails = (TextView) headerView.findViewById(R.id.text_view_access_details);
            textViewAccessDetails.setText(formattedText);
        } else {
            headerView.findViewById(R.id.text_view_access_details).setVisibility(View.GONE);
        }
    }

    /**
     * With a phone number, the call, share and map buttons are shown and wired. Without one, the
     * whole bar becomes a single share target with a foreground drawable and the share label.
     */
    private void initBottomBar() {
        if (StringUtils.isNotBlank(mCinema.getPhoneNumber())) {
            mLayoutCinemaActions.setVisibility(View.VISIBLE);
            mImageButtonCall.setOnClickListener(this);
            mImageButtonShare.setOnClickListener(this);
            mImageButtonMap.setOnClickListener(this);
        } else {
            mLayoutBottomBar.setOnClickListener(this);
            mLayoutBottomBar.setForeground(getResources().getDrawable(R.drawable.bkg_default));
            mTextViewShare.setVisibility(View.VISIBLE);
        }
    }

    private void startMovieActivity(Movie movie) {
        Intent intent = new Intent(getActivity(), MovieActivity.class);
        // Stored under "movie_key". The cast throws ClassCastException if Movie does not implement
        // Parcelable.
        intent.putExtra("movie_key", (Parcelable) movie);
        startActivity(intent);
    }

    /**
     * Caches the child views of one layout_cell_movie row and is stored as the row's tag, so
     * recycled rows skip findViewById.
     */
    private static class ViewHolder {
        View mLayoutImage;
        ImageView mImageView;
        TextView mTextViewTitle;
        TextView mTextViewDate;
        TextView mTextViewDuration;
        TextView mTextViewType;
        Button mButtonTrailer;
        Button mButtonSchedules;
    }

    /**
     * Each callback returns early once the fragment has no activity, because its views may already
     * be gone.
     */
    private class MoviesListRequestListener implements RequestListener<ArrayList> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (getActivity() == null) {
                return;
            }
            // The toast appears only when there is no connection; other failures just show the
            // empty view.
            if (!App.isConnectedOrConnecting()) {
                Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
            }
            mEmptyView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onRequestSuccess(ArrayList arrayList) {
            if (getActivity() == null) {
                return;
            }
            // A null or empty result shows the empty view and keeps the fixed header visible.
            if (arrayList == null || arrayList.isEmpty()) {
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mMovieAdapter = new MovieAdapter(arrayList);
                mListView.setAdapter(mMovieAdapter);
                // The scrolling list header takes over from the fixed one.
                mHeaderAbove.setVisibility(View.GONE);
            }
            // Progress is hidden on both branches.
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the list by reference. getItemId returns 0 for every row, so row ids carry no meaning.
     */
    private class MovieAdapter extends BaseAdapter {

        private final List<Movie> mMoviesList;

        private MovieAdapter(List<Movie> data) {
            mMoviesList = data;
        }

        @Override
        public int getCount() {
            return mMoviesList.size();
        }

        @Override
        public Movie getItem(int position) {
            return mMoviesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            final ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(App.getAppContext()).inflate(R.layout.layout_cell_movie, parent, false);
                viewHolder.mLayoutImage = view.findViewById(R.id.layout_image);
                viewHolder.mImageView = (ImageView) view.findViewById(R.id.image_view);
                viewHolder.mTextViewTitle = (TextView) view.findViewById(R.id.text_view_title);
                viewHolder.mTextViewDate = (TextView) view.findViewById(R.id.text_view_date);
                viewHolder.mTextViewDuration = (TextView) view.findViewById(R.id.text_view_duration);
                viewHolder.mTextViewType = (TextView) view.findViewById(R.id.text_view_type);
                viewHolder.mButtonTrailer = (Button) view.findViewById(R.id.button_trailer);
                viewHolder.mButtonSchedules = (Button) view.findViewById(R.id.button_schedules);

                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            fillCell(viewHolder, getItem(position));
            return view;
        }

        /**
         * Each field sets both its content and its visibility on every call, because a recycled
         * row keeps whatever the previous movie left.
         */
        private void fillCell(ViewHolder holder, final Movie movie) {

            // Clears the previous movie's image before the asynchronous load, so a recycled row
            // does not show the old poster meanwhile.
            holder.mImageView.setImageResource(android.R.color.transparent);
            if (StringUtils.isNotBlank(movie.getImageUrl())) {
                holder.mLayoutImage.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(movie.getImageUrl(), holder.mImageView);
            } else {
                holder.mLayoutImage.setVisibility(View.GONE);
            }

            if (StringUtils.isNotBlank(movie.getTitle())) {
                holder.mTextViewTitle.setText(movie.getTitle());
                holder.mTextViewTitle.setVisibility(View.VISIBLE);
            } else {
                holder.mTextViewTitle.setVisibility(View.GONE);
            }

            if (StringUtils.isNotBlank(movie.getStartingDateLabel())) {
                // The template's "%@" is replaced literally, so a template "From %@" with label X
                // gives "From X".
                String date = StringUtils.replace(getString(R.string.movie_date), "%@", movie
                        .getStartingDateLabel());
                holder.mTextViewDate.setText(date);
                holder.mTextViewDate.setVisibility(View.VISIBLE);
            } else {
                holder.mTextViewDate.setVisibility(View.GONE);
            }

            if (StringUtils.isNotBlank(movie.getDuration())) {
                String duration = StringUtils.replace(getString(R.string.movie_duration), "%@", movie.getDuration());
                holder.mTextViewDuration.setText(duration);
                holder.mTextViewDuration.setVisibility(View.VISIBLE);
            } else {
                holder.mTextViewDuration.setVisibility(View.GONE);
            }

            if (StringUtils.isNotBlank(movie.getType())) {
                String type = StringUtils.replace(getString(R.string.movie_type), "%@", movie.getType());
                holder.mTextViewType.setText(type);
                holder.mTextViewType.setVisibility(View.VISIBLE);
            } else {
                holder.mTextViewType.setVisibility(View.GONE);
            }

            // Trailer
            if (movie.getTrailer() != null) {
                holder.mButtonTrailer.setVisibility(View.VISIBLE);
                // A new listener is set on every bind so the button acts on the row's current
                // movie, not the movie it first showed.
                holder.mButtonTrailer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MovieActivity.startTrailer(getActivity(), movie);
                    }
                });
            } else {
                holder.mButtonTrailer.setVisibility(View.GONE);
            }

            // Schedules
            holder.mButtonSchedules.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The schedules button is always shown and opens the same screen as tapping
                    // the row.
                    startMovieActivity(movie);
                }
            });
        }
    }

}
