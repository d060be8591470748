package se.melterel.goloyalcore.profile;

import android.content.Context;
import android.widget.LinearLayout;

import se.melterel.goloyalcore.R;

/**
 * Has no (Context, AttributeSet) constructor, so it can only be created from code, not from an XML
 * layout.
 */
public class SeperatingLine extends LinearLayout {

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public SeperatingLine(Context context) {
        super(context);
        // The inflated layout is attached as a child of this view.
        inflate(context, R.layout.seperating_line, this);
    }

}
