/*
 * Shows a list of challenge progress circles in a ViewPager that wraps around. The adapter pads
 * the list with a copy of the last item in front and a copy of the first item at the end. When a
 * swipe settles on one of those copies, the page listener jumps without animation to the matching
 * real page. Arrow buttons and an optional Handler timer move the pager one page at a time, and
 * each page selection restarts the timer. Clicks on a circle are reported with the challenge id
 * through OnChallengeClickListener.
 */
package se.melterel.goloyalcore.goplay.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.ChallengeProgress;

public class Carousel extends FrameLayout implements ViewPager.OnPageChangeListener {
    private static final String TAG = "Carousel";
    private ViewPager mViewPager;
    private CustomPagerAdapter mAdapter;
    private Runnable mRunnable;
    private Handler mHandler;
    /**
     * Delay in milliseconds between automatic scrolls. While it is null, setItems and page
     * selection schedule nothing; setAutoScrollTime sets it.
     */
    private Integer mAutoScrollTime;
    /**
     * Pager position to jump to once scrolling is idle, set when a copy page is selected; -1 means
     * no jump is pending.
     */
    private int mJumpPosition = -1;
    /**
     * Last scroll state reported by the pager, where 0 is SCROLL_STATE_IDLE. The arrow buttons act
     * only in that state, so a tap cannot start a new move during a scroll or a pending jump.
     */
    int currentScrollState;
    private OnChallengeClickListener mListener;

    public Carousel(@NonNull Context context) {
        this(context, null);
    }

