/*
 * Backs an autocomplete dropdown with place result maps. The filter scans a snapshot of all items
 * taken at construction, keeping those whose "norm" string starts with the typed text, ignoring
 * case. publishResults then replaces the adapter's contents with the matches sorted by "norm".
 * getView shows the nested "src" map's "name" as the title and a level line built from "lev".
 * Filtering always searches the snapshot, not the live list, so removing a character brings back
 * entries that an earlier, longer query removed.
 */
package fr.zenrevan.chorus.map.mapwize.autocomplete;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.TextView;

import fr.zenrevan.chorus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class AutocompleteAdapter extends ArrayAdapter<HashMap<String, Object>> {

    private ArrayList<HashMap<String, Object>> items;
    /**
     * Shallow snapshot of the initial entries that every filtering pass searches; clear() and
     * addAll() never touch it.
     */
    private ArrayList<HashMap<String, Object>> itemsAll;
    private ArrayList<HashMap<String, Object>> suggestions;

    public AutocompleteAdapter(Context context, ArrayList<HashMap<String, Object>> objects) {
        super(context, 0, objects);
        this.items = objects;
        // ArrayList.clone copies only the list, so both lists hold the same map instances.
        itemsAll = (ArrayList<HashMap<String, Object>>) objects.clone();
        suggestions = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.row_map_autocomplete, parent, false);
        }
        // Position indexes into the list handed to the constructor, which the filter's clear() and
        // addAll() rewrite.
        HashMap<String, Object> result = items.get(position);

        // The holder is cached in the view's tag so findViewById runs only the first time a row
        // view is created.
        AutocompleteViewHolder viewHolder = (AutocompleteViewHolder) view.getTag();

        if (viewHolder == null) {
            viewHolder = new AutocompleteViewHolder();
            viewHolder.main = (FrameLayout) view.findViewById(R.id.main);
            viewHolder.title = (TextView) view.findViewById(R.id.text_view_title);
            viewHolder.subtitle = (TextView) view.findViewById(R.id.text_view_subtitle);
            view.setTag(viewHolder);
        }
        if (result != null) {
            HashMap<String, Object> src = (HashMap<String, Object>) result.get("src");
            viewHolder.title.setText((CharSequence)src.get("name"));
            // Number.intValue truncates, so a "lev" of 2.7 displays as level 2.
            Number level = (Number)result.get("lev");
            // The "%@" placeholder in the level string is replaced with the integer level, so a
            // level of 3 yields the resource text with "3" in its place.
            String levelString = StringUtils.replace(getContext().getString(R.string.mwz_level), "%@", String.valueOf(level.intValue()));
            viewHolder.subtitle.setText(levelString);
        } else {
            viewHolder.title.setText("");
            viewHolder.subtitle.setText("");
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    private Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            HashMap<String, Object> result = (HashMap<String, Object>) resultValue;
            HashMap<String, Object> src = (HashMap<String, Object>) result.get("src");
            return (String)src.get("name");
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if(constraint != null) {
                // A new suggestions list is built on every pass. It is filled here and then
                // handed out as the result values.
                ArrayList<HashMap<String, Object>> suggestions = new ArrayList<>();
                for (HashMap<String, Object> result : itemsAll) {
                    String norm = (String) result.get("norm");
                    // Prefix match only: typing "caf" matches a norm of "Cafe du port" but not "Le
                    // cafe".
                    if (norm.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        suggestions.add(result);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint gives results with a count of 0, so publishResults empties the
                // list.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<HashMap<String, Object>> filteredList = (ArrayList<HashMap<String, Object>>) results.values;
            // Matches are sorted here on the UI side before addAll, so the dropdown lists them
            // alphabetically by norm, ignoring case.
            if(results != null && results.count > 0) {
                clear();
                Collections.sort(filteredList, new Comparator<HashMap<String, Object>>() {
                    public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                    return ((String)o1.get("norm")).compareToIgnoreCase((String)o2.get("norm"));
                    }
                });
                addAll(filteredList);
                notifyDataSetChanged();
            } else {
                clear();
                notifyDataSetChanged();
            }
        }
    };

    private class AutocompleteViewHolder {
        public FrameLayout main;
        public TextView title;
        public TextView subtitle;
    }

}
