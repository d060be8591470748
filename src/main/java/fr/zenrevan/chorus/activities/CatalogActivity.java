/*
 * Shows a catalog PDF with share, map and shopping-list actions. onCreate resolves the catalog
 * from an id or a parcelable, then a background thread fills its detailed content and starts a
 * RoboSpice PDF download, while the UI thread loads the related shops and sets up the bottom bar.
 * PdfRequestListener drives the progress dialog, writes the stream to a temp file and passes it to
 * displayPdf, which opens it with MuPDF and builds the reader view; failures show a toast and
 * finish the activity. onStop stops the spice manager, onRestart starts it again, and onDestroy
 * releases the MuPDF core and deletes the temp file.
 */
package fr.zenrevan.chorus.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.listener.RequestProgress;
import com.octo.android.robospice.request.listener.RequestProgressListener;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractCustomActionBar;
import fr.zenrevan.chorus.abstracts.CustomActionBar;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.DataHandlerService;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.data.ShoppingCourseExtendedRequestListener;
import fr.zenrevan.chorus.model.detailed.CatalogDetailed;
import fr.zenrevan.chorus.model.light.CatalogLight;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.net.CachedSpiceService;
import fr.zenrevan.chorus.net.PdfRequest;
import fr.zenrevan.chorus.util.Actions;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Affichage d'un catalogue en PDF
 */
public class CatalogActivity extends BaseActivity implements View.OnClickListener, CustomActionBar {

    /**
     * Intent extra holding the catalog itself; used only when the id extra is absent or 0.
     */
    public static final String CATALOG_LIGHT_KEY = "catalog_light_key";
    /**
     * Intent extra holding a catalog id; any non-zero value takes precedence over the parcelable
     * extra.
     */
    public static final String CATALOG_LIGHT_ID_KEY = "catalog_light_id_key";

    /**
     * Name prefix for the temp file that receives the downloaded PDF.
     */
    private static final String PREFIX = "catalog";
    /**
     * Created on the UI thread in field initialization, so runnables posted to it from the loading
     * thread or the listener run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Started in onCreate, stopped in onStop and started again in onRestart.
     */
    private final SpiceManager mSpiceManager = new SpiceManager(CachedSpiceService.class);

    private ViewGroup mPdfViewContainer;
    private TextView mTextViewTitle;
    private TextView mTextViewDate;
    private View mControlsView;
    /**
     * Cached lazily by animateControlView; 0 means not yet measured.
     */
    private int mControlsHeight;
    private int mShortAnimTime;

    private View mLayoutBottomBar;
    private ImageButton mImageButtonShare;
    private ImageButton mImageButtonMap;
    private ImageButton mImageButtonAddToCourse;

    /**
     * Stays null until a download succeeds and MuPDF opens the file; onDestroy releases it only if
     * set.
     */
    private MuPDFCore mCore;
    private CatalogDetailed mCatalogDetailed;
    /**
     * Set only when the download was fully written; reset to null on a write error and deleted in
     * onDestroy.
     */
    private File mTempFile;

    /**
     * Filled on the UI thread after the detailed content loads, then read by the map button.
     */
    private List<ShopLight> mShopLightList;

    /**
     * The download progress dialog built by initProgressDialog; it is shown only once progress
     * first rises above 0.
     */
    private Dialog mDialog;
    private Dialog mMapDialog;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Récupération du catalog light et du id
        Bundle params = getIntent().getExtras();
        CatalogLight catalogLight = null;

        // Both extras missing, or an id of 0 with no parcelable, is rejected; with both present,
        // the id path below wins.
        if (params == null || (params.getParcelable(CATALOG_LIGHT_KEY) == null && (params.getInt(CATALOG_LIGHT_ID_KEY) == 0))) {
            throw new IllegalArgumentException("A Catalog or an ID have to be passed in parameters of CatalogActivity");
        }
        else if (params.getInt(CATALOG_LIGHT_ID_KEY) == 0) {
            catalogLight = params.getParcelable(CATALOG_LIGHT_KEY);
        }
        else {
            int id = params.getInt(CATALOG_LIGHT_ID_KEY);
            // A non-zero id is resolved through DataHandler rather than read from the Intent.
            catalogLight = DataHandler.getInstance().loadCatalogLight(id);
        }

