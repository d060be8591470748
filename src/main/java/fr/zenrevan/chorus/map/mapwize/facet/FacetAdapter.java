/*
 * Renders FacetReference rows as a toggle button plus a label. Tapping the button flips the item's
 * checked flag directly on the shared object and swaps the button background and tint to match.
 * getView repaints from that flag, so a recycled row always shows the state of its current item.
 * Rows with separator set show the gray bar and get a 55dp height instead of 50dp.
 */
package fr.zenrevan.chorus.map.mapwize.facet;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.zenrevan.chorus.R;

import java.util.List;

public class FacetAdapter extends ArrayAdapter<FacetReference> {

    private int vDef, vWithBarre;
    private ColorStateList tintSelected;

    public FacetAdapter(Context context, List<FacetReference> objects) {
        super(context, 0, objects);
        // Converts dp to pixels for the current density, truncating: at density 2.0, 50dp gives
        // 100px and 55dp gives 110px.
        vDef = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        vWithBarre = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources().getDisplayMetrics());
        // Tint applied only while a facet is checked; unchecked buttons have their tint list
        // cleared to null.
        tintSelected = ContextCompat.getColorStateList(context, R.color.application_default);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.row_map_mapwize_facet, parent, false);
        }
        final FacetReference facet = getItem(position);
        FacetViewHolder viewHolder = (FacetViewHolder) view.getTag();
        if (viewHolder == null) {
            viewHolder = new FacetViewHolder();
            viewHolder.button = (Button) view.findViewById(R.id.button);
            viewHolder.text = (TextView) view.findViewById(R.id.text);
            viewHolder.main = (RelativeLayout) view.findViewById(R.id.main);
            viewHolder.barre = (LinearLayout) view.findViewById(R.id.gray_bar);
            view.setTag(viewHolder);
        }
        // A new listener is attached on every bind, capturing this position's facet, so a recycled
        // button never toggles the item it showed before.
        viewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facet.checked = !facet.checked;
                if (facet.checked) {
                    ((Button) view).setBackgroundResource(R.drawable.mw_select_on);
                    ViewCompat.setBackgroundTintList(view, tintSelected);
                } else {
                    ((Button) view).setBackgroundResource(R.drawable.mw_select_off);
                    ViewCompat.setBackgroundTintList(view, null);
                }
            }
        });
        viewHolder.text.setText(facet.name);
        // Restores the button look from the model, because the recycled view may still show the
        // previous item's state.
        if (facet.checked) {
            viewHolder.button.setBackgroundResource(R.drawable.mw_select_on);
            ViewCompat.setBackgroundTintList(viewHolder.button, tintSelected);

        } else {
            viewHolder.button.setBackgroundResource(R.drawable.mw_select_off);
            ViewCompat.setBackgroundTintList(viewHolder.button, null);
        }
        if (facet.separator) {
            viewHolder.barre.setVisibility(View.VISIBLE);
            // The height is written into the row's existing layout params rather than into new
            // ones.
            viewHolder.main.getLayoutParams().height = vWithBarre;
        } else {
            // INVISIBLE rather than GONE, so the bar still takes its place in the layout while
            // hidden.
            viewHolder.barre.setVisibility(View.INVISIBLE);
            viewHolder.main.getLayoutParams().height = vDef;
        }
        return view;
    }

    private class FacetViewHolder {
        public Button button;
        public TextView text;
        public RelativeLayout main;
        public LinearLayout barre;
    }

}
