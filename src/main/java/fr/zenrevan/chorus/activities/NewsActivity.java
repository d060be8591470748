package fr.zenrevan.chorus.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractCustomActionBar;
import fr.zenrevan.chorus.abstracts.CustomActionBar;
import fr.zenrevan.chorus.adapters.ImagePagerAdapter;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.DataHandlerService;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.data.ShoppingCourseExtendedRequestListener;
import fr.zenrevan.chorus.model.Category;
import fr.zenrevan.chorus.model.detailed.NewsDetailed;
import fr.zenrevan.chorus.model.detailed.NewsPage;
import fr.zenrevan.chorus.model.light.NewsLight;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.util.Actions;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.chorus.util.DateUtils;
import fr.zenrevan.chorus.util.TextFormatUtils;
import fr.zenrevan.chorus.views.ObservableScrollView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows one news item. The detailed content is loaded on a background thread and the views are
 * filled on the UI thread once it finishes. The scroll view and bottom bar are handed to
 * FullScreenOnScrollActivity through getObservableScrollView and getControlsView.
 */
public class NewsActivity extends FullScreenOnScrollActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, CustomActionBar {

    /**
     * Key for NewsLight (Parcelable) saved into the passed Bundle which opens this activity
     */
    public static final String NEWS_LIGHT_KEY = "news_light_key";
    /**
     * Key for NewsLight ID (Integer) saved into the passed Bundle which opens this activity
     */
    public static final String NEWS_LIGHT_ID_KEY = "news_light_id_key";

    private FrameLayout mControlsView;

    private ObservableScrollView mScrollView;

    /**
     * The NewsDetailed displayed by this activity.
     * Automatically loaded from @NEWS_LIGHT_KEY or @NEWS_LIGHT_ID_KEY parameters
     * This Object is initialized in loadDetailedNewsAsync
     * @see #loadDetailedNewsAsync(android.view.View, fr.zenrevan.chorus.model.light.NewsLight)
     */
    private NewsDetailed mNewsDetailed;

    // views related to information
    private TextView mTextViewCategory ;
    private TextView mTextViewDate ;
    private TextView mTextViewTitle ;
    private TextView mTextViewAuthor;

    // views related to media
    private ViewGroup mLayoutMedia;
    private ImageView mImageViewMedia;
    private ImageView mImageViewPlay;
    private ProgressBar mProgressBar;

    // views related to diaporama
    private ViewPager mViewPager;
    private TextView mTextViewPageNumber ;
    private TextView mTextViewPitch ;
    private TextView mTextViewCaptionTitle ;
    private TextView mTextViewCaptionDetails;

    // views related to bounded shops
    private GridLayout mGridLayoutBoundedShopsList;
    private TextView mTextViewWhere;

    // views related to bottom bar
    private View mLayoutShopActions;
    private TextView mTextViewShare;
    private ImageButton mImageButtonShare;
    private ImageButton mImageButtonMap;
    private ImageButton mImageButtonAddToCourse;

    // store the list of shops bounded to News
    private List<ShopLight> mShopLightList;
    // dialog displayed after some action of the bottom bar, dismissed when the activity is destroyed
    private Dialog mDialog;

