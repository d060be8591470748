/*
 * Feeds TutorialPage objects to the ViewPager, inflating one page layout per position and filling
 * in title, info, optional image and buttons. Both the close button and the optional OK button
 * mark the tutorial as shown in Preferences, then call close() on the hosting activity, so the
 * context passed in must be a TutorialActivity. Each inflated view is returned as its own page
 * key, which isViewFromObject and destroyItem rely on.
 */
package se.melterel.goloyalcore.tutorial;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.utils.Preferences;

class TutorialAdapter extends PagerAdapter {

    public static final String TAG = "TutorialAdapter";

    private Context mContext;
    /**
     * May be null. getCount then reports zero pages, so instantiateItem is never asked for one.
     */
    private List<TutorialPage> mTutorials;


    TutorialAdapter(Context context, List<TutorialPage> tutorials) {
        this.mContext = context;
        this.mTutorials = tutorials;
    }


    @Override
    public Object instantiateItem(final ViewGroup collection, final int position) {

        // Inflated without attaching, so the next step can add it to the pager and the view can be
        // returned as the key.
        final ViewGroup view = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.content_tutorial_page, collection, false);
        final TutorialPage page = mTutorials.get(position);

        collection.addView(view);

        TextView title = (TextView) view.findViewById(R.id.tutorial_title);
        title.setText(page.getTitle());

        TextView info = (TextView) view.findViewById(R.id.tutorial_info);
        info.setText(page.getInfo());

        ImageView image = (ImageView) view.findViewById(R.id.tutorial_image);

        //If image is available add it and change size if set for the imageView
        if(page.getDrawableId() != 0) {
            image.setImageResource(page.getDrawableId());
            image.setVisibility(View.VISIBLE);

            int drawableHeight = page.getDrawableHeight();
            int drawableWidth = page.getDrawableWidth();

            // Both sizes are in dp and are applied only when both are non-zero; otherwise the
            // layout's own size stands. Adding 0.5 rounds to the nearest pixel: 100 dp at density
            // 2.0 gives 200.5, cast to 200, and 75 dp at density 1.5 gives 112.5 + 0.5, which is
            // 113.
            if(drawableHeight != 0 && drawableWidth != 0) {
                final float scale = mContext.getResources().getDisplayMetrics().density;
                ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                layoutParams.width = (int) (drawableWidth * scale + 0.5f);
                layoutParams.height = (int) (drawableHeight * scale + 0.5f);
                image.setLayoutParams(layoutParams);
            }
        }

        Button closeButton = (Button) view.findViewById(R.id.tutorial_close_button);

        // The close button may be absent from the layout, so it is wired only when it is found.
        if (closeButton != null) {

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the tutorial as shown, then leaves through the activity. The cast
                    // fails if the context is not a TutorialActivity.
                    Preferences.setTutorialShown(true);
                    ((TutorialActivity) mContext).close();
                }
            });

            int color = ContextCompat.getColor(mContext, R.color.tutorial_close_button);
            Drawable buttonDrawable = closeButton.getBackground();

            if (buttonDrawable != null) {
                // SRC_ATOP tints the existing background with the close-button color while keeping
                // its shape and transparency.
                buttonDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }

        String buttonTitle = mTutorials.get(position).getButtonTitle();

        // The OK button appears only for pages given a button title; otherwise it keeps its layout
        // visibility.
        if (buttonTitle != null) {
            Button okButton = (Button) view.findViewById(R.id.tutorial_ok_button);
            okButton.setText(buttonTitle);
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Preferences.setTutorialShown(true);
                    ((TutorialActivity) mContext).close();
                }
            });
        }

        return view;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // object is the view that instantiateItem added, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mTutorials != null ? mTutorials.size() : 0;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // An empty title for every page leaves the tabs created by setupWithViewPager without
        // text.
        return "";
    }
}
