/*
 * Builds a row of equal-width TextViews, one per title, and rebuilds the whole row whenever the
 * pager reports a newly selected page. Titles come from setTabs when given, otherwise from the
 * adapter's page titles, read again at each rebuild. The colour and size setters only store
 * values, so they show after the next updateView; call them before setViewPager or setTabs.
 */
package fr.zenrevan.chorus.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of tabs over a ViewPager: one text per page (the adapter's page titles, or the list given to
 * setTabs), the current page's tab in the selected colours; a tap shows that page.
 */
public class CustomTabs extends LinearLayout implements ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;
	private List<String> mTabs;

	private int mTextColor = 0xFF000000;
	private int mSelectedTextColor = 0xFFFFFFFF;
	private int mTextSize;
	private int mDefaultColor = 0xFFDDDDDD;
	private int mPressedColor = 0xFF999999;
	private int mSelectedColor = 0xFF666666;

	public CustomTabs(Context context) {
		super(context);
	}

	public CustomTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomTabs(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		// Registers this view for page changes so onPageSelected can redraw the selection.
		mViewPager.addOnPageChangeListener(this);
		updateView();
	}

	public void setTabs(List<String> tabs) {
		mTabs = tabs;
		updateView();
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public void setSelectedTextColor(int color) {
		mSelectedTextColor = color;
	}

	/**
	 * @param textSize in pixels
	 */
	public void setTextSize(int textSize) {
		mTextSize = textSize;
	}

	public void setDefaultColor(int color) {
		mDefaultColor = color;
	}

	public void setPressedColor(int color) {
		mPressedColor = color;
	}

	public void setSelectedColor(int color) {
		mSelectedColor = color;
	}

	/**
	 * Rebuilds the tabs from the titles and the pager's current page.
	 */
	public void updateView() {
		// Old tabs are cleared first, so with no pager set the row stays empty.
		removeAllViews();
		if (mViewPager == null) {
			return;
		}
		List<String> titles = mTabs;
		PagerAdapter adapter = mViewPager.getAdapter();
		if (titles == null) {
			titles = new ArrayList<>();
			// With no adapter the loop adds nothing and no tabs are drawn.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				CharSequence title = adapter.getPageTitle(i);
				// A page with no title still gets a tab, with empty text.
				titles.add(title != null ? title.toString() : "");
			}
		}
		for (int i = 0; i < titles.size(); i++) {
			final int position = i;
			// Example: three titles with current item 1 give the middle tab the selected text and
			// background colours.
			boolean selected = position == mViewPager.getCurrentItem();
			TextView tab = new TextView(getContext());
			tab.setText(titles.get(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			tab.setPadding(8, 16, 8, 16);
			// A size of 0, the default, keeps the TextView's own text size.
			if (mTextSize > 0) {
				tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			}
			tab.setTextColor(selected ? mSelectedTextColor : mTextColor);
			StateListDrawable background = new StateListDrawable();
			// The pressed state is added first because StateListDrawable uses the first matching
			// state; the empty state set matches anything.
			background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(mPressedColor));
			background.addState(new int[]{}, new ColorDrawable(selected ? mSelectedColor : mDefaultColor));
			tab.setBackground(background);
			tab.setOnClickListener(v -> mViewPager.setCurrentItem(position));
			// Width 0 with weight 1 shares the row's width equally among the tabs.
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
	}

	@Override
	public void onPageSelected(int position) {
		updateView();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
