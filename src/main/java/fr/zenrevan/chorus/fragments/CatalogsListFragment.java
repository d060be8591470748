/*
 * Category and catalog lists are loaded from DataHandler on a background thread, then initGui is
 * posted to the main thread to bind the spinner and grid. Both lists sit behind synchronized
 * accessors because that thread and the bus handlers write them while the UI reads them.
 * mCategoryId holds the current filter; it starts at Integer.MIN_VALUE, and initCatalogList treats
 * that as all catalogs. Each bus update reloads data on the calling thread, then uses
 * runOnUiThread for adapter and spinner changes.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.squareup.otto.Subscribe;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragmentWithDefaultTopBarre;
import fr.zenrevan.chorus.activities.CatalogActivity;
import fr.zenrevan.chorus.adapters.CatalogAdapter;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.eventbus.Event;
import fr.zenrevan.chorus.model.Category;
import fr.zenrevan.chorus.model.light.CatalogLight;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import java.util.List;

import javax.annotation.concurrent.GuardedBy;

/**
 * Displays catalogs list in a grid. If catalog list is empty, an empty view is displayed instead.
 * Spinner is filled with shop categories. Selecting one of them filters the catalogs list
 * to catalogs for this shop category.
 * Clicking one of the catalogs makes {@link CatalogActivity} display it
 */
public class CatalogsListFragment extends AbstractFragmentWithDefaultTopBarre
        implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener
{
    /**
     * Guarded by the instance monitor, which the synchronized getters and setters below take.
     */
    @GuardedBy("this")
    private List<Category> mCategoriesList;
    @GuardedBy("this")
    private List<CatalogLight> mCatalogsList;

    // views
    private Spinner mSpinner;
    private GridView mGridView;
    private View mEmptyView;
    private ProgressBar mProgressBar;

    // misc
    private boolean mShouldConsiderOnItemSelected;
    /**
     * Stays null until initGui builds it, which is what onShopCategoriesListUpdated checks before
     * touching the spinner.
     */
    private ArrayAdapter mShopCategoriesAdapter;
    private CatalogAdapter mCatalogAdapter;
    /**
     * A negative value, or the id of Category.ROOT_CATEGORY_ALL, means no filter.
     */
    private int mCategoryId;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Catalogue_accueil_catalogues, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mCatalogAdapter = new CatalogAdapter();
        // The spinner fires onItemSelected once on its own after its adapter is set, and this flag
        // makes the fragment skip that first call.
        mShouldConsiderOnItemSelected = false;
        // Identifier for feeding all catalogs
        mCategoryId = Integer.MIN_VALUE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_catalogs_list, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mSpinner = (Spinner) findViewById(R.id.spinner);
        mGridView = (GridView) findViewById(R.id.grid_view);
        mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
        mEmptyView = findViewById(android.R.id.empty);

