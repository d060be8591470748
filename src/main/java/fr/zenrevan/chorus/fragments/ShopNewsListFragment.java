/*
 * Shows a shop's news as a vertical list of cells, newest first. initDataAsync loads the news for
 * the shop's bound ids on a worker thread and posts the list to the UI thread, where initGui sorts
 * it by descending start date and appends one cell per item to mLinearLayout. Each cell shows an
 * image, the name of the item's first bound category, the news title in up to two lines, and a
 * formatted start date. A tap opens NewsActivity with the item.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.NewsActivity;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.model.Category;
import fr.zenrevan.chorus.model.detailed.ShopDetailed;
import fr.zenrevan.chorus.model.light.NewsLight;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.chorus.util.DateUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShopNewsListFragment extends ShopBoundedAttributesListFragment {

    public static ShopNewsListFragment newInstance(ShopDetailed shop) {
        if (shop == null) {
            // A null shop fails at once instead of when the fragment reads its arguments.
            throw new NullPointerException();
        }
        return (ShopNewsListFragment) ShopBoundedAttributesListFragment.newInstance(ShopNewsListFragment.class, shop);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Tags the news page with the shop title on every attach.
        AnalyticsUtils.getInstance()
                .tag(AnalyticsUtils.KLATPage.KLATPage_Shopping_TITLE_TITLE_actus, AnalyticsUtils.buildParam("TITLE", mShopDetailled.getTitle()));
    }

    @Override
    public String getEmptyText() {
        return getString(R.string.no_news_available_for_shop);
    }

    @Override
    public void initDataAsync() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                final List<NewsLight> newsList = DataHandler.getInstance().loadNewsList(DataHandler
                        .NewsListType.FOR_LIST_OF_IDS, mShopDetailled.getBoundedNewsIdList());
                // The view is captured after the blocking load; a detached fragment or missing
                // view drops the result.
                final View view = getView();
                if (isAdded() && view != null) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked on the UI thread so the list is only drawn into the view
                            // that existed when loading ended.
                            if (isAdded() && getView() == view) {
                                initGui(newsList);
                            }
                        }
                    });
                }
            }
        };
        thread.start();
    }

    private void initGui(List<NewsLight> newsList) {
        // Cells are appended without clearing mLinearLayout, and the empty text is only ever made
        // visible here.
        if (newsList != null && !newsList.isEmpty()) {
            // sort by descending dates order
            Collections.sort(newsList, new Comparator<NewsLight>() {
                @Override
                public int compare(NewsLight news1, NewsLight news2) {
                    // Swapped arguments give descending order: start dates 5 and 9 give
                    // Long.compare(9, 5) = 1, so the item dated 9 comes first. The sort is in
                    // place on the loaded list.
                    return Long.compare(news2.getStartDate(), news1.getStartDate());
                }
            });
            for (NewsLight news : newsList) {
                mLinearLayout.addView(initNewsView(news));
            }
        } else {
            // no items to display
            mEmptyTextView.setVisibility(View.VISIBLE);
        }
        // Set whether or not any news was shown.
        setFragmentViewInitialized(true);
    }

    private View initNewsView(final NewsLight newsLight) {
        View currentView = LayoutInflater.from(App.getAppContext()).inflate(R.layout.layout_cell_default, mLinearLayout, false);
        currentView.setBackgroundResource(R.drawable.bkg_default_holo);
        ProgressBar progressBar = (ProgressBar) currentView.findViewById(android.R.id.progress);
        ImageView imageView = (ImageView) currentView.findViewById(R.id.image_view);
        TextView titleTextView = (TextView) currentView.findViewById(R.id.text_view_title);
        TextView pitchTextView = (TextView) currentView.findViewById(R.id.text_view_pitch);
        // The news title goes in the pitch line, which is capped at two lines.
        pitchTextView.setMaxLines(2);
        TextView dateTextView = (TextView) currentView.findViewById(R.id.text_view_date);

        fillView(progressBar, imageView, titleTextView, pitchTextView, dateTextView, newsLight);

        currentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), NewsActivity.class);
                // The whole light item travels to NewsActivity under "news_light_key".
                intent.putExtra("news_light_key", newsLight);
                startActivity(intent);
            }
        });
        return currentView;
    }

    private void fillView(final ProgressBar progressBar, ImageView imageView, TextView titleTextView, TextView pitchTextView, TextView dateTextView, NewsLight news) {
        if (StringUtils.isNotBlank(news.getImageUrl())) {
            ImageLoader.getInstance().displayImage(news.getImageUrl(), imageView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        }

        // Stays false both when there are no category ids and when the lookup returns null; either
        // way the title row is hidden.
        boolean isDisplayed = false;
        Integer[] boundedCategoryIdsArray = news.getBoundedCategoryIdsArray();
        if (boundedCategoryIdsArray != null && boundedCategoryIdsArray.length > 0) {
            // Only the first id is used and looked up on the UI thread, once per cell: ids [7, 3]
            // load category 7 only, and 3 is ignored.
            Category category = DataHandler.getInstance().loadCategory(boundedCategoryIdsArray[0]);
            if (category != null) {
                isDisplayed = true;
                titleTextView.setText(category.getTitle());
                titleTextView.setVisibility(View.VISIBLE);
            }
        }
        if (!isDisplayed) {
            titleTextView.setVisibility(View.GONE);
        }

        // Hidden when the news title is blank, otherwise set and made visible.
        if (StringUtils.isNotBlank(news.getTitle())) {
            pitchTextView.setText(news.getTitle());
            pitchTextView.setVisibility(View.VISIBLE);
        } else {
            pitchTextView.setVisibility(View.GONE);
        }

        // A start date of -1 means no date, so the date row is hidden; any other value is
        // formatted by DateUtils.getDateLabel.
        if (news.getStartDate() != -1) {
            dateTextView.setText(DateUtils.getDateLabel(news.getStartDate()));
            dateTextView.setVisibility(View.VISIBLE);
        } else {
            dateTextView.setVisibility(View.GONE);
        }
    }
}
