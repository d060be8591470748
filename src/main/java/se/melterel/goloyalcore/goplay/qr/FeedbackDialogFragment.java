/*
 * Shows any content view inside a frameless dialog with a close button tinted in the theme's
 * primary colour. The content can be supplied through setContentView before or after the dialog's
 * view exists. It is kept in mContentView and added to the container by onCreateView if it was set
 * earlier, or by setContentView if the container already exists.
 */
package se.melterel.goloyalcore.goplay.qr;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;

public class FeedbackDialogFragment extends DialogFragment {
    private static final String TAG = "FeedbackDialogFragment";

    /**
     * Kept so that a view set before onCreateView can still be attached once the container exists.
     */
    private View mContentView;
    private FrameLayout mContentContainer;

    public static FeedbackDialogFragment newInstance() {
        return new FeedbackDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.goplay_dialog_fragment_feedback, container);
        final ImageButton closeButton = (ImageButton) view.findViewById(R.id.dialog_fragment_close_button);
        // SRC_ATOP keeps the icon's shape and alpha but replaces its colour with the theme colour.
        // The GoPlay theme must already be loaded at this point.
        closeButton.getDrawable().setColorFilter(GoPlay.getInstance().theme.colors.primary, PorterDuff.Mode.SRC_ATOP);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mContentContainer = (FrameLayout) view.findViewById(R.id.dialog_fragment_view_container);
        if(mContentView != null) mContentContainer.addView(mContentView);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removes the title bar and makes the window background transparent, so only the layout's
        // own background shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
    }

    /**
     * The view must not already have a parent, because FrameLayout.addView throws
     * IllegalStateException in that case.
     */
    public void setContentView(View view) {
        mContentView = view;
        if(mContentContainer != null)  mContentContainer.addView(mContentView);
    }
}
