/*
 * Builds a multi-stop itinerary as an ordered list of rows: row 0 is the origin (a supplied place
 * or the user's position), the middle rows are destinations, and the last row is the one made by
 * buildCellOptimiser. Tapping a row opens MapwizeSearchActivity for a result, and the chosen place
 * is written back into the row recorded in currentSearchForPos. onYAller checks the rows and
 * returns the origin, the steps and the handicap flag to the caller as RESULT_OK. Callers must
 * create the intent with buildWithParams, because onCreate rejects any intent without its "crt"
 * marker.
 */
package fr.zenrevan.chorus.map.mapwize;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.BaseFragmentActivity;
import fr.zenrevan.chorus.map.mapwize.itinerary.ItineraryAdapter;
import fr.zenrevan.chorus.map.mapwize.itinerary.ItineraryStep;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class MapwizeItineraryActivity extends BaseFragmentActivity
{
    // --------------------------------------------------
    //  Static members
    // --------------------------------------------------

    private static final int REQUESTCODE_SEARCH = 1;
    /**
     * Always writes the "crt" marker that onCreate checks. A null origin, or null or empty steps,
     * are left out, so onCreate falls back to a position row and one empty step.
     */
    public static Intent buildWithParams(Context context,
                                         ArrayList<HashMap<String, Object>> autocomplete,
                                         HashMap<String, String> origin,
                                         ArrayList<HashMap<String, String>> steps,
                                         boolean handicap)
    {
        Intent intent = new Intent(context, MapwizeItineraryActivity.class);
        intent.putExtra("crt", "MapwizeItineraryActivity");
        intent.putExtra("autocomplete", autocomplete);
        intent.putExtra("handicap", handicap);
        if (origin != null)
        {
            intent.putExtra("origin", origin);
        }
        if (steps != null && steps.size() > 0)
        {
            intent.putExtra("steps", steps);
        }
        return intent;
    }


    // --------------------------------------------------
    //  Members
    // --------------------------------------------------

    private ListView mList                       = null;
    private Button mAdd                          = null;
    private Button mHandicap                     = null;
    private ItineraryAdapter itineraryAdapter;
    /**
     * Passed on unchanged to every search screen this activity opens.
     */
    private ArrayList<HashMap<String, Object>> autocomplete = null;
    private boolean handicapSelected = false;
    /**
     * Index of the row waiting for a search result. -1 means no search is pending.
     */
    private int currentSearchForPos = -1;


    // --------------------------------------------------
    //  Override
    // --------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");

        Bundle extra = getIntent().getExtras();
        if (extra == null)
        {
            throw new IllegalArgumentException("A MapwizeItineraryActivity has to be builded with buildWithParams");
        }

        // Intents not built by buildWithParams fail fast here, before any extras are cast.
        if (extra.get("crt") == null || !extra.getString("crt").equalsIgnoreCase("MapwizeItineraryActivity"))
        {
            throw new IllegalArgumentException("A MapwizeItineraryActivity has to be builded with buildWithParams");
        }

        // Unchecked casts that rely on the extras having the shapes buildWithParams puts in.
        autocomplete = (ArrayList<HashMap<String, Object>>) extra.get("autocomplete");
        handicapSelected = extra.getBoolean("handicap");

        // Row layout invariant kept by every later method: index 0 is the origin, the last index
        // is the trailing row, and the rows between are steps. With no origin and no steps this
        // gives [position, empty step, trailing] = 3 rows.
        ArrayList<ItineraryStep> steps = new ArrayList<>();
        if (extra.containsKey("origin"))
        {
            steps.add(ItineraryStep.buildFromStandardStep((HashMap<String, String>) extra.get("origin"), this));
        }
        else
        {
            steps.add(ItineraryStep.buildCellMyCoordinate(this));
        }
        if (extra.containsKey("steps"))
        {
            for (HashMap<String, String> hash : (ArrayList<HashMap<String, String>>) extra.get("steps"))
            {
                steps.add(ItineraryStep.buildFromStandardStep(hash, this));
            }
        }
        else
        {
            // Makes sure there is at least one editable destination row even when none were
            // supplied.
            steps.add(ItineraryStep.buildFromStandardStep(null, this));
        }
        steps.add(ItineraryStep.buildCellOptimiser(this));

        setContentView(R.layout.activity_map_mapwize_itinerary);
        mList = findViewById(R.id.list_view);
        mAdd = findViewById(R.id.add);
        mHandicap = findViewById(R.id.handicap);

        itineraryAdapter = new ItineraryAdapter(this, steps);
        mList.setAdapter(itineraryAdapter);

        mAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onAddLine();
            }
        });

        mHandicap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onSwitchHandicap();
            }
        });

        // Sets the button background to match the handicap flag passed in, before the first
        // toggle.
        updateHandicapButton();
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        Timber.d("onStart");
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        Timber.d("onStop");
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        Timber.d("onResume");
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        Timber.d("onBackPressed");
    }


    /**
     * Finishes without calling setResult, so the caller gets RESULT_CANCELED.
     */
    public void onBackButton(View v)
    {
        finish();
    }


    /**
     * On any invalid row this returns early and the screen stays open, with no message and no
     * result set.
     */
    public void onYAller()
    {
        Intent intent = new Intent();
        HashMap<String, String> origin = itineraryAdapter.getItem(0).getSource();
        ArrayList<HashMap<String, String>> etapes = new ArrayList<>();
        // A null origin is allowed and simply left out of the result. A non-null one needs both
        // "id" and "name".
        if (origin != null && (!origin.containsKey("id") || !origin.containsKey("name")))
        {
            // L origine n'est pas bonne
            return;
        }
        if(origin != null)
        {
            intent.putExtra("origin", origin);
        }


        // Skips row 0 (the origin) and the trailing row. With 4 rows only indexes 1 and 2 are
        // read.
        for (int i = 1; i < itineraryAdapter.getCount()-1; i++)
        {
            HashMap<String, String> s = itineraryAdapter.getItem(i).getSource();
            if (s == null || !s.containsKey("id") || !s.containsKey("name"))
            {
                // Une etape n'est pas bonne
                return;
            }
            etapes.add(s);
        }
        // Needs at least one step. Because of the bounds above, a list of 2 rows or fewer never
        // produces a result.
        if (etapes.size() <= 0)
        {
            // Aucun etapes
            return;
        }
        intent.putExtra("steps", etapes);
        intent.putExtra("handicap", handicapSelected);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * The row index is stored before the null check, and it is cleared only when a search result
     * comes back.
     */
    public void onEnterSearch(ItineraryStep item, int pos)
    {
        currentSearchForPos = pos;

        HashMap<String, String> src = item.getSource();
        if (src == null)
        {
            return;
        }
        // Pre-fills the search field with the row's current name, but only if that name is
        // non-empty.
        String text = null;
        if (src.containsKey("name") && src.get("name").length() > 0)
        {
            text = src.get("name");
        }

        int hint = R.string.mwz_search_placeholder_start;

        // Row 0 gets the "start" placeholder. Every other row gets the "finish" one.
        if (pos != 0)
        {
            hint = R.string.mwz_search_placeholder_finish;
        }

        // Opens the search with the field focused, no facets, and back set to close the screen.
        Intent intent = MapwizeSearchActivity.buildWithParams(
                this,
                autocomplete,
                text,
                true,
                null,
                true,
                hint
                );
        startActivityForResult(intent, REQUESTCODE_SEARCH);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Timber.d("onActivityResult " + requestCode + " -> " + resultCode);

        if (requestCode == REQUESTCODE_SEARCH)
        {
            if (currentSearchForPos >= 0)
            {
                if (resultCode == RESULT_OK && data != null)
                {
                    Bundle extras = data.getExtras();
                    if (extras != null && extras.containsKey("search"))
                    {
                        // The "search" map is the autocomplete entry MapwizeSearchActivity
                        // returned. Its "lev" is read as an Integer and stored as a string, and
                        // "src" supplies "idMW" and "name".
                        HashMap<String, Object> item = (HashMap<String, Object>) data.getExtras().get("search");
                        String lev = String.valueOf((Integer) item.get("lev"));
                        HashMap<String, String> src = (HashMap<String, String>) item.get("src");
                        String idMW = src.get("idMW");
                        String name = src.get("name");

                        itineraryAdapter.getItem(currentSearchForPos).set(idMW, lev, name);
                        itineraryAdapter.notifyDataSetChanged();
                    }
                }
            }
            // Reset on every search result, including cancel, so a later result cannot overwrite a
            // row that was not tapped.
            currentSearchForPos = -1;
        }
    }


    /**
     * Unlike onYAller, this includes the origin row and checks isFilled instead of the id and name
     * keys. Only the last row is skipped. With a single row the loop never runs and the result is
     * true.
     */
    public boolean isButtonYAllerActif()
    {
        boolean buttonYAllerIsActif = true;
        for (int i = 0; i < itineraryAdapter.getCount()-1; i++)
        {
            ItineraryStep step = itineraryAdapter.getItem(i);
            if (!step.isFilled())
            {
                buttonYAllerIsActif = false;
                break;
            }
        }
        return buttonYAllerIsActif;
    }


    // --------------------------------------------------
    //  Private methods
    // --------------------------------------------------

    private void onAddLine()
    {
        // Removes the trailing row, appends an empty step, then puts the trailing row back, so it
        // stays last and the row invariant holds.
        itineraryAdapter.remove(itineraryAdapter.getItem(itineraryAdapter.getCount() - 1));
        itineraryAdapter.add(ItineraryStep.buildFromStandardStep(null, this));
        itineraryAdapter.add(ItineraryStep.buildCellOptimiser(this));
    }


    private void onSwitchHandicap()
    {
        // Flips the flag that onYAller returns, then updates the button to match.
        handicapSelected = !handicapSelected;
        updateHandicapButton();
    }


    private void updateHandicapButton()
    {
        if (handicapSelected)
        {
            mHandicap.setBackground(AppCompatDrawableManager.get().getDrawable(this, R.drawable.mw_handicap_selected));
        }
        else
        {
            mHandicap.setBackground(AppCompatDrawableManager.get().getDrawable(this, R.drawable.mw_handicap_notselected));
        }
    }
}
