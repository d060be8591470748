/*
 * Shows a searchable list of the parking places from BeaconMillenaireManager and returns the
 * tapped one to the calling activity under the "place" extra with RESULT_OK. The search view sits
 * in the options menu, and its text changes drive the adapter's filter. The list is hidden while
 * the query is under three characters. Collapsing the search item finishes the activity without a
 * result being set.
 */
package fr.zenrevan.chorus.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.adapters.ParkingSearchAdapter;
import fr.zenrevan.chorus.beacon.afapark.BeaconMillenaireManager;
import fr.zenrevan.chorus.model.ParkingPlace;

public class ParkingActivity extends BaseActivity implements SearchView.OnQueryTextListener {

    private ListView list ;

    private ParkingSearchAdapter adapter ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_parking);

        list = (ListView) findViewById(R.id.list);

        adapter = new ParkingSearchAdapter(this, BeaconMillenaireManager.getParkingPlaces());
        list.setAdapter(adapter);

        // return the selected parking place to the calling activity
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();

                // The cast picks the putExtra overload that matches the item's type, and the
                // caller reads the place back under the "place" key.
                data.putExtra("place", (ParkingPlace) parent.getItemAtPosition(position));

                setResult(Activity.RESULT_OK, data);

                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.parking_activity_menu, menu);

        MenuItem menuItemSearch = menu.findItem(R.id.search);
        initSearchView(menuItemSearch);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default handling, because
        // filtering already happens as the user types.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Queries of zero to two characters hide the list without filtering. For example, "ab"
        // hides it, while "abc" filters on "abc" and shows it.
        if(newText.length() < 3) {
            list.setVisibility(View.GONE);
        } else {
            adapter.getFilter().filter(newText);

            // The visibility change is posted to the list's message queue, so it runs on a later
            // pass of the UI thread rather than inside the text callback.
            list.post(new Runnable() {
                @Override
                public void run() {
                    list.setVisibility(View.VISIBLE);
                }
            });
        }
        return true;
    }

    /**
     * Initialize the search view used to search a parking place by name
     * @param menuItem
     */
    private void initSearchView(MenuItem menuItem) {
        final SearchView searchView = (SearchView) menuItem.getActionView();

        // do not collapse
        searchView.setIconified(false);
        // setIconified(false) expands the field now, and setIconifiedByDefault(false) keeps it
        // expanded, so no search icon must be tapped first.
        searchView.setIconifiedByDefault(false);


        // closing the search view closes the activity
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning false would also refuse the collapse, but the activity is already
                // finishing.
                finish();
                // quit
                return false;
            }
        });

        // Platform view ids are looked up by name at runtime. If the name is unknown,
        // getIdentifier returns 0, findViewById then returns null, and the null check skips the
        // styling.
        int searchTextId = getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = (TextView) searchView.findViewById(searchTextId);
        if(searchText != null) {
            // The size is given in pixels because getDimensionPixelSize has already converted the
            // dimension resource.
            searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.large_text));
            searchText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            searchText.setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
        }

        // set query hint
        searchView.setQueryHint(getString(R.string.search_parking_hint));

        // set listener
        searchView.setOnQueryTextListener(this);

        int searchPlateId = getResources().getIdentifier("android:id/search_plate", null, null);
        View queryLayout = searchView.findViewById(searchPlateId);
        if(queryLayout != null) {
            queryLayout.setBackgroundColor(Color.WHITE);
        }
    }
}