    public Carousel(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Carousel(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.goplay_component_carousel, this);

        // Create auto scrolling runnable
        this.mRunnable = new Runnable() {
            public void run() {
                autoScrollToNext();
            }
        };

        // Create viewpager and adapter
        this.mViewPager = (ViewPager) findViewById(R.id.goplay_carousel_viewpager);
        this.mViewPager.addOnPageChangeListener(this);

        this.mAdapter = new CustomPagerAdapter(context);

        // Setup back button
        ImageButton backButton = (ImageButton) findViewById(R.id.goplay_carousel_arrow_left);
        backButton.getDrawable().setColorFilter(ContextCompat.getColor(context, R.color.goPlayWhite), PorterDuff.Mode.SRC_ATOP);

        backButton.setAlpha(0.5f);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (currentScrollState == 0) {
                    // Moving back from page 1 lands on page 0, the copy of the last item, which
                    // onPageSelected then turns into a jump.
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                }
            }
        });

        // Setup forward button
        ImageButton forwardButton = (ImageButton) findViewById(R.id.goplay_carousel_arrow_right);
        forwardButton.getDrawable().setColorFilter(ContextCompat.getColor(context, R.color.goPlayWhite), PorterDuff.Mode.SRC_ATOP);
        forwardButton.setAlpha(0.5f);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (currentScrollState == 0) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                }
            }
        });
    }

    /**
     * Set on click listener for challenge circle.
     *
     * @param onChallengeClickListener the click listener
     */
    public void setOnChallengeClickListener(OnChallengeClickListener onChallengeClickListener) {
        this.mListener = onChallengeClickListener;
    }

    /**
     * Set the automatic scrolling time in milliseconds.
     *
     * @param time the time
     */
    public void setAutoScrollTime(int time) {
        this.mAutoScrollTime = time;
        // Schedules right away, even before any items are set; if the view is not shown when the
        // delay ends, the runnable does nothing.
        this.scheduleAutoScroll();
    }

    /**
     * The code that will be ran when the automatic scrolling is triggered.
     */
    private void autoScrollToNext() {
        // While the view is hidden no scroll happens, so no page is selected and nothing
        // reschedules the timer. It restarts only on setItems, setAutoScrollTime or a manual page
        // change.
        if(this.isShown() && mViewPager != null) {
            this.mViewPager.setCurrentItem(this.mViewPager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Schedule the next automatic scroll.
     */
    private void scheduleAutoScroll() {
        // Reset automatic scrolling
        if (this.mHandler == null) {
            // The Handler binds to the looper of the thread that first schedules a scroll.
            this.mHandler = new Handler();
        }
        else {
            // Drops the pending scroll so only one is queued at a time; a null token removes every
            // callback and message on this Handler.
            this.mHandler.removeCallbacksAndMessages(null);
        }

        this.mHandler.postDelayed(this.mRunnable, this.mAutoScrollTime);
    }

    /**
     * Set items for the carousel.
     *
     * @param items the items
     */
    public void setItems(List<ChallengeProgress> items) {
        this.mAdapter.setItems(items);
        this.mViewPager.setAdapter(this.mAdapter);
        // Page 1 holds the first real item, because page 0 is the copy of the last one.
        this.mViewPager.setCurrentItem(1, false);

        if (this.mAutoScrollTime != null) {
            this.scheduleAutoScroll();
        }
    }

    @Override
    public void onPageSelected(int i) {
        if (this.mAutoScrollTime != null) {
            this.scheduleAutoScroll();
        }
        // Example with three items A, B, C: the pages are C, A, B, C, A, so the count is 5.
        // Selecting page 0 queues a jump to 3, the real C, and selecting page 4 queues a jump to
        // 1, the real A.
        if (i == 0) {
            mJumpPosition = this.mAdapter.getRealCount();
        } else if (i == this.mAdapter.getRealCount() + 1) {
            mJumpPosition = 1;
        }
    }

    @Override
    public void onPageScrollStateChanged(int currentScrollState) {
        this.currentScrollState = currentScrollState;
        // The jump waits for idle so the smooth scroll onto the copy finishes first. Jumping
        // without animation then swaps in an identical page, so no movement is visible.
        if (currentScrollState == ViewPager.SCROLL_STATE_IDLE) {
            if (mJumpPosition >= 0) {
                mViewPager.setCurrentItem(mJumpPosition, false);
                // The jump reselects a real page, which restarts the auto-scroll timer but queues
                // no new jump.
                mJumpPosition = -1;
            }
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    /**
     * Serves n+2 pages for n models and maps each pager position to a model index; each page is a
     * new ChallengeProgressCircle.
     */
    private class CustomPagerAdapter extends PagerAdapter {
        private Context mContext;
        private List<ChallengeProgress> mModels;

        public CustomPagerAdapter(Context context) {
            this.mContext = context;
            this.mModels = new ArrayList<>();
        }

        public void clear() {
            this.mModels.clear();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            final int modelPosition = this.mapPagerPositionToModelPosition(position);

            // Create view
            ChallengeProgressCircle view = new ChallengeProgressCircle(getContext());
            // modelPosition is captured, but the model is looked up again at click time, so a
            // click reads whatever the current list holds at that index.
            view.setData(mModels.get(modelPosition), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onChallengeClick(mModels.get(modelPosition).getChallengeId());
                    }
                }
            });

            // The pager expects instantiateItem to add the page view itself. The view is also the
            // returned key, which isViewFromObject matches by identity.
            collection.addView(view);

            return view;
        }

        public void setItems(List<ChallengeProgress> items) {
            mModels.clear();
            mModels.addAll(items);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // An empty list gives no pages at all, not two copy pages.
            if(this.mModels.size() == 0) {
                return 0;
            }
            else {
                return this.mModels.size() + 2;
            }
        }

        /**
         * Get the real item count (without the cloned objects).
         *
         * @return the item count
         */
        public int getRealCount() {
            return this.mModels.size();
        }

        /**
         * A [0, 1, 2, 3, 4] collection is mapped to a [4, 0, 1, 2, 3, 4, 0] one.
         *
         * @param pagerPosition The position in the View Pager
         * @return The position of the Model
         */
        private int mapPagerPositionToModelPosition(int pagerPosition) {
            // Example with five models: pager position 0 maps to 4, position 6 maps to 0, and
            // position 3 maps to 2.
            if (pagerPosition == 0) {
                return getRealCount() - 1;
            } else if (pagerPosition == (getRealCount() + 1)) {
                return 0;
            } else {
                return pagerPosition - 1;
            }
        }
    }

    /**
     * Interface definition for a callback to be invoked when a challenge circle is clicked.
     */
    public interface OnChallengeClickListener {
        void onChallengeClick(int challengeId);
    }
}
