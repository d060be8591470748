/*
 * A search screen that filters a caller-supplied list of maps as the user types, and can also show
 * an optional list of facets. Text edits feed AutocompleteAdapter's filter. A data-set observer
 * toggles the "no result" label, and a focus listener shows or hides the results block. Picking a
 * result returns that map under "search" as RESULT_OK, while the apply button returns the facet
 * list. Like the itinerary screen, it must be started through buildWithParams, whose "crt" marker
 * onCreate checks.
 */
package fr.zenrevan.chorus.map.mapwize;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.BaseFragmentActivity;
import fr.zenrevan.chorus.map.mapwize.autocomplete.AutocompleteAdapter;
import fr.zenrevan.chorus.map.mapwize.facet.FacetAdapter;
import fr.zenrevan.chorus.map.mapwize.facet.FacetReference;
import fr.zenrevan.chorus.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class MapwizeSearchActivity extends BaseFragmentActivity
{
    // --------------------------------------------------
    //  Static members
    // --------------------------------------------------

    public static Intent buildWithParams(
            Context context,
            ArrayList<HashMap<String, Object>> autocomplete,
            String autocompleteDef,
            boolean autocompleteFocus,
            ArrayList<FacetReference> facets,
            boolean closeOnBack,
            int hint)
    {
        // An empty or null default text is left out, and so are null facets. hint is a string
        // resource id passed to EditText.setHint.
        Intent intent = new Intent(context, MapwizeSearchActivity.class);

        intent.putExtra("crt", "MapwizeSearchActivity");
        intent.putExtra("autocomplete", autocomplete);
        if (autocompleteDef != null && autocompleteDef.length() > 0)
        {
            intent.putExtra("autocompleteDef", autocompleteDef);
        }
        intent.putExtra("closeOnBack", closeOnBack);
        intent.putExtra("hint", hint);
        intent.putExtra("autocompleteFocus", autocompleteFocus);

        if (facets != null)
        {
            intent.putExtra("facets", facets);
        }

        return intent;
    }


    // --------------------------------------------------
    //  Members
    // --------------------------------------------------

    private EditText    mAutocompletText         = null;
    private ListView    mListFacets              = null;
    private ListView    mListAutocomplete        = null;
    private RelativeLayout mBlockFacets = null;
    private RelativeLayout mBlockAutocomplete =null;
    private Button mEditTextClear = null;

    private AutocompleteAdapter autocompleteAdapter;
    private TextView mAutocompleteNoResult;

    /**
     * Follows the text field's focus and decides whether onBackButton closes the results or the
     * whole screen.
     */
    private boolean             isAutocompleteOpen       = false;
    /**
     * When true, onBackButton always finishes, even while the results are open.
     */
    private boolean             closeOnBack;
    private boolean             autocompleteFocus;
    private FacetAdapter        facetAdapter;
    private Handler uiHandler = new Handler();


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
            throw new IllegalArgumentException("A MapwizeSearchActivity has to be builded with buildWithParams");
        }

        if (extra.get("crt") == null || !extra.getString("crt").equalsIgnoreCase("MapwizeSearchActivity"))
        {
            throw new IllegalArgumentException("A MapwizeSearchActivity has to be builded with buildWithParams");
        }

        closeOnBack = extra.getBoolean("closeOnBack");
        autocompleteFocus = extra.getBoolean("autocompleteFocus");

        ArrayList<HashMap<String, Object>> autocomplete = (ArrayList<HashMap<String, Object>>) extra.get("autocomplete");
        String autocompleteDef = null;
        // An empty default text is treated as if none were given.
        if (extra.containsKey("autocompleteDef"))
        {
            autocompleteDef = (String) extra.get("autocompleteDef");
            if (autocompleteDef.length() <= 0)
            {
                autocompleteDef = null;
            }
        }
        ArrayList<FacetReference> facets = null;
        // An empty facet list is treated as none, which later hides the facet block.
        if (extra.containsKey("facets"))
        {
            ArrayList<FacetReference> tmpFacets = (ArrayList<FacetReference>) extra.get("facets");
            if (tmpFacets.size() > 0)
            {
                facets = tmpFacets;
            }
        }
        // Bundle.getInt returns 0 when the key is missing, but buildWithParams always writes it.
        int hint = extra.getInt("hint");


        setContentView(R.layout.activity_map_mapwize_search);

        mAutocompleteNoResult = findViewById(R.id.autocomplete_noresult);
        // Both start hidden. The results block appears only when the text field gains focus, and
        // the label follows the observer.
        mAutocompleteNoResult.setVisibility(View.GONE);
        mBlockAutocomplete = findViewById(R.id.block_autocomplete);
        mBlockAutocomplete.setVisibility(View.GONE);
        mListAutocomplete = findViewById(R.id.list_autocomplete);
        mListAutocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onAutocompleteSelectLine(position);
            }
        });
        autocompleteAdapter = new AutocompleteAdapter(this, autocomplete);
        mListAutocomplete.setAdapter(autocompleteAdapter);
        // Runs whenever the adapter reports a data change. This is how the "no result" label
        // follows each filter result.
        autocompleteAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged()
            {
                onAutocompleteFilterHasChanged();
            }
        });

        mAutocompletText = findViewById(R.id.autocomplet_text);
        mAutocompletText.setHint(hint);
        mAutocompletText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                onAutocompleteChangeFocus(hasFocus);
            }
        });
        mAutocompletText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }


            @Override
            public void afterTextChanged(Editable s)
            {
                onAutocompleteTextCHanged(s);
            }
        });
        mEditTextClear = findViewById(R.id.clear);
        mEditTextClear.setVisibility(View.INVISIBLE);
        mEditTextClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onAutocompleteClickOnClear();
            }
        });

        // The TextWatcher is already attached, so setText also runs onAutocompleteTextCHanged.
        // That filters once more and shows the clear button when the default text is non-empty.
        if (autocompleteDef != null)
        {
            mAutocompletText.setText(autocompleteDef);
            autocompleteAdapter.getFilter().filter(autocompleteDef);
        }
        else
        {
            mAutocompletText.setText("");
            autocompleteAdapter.getFilter().filter("");
        }

        // Focus is requested once, with the cursor at the end of any default text. Gaining focus
        // fires the focus listener, which opens the results block.
        if (this.autocompleteFocus)
        {
            this.autocompleteFocus = false;
            mAutocompletText.setSelection(mAutocompletText.getText().length());
            mAutocompletText.requestFocus();
        }

        mListFacets = findViewById(R.id.list_facet);
        mBlockFacets = findViewById(R.id.block_facet);
        // facetAdapter stays null when there are no facets. onAppliquerButton uses that null to
        // decide whether to add a "facets" extra.
        if (facets == null)
        {
            mBlockFacets.setVisibility(View.GONE);
        }
        else
        {
            mBlockFacets.setVisibility(View.VISIBLE);
            facetAdapter = new FacetAdapter(this, facets);
            mListFacets.setAdapter(facetAdapter);

        }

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
     * setText also runs the watcher, so the filter and the clear button are updated a second time
     * here.
     */
    private void onAutocompleteClickOnClear()
    {
        mAutocompletText.setText("");
        mEditTextClear.setVisibility(View.INVISIBLE);
        autocompleteAdapter.getFilter().filter("");
    }


    private void onAutocompleteTextCHanged(Editable s)
    {
        // Filters on every edit, and the clear button is shown only while there is text. For
        // example, typing "a" makes it visible, and deleting back to "" hides it.
        autocompleteAdapter.getFilter().filter(s);
        if (s.length() > 0)
        {
            mEditTextClear.setVisibility(View.VISIBLE);
        }
        else
        {
            mEditTextClear.setVisibility(View.INVISIBLE);
        }
    }


    private void onAutocompleteSelectLine(int pos)
    {
        // Returns the adapter's map itself. MapwizeItineraryActivity expects it to hold "lev" and
        // "src" keys.
        HashMap<String, Object> item = (HashMap<String, Object>) autocompleteAdapter.getItem(pos);
        mAutocompletText.clearFocus();
        // Hides the keyboard before finish so it does not stay on screen over the caller.
        UiUtils.hideKeyboard(getBaseContext(), mAutocompletText);

        Intent data = new Intent();
        data.putExtra("search", item);
        setResult(RESULT_OK, data);
        finish();
    }


    private void onAutocompleteFilterHasChanged()
    {
        if (autocompleteAdapter.getCount() > 0)
        {
            mAutocompleteNoResult.setVisibility(View.GONE);
        }
        else
        {
            mAutocompleteNoResult.setVisibility(View.VISIBLE);
        }
    }


    private void onAutocompleteChangeFocus(boolean hasFocus)
    {
        // Stored so onBackButton knows whether the results are currently open.
        isAutocompleteOpen = hasFocus;
        if (hasFocus)
        {
            mBlockAutocomplete.setVisibility(View.VISIBLE);
        }
        else
        {
            mBlockAutocomplete.setVisibility(View.GONE);
        }
    }


    public void onBackButton(View v)
    {
        // With the results open and closeOnBack false, back only clears the text and drops focus.
        // The focus listener then hides the results block, and a second back finishes the screen.
        if (isAutocompleteOpen && !closeOnBack)
        {
            mAutocompletText.setText("");
            mAutocompletText.clearFocus();
            UiUtils.hideKeyboard(getBaseContext(), mAutocompletText);
        }
        else
        {
            finish();
        }
    }


    /**
     * Copies the facets in the adapter's current order. If there are no facets, the result is
     * RESULT_OK with no extras.
     */
    public void onAppliquerButton(View v)
    {
        Intent data = new Intent();
        if (facetAdapter != null)
        {
            ArrayList<FacetReference> facets = new ArrayList<>();
            for (int i = 0; i < facetAdapter.getCount(); i++)
            {
                facets.add( (FacetReference) facetAdapter.getItem(i));
            }
            data.putExtra("facets", facets);
        }
        setResult(RESULT_OK, data);
        finish();
    }

}
