/*
 * Shows a full-screen loading view whose only content is the theme logo, tinted with the theme's
 * logo color. On every resume it hides the back button and clears the title, and it reports no
 * fragment properties.
 */
package se.melterel.goloyalcore.goplay.start;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.utils.FragmentProperties;
import se.melterel.goloyalcore.utils.GlideImageLoader;

public class LoadingFragment extends BaseFragment {
    private static final String TAG = LoadingFragment.class.getSimpleName();

    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.goplay_fragment_loading, container, false);

        ImageView logo = (ImageView) view.findViewById(R.id.goplay_loading_logo);

        // With no theme logo the ImageView keeps whatever the layout gives it, and no tint is
        // applied.
        if (GoPlay.getInstance().theme.image.logo != null) {
            GlideImageLoader.load(getContext(), GoPlay.getInstance().theme.image.logo, logo);
            // SRC_ATOP paints the logo color over the image's opaque pixels and keeps its
            // transparency.
            logo.setColorFilter(GoPlay.getInstance().theme.color_2.logo, PorterDuff.Mode.SRC_ATOP);

        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackButton(false);
        setTitle(null);
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return null;
    }
}
