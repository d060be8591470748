/*
 * Shows a shop's good deals as a vertical list of cells, in the order the data layer returns them.
 * initDataAsync loads the deals for the shop's bound ids on a worker thread and posts the list to
 * the UI thread, where initGui rebuilds mLinearLayout from scratch. Because each rebuild clears
 * the old cells and the empty text, updateCurrentDealsList can reload the list any number of
 * times. Each cell shows the deal image, title and validity label, and a tap starts
 * GoodDealRectoActivity for a result.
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
import fr.zenrevan.chorus.activities.GoodDealRectoActivity;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.model.detailed.ShopDetailed;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShopGoodDealsListFragment extends ShopBoundedAttributesListFragment {

    public static ShopGoodDealsListFragment newInstance(ShopDetailed shop) {
        if (shop == null) {
            // A null shop fails at once instead of when the fragment reads its arguments.
            throw new NullPointerException();
        }
        return (ShopGoodDealsListFragment) ShopBoundedAttributesListFragment.newInstance(ShopGoodDealsListFragment.class, shop);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Tags the good-deals tab page with the shop title on every attach.
        AnalyticsUtils.getInstance()
                .tag(AnalyticsUtils.KLATPage.KLATPage_Shopping_TITLE_TITLE_onglet_bons_plans, AnalyticsUtils.buildParam("TITLE", mShopDetailled.getTitle()));
    }

    @Override
    public String getEmptyText() {
        return getString(R.string.no_good_deal_available_for_shop);
    }

    @Override
    public void initDataAsync() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                final List<GoodDealLight> goodDealsList = DataHandler.getInstance().loadGoodDealsList(DataHandler
                        .GoodDealsListType.FOR_LIST_OF_IDS, mShopDetailled.getBoundedGoodDealIdList(), true);
                // The view is captured after the blocking load; a detached fragment or missing
                // view drops the result.
                final View view = getView();
                if (isAdded() && view != null) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked on the UI thread so a list is never drawn into a view
                            // recreated after the post.
                            if (isAdded() && getView() == view) {
                                initGui(goodDealsList);
                            }
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Each call starts a new thread and a full reload; if calls overlap, every result clears and
     * rebuilds the list, so the last one posted is what stays on screen.
     */
    public void updateCurrentDealsList() {
        initDataAsync();
    }

    private void initGui(List<GoodDealLight> goodDealsList) {
        // Clearing first makes a reload replace the cells instead of appending duplicates.
        mLinearLayout.removeAllViews();
        if (goodDealsList != null && !goodDealsList.isEmpty()) {
            // Hides an empty text left visible by an earlier empty load.
            mEmptyTextView.setVisibility(View.GONE);
            for (GoodDealLight goodDeal : goodDealsList) {
                mLinearLayout.addView(initGoodDealView(goodDeal));
            }
        } else {
            // no items to display
            mEmptyTextView.setVisibility(View.VISIBLE);
        }
        // Set after every rebuild, whether the list was empty or not.
        setFragmentViewInitialized(true);
    }

    private View initGoodDealView(final GoodDealLight goodDealLight) {
        View currentView = LayoutInflater.from(App.getAppContext()).inflate(R.layout.layout_cell_default, mLinearLayout, false);
        currentView.setBackgroundResource(R.drawable.bkg_default_holo);
        ProgressBar progressBar = (ProgressBar) currentView.findViewById(android.R.id.progress);
        ImageView imageView = (ImageView) currentView.findViewById(R.id.image_view);
        TextView pitchTextView = (TextView) currentView.findViewById(R.id.text_view_pitch);
        TextView titleTextView = (TextView) currentView.findViewById(R.id.text_view_title);
        // The title row stays hidden; the deal title goes into the pitch line.
        titleTextView.setVisibility(View.GONE);
        TextView dateTextView = (TextView) currentView.findViewById(R.id.text_view_date);

        // The pitch view is passed in the position fillView names titleTextView, so that parameter
        // fills the pitch line.
        fillView(progressBar, imageView, pitchTextView, dateTextView, goodDealLight);

        currentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), GoodDealRectoActivity.class);
                intent.putExtra("good_deal_light_key", goodDealLight);
                // Request code ON_BACK_LIST_DEALS_SHOP. Any result handling has to match on this same value.
                startActivityForResult(intent, GoodDealRectoActivity.ON_BACK_LIST_DEALS_SHOP);
            }
        });
        return currentView;
    }

    private void fillView(final ProgressBar progressBar, ImageView imageView, TextView titleTextView, TextView dateTextView, GoodDealLight goodDeal) {
        // The same getAnyImageUrl value decides whether to load and is the URL loaded; a blank one
        // hides both spinner and image.
        if (StringUtils.isNotBlank(goodDeal.getAnyImageUrl())) {
            // The spinner is hidden when loading completes, fails or is cancelled.
            ImageLoader.getInstance().displayImage(goodDeal.getAnyImageUrl(), imageView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        }

        String titleLabel = goodDeal.getTitle();
        // Shows the deal title in the pitch line and explicitly sets it visible, or hides it when
        // blank.
        if (StringUtils.isNotBlank(titleLabel)) {
            titleTextView.setText(titleLabel);
            titleTextView.setVisibility(View.VISIBLE);
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        String dateLabel = goodDeal.getValidityDateLabel();
        // The validity label is preformatted text, shown only when not blank.
        if (StringUtils.isNotBlank(dateLabel)) {
            dateTextView.setText(dateLabel);
            dateTextView.setVisibility(View.VISIBLE);
        } else {
            dateTextView.setVisibility(View.GONE);
        }
    }
}
