/*
 * Binds a flat mixed list to a RecyclerView, where HistoryEvent items become event rows and String
 * items become day header rows. getItemViewType tells the two apart by runtime type, and
 * onCreateViewHolder and onBindViewHolder switch on that type. Event rows reformat the created
 * timestamp and show an arrow only when the event carries a coupon id. Only those rows forward
 * taps to the OnItemClickListener. The list is held by reference, so whoever owns it can refill it
 * and then call notifyDataSetChanged.
 */
package se.melterel.goloyalcore.goplay.history;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.goplay.models.HistoryEvent;
import se.melterel.goloyalcore.goplay.utils.DateUtils;

public class HistoryEventsAdapter extends RecyclerView.Adapter {

    /**
     * Only called for events that have a coupon id, because only those rows get a click listener
     * in onBindViewHolder.
     */
    interface OnItemClickListener {
        void onItemClick(HistoryEvent item);
    }

    private static final String TAG = HistoryEventsAdapter.class.getSimpleName();
    private static final String DATE_FORMAT = "dd MMM yyyy HH:mm:ss";
    private static final int TYPE_EVENT = 1;
    private static final int TYPE_DATE = 2;

    private Context mContext;
    /**
     * A list of HistoryEvent and String objects, in display order. Any other type maps to view
     * type -1.
     */
    private List<Object> mListItems;
    private OnItemClickListener mListener;
    private DateUtils mDateUtils;

    public HistoryEventsAdapter(Context context, List<Object> items, OnItemClickListener listener) {
        mContext = context;
        mListItems = items;
        mListener = listener;
        mDateUtils = new DateUtils();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cardView;
        // Stays null for any view type other than the two handled, such as the -1 from
        // getItemViewType.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_EVENT:
                cardView = inflater.inflate(R.layout.goplay_list_item_history_event, parent, false);
                viewHolder = new EventVHItem(cardView);
                break;
            case TYPE_DATE:
                cardView = inflater.inflate(R.layout.goplay_list_item_history_date, parent, false);
                viewHolder = new DateVHItem(cardView);
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions give -1 instead of throwing. onBindViewHolder relies on this when
        // it looks one past the last item.
        if (position > mListItems.size() - 1) {
            return -1;
        }
        if (mListItems.get(position) instanceof HistoryEvent) {
            return TYPE_EVENT;
        } else if (mListItems.get(position) instanceof String) {
            return TYPE_DATE;
        } else {
            Log.d(TAG, "getItemViewType: Unknown type!");
            return -1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case TYPE_EVENT:
                HistoryEvent historyEvent = (HistoryEvent) mListItems.get(position);
                EventVHItem eventHolder = (EventVHItem) holder;
                eventHolder.title.setText(historyEvent.getTitle());
                if (historyEvent.getCreated() != null && !historyEvent.getCreated().isEmpty()) {
                    // Turns the server form "yyyy-MM-dd HH:mm:ss" into DATE_FORMAT for display.
                    String formattedDate = mDateUtils.formatDate(historyEvent.getCreated(), "yyyy-MM-dd HH:mm:ss", DATE_FORMAT);
                    eventHolder.date.setText(formattedDate);
                }
                // Holders are recycled, so unbind clears any listener left from an event that had
                // a coupon and was bound to this holder earlier.
                if (historyEvent.getCouponId() != null) {
                    eventHolder.arrow.setVisibility(View.VISIBLE);
                    eventHolder.bind(historyEvent, mListener);
                } else {
                    eventHolder.arrow.setVisibility(View.INVISIBLE);
                    eventHolder.unbind();
                }
                // Hides the divider above a header, so the last event of each day has none. For
                // example, with [header, e1, e2, header, e3] the divider of e2 is hidden. The
                // dividers of e1 and e3 stay visible, since the position after e3 gives -1.
                if (getItemViewType(position + 1) == TYPE_DATE) {
                    eventHolder.separator.setVisibility(View.INVISIBLE);
                } else {
                    eventHolder.separator.setVisibility(View.VISIBLE);
                }
                break;
            case TYPE_DATE:
                String date = (String) mListItems.get(position);
                DateVHItem dateHolder = (DateVHItem) holder;
                dateHolder.text.setText(date);
                break;
        }
    }

    @Override
    public int getItemCount() {
        if (mListItems == null) {
            return 0;
        }
        return mListItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A holder for an event row. Theme fonts and colors are set once here, at creation, not on
     * every bind.
     */
    private class EventVHItem extends RecyclerView.ViewHolder {
        View cardView;
        TextView title;
        TextView date;
        ImageView arrow;
        View separator;

        EventVHItem(View cardView) {
            super(cardView);
            this.cardView = cardView;
            this.title = (TextView) cardView.findViewById(R.id.goplay_history_item_title);
            this.date = (TextView) cardView.findViewById(R.id.goplay_history_item_date);
            title.setTypeface(GoPlay.getInstance().theme.font.bold);
            date.setTypeface(GoPlay.getInstance().theme.font.regular);
            title.setTextColor(GoPlay.getInstance().theme.color_2.primary);
            date.setTextColor(GoPlay.getInstance().theme.color_2.primary);
            this.arrow = (ImageView) cardView.findViewById(R.id.goplay_history_item_arrow);
            // Tints the arrow drawable grey, using the adapter's context for the color lookup.
            arrow.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.goPlayGrey), PorterDuff.Mode.SRC_ATOP);
            this.separator = cardView.findViewById(R.id.goplay_history_item_separator);
        }

        /**
         * The listener may be null; the click is then ignored.
         */
        void bind(final HistoryEvent item, final OnItemClickListener listener) {
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(item);
                    }
                }
            });
        }

        void unbind() {
            cardView.setOnClickListener(null);
        }
    }

    /**
     * A holder for a day header row, which holds only the header text in the bold theme font.
     */
    private class DateVHItem extends RecyclerView.ViewHolder {

        View cardView;
        TextView text;

        DateVHItem(View cardView) {
            super(cardView);
            this.cardView = cardView;
            this.text = (TextView) cardView.findViewById(R.id.goplay_history_date_text);
            text.setTypeface(GoPlay.getInstance().theme.font.bold);
        }
    }
}
