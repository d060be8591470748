/*
 * Builds the bonus-received panel. It inflates its layout into itself, styles the texts and the
 * icon from the GoPlay theme, and later shows a voucher's title, store and image through setData.
 * The constructor reads theme.font and theme.colors, so the theme must be set up before this view
 * is created.
 */
package se.melterel.goloyalcore.goplay.qr;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.models.Voucher;
import se.melterel.goloyalcore.utils.GlideImageLoader;
import se.melterel.goloyalcore.utils.HtmlText;

public class FeedbackViewBonusReceived extends FrameLayout {
    /**
     * Kept for GlideImageLoader in setData.
     */
    private Context mContext;
    private TextView mDescription;
    private TextView mStore;
    private ImageView mImage;

    public FeedbackViewBonusReceived(Context context) {
        this(context, null);
    }

    public FeedbackViewBonusReceived(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedbackViewBonusReceived(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates with this view as the root, so the layout's views become its children and the
        // findViewById calls below can find them.
        inflate(context, R.layout.goplay_view_bonus_received, this);

        mContext = context;

        TextView title = (TextView) findViewById(R.id.goplay_bonus_received_title);
        TextView subTitle = (TextView) findViewById(R.id.goplay_bonus_received_sub_title);
        mDescription = (TextView) findViewById(R.id.goplay_bonus_received_description);
        mStore = (TextView) findViewById(R.id.goplay_bonus_received_store);
        TextView text = (TextView) findViewById(R.id.goplay_bonus_received_text);

        // The title and description use the bold font and the other texts use the regular one. The
        // unnamed text gets no colour here, so it keeps the layout's colour.
        title.setTypeface(GoPlay.getInstance().theme.font.bold);
        subTitle.setTypeface(GoPlay.getInstance().theme.font.regular);
        mDescription.setTypeface(GoPlay.getInstance().theme.font.bold);
        mStore.setTypeface(GoPlay.getInstance().theme.font.regular);
        text.setTypeface(GoPlay.getInstance().theme.font.regular);

        title.setTextColor(GoPlay.getInstance().theme.colors.primary);
        subTitle.setTextColor(GoPlay.getInstance().theme.colors.primary);
        mDescription.setTextColor(GoPlay.getInstance().theme.colors.primary);
        mStore.setTextColor(GoPlay.getInstance().theme.colors.primary);

        mImage = (ImageView) findViewById(R.id.goplay_bonus_received_image);
        mImage.getDrawable().setColorFilter(GoPlay.getInstance().theme.colors.primary, PorterDuff.Mode.SRC_ATOP);
        // toString drops any styling spans from the resource text, and HtmlText.fromHtml then
        // reads the plain string as HTML.
        text.setText(HtmlText.fromHtml(context.getText(R.string.goplay_bonus_received_text).toString()));
    }

    public void setData(Voucher voucher) {
        mDescription.setText(voucher.getTitle());
        mStore.setText(voucher.getStore());
        // A null or empty image leaves the tinted layout icon in place. Otherwise the drawable is
        // cleared first, so the tinted icon is gone before GlideImageLoader sets the voucher
        // image.
        if (voucher.getImage() != null && !voucher.getImage().isEmpty()) {
            mImage.setImageDrawable(null);
            GlideImageLoader.load(mContext, voucher.getImage(), mImage);
        }
    }
}
