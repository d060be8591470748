/*
 * Renders each itinerary step as a list row, and each row takes one of two looks. A button step
 * shows only the action block. Any other step shows the location line with its pin, its label and
 * an optional cancel button. Row heights are turned from dp into pixels once, in the constructor.
 * Each recycled row keeps its looked-up child views in a holder stored as the view's tag. Click
 * handlers pass through to the step itself, or to the adapter's own remove(), so removing a step
 * changes the count and the position-based styling of the other rows.
 */
package fr.zenrevan.chorus.map.mapwize.itinerary;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.zenrevan.chorus.R;

import java.util.List;

public class ItineraryAdapter extends ArrayAdapter<ItineraryStep> {
    /**
     * Pixel heights for ordinary, first and button rows, computed from dp for the screen density
     * of the given context.
     */
    private int defaultRowHeight;
    private int firstRowHeight;
    private int buttonRowHeight;

    public ItineraryAdapter(Context context, List<ItineraryStep> items) {

        super(context, 0, items);

        // applyDimension returns a float, and the cast truncates it. For example, 45 dp at density
        // 1.5 gives 67.5, which becomes 67 px.
        defaultRowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  45, context.getResources().getDisplayMetrics());
        firstRowHeight   = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  60, context.getResources().getDisplayMetrics());
        buttonRowHeight  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  60, context.getResources().getDisplayMetrics());

    }

    /**
     * Caches the child views of one row so that findViewById runs only once per inflated view, not
     * on every bind.
     */
    private class ItineraryStepHolder {
        public RelativeLayout        main;
        public RelativeLayout        block_line;
        public RelativeLayout        block_action;
        public LinearLayout          bord_bas;
        public LinearLayout          bord_haut;
        public LinearLayout          bord_droite;
        public LinearLayout          bord_gauche;
        public Button                cancel;
        public TextView              text;
        public ImageView             pin;
        public Button                action;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        final ItineraryStep step = getItem(position);

        if (convertView == null) {
            // Only a new row is inflated. A recycled convertView already has the layout and may
            // carry a holder in its tag.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_map_itinerary, parent, false);
        }

        // A row inflated just above has no tag yet, so holder is null and the lookup below fills
        // it in.
        ItineraryStepHolder holder = (ItineraryStepHolder) convertView.getTag();

        if (holder == null) {
            holder = new ItineraryStepHolder();

            // Lookup view for data population

            holder.main         = (RelativeLayout)   convertView.findViewById(R.id.main);
            holder.block_line   = (RelativeLayout)   convertView.findViewById(R.id.block_line);
            holder.block_action = (RelativeLayout)   convertView.findViewById(R.id.block_action);
            holder.bord_bas     = (LinearLayout)     convertView.findViewById(R.id.bord_bas);
            holder.bord_haut    = (LinearLayout)     convertView.findViewById(R.id.bord_haut);
            holder.bord_droite  = (LinearLayout)     convertView.findViewById(R.id.bord_droite);
            holder.bord_gauche  = (LinearLayout)     convertView.findViewById(R.id.bord_gauche);
            holder.cancel       = (Button)           convertView.findViewById(R.id.cancel);
            holder.text         = (TextView)         convertView.findViewById(R.id.text);
            holder.pin          = (ImageView)        convertView.findViewById(R.id.pin);
            holder.action       = (Button)           convertView.findViewById(R.id.action);

            // Associate to the View
            convertView.setTag(holder);
        }

        // Rows are recycled between step kinds, so each branch must reset the visibility of both
        // blocks and the row height. Otherwise a row keeps the look of the step it last showed.
        if (step.isButton()) {

            holder.block_action.setVisibility(View.VISIBLE);
            holder.block_line.setVisibility(View.GONE);
            holder.main.getLayoutParams().height = buttonRowHeight;
            // The enabled state is read from the activity on each bind. When it is inactive, the
            // button is only disabled, and a listener set on an earlier bind stays attached but
            // cannot fire.
            if (step.isButtonYAllerActif()) {
                holder.action.setEnabled(true);
                // The listener is set again on every bind so that it captures the step now shown,
                // not one from an earlier use of the recycled view.
                holder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        step.onYAller();
                    }
                });
            } else {
                holder.action.setEnabled(false);
            }

        }

        else
        {

            holder.block_action.setVisibility(View.GONE);
            holder.block_line.setVisibility(View.VISIBLE);

            // Position 0 is the departure row. It gets the taller height and a bottom border, and
            // it can never be removed.
            if (position == 0) {

                holder.main.getLayoutParams().height = firstRowHeight;
                holder.bord_bas.setVisibility(View.VISIBLE);

                // Le bouton cancel est masqué pour le départ
                holder.cancel.setVisibility(View.INVISIBLE);

            } else {

                holder.main.getLayoutParams().height = defaultRowHeight;

                // Besides row 0, only the second-to-last row shows the bottom border. With five
                // items that is position 3.
                if (position == (getCount() - 2)) {
                    holder.bord_bas.setVisibility(View.VISIBLE);
                } else {
                    holder.bord_bas.setVisibility(View.GONE);
                }

                // While the list holds three items or fewer, no intermediate row offers removal.
                // For example, 4 items show cancel on rows 1 to 3, and 3 items show it on none.
                if (getCount() <= 3) {

                    // Le bouton cancel est masqué si trop peu d'étapes
                    holder.cancel.setVisibility(View.INVISIBLE);

                } else {

                    holder.cancel.setVisibility(View.VISIBLE);
                    holder.cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // ArrayAdapter.remove drops the step and by default notifies the list,
                            // which rebinds the rows with the new count.
                            remove(step);

                        }
                    });

                }
            }

            holder.pin.setImageResource(step.getPinDrawable(getContext()));

            holder.text.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passes the row position so the activity knows which step the search result
                    // should fill.
                    step.onEnterSearch(position);
                }

            });

            // The flag picks the start placeholder for row 0 and the finish placeholder for the
            // other rows when the step has no name.
            holder.text.setText(step.getText(getContext(), (position == 0 ? true : false)));

        }

        // Return the completed view to render on screen
        return convertView;
    }

}
