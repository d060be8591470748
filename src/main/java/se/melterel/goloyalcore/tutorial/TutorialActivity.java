/*
 * Shows a swipeable tutorial whose pages, footer image and back-button mode arrive as intent
 * extras. onCreate reads the extras, links the pager to the tab indicator and hands the page list
 * to TutorialAdapter. The adapter's buttons call close() to leave. Back first steps to the
 * previous page. On the first page it either finishes at once or asks for a second press within
 * two seconds.
 */
package se.melterel.goloyalcore.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TutorialActivity extends Activity {

    public static final String TAG = TutorialAdapter.class.getSimpleName();

    /**
     * Intent extra key. When true, back on the first page and close() just finish this activity
     * instead of exiting or opening the main activity.
     */
    public static final String ARG_CANCEL_BACK_BUTTON = "arg_cancel_back_button";
    public static final String ARG_TUTORIAL_PAGES = "arg_tutorial_list";
    public static final String ARG_TUTORIAL_FOOTER_IMAGE = "arg_tutorial_footer";

    private ViewPager mPager;
    private TabLayout mTabLayout;
    /**
     * Set by a first back press on page 0 and cleared again 2000 ms later; a second press while it
     * is set exits.
     */
    private boolean mDoubleBackToExitPressedOnce;
    private boolean mCancelBackButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial_layout);

        mCancelBackButton = getIntent().getBooleanExtra(ARG_CANCEL_BACK_BUTTON, false);

        // The extra must hold a serializable List of TutorialPage. A missing extra gives null,
        // which the adapter counts as zero pages.
        @SuppressWarnings("unchecked")
        List<TutorialPage> tutorials = (List<TutorialPage>) getIntent().getSerializableExtra(ARG_TUTORIAL_PAGES);
        int footerId = getIntent().getIntExtra(ARG_TUTORIAL_FOOTER_IMAGE, 0);

        mPager = (ViewPager) findViewById(R.id.tutorial_pager);
        mTabLayout = (TabLayout) findViewById(R.id.tutorial_tab_layout);
        // Passing true lets the tab indicator repopulate itself when the adapter's data changes.
        mTabLayout.setupWithViewPager(mPager, true);

        setFooterImage(footerId);

        TutorialAdapter adapter = new TutorialAdapter(this, tutorials);
        mPager.setAdapter(adapter);
    }

    /**
     * The footer is shown only for a non-zero drawable id. With 0 the image view keeps the
     * visibility set in the layout.
     */
    private void setFooterImage(int imageId) {
        ImageView imageView = (ImageView) findViewById(R.id.tutorial_footer_image);

        if(imageId != 0) {
            imageView.setImageDrawable(ContextCompat.getDrawable(this, imageId));
            imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {

        // On any page after the first, back moves one page left instead of leaving.
        if(mPager.getCurrentItem() != 0) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        } else if(mCancelBackButton) {
            finish();
        } else {

            if (mDoubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            mDoubleBackToExitPressedOnce = true;
            String text = getResources().getString(R.string.toast_backbutton);
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();

            // Clears the flag after 2000 ms, so both presses must fall within that window to exit.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mDoubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    public void close() {
        if(mCancelBackButton) {
            finish();
            return;
        }

        // The main activity class comes from the core singleton. The skip_tutorial_check extra is
        // set for that activity to read.
        Intent intent = new Intent(this, GoLoyalCore.getInstance().getMainActivityClass());
        intent.putExtra("skip_tutorial_check", true);
        startActivity(intent);
        finish();
    }
}