    // Handler used to execute UI tasks from background threads and image loading callbacks
    private final Handler uiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get news parameters
        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key, so an ID of 0 counts as "no ID". With neither
        // a NewsLight nor a non-zero ID, the else branch throws.
        if(extras != null && ( extras.getParcelable(NEWS_LIGHT_KEY) != null || extras.getInt(NEWS_LIGHT_ID_KEY) != 0 )){
            // initialize the news to be displayed and loaded
            NewsLight mNewsLight;
            // When both extras are present, a non-zero ID wins over the parcelable NewsLight.
            if(extras.getInt(NEWS_LIGHT_ID_KEY) == 0) {
                mNewsLight = extras.getParcelable(NEWS_LIGHT_KEY);
            } else {
                mNewsLight = DataHandler.getInstance().loadNewsLight(extras.getInt(NEWS_LIGHT_ID_KEY));
            }

            // The layout must be set before any findViewById below, or every lookup returns null.
            setContentView(R.layout.activity_news);

            // initialize only the layouts which are displayed while loading
            mScrollView = (ObservableScrollView) findViewById(R.id.scroll_view);
            mControlsView = (FrameLayout) findViewById(R.id.layout_bottom_bar);

            // init views related to information
            mTextViewCategory = (TextView) findViewById(R.id.text_view_category);
            mTextViewDate = (TextView) findViewById(R.id.text_view_date);
            mTextViewTitle = (TextView) findViewById(R.id.text_view_title);

            // init views related to media
            mLayoutMedia = (ViewGroup) findViewById(R.id.layout_media);
            mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
            mImageViewMedia = (ImageView) findViewById(R.id.image_view_media);
            mImageViewPlay = (ImageView) findViewById(R.id.image_view_play);

            // init views related to diaporama
            mViewPager = (ViewPager) findViewById(R.id.view_pager);
            mTextViewPageNumber = (TextView) findViewById(R.id.text_view_page_number);
            mTextViewPitch = (TextView) findViewById(R.id.text_view_pitch);
            mTextViewCaptionTitle = (TextView) findViewById(R.id.text_view_caption_title);
            mTextViewCaptionDetails = (TextView) findViewById(R.id.text_view_caption_details);
            // initMediaArea sets HTML into this view without setting a movement method, so links
            // there are only clickable because of this line.
            mTextViewCaptionDetails.setMovementMethod(LinkMovementMethod.getInstance());
            mTextViewAuthor = (TextView) findViewById(R.id.text_view_author);

            // init views related to bounded shops
            mTextViewWhere = (TextView) findViewById(R.id.text_view_where);
            mGridLayoutBoundedShopsList = (GridLayout) findViewById(R.id.grid_layout);

            // init views related to bottom bar
            mLayoutShopActions = findViewById(R.id.layout_shop_actions);
            mTextViewShare = (TextView) findViewById(R.id.text_view_share);
            mImageButtonShare = (ImageButton) findViewById(R.id.image_button_share);
            mImageButtonMap = (ImageButton) findViewById(R.id.image_button_map);
            mImageButtonAddToCourse = (ImageButton) findViewById(R.id.image_button_add_to_course);

            // update news in a Threaded way
            loadDetailedNewsAsync(getControlsView(), mNewsLight);

            // set background color of bottom bar
            findViewById(R.id.layout_bottom_bar).setBackgroundColor(SharedPreferencesStorage.getCenter().getMainColor());

        } else {
            // Thrown after super.onCreate, so opening the activity without either extra crashes it
            // rather than showing an empty screen.
            throw new IllegalArgumentException("A News or an ID have to be passed in parameters of NewsActivity");
        }
    }

    @Override
    protected void onDestroy() {
        // dismiss dialog if we quit activity
        if(mDialog != null && mDialog.isShowing()) {
            // Only the last dialog created in onClick is tracked, because each click overwrites
            // mDialog. It is dismissed before super.onDestroy so its window does not outlive the
            // activity.
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    // FullScreenOnScrollActivity
    @Override
    public ObservableScrollView getObservableScrollView() {
        return mScrollView;
    }

    @Override
    public View getControlsView() {
        return mControlsView;
    }

    /**
     * Update detailed news in background, then fill the views on the UI thread.
     * @param controlsView
     * @param mNewsLight
     */
    private void loadDetailedNewsAsync(final View controlsView, final NewsLight mNewsLight){
        // mNewsDetailed and mShopLightList are written on this thread. The posted runnable reads
        // them only after both assignments, and it is queued after them.
        new Thread() {
            @Override
            public void run() {
                // update and load news
                mNewsDetailed = new NewsDetailed(mNewsLight);
                // If the update fails, mShopLightList stays null. The UI is still shown from the
                // NewsDetailed built from the light item, with the shop area empty and only the
                // share action in the bottom bar.
                if(DataHandlerService.updateDetailedContent(getApplicationContext(), mNewsDetailed)){

                    // load the list of shops bounded to the news to display their logos
                    mShopLightList = DataHandler.getInstance().loadShopsList(DataHandler.ShopsListType.FOR_LIST_BOUNDEDTOSHOP, mNewsDetailed);
                }

                // always update UI
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // display the views
                        mControlsView.setVisibility(View.VISIBLE);
                        mScrollView.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);

                        // and fill the fields
                        initGui();

                        // tag analytics
                        if(mNewsDetailed.isEvent()) {
                            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Evenements_TITLE,
                                    AnalyticsUtils.buildParam("TITLE", mNewsLight.getTitle()));
                        }else{
                            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Actualites_toutes_les_actualites_TITLE,
                                    AnalyticsUtils.buildParam("TITLE", mNewsLight.getTitle()));
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        // mControlsView only gets this listener when there are no bound shops (see initBottomBar).
        // In that case the whole bottom bar acts as the share button.
        if(v == mImageButtonShare || v == mControlsView) {
            // information and share can be displayed.
            Actions.getInstance().displayShareIntent(this, mNewsDetailed);

        } else if(v == mImageButtonMap){
            // display list of shops on Map
            mDialog = Actions.getInstance().displayShopOnMap(this, mShopLightList);
            // Actions may return no dialog, for example when nothing can be shown, so show is
            // guarded.
            if(mDialog != null) {
                mDialog.show();
            }

        } else if(v == mImageButtonAddToCourse) {
            // add to course shops
            mDialog = Actions.getInstance().addShopsToPreferences(this, mShopLightList, new ShoppingCourseExtendedRequestListener(this));
            if(mDialog != null) {
                mDialog.show();
            }

        } else if( v == mImageViewPlay) {
            // video only
            String videoUrl = mNewsDetailed.getVideoEmbed();
            // A blank or null embed URL shows a toast instead of opening the browser.
            if(StringUtils.isNotBlank(videoUrl)) {
                Actions.getInstance().startBrowserIntent(this, videoUrl);
            } else {
                Toast.makeText(this, R.string.unavailbale_video, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageSelected(int position) {
        // Assumes a non-null list with more than position entries. initDiaporama is only reached
        // with a non-empty page list, and the pager holds the same pages.
        List<NewsPage> pages = mNewsDetailed.getBoundedPagesList();
        // position is base 0, so add 1 to display it to the user
        mTextViewPageNumber.setText((position + 1 ) + "/" + pages.size());

        // if it's the first page, display the mNewsDetailed resume
        if(position == 0) {
            // The news resume is shown only above the first page. For example, position 0 of 4
            // shows "1/4" plus the pitch, and position 1 shows "2/4" without it.
            if(StringUtils.isNotBlank(mNewsDetailed.getResume())) {
                mTextViewPitch.setVisibility(View.VISIBLE);
                mTextViewPitch.setText(TextFormatUtils.trimAdditionalLineBreaks(Html.fromHtml(mNewsDetailed.getResume())));
            } else {
                mTextViewPitch.setVisibility(View.GONE);
            }
        } else {
            mTextViewPitch.setVisibility(View.GONE);
        }

        // The caption title is shown whenever it is not blank, whether or not the page has text.
        NewsPage currentPage = pages.get(position);
        if(StringUtils.isNotBlank((currentPage.getText()))){
            mTextViewCaptionDetails.setText(Html.fromHtml(currentPage.getText()));
            // diaporama description can contain html links, so make them clickable
            mTextViewCaptionDetails.setMovementMethod(LinkMovementMethod.getInstance());
            mTextViewCaptionDetails.setVisibility(View.VISIBLE);

            if(StringUtils.isNotBlank(currentPage.getTitle())) {
                mTextViewCaptionTitle.setText(Html.fromHtml(currentPage.getTitle()));
                mTextViewCaptionTitle.setVisibility(View.VISIBLE);
            } else {
                mTextViewCaptionTitle.setVisibility(View.GONE);
            }
        } else {
            mTextViewCaptionDetails.setVisibility(View.GONE);

            // possibility to have a null title
            if(StringUtils.isNotBlank(currentPage.getTitle())) {
                mTextViewCaptionTitle.setText(Html.fromHtml(currentPage.getTitle()));
                mTextViewCaptionTitle.setVisibility(View.VISIBLE);
            } else {
                mTextViewCaptionTitle.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Fill the grid layout with the logos of the shops which have one.
     * When clicked, a logo opens its shop.
     * @param context
     * @param shopLightList
     * @param gridLayout
     * @throws NullPointerException if passed params are null
     */
    public static void displayShopsListInGridLayout(final Context context, final List<ShopLight> shopLightList, GridLayout gridLayout) {
        // Null arguments are rejected up front, as the javadoc promises, instead of failing
        // part-way through the loop.
        if(context == null || shopLightList == null || gridLayout == null) {
            throw new NullPointerException();
        }

        // display logos of shops which have image, others are ignored
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(final ShopLight shopLight : shopLightList) {
            // Shops without a logo URL are skipped, so the grid may stay empty even with a
            // non-empty list.
            if(StringUtils.isNotBlank(shopLight.getLogoUrl())) {

                // inflate a standard layout which contains an image and a progress bar, add it to grid layout
                final FrameLayout imageViewLayout = (FrameLayout) layoutInflater.inflate(R.layout.layout_image_default, gridLayout, false);

                // The layout is inflated with attachToRoot false so it takes the grid's layout
                // params. It is then added explicitly at the end of the loop.
                imageViewLayout.setForeground(context.getResources().getDrawable(R.drawable.bkg_border));

                final ImageView image = (ImageView) imageViewLayout.findViewById(R.id.image_view);

                // load the logo in the image
                ImageLoader.getInstance().displayImage(shopLight.getLogoUrl(), image, new SimpleImageLoadingListener() {
                    // Only a successful load hides this item's progress bar.
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // remove progress bar
                        imageViewLayout.findViewById(android.R.id.progress).setVisibility(View.GONE);
                    }
                });

                imageViewLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // open shop activity associated
                        Intent shopIntent = new Intent(context, ShopActivity.class);
                        // ShopActivity receives the shop ID under this literal key, so both sides
                        // must use the same name.
                        shopIntent.putExtra("shop_light_id_key", shopLight.getId());
                        context.startActivity(shopIntent);
                    }
                });

                // add it to grid
                gridLayout.addView(imageViewLayout);
            }
        }
    }

    /**
     * Initialize GUI before showing content using mNewsDetailed item.
     */
    private void initGui() {

        // initMediaArea may start the diaporama, which calls onPageSelected and overwrites the
        // pitch and caption views. initShopsArea and initBottomBar both depend on mShopLightList
        // being set by the background load.
        initInformationLayout();

        initMediaArea();

        initShopsArea();

        initBottomBar();
    }


    /**
     * Initialize information layout views
     */
    private void initInformationLayout() {
        // flag to detect if a category is bound
        boolean categoryFound = false;

        // Only the first bound category is used. With no IDs, or an ID that loads no category, the
        // generic news label is shown.
        Integer[] cats = mNewsDetailed.getBoundedCategoryIdsArray();
        if(cats != null && cats.length > 0){
            Category category = DataHandler.getInstance().loadCategory(cats[0]);
            if(category != null) {
                categoryFound = true;
                mTextViewCategory.setText(category.getTitle());
            }
        }

        if(!categoryFound){
            mTextViewCategory.setText(R.string.nd_news);
        }

        // -1 marks a news without a start date, and in that case the date view is hidden.
        if(mNewsDetailed.getStartDate() != -1) {
            mTextViewDate.setText(DateUtils.getDateLabel(mNewsDetailed.getStartDate()));
            mTextViewDate.setVisibility(View.VISIBLE);
        } else {
            mTextViewDate.setVisibility(View.GONE);
        }

        if(StringUtils.isNotBlank(mNewsDetailed.getTitle())) {
            mTextViewTitle.setText(mNewsDetailed.getTitle());
            mTextViewTitle.setVisibility(View.VISIBLE);
        } else {
            mTextViewTitle.setVisibility(View.GONE);
        }

        if(StringUtils.isNotBlank(mNewsDetailed.getAuthor())) {
            String author = mNewsDetailed.getAuthor();
            mTextViewAuthor.setText(author);
            mTextViewAuthor.setVisibility(View.VISIBLE);
        } else {
            mTextViewAuthor.setVisibility(View.GONE);
        }
    }

    /**
     * Empty layout if there is no bounded shop.
     * Else, display list of bounded shops in GridLayout and WHERE content field
     */
    private void initShopsArea() {
        // With no shops, the where text and grid are left as the layout defines them.
        if(mShopLightList == null || mShopLightList.isEmpty()) {
            return ;
        } else {
            if(StringUtils.isNotBlank(mNewsDetailed.getWhereText())) {
                mTextViewWhere.setText(mNewsDetailed.getWhereText());
                mTextViewWhere.setVisibility(View.VISIBLE);
            } else {
                mTextViewWhere.setVisibility(View.GONE);
            }
            displayShopsListInGridLayout(this, mShopLightList, mGridLayoutBoundedShopsList);
        }
    }

    /**
     * IMAGE, VIDEO, OTHER and a DIAPORAMA without pages all use the news' own resume, text and
     * image. A DIAPORAMA with pages hands off to initDiaporama and returns before the image code.
     * Any other type leaves all fields null, which hides the pitch, the caption and the media
     * area.
     */
    private void initMediaArea() {
        /* Display an image or video or a diaporama for this mNewsDetailed.
         * It is also possible to return without any media. In that case pitch and
         * description will be displayed (url of media will be null at the end of the method))
         * In the other case, an image is displayed ( for image or video too )
         */

        String pitch = null;
        String description = null;
        boolean isVideo = false;
        String imageUrl = null;

        // image mNewsDetailed
        if(mNewsDetailed.getType() == NewsLight.NewsType.IMAGE) {
            pitch = mNewsDetailed.getResume();
            description = mNewsDetailed.getTexte();
            imageUrl = mNewsDetailed.getImageUrl();
        }
        // video mNewsDetailed
        else if(mNewsDetailed.getType() == NewsLight.NewsType.VIDEO) {
            isVideo = true;
            pitch = mNewsDetailed.getResume();
            description = mNewsDetailed.getTexte();
            imageUrl = mNewsDetailed.getImageUrl();
        }
        // diaporama mNewsDetailed
        else if (mNewsDetailed.getType() == NewsLight.NewsType.DIAPORAMA) {
            // pitch and description are displayed per page;
            // without pages, fall back to the news own pitch, description and image
            ArrayList<NewsPage> pages = mNewsDetailed.getBoundedPagesList();
            if(pages != null && !pages.isEmpty()){
                initDiaporama(pages);
                return ;
            }else {
                pitch = mNewsDetailed.getResume();
                description = mNewsDetailed.getTexte();
                imageUrl = mNewsDetailed.getImageUrl();
            }
        } else if (mNewsDetailed.getType() == NewsLight.NewsType.OTHER) {
            pitch = mNewsDetailed.getResume();
            description = mNewsDetailed.getTexte();
            imageUrl = mNewsDetailed.getImageUrl();
        }

        // display pitch and description if at least one of them is not null
        if(pitch != null || description != null) {
            // At least one of pitch or description is non-null here, but each is still checked for
            // blank on its own.
            if(StringUtils.isNotBlank(pitch)) {
                mTextViewPitch.setText(TextFormatUtils.trimAdditionalLineBreaks(Html.fromHtml(pitch)));
                mTextViewPitch.setVisibility(View.VISIBLE);
            } else {
                mTextViewPitch.setVisibility(View.GONE);
            }

            // Html Parsing permits to display special character in description
            if(StringUtils.isNotBlank(description)) {
                mTextViewCaptionDetails.setText(Html.fromHtml(description));
                mTextViewCaptionDetails.setVisibility(View.VISIBLE);
            }else {
                mTextViewCaptionDetails.setVisibility(View.GONE);
            }
        } else {
            mTextViewPitch.setVisibility(View.GONE);
            mTextViewCaptionDetails.setVisibility(View.GONE);
        }

        // static image to load
        boolean displayImage = StringUtils.isNotBlank(imageUrl);
        if(displayImage) {
            mLayoutMedia.setVisibility(View.VISIBLE);
            // The play icon stays hidden until the image has loaded, so it never floats over an
            // empty area.
            mImageViewPlay.setVisibility(View.GONE);

            if(isVideo) {
                // Only videos get a click handler on the play icon. onClick opens the video embed
                // URL.
                mImageViewPlay.setOnClickListener(this);
            }

            // final temporary object
            final boolean finalIsVideo = isVideo;

            // load image in image view and when loading has ended, display play image for video, light background for image
            // and remove progress bar.
            ImageLoader.getInstance().displayImage(imageUrl, mImageViewMedia, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Posting keeps these view changes on the UI thread whichever thread runs the
                    // loader callback.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NewsActivity.this, R.string.cannot_display_image_msg, Toast.LENGTH_SHORT).show();
                            // remove media layout
                            mLayoutMedia.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                    // display the image (background give a good effect for the fade animation)
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mImageViewMedia.setBackgroundColor(Color.WHITE);
                            // The progress bar is hidden here only on success. On failure the
                            // whole media layout is hidden instead.
                            mProgressBar.setVisibility(View.GONE);
                            if(finalIsVideo) {
                                mImageViewPlay.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        }else {
            // do not display play and media view
            mImageViewPlay.setVisibility(View.GONE);
            mLayoutMedia.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize the diaporama, set the image adapter for view pager and display page number
     * @param pages
     */
    private void initDiaporama(List<NewsPage> pages){
        // create the view pager
        ImagePagerAdapter adapter = new ImagePagerAdapter(this, pages);
        mViewPager.setAdapter(adapter);
        // The activity itself receives page changes. The pager does not report the initial page,
        // so onPageSelected(0) is called explicitly below.
        mViewPager.addOnPageChangeListener(this);

        // prevent the parent from intercepting touch events of the view pager diaporama
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without this, the enclosing scroll view can take over horizontal swipes.
                // Returning false leaves the event to the pager.
                mViewPager.getParent().requestDisallowInterceptTouchEvent(true);
                // we don't consume event
                return false;
            }
        });

        // initialize text fields with infos of first page
        onPageSelected(0);

        // display pager
        mViewPager.setVisibility(View.VISIBLE);
        mTextViewPageNumber.setVisibility(View.VISIBLE);

        // remove progress bar
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Initialize Bottom Bar used in that activity
     */
    private void initBottomBar() {
        // Uses the same condition as initShopsArea. With shops, the three action buttons are
        // wired. Without shops, the whole bar becomes the share button.
        if(mShopLightList != null && !mShopLightList.isEmpty()) {

            // display shop actions
            mLayoutShopActions.setVisibility(View.VISIBLE);

            // add listener for all buttons
            mImageButtonShare.setOnClickListener(this);
            mImageButtonMap.setOnClickListener(this);
            mImageButtonAddToCourse.setOnClickListener(this);

        } else {
            // set foreground drawable to match user touch events
            mControlsView.setOnClickListener(this);
            // The foreground drawable gives touch feedback on the now clickable bar.
            mControlsView.setForeground(getResources().getDrawable(R.drawable.bkg_default));

            // display share
            mTextViewShare.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public AbstractCustomActionBar createCustomActionBar() {
        return new AbstractCustomActionBar(false, true, null, getString(R.string.nd_news)) {

            @Override
            public void goBack() {
                super.goBack();
                // Runs after the base behaviour, so the back button in the action bar behaves like
                // the system back key.
                NewsActivity.this.onBackPressed();
            }
        };
    }
}
