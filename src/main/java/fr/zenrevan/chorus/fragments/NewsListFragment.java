/*
 * Shows a list of news items, optionally filtered by a category picked in a spinner, and opens a
 * detail screen when a row is tapped. onAttach reads the arguments, and onViewCreated loads the
 * categories and the news on a background thread. initGui then builds the spinner and the list
 * adapter on the UI thread. The loaded lists live in two fields guarded by the fragment's monitor,
 * because the loading thread writes them while the adapter reads them on the UI thread. A category
 * change or a bus update event reloads the news list and refreshes the adapter.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.squareup.otto.Subscribe;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragmentWithDefaultTopBarre;
import fr.zenrevan.chorus.activities.NewsActivity;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.eventbus.Event;
import fr.zenrevan.chorus.model.Category;
import fr.zenrevan.chorus.model.light.NewsLight;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.chorus.util.DateUtils;

import java.util.List;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang3.StringUtils;

public class NewsListFragment extends AbstractFragmentWithDefaultTopBarre implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener
{
    /**
     * Argument keys written by newInstance and read back in onAttach.
     */
    private static final String EVENTS_FRAGMENT_KEY   = "events_fragment_key";
    private static final String DISPLAY_SPINNER_KEY   = "display_spinner_key";
    private static final String CATEGORY_ID_KEY       = "category_id_key";

    private boolean mEventsFragment;
    /**
     * newInstance always stores false here. True comes only from a missing key or missing
     * arguments, and only then can the category spinner appear.
     */
    private boolean mDisplaySpinner;
    /**
     * A negative value or the root news category id means all news; any other value makes
     * initNewsList load only that category.
     */
    private int   mCategoryId;

    private Spinner     mSpinner;
    private ListView    mListView;
    private View        mEmptyView;
    private ProgressBar mProgressBar;

    private NewsAdapter mNewsAdapter;
    
    /**
     * Written by the loading thread in initData and read by initSpinner on the UI thread, so
     * access goes through the synchronized getter and setter.
     */
    @GuardedBy("this") private List<Category>  mCategoriesList;
    /**
     * Replaced as a whole by setNewsList. NewsAdapter reads it on every getCount, getItem and
     * getView call, so it must be set before notifyDataSetChanged.
     */
    @GuardedBy("this") private List<NewsLight> mNewsList;

    private ArrayAdapter mCategoriesAdapter;

    /**
     * Makes onItemSelected ignore its first callback, which the spinner delivers once after its
     * adapter is set. Without it, the list already loaded by initData would be loaded again.
     */
    private boolean       mShouldConsiderOnItemSelected;

    public static NewsListFragment newInstance(int categoryId, boolean isEventsFragment)
    {
        final NewsListFragment NewsListFragment = new NewsListFragment();

        final Bundle args = new Bundle();
        args.putInt(CATEGORY_ID_KEY, categoryId);
        // Always false here, so fragments built by this factory never show the category spinner.
        args.putBoolean(DISPLAY_SPINNER_KEY, false);
        args.putBoolean(EVENTS_FRAGMENT_KEY, isEventsFragment);
        NewsListFragment.setArguments(args);

        return NewsListFragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (getArguments() != null)
        {
            // Without the key, this falls back to the root news category, which initNewsList
            // treats as all news.
            mCategoryId = getArguments().getInt(CATEGORY_ID_KEY, Category.ROOT_CATEGORY_NEWS.getId());
            mDisplaySpinner = getArguments().getBoolean(DISPLAY_SPINNER_KEY, true);
            mEventsFragment = getArguments().getBoolean(EVENTS_FRAGMENT_KEY);
        }
        else
        {
            mCategoryId = Category.ROOT_CATEGORY_NEWS.getId();
            mDisplaySpinner = true;
            mEventsFragment = false;
        }

        // Reset on every attach, so the spinner's first selection callback after the view is
        // rebuilt is ignored again.
        mShouldConsiderOnItemSelected = false;

        // Tags the analytics page once per attach, choosing the events page or the all-news page
        // from the argument.
        if(mEventsFragment)
        {
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Evenements_accueil_evenements, null);
        }
        else
        {
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Actualites_toutes_les_actualites, null);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_news_list, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mSpinner = (Spinner)findViewById(R.id.spinner);
        mListView = (ListView)findViewById(android.R.id.list);
        mProgressBar = (ProgressBar)findViewById(android.R.id.progress);
        mEmptyView = findViewById(android.R.id.empty);

        // DataHandler loading runs off the UI thread. The list view's post then runs initGui on
        // the UI thread after both data fields are set.
        new Thread()
        {
            @Override public void run()
            {
                initData();
                // If the fragment was removed while loading, no GUI setup is posted. initGui still
                // checks the activity, because the posted runnable can run after a later detach.
                if (isAdded())
                {
                    mListView.post(new Runnable()
                    {
                        @Override public void run()
                        {
                            initGui();
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l)
    {
        // The adapter wraps the list from getNewsCategoriesList, so position i maps directly to a
        // Category.
        Category category = (Category)mCategoriesAdapter.getItem(i);
        // The analytics tag is sent on every callback, including the first one that the flag below
        // skips.
        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Actualites_actualites_page_liste_VALUE, AnalyticsUtils.buildParam("VALUE", category.getTitle()));

        // Example: the spinner starts on position 0 and calls back once with the flag false, so
        // nothing reloads. A later pick of another category stores its id and reloads only that
        // category's news.
        if (mShouldConsiderOnItemSelected)
        {
            mCategoryId = category.getId();
            initNewsList(mCategoryId);
            mNewsAdapter.notifyDataSetChanged();
        }

        mShouldConsiderOnItemSelected = true;
    }

    @Override
    public void onNothingSelected(final AdapterView<?> adapterView) { }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l)
    {
        // The row object is passed whole as an intent extra, so NewsLight must be a type an Intent
        // can carry.
        NewsLight news = mNewsAdapter.getItem(i);

        Intent intent = new Intent(getActivity(), NewsActivity.class);
        intent.putExtra("news_light_key", news);
        startActivity(intent);
    }

    @Subscribe public void onNewsListUpdated(final Event.NewsListUpdated event)
    {
        // The list is reloaded on the UI thread right before notifyDataSetChanged.
        // getActivity() must be non-null when the event arrives.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                Toast.makeText(getActivity(), R.string.data_updated, Toast.LENGTH_SHORT).show();
                // Reloads with the current mCategoryId, so a chosen category stays filtered after
                // the update.
                initNewsList(mCategoryId);
                // The adapter is null until initGui has run, so an event that arrives during the
                // first load only refreshes the fields.
                if (mNewsAdapter != null)
                {
                    mNewsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean registerBus()
    {
        return true;
    }

    private void initData()
    {
        // Categories are stored first so initSpinner can find them; a null result hides the
        // spinner.
        setNewsCategoriesList(DataHandler.getInstance().loadCategoriesList(DataHandler.CategoriesListType.LEVEL_1_LINKED_TO_ONE_NEWS));
        initNewsList(mCategoryId);
    }

    private void initNewsList(final int categoryId)
    {
        List<NewsLight> newsList = null;
        // Example: an id of -1 or the root news id loads every news item, while a category id of
        // 12 loads only the news of category 12.
        if ((categoryId >= 0) && (categoryId != Category.ROOT_CATEGORY_NEWS.getId()))
        {
            newsList = DataHandler.getInstance().loadNewsList(DataHandler.NewsListType.FOR_ONE_CATEGORY, categoryId);
        }
        else
        {
            newsList = DataHandler.getInstance().loadNewsList(DataHandler.NewsListType.ALL);
        }
        // A null list is allowed: the adapter then reports zero rows and the list shows its empty
        // view.
        setNewsList(newsList);
    }

    synchronized public List<Category> getNewsCategoriesList()
    {
        return mCategoriesList;
    }

    synchronized public void setNewsCategoriesList(final List<Category> categoriesList)
    {
        mCategoriesList = categoriesList;
    }

    synchronized public List<NewsLight> getNewsList()
    {
        return mNewsList;
    }

    synchronized public void setNewsList(final List<NewsLight> newsList)
    {
        mNewsList = newsList;
    }

    private void initGui()
    {
        // This runs from a runnable posted by the loading thread, so the activity may already be
        // gone or finishing.
        if ((getActivity() == null) || (getActivity().isFinishing()))
        {
            return;
        }

        // The spinner is set up before the adapter, and both read the lists already stored by
        // initData.
        initSpinner();

        mNewsAdapter = new NewsAdapter();
        mListView.setAdapter(mNewsAdapter);
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(this);
        // Image loading is paused while the list flings but not during a normal touch scroll.
        PauseOnScrollListener pauseOnScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
        mListView.setOnScrollListener(pauseOnScrollListener);

        // The progress bar covers only the first load and is hidden once the adapter is attached.
        mProgressBar.setVisibility(View.GONE);
    }

    private void initSpinner()
    {
        if (mDisplaySpinner)
        {
            if (getNewsCategoriesList() != null)
            {
                mCategoriesAdapter = new ArrayAdapter<Category>(getActivity(), R.layout.layout_spinner_item, getNewsCategoriesList());
                mCategoriesAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                mSpinner.setAdapter(mCategoriesAdapter);
                mSpinner.setOnItemSelectedListener(this);
                mSpinner.setVisibility(View.VISIBLE);
            }
            else
            {
                mSpinner.setVisibility(View.GONE);
            }
        }
        else
        {
            mSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the news list through the synchronized getter on each call, so it reflects the latest
     * list given to setNewsList.
     */
    private class NewsAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return (getNewsList() != null) ? getNewsList().size() : 0;
        }

        @Override
        public NewsLight getItem(final int position)
        {
            // Returns null only when no list is loaded. getCount is then zero, so getView never
            // passes null to fillCell.
            return (getNewsList() != null) ? getNewsList().get(position) : null;
        }

        @Override
        public long getItemId(final int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, final View paramView, final ViewGroup paramViewGroup)
        {
            ViewHolder viewHolder;
            View rowView = paramView;

            // Rows are recycled: a row is inflated and its child views cached in a ViewHolder tag
            // only when the list has no view to reuse.
            if (rowView == null)
            {
                viewHolder = new ViewHolder();
                final LayoutInflater inflater = LayoutInflater.from(App.getAppContext());
                rowView = inflater.inflate(R.layout.layout_cell_default, paramViewGroup, false);
                viewHolder.mProgressBar = (ProgressBar)rowView.findViewById(android.R.id.progress);
                viewHolder.mImageView = (ImageView)rowView.findViewById(R.id.image_view);
                viewHolder.mTextViewTitle = (TextView)rowView.findViewById(R.id.text_view_title);
                viewHolder.mTextViewDescription = (TextView)rowView.findViewById(R.id.text_view_pitch);
                // The pitch view holds the news title and is capped at two lines.
                viewHolder.mTextViewDescription.setMaxLines(2);
                viewHolder.mTextViewDate = (TextView)rowView.findViewById(R.id.text_view_date);

                rowView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)paramView.getTag();
            }

            fillCell(viewHolder, getItem(position));

            return (rowView);
        }

        private void fillCell(final ViewHolder viewHolder, final NewsLight news)
        {
            // Clears the image that a recycled row showed for an earlier item before the new one
            // loads.
            viewHolder.mImageView.setImageResource(android.R.color.transparent);
            if (StringUtils.isNotBlank(news.getImageUrl()))
            {
                viewHolder.mProgressBar.setVisibility(View.VISIBLE);
                viewHolder.mImageView.setVisibility(View.VISIBLE);
                // The row's progress bar stays visible until the load completes or fails, and both
                // callbacks hide it.
                ImageLoader.getInstance().displayImage(news.getImageUrl(), viewHolder.mImageView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        viewHolder.mProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        viewHolder.mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
            else
            {
                viewHolder.mProgressBar.setVisibility(View.GONE);
                viewHolder.mImageView.setVisibility(View.GONE);
            }

            boolean containsCategoryInfo = false;
            // Only the first bound category is shown, in the title view. That view is hidden when
            // there are no ids or when the category lookup returns null.
            Integer[] boundedCategoryIdsArray = news.getBoundedCategoryIdsArray();
            if ((boundedCategoryIdsArray != null) && (boundedCategoryIdsArray.length > 0))
            {
                Category category = DataHandler.getInstance().loadCategory(boundedCategoryIdsArray[0]);
                if(category != null){
                    containsCategoryInfo = true;
                    viewHolder.mTextViewTitle.setText(category.getTitle());
                    viewHolder.mTextViewTitle.setVisibility(View.VISIBLE);
                }
            }
            if (!containsCategoryInfo){
                viewHolder.mTextViewTitle.setVisibility(View.GONE);
            }

            if (StringUtils.isNotBlank(news.getTitle()))
            {
                viewHolder.mTextViewDescription.setText(news.getTitle());
                viewHolder.mTextViewDescription.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.mTextViewDescription.setVisibility(View.GONE);
            }

            // A start date of -1 marks a news item without a date, so the date view is hidden.
            if (news.getStartDate() != -1)
            {
                viewHolder.mTextViewDate.setText(DateUtils.getDateLabel(news.getStartDate()));
                viewHolder.mTextViewDate.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.mTextViewDate.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches a row's child views in the row's tag, so getView skips the findViewById lookups when
     * a row is reused.
     */
    private static class ViewHolder
    {
        ProgressBar mProgressBar;
        ImageView   mImageView;
        TextView    mTextViewTitle;
        TextView    mTextViewDescription;
        TextView    mTextViewDate;
    }
}
