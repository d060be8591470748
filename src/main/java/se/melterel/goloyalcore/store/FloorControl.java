package se.melterel.goloyalcore.store;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.FloorPlan;

/**
 * Floor selection view for floor plans.
 * This is used for navigating between the different levels/floors of the floor plan
 * image and to trigger external floor change listeners.
 */
public class FloorControl extends RelativeLayout {

    private Context mContext;
    private List<FloorPlan> mFloorPlans;
    /**
     * Null means "all floors" is selected; otherwise this is an index into mFloorPlans, from 0 to
     * size - 1.
     */
    private Integer mCurrentFloorIndex;
    private String mAllFloorsString;
    private ImageButton mPrevFloorButton, mNextFloorButton;
    private TextView mFloorText;
    private OnFloorChangeListener mListener;

    interface OnFloorChangeListener {
        void onFloorChange(Integer index);
    }

    public FloorControl(Context context) {
        this(context, null);
    }

    public FloorControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloorControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        View content = LayoutInflater.from(context).inflate(R.layout.map_floor_control, this);
        mAllFloorsString = mContext.getString(R.string.map_all_floors);
        mPrevFloorButton = (ImageButton) content.findViewById(R.id.map_floor_prev_button);
        mNextFloorButton = (ImageButton) content.findViewById(R.id.map_floor_next_button);

        mPrevFloorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any step back leaves at least one floor ahead, so next is always re-enabled.
                enableButton(mNextFloorButton, true);
                // The previous button is disabled while the index is null, so this decrement only
                // runs on a number.
                mCurrentFloorIndex--;
                // Stepping back from floor 0 gives -1. That maps to null ("all floors"), and there
                // is nothing further back.
                if (mCurrentFloorIndex == -1) {
                    mCurrentFloorIndex = null;
                    enableButton(mPrevFloorButton, false);
                    mFloorText.setText(mAllFloorsString);
                } else {
                    mFloorText.setText(mFloorPlans.get(mCurrentFloorIndex).getName());
                }
                // The listener gets null for "all floors". A listener must be set before the first
                // click, since it is called without a check.
                mListener.onFloorChange(mCurrentFloorIndex);
            }
        });

        mNextFloorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableButton(mPrevFloorButton, true);

                // From "all floors" the next step is the first floor, index 0.
                if (mCurrentFloorIndex == null) {
                    mCurrentFloorIndex = 0;
                } else {
                    mCurrentFloorIndex++;
                }

                // Example: with 3 floors, reaching index 2 disables next.
                if (mCurrentFloorIndex == mFloorPlans.size() - 1) {
                    enableButton(mNextFloorButton, false);
                }
                mFloorText.setText(mFloorPlans.get(mCurrentFloorIndex).getName());
                mListener.onFloorChange(mCurrentFloorIndex);
            }
        });

        // The click handlers only read mFloorText when clicked, so assigning it after they are set
        // is fine.
        mFloorText = (TextView) content.findViewById(R.id.map_floor_text);
        mFloorText.setText("Hello world!");
    }

    /**
     * A disabled button is tinted light grey and an enabled one black. SRC_ATOP keeps the
     * drawable's own shape and alpha.
     */
    private void enableButton(ImageButton button, boolean enable) {
        button.setEnabled(enable);

        if (enable) {
            button.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.black), PorterDuff.Mode.SRC_ATOP);
        } else {
            button.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.grey_light), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Public method for resetting/initializing the {@link FloorControl}
     * Disables the previous button, since the default floor is set to "all floors"
     * Enables the next button when there is at least one floor
     */
    public void init(List<FloorPlan> floors) {
        // This must run before the next button is clicked, because the click handlers index into
        // mFloorPlans.
        mFloorPlans = floors;
        mCurrentFloorIndex = null;
        mFloorText.setText(mAllFloorsString);
        enableButton(mPrevFloorButton, false);
        enableButton(mNextFloorButton, floors != null && !floors.isEmpty());
    }

    /**
     * Set a listener for floor change events.
     * The index given to the listener callback can be 'null'.
     * When the index is 'null' then "All floors" is the selected tab
     */
    public void setOnFloorChangeListener(OnFloorChangeListener listener) {
        mListener = listener;
    }
}
