/*
 * Shows parking places that match a typed search, narrowed by a Filter on edit distance.
 * ParkingFilter scores each place id against the lowercased query and keeps only the places tied
 * for the smallest distance, at most ten, ordered by id. publishResults swaps them in as
 * mFilteredPlaces, which getCount, getItem and getView read. Until a filter runs, the full place
 * list is shown.
 */
package fr.zenrevan.chorus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.model.ParkingPlace;
import fr.zenrevan.chorus.util.LevenshteinDistance;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ParkingSearchAdapter extends BaseAdapter {
    private final ArrayList<ParkingPlace> mPlaces;
    private ArrayList<ParkingPlace> mFilteredPlaces;
    private Filter mFilter;

    public Filter getFilter() {
        return mFilter;
    }

    public ParkingSearchAdapter(Context context, ArrayList<ParkingPlace> places) {
        mPlaces = places;
        // Starts as the same list object as mPlaces, so every place is listed before the first
        // filter pass.
        mFilteredPlaces = mPlaces;

        mFilter = new ParkingFilter();
    }

    @Override
    public int getCount() {
        return mFilteredPlaces != null ? mFilteredPlaces.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return mFilteredPlaces.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ParkingPlace place = (ParkingPlace) getItem(i);

        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_parking, viewGroup, false);
        }
        TextView title = (TextView) view.findViewById(R.id.place);
        TextView floor = (TextView) view.findViewById(R.id.floor);

        title.setText(place.id);
        // The floor text is the level string resource formatted with the place's level.
        floor.setText(viewGroup.getContext().getString(R.string.level, place.level));

        return view;
    }

    private class ParkingFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
            ArrayList<ParkingPlace> FilteredArrList = new ArrayList<>();

            // A null constraint leaves values null and count 0, so publishResults sets the
            // filtered list to null and getCount reports 0.
            if (constraint != null) {
                String searched = constraint.toString();
                searched = Normalizer.normalize(searched, Normalizer.Form.NFC).toLowerCase();


                // Running minimum: a place is kept only when its distance is at most the best seen
                // so far. Earlier, worse places stay in the list until the trim below. Ranks are
                // written onto the shared place objects.
                int min = 9999;
                // Levenstein
                for (ParkingPlace item : mPlaces) {
                    String text = Normalizer.normalize(item.id, Normalizer.Form.NFC).toLowerCase();
                    int dist = LevenshteinDistance.computeLevenshteinDistance(searched, text);

                    if (dist <= min) {
                        min = dist;
                        item.levenshteinRank = dist;
                        FilteredArrList.add(item);
                    }
                    else {
                        item.levenshteinRank = 9999;
                    }
                }

                // Orders by rank, then by id. Example: distances of 2, 1, 0 and 2 in list order
                // keep the first three with ranks 2, 1 and 0 and mark the fourth 9999; sorting
                // puts the rank-0 place first.
                Collections.sort(FilteredArrList, new Comparator<ParkingPlace>() {
                    @Override
                    public int compare(ParkingPlace lhs, ParkingPlace rhs) {
                        int l = lhs.levenshteinRank, r = rhs.levenshteinRank;
                        String s1 = lhs.id, s2 = rhs.id;
                        return (l < r) ? -1 : (l > r) ? 1 : s1.compareTo(s2);
                    }
                });

                ArrayList<ParkingPlace> minFilteredArrList = new ArrayList<>();
                int minLevensteinVal = -1;
                // With no places the list is empty, so get(0) throws, the value stays -1 and the
                // loop below is skipped, giving an empty result.
                try {
                    minLevensteinVal = FilteredArrList.get(0).levenshteinRank;
                }
                catch (Exception e) {

                }
                // Copies the leading run of places with the smallest rank, at most ten; setting
                // the value to -1 ends the loop at the first higher rank. In the example, only the
                // rank-0 place is kept.
                for (int i = 0; i < FilteredArrList.size() && minFilteredArrList.size() < 10 && minLevensteinVal != -1; i++) {
                    if (FilteredArrList.get(i).levenshteinRank != minLevensteinVal) {
                        minLevensteinVal = -1;
                    }
                    else {
                        minFilteredArrList.add(FilteredArrList.get(i));
                    }
                }

                results.values = minFilteredArrList;
                results.count = minFilteredArrList.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mFilteredPlaces = (ArrayList<ParkingPlace>) results.values;
            // An empty result invalidates the data set instead of reporting a change.
            if (results.count > 0) {
                ParkingSearchAdapter.this.notifyDataSetChanged();
            } else {
                ParkingSearchAdapter.this.notifyDataSetInvalidated();
            }
        }
    }
}
