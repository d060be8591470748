/*
 * Shows a shop's catalogs as a vertical list of cells. initDataAsync loads the catalogs for the
 * shop's bound catalog ids on a worker thread, then posts the result to the view's UI thread,
 * where initGui sorts them newest first and adds one inflated cell per catalog to mLinearLayout.
 * Each cell loads its cover image asynchronously, puts the catalog title in the pitch line and
 * shows the validity date. Tapping a cell opens CatalogActivity only if the MuPDF library is
 * available; otherwise a toast is shown. Attaching the fragment sends an analytics page tag with
 * the shop title.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.CatalogActivity;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.model.detailed.ShopDetailed;
import fr.zenrevan.chorus.model.light.CatalogLight;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShopCatalogsListFragment extends ShopBoundedAttributesListFragment {

    /**
     * Pixel sizes for the cell image area, read once from dimension resources when the class
     * loads, so App.getAppContext() must already return a context by then.
     */
    private static final int IMAGE_LAYOUT_WIDTH = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.catalog_cell_width);
    private static final int IMAGE_LAYOUT_HEIGHT = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.catalog_cell_image_height);

    public static ShopCatalogsListFragment newInstance(ShopDetailed shop) {
        // A null shop fails right here instead of later, when the fragment reads its arguments.
        if (shop == null) {
            throw new NullPointerException();
        }
        // The cast holds only because the base factory is given this class to instantiate.
        return (ShopCatalogsListFragment) ShopBoundedAttributesListFragment.newInstance(ShopCatalogsListFragment.class, shop);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The page tag carries the shop title as its TITLE parameter and is sent on every attach.
        AnalyticsUtils.getInstance()
                .tag(AnalyticsUtils.KLATPage.KLATPage_Shopping_TITLE_TITLE_catalogue, AnalyticsUtils.buildParam("TITLE", mShopDetailled.getTitle()));
    }

    @Override
    public String getEmptyText() {
        return getString(R.string.no_catalog_available_for_shop);
    }

    @Override
    public void initDataAsync() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The load returns its list directly, so it blocks the worker thread and never
                // runs on the main thread.
                final List<CatalogLight> catalogsList = DataHandler.getInstance().loadCatalogsList(DataHandler
                        .CatalogsListType.FOR_LIST_OF_IDS, mShopDetailled.getBoundedCatalogIdList());
                final View view = getView();
                // If the fragment was detached or has no view once loading ends, the result is
                // dropped.
                if (isAdded() && view != null) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, because the fragment can be detached
                            // or its view recreated between post and run; cells are only added to
                            // the same view that existed when loading finished.
                            if (isAdded() && getView() == view) {
                                initGui(catalogsList);
                            }
                        }
                    });
                }
            }
        };
        thread.start();
    }

    private void initGui(List<CatalogLight> catalogsList) {
        // Cells are appended without clearing mLinearLayout, and this method only ever makes the
        // empty text visible, never hides it.
        if (catalogsList != null && !catalogsList.isEmpty()) {
            // sort by descending dates order
            Collections.sort(catalogsList, new Comparator<CatalogLight>() {
                @Override
                public int compare(CatalogLight catalog1, CatalogLight catalog2) {
                    // Arguments are swapped to get descending order: start dates 100 and 200 give
                    // Long.compare(200, 100) = 1, so the 200 catalog comes first. Collections.sort
                    // sorts the loaded list in place, so it must be modifiable, and equal dates
                    // keep their load order.
                    return Long.compare(catalog2.getStartDate(), catalog1.getStartDate());
                }
            });
            for (CatalogLight catalog : catalogsList) {
                mLinearLayout.addView(initCatalogView(catalog));
            }
        } else {
            // no items to display
            mEmptyTextView.setVisibility(View.VISIBLE);
        }
        // Set in both branches, so an empty result also counts as an initialized view.
        setFragmentViewInitialized(true);
    }

    private View initCatalogView(final CatalogLight catalogLight) {
        // Inflating against mLinearLayout with attachToRoot false gives the cell layout params
        // from the parent without adding it; initGui adds it.
        View currentView = LayoutInflater.from(App.getAppContext()).inflate(R.layout.layout_cell_default, mLinearLayout, false);

        // resize image layout
        View imageLayout = currentView.findViewById(R.id.layout_image_view);
        // Only the catalog cells resize the image area, using the catalog width and image height.
        ViewGroup.LayoutParams params = imageLayout.getLayoutParams();
        params.width = IMAGE_LAYOUT_WIDTH;
        params.height = IMAGE_LAYOUT_HEIGHT;
        imageLayout.setLayoutParams(params);

        currentView.setBackgroundResource(R.drawable.bkg_default_holo);
        ProgressBar progressBar = (ProgressBar) currentView.findViewById(android.R.id.progress);
        ImageView imageView = (ImageView) currentView.findViewById(R.id.image_view);
        TextView pitchTextView = (TextView) currentView.findViewById(R.id.text_view_pitch);
        TextView titleTextView = (TextView) currentView.findViewById(R.id.text_view_title);
        // The title row is hidden; the catalog title is shown in the pitch line instead.
        titleTextView.setVisibility(View.GONE);
        TextView dateTextView = (TextView) currentView.findViewById(R.id.text_view_date);

        fillView(progressBar, imageView, pitchTextView, dateTextView, catalogLight);

        currentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CatalogActivity.class);
                intent.putExtra("catalog_light_key", catalogLight);
                // Checked on each tap, so the intent is built but not started when the PDF library
                // is missing.
                if (MuPDFCore.isLibraryAvailable()) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.unavailable_pdf_reader, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return currentView;
    }

    private void fillView(final ProgressBar progressBar, ImageView imageView, TextView pitchTextView, TextView dateTextView, CatalogLight catalogLight) {
        // A null, empty or whitespace-only URL hides both the spinner and the image. When there is
        // a URL, the spinner is hidden once the image has loaded or failed.
        if (StringUtils.isNotBlank(catalogLight.getImageUrl())) {
            ImageLoader.getInstance().displayImage(catalogLight.getImageUrl(), imageView, new SimpleImageLoadingListener() {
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
        // The pitch view is only hidden here, never set visible, so it keeps its layout visibility
        // when there is a title.
        if (StringUtils.isNotBlank(catalogLight.getTitle())) {
            pitchTextView.setText(catalogLight.getTitle());
        } else {
            pitchTextView.setVisibility(View.GONE);
        }
        // The date is taken as preformatted text and shown only when it is not blank.
        if (StringUtils.isNotBlank(catalogLight.getValidityDate())) {
            dateTextView.setText(catalogLight.getValidityDate());
            dateTextView.setVisibility(View.VISIBLE);
        } else {
            dateTextView.setVisibility(View.GONE);
        }
    }
}