        setContentView(R.layout.activity_catalog);
        mTextViewTitle = (TextView) findViewById(R.id.text_view_title);
        mTextViewDate = (TextView) findViewById(R.id.text_view_date);
        mControlsView = findViewById(R.id.controls_view);
        mLayoutBottomBar = findViewById(R.id.layout_bottom_bar);
        mImageButtonShare = (ImageButton) findViewById(R.id.image_button_share);
        mImageButtonMap = (ImageButton) findViewById(R.id.image_button_map);
        mImageButtonAddToCourse = (ImageButton) findViewById(R.id.image_button_add_to_course);
        mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
        mPdfViewContainer = (ViewGroup) findViewById(R.id.pdf_view_container);

        // The dialog must exist before the download starts, because the listener shows, updates
        // and dismisses it without a null check.
        initProgressDialog();

        // Started before loadDetailedCatalogAsync, since the loading thread calls execute on this
        // manager.
        mSpiceManager.start(this);

        // Chargement du détail du Catalog en asychrone
        loadDetailedCatalogAsync(mControlsView, catalogLight);

        View mainLayout = this.findViewById(R.id.layout_bottom_bar);
        if (mainLayout != null) {
            mainLayout.setBackgroundColor(SharedPreferencesStorage.getCenter().getMainColor());
        }
    }

    /**
     * Charge le détail d'un Catalog en background et lance le téléchargement du pdf correspondant
     */
    private void loadDetailedCatalogAsync(final View rootView, final CatalogLight mCatalogLight) {
        // Content loading and starting the download run off the UI thread; only the shops list and
        // bottom bar are handed back to the UI thread.
        new Thread() {
            @Override
            public void run() {
                // Chargement de CatalogDetailed
                mCatalogDetailed = new CatalogDetailed(mCatalogLight);
                // Must finish before downloadCatalog, which reads the PDF URL from this detailed
                // object.
                DataHandlerService.updateDetailedContent(getApplicationContext(), mCatalogDetailed);
                downloadCatalog();

                // Posted only after the download has been submitted, so the bottom bar appears
                // after the catalog details are known.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Récupère la liste des shop en fonction de leur relation avec le catalogue
                        mShopLightList = DataHandler.getInstance().loadShopsList(DataHandler.ShopsListType.FOR_LIST_BOUNDEDTOSHOP, mCatalogDetailed);

                        // Initialise la bottom bar
                        initBottomBar(mShopLightList);
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels pending downloads, stops listener callbacks and stops the manager; errors are
        // only printed, so onStop always goes on to dismiss the dialogs.
        try {
            mSpiceManager.cancelAllRequests();
            mSpiceManager.dontNotifyAnyRequestListeners();
            mSpiceManager.shouldStop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (mMapDialog != null && mMapDialog.isShowing()) {
            mMapDialog.dismiss();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Restarts the manager stopped in onStop; a download cancelled there is not submitted
        // again here.
        if (!mSpiceManager.isStarted()) {
            mSpiceManager.start(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The MuPDF core is released and the temp file removed before super, while both are still
        // referenced.
        if (mCore != null) {
            mCore.onDestroy();
        }
        if (mTempFile != null) {
            mTempFile.delete();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the three bottom-bar buttons, which get this
        // listener only when initBottomBar finds shops.
        if (view == mImageButtonShare) {
            Actions.getInstance().displayShareIntent(this, mCatalogDetailed);
            return;
        }

        if (view == mImageButtonMap) {
            // Actions may return no dialog, for instance when there is nothing to show, so show is
            // guarded.
            mMapDialog = Actions.getInstance().displayShopOnMap(this, mShopLightList);
            if (mMapDialog != null) {
                mMapDialog.show();
            }
            return;
        }

        if (view == mImageButtonAddToCourse) {
            Actions.getInstance().addCatalogToPreference(this, mCatalogDetailed, new ShoppingCourseExtendedRequestListener(this));
            return;
        }
    }

    /**
     * Lance le téléchargement du Catalog complet
     */
    private void downloadCatalog() {
        String fileUrl = mCatalogDetailed.getPdfFileUrl();
        Timber.i("Starting PdfRequest for catalog : " + fileUrl);
        PdfRequest request = new PdfRequest(fileUrl);
        // The PDF URL doubles as the cache key, so two catalogs sharing a URL share one cache
        // entry.
        String key = fileUrl;
        mSpiceManager.execute(request, key, 0L, new PdfRequestListener());
    }

    /**
     * Gestion des évènements sur le résultat du téléchargement du Catalog
     */
    private class PdfRequestListener implements RequestListener<InputStream>, RequestProgressListener {
        /**
         * Highest percentage shown so far; progress that goes back or stays the same is ignored.
         */
        private int mLastProgress;

        @Override
        public void onRequestFailure(SpiceException e) {
            // With no connection, the network message is shown; otherwise the cause is inspected.
            if (!App.isConnectedOrConnecting()) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CatalogActivity.this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else {
                // Fichier introuvable
                if (e.getCause() != null && e.getCause().toString().contains(FileNotFoundException.class.getSimpleName())) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CatalogActivity.this, R.string.expired_catalog, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CatalogActivity.this, R.string.unavailble_catalog, Toast.LENGTH_SHORT).show();

                        }
                    });
                }
            }
            // The activity closes on every failure, after the toast has been queued.
            finish();
        }

        @Override
        public void onRequestSuccess(InputStream inputStream) {
            FileOutputStream outputStream = null;
            try {
                // If creating or writing the file fails, mTempFile is null and the unavailable
                // message is shown below.
                mTempFile = File.createTempFile(PREFIX, null);
                outputStream = new FileOutputStream(mTempFile);
                IOUtils.copy(inputStream, outputStream);
                outputStream.close();
            } catch (IOException e) {
                Timber.w("Error reading pdf file", e);
                IOUtils.closeQuietly(outputStream);
                // A half-written file is deleted and the field nulled, which sends control to the
                // toast branch below.
                if (mTempFile != null) {
                    mTempFile.delete();
                    mTempFile = null;
                }
            } finally {
                // Both streams are closed whatever happened; closeQuietly tolerates streams that
                // are null or already closed.
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(inputStream);
            }
            // The dialog is dismissed on every path before the outcome is shown.
            mDialog.dismiss();
            if (mTempFile != null) {
                displayPdf(mTempFile);
            } else {
                Toast.makeText(CatalogActivity.this, R.string.unavailble_catalog, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRequestProgressUpdate(RequestProgress progress) {
            // The fraction is scaled to a percentage and clamped; for example 0.456 gives 45, and
            // 1.02 would give 102 and be clamped to 100.
            int progressValue = (int) (progress.getProgress() * 100);
            if (progressValue < 0) {
                progressValue = 0;
            }
            if (progressValue > 100) {
                progressValue = 100;
            }
            // Only increases are applied, so the first update above 0 both shows the dialog and
            // sets its bar.
            if (progressValue > mLastProgress) {
                mLastProgress = progressValue;
                if (!mDialog.isShowing()) {
                    mDialog.show();
                }
                if (mDialog instanceof ProgressDialog) {
                    ((ProgressDialog)mDialog).setProgress(progressValue);
                }
            }
        }
    }

    /**
     * Initialise l'affichage du Pdf du Catalog
     */
    private void initPdfLayout(CatalogDetailed catalog) {
        // A tap on the page toggles the surrounding controls, while a fling only hides them, so
        // scrolling pages tends to enter full screen.
        MuPDFReaderView pdfReaderView = new MuPDFReaderView(this) {
            @Override
            protected void onTapMainDocArea() {
                CatalogActivity.this.toggleFullScreen();
            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                CatalogActivity.this.setFullScreen();
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        };
        pdfReaderView.setAdapter(new MuPDFPageAdapter(this, mCore));
        // Opens the document on its first page.
        pdfReaderView.setDisplayedViewIndex(0);
        mPdfViewContainer.addView(pdfReaderView);
        // Title and validity date are shown only when not blank, so empty values don't leave blank
        // rows.
        if (StringUtils.isNotBlank(catalog.getTitle())) {
            mTextViewTitle.setText(catalog.getTitle());
            mTextViewTitle.setVisibility(View.VISIBLE);
        } else {
            mTextViewTitle.setVisibility(View.GONE);
        }
        if (StringUtils.isNotBlank(catalog.getValidityDate())) {
            mTextViewDate.setText(catalog.getValidityDate());
            mTextViewDate.setVisibility(View.VISIBLE);
        } else {
            mTextViewDate.setVisibility(View.GONE);
        }
        // The controls appear only now, with the progress bar hidden, once the PDF is ready.
        mControlsView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Initialise la bottombar qui contient certaines actions sur le Catalog
     * @param listShopLight Liste des shops lightweit par catalogue
     */
    private void initBottomBar(List<ShopLight> listShopLight) {
        // With no shops the bottom bar stays hidden and the buttons get no listener.
        if (listShopLight != null && !listShopLight.isEmpty()) {
            mLayoutBottomBar.setVisibility(View.VISIBLE);
            findViewById(R.id.layout_shop_actions).setVisibility(View.VISIBLE);
            mImageButtonShare.setOnClickListener(this);
            mImageButtonMap.setOnClickListener(this);
            mImageButtonAddToCourse.setOnClickListener(this);

            // Analytics
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Catalogue_tous_les_catalogues_catalogue_TITLE, AnalyticsUtils.buildParam("TITLE", listShopLight.get(0).getTitle()));
        }
    }

    private void initProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.downloading_catalog);
        // A determinate 0 to 100 bar matches the clamped percentage from onRequestProgressUpdate.
        dialog.setIndeterminate(false);
        dialog.setMax(100);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A null format hides the "current/max" number text and leaves only the bar and
        // percentage.
        dialog.setProgressNumberFormat(null);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog, for example with back, abandons the catalog by closing
                // the activity.
                finish();
            }
        });
        mDialog = dialog;
    }

    /**
     *  Affiche ou réduit la taille des composants graphiques autour du PDF en fonction de l'état actuel d'affichage
     */
    private void toggleFullScreen() {
        // Action bar visibility serves as the full-screen state, and the controls follow it.
        if (getActionBar().isShowing()) {
            getActionBar().hide();
            animateControlView(false);
        } else {
            getActionBar().show();
            animateControlView(true);
        }
    }

    /**
     * Mode pleine page du PDF
     */
    private void setFullScreen() {
        // Only hides; unlike toggleFullScreen it never brings the controls back.
        if (getActionBar().isShowing()) {
            getActionBar().hide();
            animateControlView(false);
        }
    }

    /**
     * Animation de l'affichage et réduction de la taille des composants graphiques autours du PDF
     **/
    private void animateControlView(boolean show) {
        // Height and duration are read on first use, when the layout has been measured, and reused
        // afterwards.
        if (mControlsHeight == 0) {
            mControlsHeight = mControlsView.getHeight();
        }
        if (mShortAnimTime == 0) {
            mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }
        // Translating by its own height slides the controls fully off; for example a 120 px view
        // moves down 120 px, and 0 brings it back.
        mControlsView.animate().translationY(show ? 0 : mControlsHeight).setDuration(mShortAnimTime);
    }

    /**
     * Affiche le pdf
     */
    private void displayPdf(File tempFile) {
        // Any exception from MuPDF leaves mCore null, which the branch below turns into a toast
        // and finish.
        try {
            mCore = new MuPDFCore(tempFile.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCore != null) {
            initPdfLayout(mCatalogDetailed);
        } else {
            Toast.makeText(this, R.string.unavailble_catalog, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Créer le layout spécifique de la bararction
     *
     * @return La {@link AbstractCustomActionBar} pour l'ecran
     */
    @Override
    public AbstractCustomActionBar createCustomActionBar() {
        // The action bar title is the localized catalogs string, and its back action calls
        // onBackPressed.
        return new AbstractCustomActionBar(false, true, null, getString(R.string.catalogs)) {
            @Override
            public void goBack() {
               CatalogActivity.this.onBackPressed();
            }
        };
    }
}