        // Loading runs off the main thread, and the grid view's post hands initGui back to the
        // main thread. The isAdded check skips that step if the fragment was removed while data
        // was loading.
        new Thread()
        {
            @Override
            public void run()
            {
                initData();
                if (isAdded())
                {
                    mGridView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            initGui();
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        Category category = (Category) mSpinner.getItemAtPosition(position);
        // Every selection is tagged, including the first automatic one that is otherwise ignored.
        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Catalogue_catalogue_liste_VALUE, AnalyticsUtils.buildParam("VALUE", category.getTitle()));
        // Example: the first callback, at position 0, only sets the flag; a later pick of a
        // category with id 5 sets mCategoryId to 5 and reloads that category's catalogs.
        if (mShouldConsiderOnItemSelected)
        {
            mCategoryId = category.getId();
            initCatalogList(mCategoryId);
            mCatalogAdapter.notifyDataSetChanged();
        }
        mShouldConsiderOnItemSelected = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // nothing to do
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        CatalogLight catalogLight = mCatalogAdapter.getItem(position);

        Intent intent = new Intent(getActivity(), CatalogActivity.class);
        intent.putExtra("catalog_light_key", catalogLight);

        // The catalog screen opens only if the PDF library is available; otherwise a toast
        // explains why.
        if (MuPDFCore.isLibraryAvailable())
        {
            startActivity(intent);
        }
        else
        {
            Toast.makeText(
                    getActivity(), R.string.unavailable_pdf_reader, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public boolean registerBus()
    {
        return true;
    }

    /**
     * Refresh shop categories list with "2nd level shop categories" data.
     */
    @Subscribe
    public void onShopCategoriesListUpdated(Event.CategoriesListUpdated event)
    {
        // retrieve categories list
        setCategoriesList(
                DataHandler.getInstance().loadCategoriesList(
                        DataHandler.CategoriesListType.LEVEL_2_LINKED_TO_ONE_CATALOG));

        // retrieve catalogs list
        setCatalogsList(
                DataHandler.getInstance().loadCatalogsList(
                        DataHandler.CatalogsListType.ALL));

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getActivity(), R.string.data_updated, Toast.LENGTH_SHORT).show();

                // A null adapter means initGui has not built the spinner, or found no categories;
                // then only the stored lists change.
                if (mShopCategoriesAdapter != null && getCategoriesList() != null)
                {
                    setCategoriesAdapter();

                    if (mShopCategoriesAdapter.getCount() > 0)
                        mSpinner.setSelection(0, true);
                    else
                        mSpinner.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Refresh catalogs list with "Catalogs" data.
     */
    @Subscribe
    public void onCatalogsListUpdated(Event.CatalogsListUpdated event)
    {
        // retrieve catalogs list
        setCatalogsList(
                DataHandler.getInstance().loadCatalogsList(
                        DataHandler.CatalogsListType.ALL));

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getActivity(), R.string.data_updated, Toast.LENGTH_SHORT).show();

                // Reapplies the current filter, so the unfiltered list loaded above is replaced
                // when a category is selected.
                initCatalogList(mCategoryId);

                mCatalogAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initData()
    {
        // retrieve categories list
        setCategoriesList(
                DataHandler.getInstance().loadCategoriesList(
                        DataHandler.CategoriesListType.LEVEL_2_LINKED_TO_ONE_CATALOG));

        initCatalogList(mCategoryId);
    }

    private void initCatalogList(int categId)
    {
        // retrieve catalogs list, all of them or those of one category
        List<CatalogLight> catalogsList;
        // Example: the initial Integer.MIN_VALUE is negative, so all catalogs are loaded.
        if (categId < 0 || categId == Category.ROOT_CATEGORY_ALL.getId())
        {
            catalogsList = DataHandler.getInstance().loadCatalogsList(
                    DataHandler.CatalogsListType.ALL);
        }
        else
        {
            catalogsList = DataHandler.getInstance().loadCatalogsList(
                    DataHandler.CatalogsListType.FOR_ONE_CATEGORY_LEVEL2,
                    categId);
        }

        // This only updates the stored list and the adapter; callers on the main thread call
        // notifyDataSetChanged afterwards.
        setCatalogsList(catalogsList);
    }

    public synchronized List<Category> getCategoriesList()
    {
        return this.mCategoriesList;
    }

    public synchronized void setCategoriesList(List<Category> list)
    {
        this.mCategoriesList = list;
    }

    public synchronized void setCatalogsList(List<CatalogLight> list)
    {
        this.mCatalogsList = list;
        // The adapter is given the same list reference that is stored here.
        mCatalogAdapter.setCatalogsList(mCatalogsList);
    }

    /**
     * The spinner gets an adapter over the current categories list; an adapter keeps the list it
     * was made with, so a new list needs a new adapter.
     */
    private void setCategoriesAdapter()
    {
        mShopCategoriesAdapter = new ArrayAdapter<Category>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                getCategoriesList());
        mShopCategoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(mShopCategoriesAdapter);
    }

    private void initGui()
    {
        // Runs from a posted Runnable, so the activity may be gone or finishing by then.
        if (getActivity() != null && !getActivity().isFinishing())
        {
            if (getCategoriesList() != null)
            {
                // Spinner
                setCategoriesAdapter();
                mSpinner.setOnItemSelectedListener(this);
            }
            else
            {
                // With no categories there is nothing to filter, so the spinner is hidden.
                mSpinner.setVisibility(View.GONE);
            }

            // Grid
            mGridView.setAdapter(mCatalogAdapter);
            mGridView.setEmptyView(mEmptyView);
            mGridView.setOnItemClickListener(this);

            // The flags are pauseOnScroll false and pauseOnFling true, so images keep loading
            // during slow scrolls and pause only during flings.
            PauseOnScrollListener listener =
                    new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
            mGridView.setOnScrollListener(listener);

            // The progress bar covers the grid until the adapter is bound.
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
