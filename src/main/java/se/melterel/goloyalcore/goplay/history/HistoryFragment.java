/*
 * A screen that lists the user's history events grouped under day headers. onCreateView builds the
 * views and an adapter that shares mListItems by reference, then starts loadHistory. On success,
 * the same list is cleared and refilled with a header String wherever the day changes, followed by
 * each event, and the adapter is notified. Tapping an event that has a coupon asks the hosting
 * GoPlayActivity to show that coupon.
 */
package se.melterel.goloyalcore.goplay.history;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.goplay.GoPlayActivity;
import se.melterel.goloyalcore.goplay.models.HistoryEvent;
import se.melterel.goloyalcore.goplay.utils.DateUtils;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.FragmentProperties;

public class HistoryFragment extends BaseFragment implements HistoryEventsAdapter.OnItemClickListener {

    private static final String TAG = HistoryFragment.class.getSimpleName();
    private static final String DATE_FORMAT_HEADERS = "EEEE dd MMMM";
    private RecyclerView mRecyclerView;
    private HistoryEventsAdapter mAdapter;
    /**
     * Kept on the fragment, not the view, so it survives view recreation. The adapter reads this
     * same instance.
     */
    private List<Object> mListItems;
    private TextView mEmptyText;
    private ProgressBar mProgressBar;

    public HistoryFragment() {
    }

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.goplay_fragment_history, container, false);
        mEmptyText = (TextView) view.findViewById(R.id.goplay_history_empty_text);
        mEmptyText.setTypeface(GoPlay.getInstance().theme.font.regular);
        mEmptyText.setTextColor(GoPlay.getInstance().theme.color_2.primary);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.goplay_history_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mProgressBar = (ProgressBar) view.findViewById(R.id.goplay_history_progress_bar);
        mProgressBar.getIndeterminateDrawable().setColorFilter(GoPlay.getInstance().theme.color_2.primary, PorterDuff.Mode.SRC_ATOP);
        // Creates the list only once, so a recreated view reuses the existing list before
        // loadHistory refills it.
        if (mListItems == null) {
            mListItems = new ArrayList<>();
        }
        mAdapter = new HistoryEventsAdapter(getContext(), mListItems, this);
        mRecyclerView.setAdapter(mAdapter);
        loadHistory();
        return view;
    }

    private void loadHistory() {
        showLoadingIndicator(true);
        mGoLoyalCore.getWebApi().getHistory(new ResponseCallback<List<HistoryEvent>>() {
            @Override
            public void onSuccess(List<HistoryEvent> data) {
                showLoadingIndicator(false);
                // Cleared before refilling, so a reload does not duplicate rows. Both empty and
                // null data show the empty text.
                mListItems.clear();
                if (data != null && data.size() > 0) {
                    createListItemsAndHeaders(data);
                    showEmptyText(false);
                } else {
                    showEmptyText(true);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                mErrorHandler.handle(errorCode, errorMessage);
            }
        });
    }

    /**
     * Expects events with "yyyy-MM-dd HH:mm:ss" created values. A header is added only when an
     * event's day differs from the one before, so events from the same day must be next to each
     * other to share one header. For example, days A, A, B give [A header, e1, e2, B header, e3].
     */
    private void createListItemsAndHeaders(List<HistoryEvent> data) {
        DateUtils dateUtils = new DateUtils();
        // Starts at the current instant, not at the start of a day, so it serves as the "no
        // previous day" marker before the first event.
        Date previousEventDate = new Date();
        for (HistoryEvent event : data) {
            // A missing timestamp reports a generic error and stops the loop. Events added so far
            // stay in the list.
            if (event.getCreated() == null || event.getCreated().isEmpty()) {
                showLoadingIndicator(true);
                mErrorHandler.handle(getString(R.string.goplay_error_default));
                break;
            }
            Date date = dateUtils.dateFromString(event.getCreated(), "yyyy-MM-dd HH:mm:ss");
            Date eventDate = dateUtils.removeTimeFromDate(date);
            // An unparseable timestamp reports the same error and returns from the method.
            if (eventDate == null) {
                showLoadingIndicator(true);
                mErrorHandler.handle(getString(R.string.goplay_error_default));
                return;
            }
            if (!eventDate.equals(previousEventDate)) {
                // Copies the time into the existing Date object instead of keeping eventDate, so
                // the next event is compared by value.
                previousEventDate.setTime(eventDate.getTime());
                String stringDate = dateUtils.formatDate(eventDate, DATE_FORMAT_HEADERS);
                // If formatting fails, no header is added, but the event is still added.
                if (stringDate != null) {
                    mListItems.add(stringDate.toUpperCase());
                }
            }
            mListItems.add(event);
        }
    }

    private void showEmptyText(boolean show) {
        if (show) {
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mEmptyText.setVisibility(View.GONE);
        }
    }

    /**
     * The list is made INVISIBLE rather than GONE while loading, so it keeps its place in the
     * layout.
     */
    private void showLoadingIndicator(boolean show) {
        if (show) {
            mProgressBar.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.INVISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return null;
    }

    @Override
    public void onResume() {
        // The back button and title are set again on each resume, so they come back after another
        // screen has changed them.
        super.onResume();
        showBackButton(true);
        setTitle(getString(R.string.goplay_history_title));
    }

    @Override
    public void onItemClick(HistoryEvent item) {
        // Only a GoPlayActivity host can show the coupon popup; with any other host, or none, the
        // tap does nothing.
        if (getActivity() != null && getActivity() instanceof GoPlayActivity) {
            ((GoPlayActivity) getActivity()).showCouponPopup(item.getCouponId());
        }
    }
}
