/*
 * Hides the action bar and slides a bottom controls view out of sight when the user scrolls down
 * by more than a small threshold, and brings both back on a scroll up. Subclasses supply the
 * scroll view and the controls view; the first onResume registers this activity as the scroll
 * listener. Each scroll event is checked against the action bar's current visibility, so a hide or
 * show is issued only when the state actually changes.
 */
package fr.zenrevan.chorus.activities;

import android.view.View;

import fr.zenrevan.chorus.views.ObservableScrollView;

public abstract class FullScreenOnScrollActivity extends BaseFragmentActivity implements ObservableScrollView.OnScrollListener {

    /**
     * Steps of 10 or less are ignored: going from 105 to 120 (delta 15) toggles, 105 to 114 does
     * not.
     */
    private static final int MIN_SCROLL_DELTA = 10;
    private boolean mSetUp;
    private int mShortAnimTime;
    private int mControlsHeight;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after the subclass's onCreate, so the views it returns are already inflated; the
        // flag keeps the listener from being registered again on later resumes.
        if (!mSetUp) {
            setUp();
        }
    }

    @Override
    public void onScrollChanged(int scrollY, int oldScrollY) {
        if (scrollY > oldScrollY && Math.abs(scrollY - oldScrollY) > MIN_SCROLL_DELTA && this.getActionBar().isShowing()) { // scroll down
            setFullScreen(true);
        } else if (scrollY < oldScrollY && Math.abs(scrollY - oldScrollY) > MIN_SCROLL_DELTA && !this.getActionBar().isShowing()) { // scroll up
            setFullScreen(false);
        }
    }
    
    private void setUp() {
        if (this.getObservableScrollView() == null || this.getControlsView() == null) {
            throw new IllegalStateException(this.getClass().getSimpleName() + " must pass non-null view to getObservableScrollView() and getControlsView() methods");
        }
        this.getObservableScrollView().setOnScrollListener(this);
        mSetUp = true;
    }

    private void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            this.getActionBar().hide();
            animateControlView(false);
        } else {
            this.getActionBar().show();
            animateControlView(true);
        }
    }

    private void animateControlView(boolean show) {
        // Zero means "not read yet", so the height is taken lazily once layout has sized the view;
        // translating by it shifts the controls down by their own height.
        if (mControlsHeight == 0) {
            mControlsHeight = this.getControlsView().getHeight();
        }
        if (mShortAnimTime == 0) {
            mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }
        this.getControlsView()
                .animate()
                .translationY(show ? 0 : mControlsHeight)
                .setDuration(mShortAnimTime);
    }

    public abstract ObservableScrollView getObservableScrollView();

    public abstract View getControlsView();
}
