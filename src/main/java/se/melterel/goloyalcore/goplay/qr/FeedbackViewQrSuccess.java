/*
 * Builds the fixed confirmation panel for a successful QR scan. It inflates its layout into itself
 * and applies the GoPlay theme's fonts and primary colour to its texts and icon. It has no data
 * methods, and its constructor needs theme.font and theme.colors to be set already.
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

public class FeedbackViewQrSuccess extends FrameLayout {
    /**
     * The shorter constructors hand off to the three-argument one, so the styling runs whether the
     * view is created in code or from XML.
     */
    public FeedbackViewQrSuccess(Context context) {
        this(context, null);
    }

    public FeedbackViewQrSuccess(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedbackViewQrSuccess(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.goplay_view_successful_qr_scan, this);

        TextView title = (TextView) findViewById(R.id.goplay_qr_success_title);
        TextView subTitle = (TextView) findViewById(R.id.goplay_qr_success_sub_title);
        TextView text = (TextView) findViewById(R.id.goplay_qr_success_text);

        title.setTypeface(GoPlay.getInstance().theme.font.bold);
        subTitle.setTypeface(GoPlay.getInstance().theme.font.regular);
        text.setTypeface(GoPlay.getInstance().theme.font.regular);

        title.setTextColor(GoPlay.getInstance().theme.colors.primary);
        // The body text gets a font but no colour here, so it keeps the layout's colour.
        subTitle.setTextColor(GoPlay.getInstance().theme.colors.primary);

        ImageView image = (ImageView) findViewById(R.id.goplay_qr_success_image);
        // SRC_ATOP recolours the layout icon with the primary colour and keeps its shape and
        // transparency.
        image.getDrawable().setColorFilter(GoPlay.getInstance().theme.colors.primary, PorterDuff.Mode.SRC_ATOP);
    }

}
