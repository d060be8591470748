/*
 * Shows the custom course's good deals in a list, following the same load-then-build flow as the
 * other custom course fragments. The base class calls initData on a worker thread to read the
 * deals from storage, then runs initGui on the UI thread to attach GoodDealAdapter. A tapped deal
 * opens GoodDealRectoActivity for a result. The map bar opens MapActivity with the custom course
 * preselected. In selection mode, taps only toggle rows, and the base class deletes the checked
 * deals when selection stops.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.GoodDealRectoActivity;
import fr.zenrevan.chorus.adapters.GoodDealAdapter;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.map.MapActivity;
import fr.zenrevan.chorus.model.CustomCourseElement;
import fr.zenrevan.chorus.model.light.GoodDealLight;

import java.util.ArrayList;
import java.util.List;

public class CustomCourseGoodDealsListFragment extends CustomCourseElementsListFragment<GoodDealLight> implements AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * Created in onCreate and filled in place by initData. The adapter and the base class's
     * deletion share this instance, so it must not be reassigned.
     */
    private List<GoodDealLight> mGoodDealsListLight;
    private View mLayoutTextViewMap;
    private GoodDealAdapter mGoodDealAdapter;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private TextView mEmptyView;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Built before the view exists, so the loading thread started in onViewCreated always
        // finds it.
        mGoodDealsListLight = new ArrayList<GoodDealLight>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_good_deals_list, container, false);
        mListView = (ListView) rootView.findViewById(android.R.id.list);
        mProgressBar = (ProgressBar) rootView.findViewById(android.R.id.progress);
        mEmptyView = (TextView) rootView.findViewById(android.R.id.empty);

        mLayoutTextViewMap = rootView.findViewById(R.id.layout_text_view_map);
        // The map bar is tinted with the current center's main color.
        mLayoutTextViewMap.setBackgroundColor(SharedPreferencesStorage.getCenter().getMainColor());
        mLayoutTextViewMap.setOnClickListener(this);

        return rootView;
    }


    @Override
    protected ListView getListView()
    {
        return mListView;
    }


    @Override
    protected ProgressBar getProgressBar()
    {
        return mProgressBar;
    }


    @Override
    protected BaseAdapter getBaseAdapter()
    {
        // Null until initGui has run on the UI thread.
        return mGoodDealAdapter;
    }


    @Override
    protected List<GoodDealLight> getElementList()
    {
        return mGoodDealsListLight;
    }


    @Override
    protected CustomCourseElement.ElementType getElementType()
    {
        return CustomCourseElement.ElementType.GOOD_DEAL;
    }


    @Override
    protected boolean initData()
    {
        // Called on the worker thread. Clearing avoids duplicate rows on a reload, and a true
        // result triggers the base class's obsolete-element toast.
        mGoodDealsListLight.clear();

        return SharedPreferencesStorage.getCustomCourseDeals(mGoodDealsListLight);
    }


    @Override
    protected void initGui()
    {
        mEmptyView.setText(R.string.not_any_good_deal_in_custom_course);
        mListView.setEmptyView(mEmptyView);

        // The adapter is given the same list instance that deletion edits, so notifyDataSetChanged
        // from the base class shows the removals.
        mGoodDealAdapter = new GoodDealAdapter(getActivity(), mGoodDealsListLight, false, mLayoutTextViewMap);

        mListView.setAdapter(mGoodDealAdapter);
        mListView.setOnItemClickListener(this);

        // Images keep loading during a normal scroll and pause only during a fling.
        PauseOnScrollListener pauseOnScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
        mListView.setOnScrollListener(pauseOnScrollListener);
    }


    @Override
    public void onMultipleItemSelectionStart()
    {
        // The flag is set before super calls notifyDataSetChanged, so the rows redraw in selection
        // mode.
        mGoodDealAdapter.setMultipleItemSelectionEnabled(true);

        super.onMultipleItemSelectionStart();
    }


    @Override
    public void onMultipleItemSelectionStop()
    {
        // The adapter leaves selection mode before super removes the checked deals and refreshes
        // the list.
        mGoodDealAdapter.setMultipleItemSelectionEnabled(false);

        super.onMultipleItemSelectionStop();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // While selecting, taps only toggle checked rows and never open a deal.
        if (!mMultipleItemSelectionStart)
        {
            GoodDealLight goodDeal = mGoodDealAdapter.getItem(position);

            Intent intent = new Intent(getActivity(), GoodDealRectoActivity.class);
            // The receiving activity must read the deal under this same key.
            intent.putExtra("good_deal_light_key", goodDeal);
            // Started for a result with request code ON_BACK_LIST_DEALS_COURSES. Whatever handles that result must use
            // the same code.
            startActivityForResult(intent, GoodDealRectoActivity.ON_BACK_LIST_DEALS_COURSES);
        }
    }


    @Override
    public void onClick(View view)
    {
        if (view == mLayoutTextViewMap)
        {
            // The map opens only when its library is available for this context. Otherwise a toast
            // explains why.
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
