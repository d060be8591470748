/*
 * Displays one coupon, styled from the GoPlay theme: its store, title, description, creation date
 * and time, a used banner and an image. loadData fetches the coupon by id from the web API, hides
 * the content behind a progress bar until the response arrives, and then passes the coupon to
 * setData. setData can also be called directly with a coupon already in hand. Request errors go to
 * the caller's ErrorHandler.
 */
package se.melterel.goloyalcore.goplay.qr;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.goplay.models.Coupon;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.ErrorHandler;
import se.melterel.goloyalcore.utils.GlideImageLoader;
import se.melterel.goloyalcore.utils.HtmlText;

public class FeedbackViewCoupon extends FrameLayout {
    private Context mContext;

    private ProgressBar mProgressBar;

    private ImageView mImage;

    private TextView mHeader;
    private TextView mSubHeader;
    private TextView mName;
    private TextView mInfo;
    private TextView mDate;
    private TextView mTime;

    /**
     * showLoadingIndicator swaps the visibility of mContent and mProgressBar, and setData shows or
     * hides mUsedBanner for each coupon.
     */
    private LinearLayout mContent;
    private FrameLayout mUsedBanner;

    public FeedbackViewCoupon(Context context) {
        this(context, null);
    }

    public FeedbackViewCoupon(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedbackViewCoupon(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.goplay_view_coupon, this);

        mContext = context;

        mContent = (LinearLayout) findViewById(R.id.goplay_coupon_content_view);

        mProgressBar = (ProgressBar) findViewById(R.id.goplay_coupon_progress_bar);
        // The indeterminate spinner drawable is tinted with the theme's primary colour.
        mProgressBar.getIndeterminateDrawable().setColorFilter(GoPlay.getInstance().theme.colors.primary, PorterDuff.Mode.SRC_ATOP);

        mHeader = (TextView) findViewById(R.id.goplay_coupon_header);
        mSubHeader = (TextView) findViewById(R.id.goplay_coupon_sub_header);
        mImage = (ImageView) findViewById(R.id.goplay_coupon_image);
        mName = (TextView) findViewById(R.id.goplay_coupon_name);
        mInfo = (TextView) findViewById(R.id.goplay_coupon_info);
        mDate = (TextView) findViewById(R.id.goplay_coupon_date);
        mTime = (TextView) findViewById(R.id.goplay_coupon_time);

        mHeader.setTypeface(GoPlay.getInstance().theme.font.bold);
        mSubHeader.setTypeface(GoPlay.getInstance().theme.font.regular);
        mName.setTypeface(GoPlay.getInstance().theme.font.bold);
        mInfo.setTypeface(GoPlay.getInstance().theme.font.regular);
        mDate.setTypeface(GoPlay.getInstance().theme.font.bold);
        mTime.setTypeface(GoPlay.getInstance().theme.font.regular);

        mHeader.setTextColor(GoPlay.getInstance().theme.colors.primary);
        mSubHeader.setTextColor(GoPlay.getInstance().theme.colors.primary);
        mName.setTextColor(GoPlay.getInstance().theme.colors.primary);
        mDate.setTextColor(GoPlay.getInstance().theme.colors.primary);
        mTime.setTextColor(GoPlay.getInstance().theme.colors.primary);
        // The divider is the only element in this view given the secondary colour.
        findViewById(R.id.goplay_coupon_divider).setBackgroundColor(GoPlay.getInstance().theme.colors.secondary);

        mImage.getDrawable().setColorFilter(GoPlay.getInstance().theme.colors.primary, PorterDuff.Mode.SRC_ATOP);

        mUsedBanner = (FrameLayout) findViewById(R.id.goplay_coupon_used_banner);

        TextView usedText = (TextView) findViewById(R.id.goplay_coupon_used_text);
        usedText.setTypeface(GoPlay.getInstance().theme.font.regular);
        // toString drops any styling spans from the resource, and HtmlText.fromHtml then parses
        // the plain string as HTML.
        usedText.setText(HtmlText.fromHtml(mContext.getText(R.string.goplay_coupon_used).toString()));
    }

    /**
     * On success, the spinner is hidden before the fields are filled. On error, only errorHandler
     * is called, so the view stays in its loading state with the content invisible. errorHandler
     * must therefore be non-null whenever the request can fail.
     */
    public void loadData(int couponId, final ErrorHandler errorHandler) {
        showLoadingIndicator(true);
        GoLoyalCore.getInstance().getWebApi().getCouponById(couponId, new ResponseCallback<Coupon>() {
            @Override
            public void onSuccess(Coupon coupon) {
                showLoadingIndicator(false);
                setData(coupon);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                errorHandler.handle(errorCode, errorMessage);
            }
        });
    }

    /**
     * INVISIBLE, unlike GONE, keeps each view's space in the layout, so switching between the two
     * views does not change the panel's size.
     */
    private void showLoadingIndicator(boolean show) {
        if (show) {
            mContent.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mContent.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * mHeader is never set here, so its text comes from the layout. The store goes into the
     * sub-header.
     */
    public void setData(Coupon coupon) {
        mSubHeader.setText(coupon.getStore());
        mName.setText(coupon.getTitle());
        mInfo.setText(coupon.getDescription());
        // createdDate should hold date and time separated by a space, "<date> <time>". The first
        // part goes to mDate and the second to mTime. A null value leaves both fields unchanged.
        String timeStamp = coupon.getCreatedDate();
        if (timeStamp != null) {
            // For example, "a b" gives date "a" and time "b". "a" with no space gives date "a" and
            // an empty time. "a b c" drops "c". An empty string gives two empty fields.
            String[] dateTime = timeStamp.split(" ");
            String date = dateTime[0];
            String time = dateTime.length > 1 ? dateTime[1] : "";
            mDate.setText(date);
            mTime.setText(time);
        }

        // Both branches set the banner's visibility, so a second setData call with an unused
        // coupon hides a banner left over from a used one.
        if (coupon.getUsed()) {
            mUsedBanner.setVisibility(VISIBLE);
        } else {
            mUsedBanner.setVisibility(GONE);
        }

        // A null or empty image keeps the tinted layout icon. Otherwise the drawable is cleared
        // first, so the icon is gone before GlideImageLoader sets the coupon image.
        if (coupon.getImage() != null && !coupon.getImage().isEmpty()) {
            mImage.setImageDrawable(null);
            GlideImageLoader.load(mContext, coupon.getImage(), mImage);
        }
    }
}
