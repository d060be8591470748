/*
 * Shows a single message for an empty favorites page. newInstance passes the message in the
 * argument bundle as a string resource id, and onCreateView resolves it.
 */
package se.melterel.goloyalcore.favorites;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.melterel.goloyalcore.R;

public class NoFavoritesFragment extends Fragment {

    private static final String ARG_STRING_ID = "stringid";

    public static NoFavoritesFragment newInstance(int stringId) {
        NoFavoritesFragment fragment = new NoFavoritesFragment();
        Bundle args = new Bundle();
        // Keeping the id in the arguments bundle rather than a field lets it survive when the
        // system re-creates the fragment.
        args.putInt(ARG_STRING_ID, stringId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.content_no_favorites, container, false);
        // Stays empty when the fragment has no arguments.
        String title = "";

        if (getArguments() != null) {
            title = getString(getArguments().getInt(ARG_STRING_ID));
        }

        TextView tv = (TextView) v.findViewById(R.id.no_favorites_text);
        tv.setText(title);
        return v;
    }
}
