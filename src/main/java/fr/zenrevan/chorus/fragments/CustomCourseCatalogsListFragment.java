/*
 * Shows the shops, catalogs or deals of the custom course? No: this one shows the custom course's
 * catalogs in a grid. The base class calls initData on a worker thread to load them from
 * SharedPreferencesStorage, then runs initGui on the UI thread to build the adapter and listeners.
 * A tapped catalog opens CatalogActivity, but only when the MuPDF library reports itself
 * available. The coloured map bar opens MapActivity with the custom course preselected. During
 * multiple selection, taps only toggle rows, and the base class deletes the checked catalogs when
 * selection stops.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.CatalogActivity;
import fr.zenrevan.chorus.adapters.CatalogAdapter;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.map.MapActivity;
import fr.zenrevan.chorus.model.CustomCourseElement;
import fr.zenrevan.chorus.model.light.CatalogLight;

import java.util.ArrayList;
import java.util.List;

public class CustomCourseCatalogsListFragment extends CustomCourseElementsListFragment<CatalogLight> implements AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * Created in onCreate and filled in place by initData on the worker thread. The adapter
     * receives this same instance, and the base class removes deleted rows from it directly, so it
     * must never be replaced by a new list.
     */
    private List<CatalogLight> mCatalogsList;
    private CatalogAdapter mCatalogAdapter;
    private GridView mGridView;
    private ProgressBar mProgressBar;
    private TextView mEmptyView;
    private View mLayoutTextViewMap;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView and onViewCreated, so the list already exists when the
        // loading thread calls initData.
        mCatalogsList = new ArrayList<CatalogLight>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_catalogs_list, container, false);
        // This fragment hides the spinner that the shared catalog layout contains.
        rootView.findViewById(R.id.spinner).setVisibility(View.GONE);
        mGridView = (GridView) rootView.findViewById(R.id.grid_view);
        mProgressBar = (ProgressBar) rootView.findViewById(android.R.id.progress);
        mEmptyView = (TextView) rootView.findViewById(android.R.id.empty);

        mLayoutTextViewMap = rootView.findViewById(R.id.layout_text_view_map);
        // The map bar takes the current center's main color from storage.
        mLayoutTextViewMap.setBackgroundColor(SharedPreferencesStorage.getCenter().getMainColor());
        mLayoutTextViewMap.setOnClickListener(this);

        return rootView;
    }


    @Override
    protected GridView getListView()
    {
        return mGridView;
    }


    @Override
    protected ProgressBar getProgressBar()
    {
        return mProgressBar;
    }


    @Override
    protected BaseAdapter getBaseAdapter()
    {
        // Stays null until initGui has run on the UI thread.
        return mCatalogAdapter;
    }


    @Override
    protected List<CatalogLight> getElementList()
    {
        return mCatalogsList;
    }


    @Override
    protected CustomCourseElement.ElementType getElementType()
    {
        return CustomCourseElement.ElementType.CATALOG;
    }


    @Override
    protected boolean initData()
    {
        // Runs on the base class's worker thread. Clearing first keeps a second load from
        // appending duplicates. A true result makes the base class show the obsolete-element
        // toast.
        mCatalogsList.clear();

        return SharedPreferencesStorage.getCustomCourseCatalogs(mCatalogsList);
    }


    @Override
    protected void initGui()
    {
        mEmptyView.setText(R.string.not_any_catalog_in_custom_course);
        mGridView.setEmptyView(mEmptyView);

        mCatalogAdapter = new CatalogAdapter(mCatalogsList, mLayoutTextViewMap);
        mGridView.setAdapter(mCatalogAdapter);
        mGridView.setOnItemClickListener(this);

        // With pauseOnScroll false and pauseOnFling true, image loading is paused only while the
        // grid flings, not during a normal drag.
        PauseOnScrollListener pauseOnScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
        mGridView.setOnScrollListener(pauseOnScrollListener);
    }


    @Override
    public void onMultipleItemSelectionStart()
    {
        // The flag is set before super runs, so the notifyDataSetChanged inside super redraws the
        // cells in selection mode.
        mCatalogAdapter.setMultipleItemSelectionEnabled(true);

        super.onMultipleItemSelectionStart();
    }


    @Override
    public void onMultipleItemSelectionStop()
    {
        // The adapter leaves selection mode first. super then removes the checked catalogs and
        // refreshes the grid.
        mCatalogAdapter.setMultipleItemSelectionEnabled(false);

        super.onMultipleItemSelectionStop();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // In selection mode, a tap only toggles the row's checked state through the multiple
        // choice mode, and it opens nothing.
        if (!mMultipleItemSelectionStart)
        {
            CatalogLight catalog = mCatalogAdapter.getItem(position);

            Intent intent = new Intent(getActivity(), CatalogActivity.class);
            // The receiving activity must read the catalog under this same key.
            intent.putExtra("catalog_light_key", catalog);

            // The catalog screen needs the PDF library. Without it, the user gets a toast and no
            // navigation happens.
            if (MuPDFCore.isLibraryAvailable())
            {
                startActivity(intent);
            }
            else
            {
                Toast.makeText(getActivity(), R.string.unavailable_pdf_reader, Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onClick(View view)
    {
        if (view == mLayoutTextViewMap)
        {
            // The map is opened only if its library is available for this context. Otherwise a
            // toast is shown.
            if (MapActivity.isLibraryAvailable(getContext()))
            {
                Intent intent = MapActivity.buildWithParamsWithCustomCourseSelected(getActivity());
                startActivity(intent);
            }
            else
            {
                Toast.makeText(getActivity(), R.string.unavailable_map, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
