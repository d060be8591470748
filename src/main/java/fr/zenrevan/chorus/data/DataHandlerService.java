/*
 * Seeds the local database from a zip of JSON lists bundled with the app, refreshes it from a
 * network bundle of the same format when connected, then posts a loading-completed event.
 * onHandleIntent drives this: the asset import runs only while a preference flag is unset, and
 * both sources pass their stream to loadDataFromAssetsXXX. That method unzips each entry to a
 * string, binds it to model lists by file name, and writes the lists in one database transaction
 * through the DataHandler singleton. It then stores the matching center and the technical
 * configuration in shared preferences. Categories are flattened from a nested tag tree with level,
 * root and parent ids; other types are built by a per-class factory and numbered by position.
 * updateDetailedContent separately fetches the contents of one item.
 */
package fr.zenrevan.chorus.data;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.misc.TransactionManager;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.eventbus.BusProvider;
import fr.zenrevan.chorus.eventbus.Event;
import fr.zenrevan.chorus.interfaces.Detailed;
import fr.zenrevan.chorus.model.Category;
import fr.zenrevan.chorus.model.Center;
import fr.zenrevan.chorus.model.HighLight;
import fr.zenrevan.chorus.model.ObjectModel;
import fr.zenrevan.chorus.model.Service;
import fr.zenrevan.chorus.model.TechnicalConf;
import fr.zenrevan.chorus.model.light.CGULight;
import fr.zenrevan.chorus.model.light.CatalogLight;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.model.light.NewsLight;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.util.HTTPHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Assets data file handler
 */
public class DataHandlerService extends IntentService {

    /** Params */
    private final static int CHORUS_STATUS_MODIFIED = 1;

    /** Constructor */
    public DataHandlerService() {
        // IntentService handles queued intents one at a time on a single worker thread named after
        // this class, so the imports below never overlap each other.
        super(DataHandlerService.class.getSimpleName());
    }

    /**************************************/
    /* SERVICE                            */
    /**************************************/

    /**
     * Service is being created
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Execution of commands
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Timber.i("onHandleIntent - Start");

        // Database is empty ? => Insert data from file
        if(!SharedPreferencesStorage.areDataFromAssetsHandled()) {

            // The flag is set by loadDataFromAssetsXXX only after a successful database insert, so
            // a failed first import is tried again on the next intent.
            Timber.i("onHandleIntent - loadDataFromAssets");
            try {
                loadDataFromAssets();
            } catch(Exception e) {
                // onHandleIntent cannot throw checked exceptions, so an asset failure is wrapped;
                // this ends the intent before the network step and before the completion event is
                // posted.
                throw new RuntimeException(e);
            }
        }
        Timber.d("onHandleIntent - default content available");

        // Fetch data from network
        if(App.isConnectedOrConnecting()) {

            // Network errors are only logged, so the database keeps its previous content and the
            // completion event below is still posted. The last-update time is saved whenever
            // loadDataFromNetwork returns normally, including when the import returned early
            // because DataHandler was stopped.
            try {
                loadDataFromNetwork();
                SharedPreferencesStorage.saveLastUpdate();
            } catch (Exception e) {

                Timber.e(e, "onHandleIntent - Error during data updating");
            }
        }
        else {
            Timber.i("onHandleIntent - No network available: using data from database.");
        }

        /**************************************/
        /* NOTIFY UPDATE                      */
        /**************************************/

        BusProvider.getInstance().post(new Event.LoadingCompleted());
        Timber.i("onHandleIntent - Started");
    }

    /**
     * Destruction of the service
     */
    @Override
    public void onDestroy() {
        Timber.i("Service destroyed");
        super.onDestroy();
    }

    /**************************************/
    /* LOAD ASSETS / NWK                  */
    /**************************************/

    /**
     * Load data from assets file
     */
    private void loadDataFromAssets() throws Exception {

        // Reads the asset named after Config.CENTER_ID plus ".zip" and imports it without posting
        // list-updated events.
        Timber.i("Load Data from assets");

        // Get zip file handler
        InputStream is = null;
        try {

            is = App.getAppContext().getAssets().open(Config.CENTER_ID + ".zip");
            loadDataFromAssetsXXX(is, "assets", false);
            Timber.i("Load Data from assets done");

        } catch (Exception exception) {

            Timber.w(exception, "Load Data from assets error");
            throw exception;

        } finally {

            // Close inputstream
            try {
                // If open failed, is is still null and the NullPointerException is swallowed, so
                // the original exception still reaches the caller. Otherwise this closes a stream
                // that loadDataFromAssetsXXX has already closed.
                is.close();
            } catch (Exception exception) { } finally {
                is = null;
            }
        }
    }

    /**
     * Load data from network
     */
    private void loadDataFromNetwork() throws Exception {

        Timber.i("Load Data from network");

        // Fetch content
        InputStream is = null;
        try {

            // The bundle endpoint is built from Config.PARAM_ApiUrlV2 and is requested over HTTPS.
            String url = "https://" + Config.PARAM_ApiUrlV2 + "/api/mobile/v1/getDataBundle";
            Timber.v("Loading content from " + url);
            // The stream is consumed inside loadDataFromAssetsXXX, so the logged duration covers
            // the download, the parsing and the database transaction together.
            long nStart = System.currentTimeMillis();
            is = HTTPHelper.getInstance(this).getInputstreamFromUrlMethodGET(url);
            // Passing true makes the import post one list-updated event per list, so open screens
            // can refresh after a network update.
            loadDataFromAssetsXXX(is, "network", true);
            Timber.v("Loading content from " + url + " - " + (System.currentTimeMillis() - nStart) + " ms");

        } catch (Exception exception) {

            Timber.w(exception, "Load Data from network error");
            throw exception;

        } finally {

            // Close inputstream
            try {
                is.close();
            } catch (Exception exception) { } finally {
                is = null;
            }
        }
    }

    /**
     * Load data from a zip file
     * @param is
     */
    private void loadDataFromAssetsXXX(InputStream is, String sOrigin, boolean bSendEvent) throws Exception {

        // A new TechnicalConf is created on every call and passed to setTechnicalConf at the end,
        // even when technical.json is missing from the zip or fails to parse.
        TechnicalConf technicalConf = new TechnicalConf();
        Timber.d("loadDataFromAssetsXXX - " + sOrigin + " - Get zip");

        // Open stream
        ZipInputStream zis = null;
        ByteArrayOutputStream baos = null;

        // Each list stays null when its file is absent from the zip, and that null is handed as is
        // to the matching DataHandler update method.
        List<NewsLight> newsList = null;
        List<ShopLight> shopsList = null;
        List<GoodDealLight> goodDealsList = null;
        List<Service> servicesList = null;
        List<CatalogLight> catalogsList = null;
        List<HighLight> highLightsList = null;
        List<Category> categoriesList = null;
        List<Center> centerList = null;
        List<CGULight> cguList = null;

        try {

            zis = new ZipInputStream(is);

            // read zip files
            ZipEntry zipEntry = null;
            // getNextEntry positions the stream at the data of the next entry. Reads then return
            // only that entry's bytes until -1 marks its end.
            while ((zipEntry = zis.getNextEntry()) != null) {

                if(zipEntry.isDirectory()) {
                    continue;
                }

                // Load zip entry
                String sJSONString = null;
                Timber.v("loadDataFromAssetsXXX - " + sOrigin + " - Unzipping " + zipEntry.getName());
                // Copies the entry in chunks of at most 1000 bytes; for example, a 2500-byte entry
                // takes several reads before read returns -1 and ends the loop.
                byte[] buffer = new byte[1000];
                baos = new ByteArrayOutputStream();
                int nLen = 0;
                nLen = zis.read(buffer);
                while (nLen > 0) {
                    baos.write(buffer, 0, nLen);
                    nLen = zis.read(buffer);
                }
                // The bytes are decoded only after the whole entry is collected, so a multi-byte
                // UTF-8 character split across two chunks still decodes correctly.
                sJSONString = new String(baos.toString("UTF-8"));
                baos.close();
                baos = null;
                zis.closeEntry();

                // An empty entry is skipped before binding, so its list keeps whatever an earlier
                // entry of the same name produced, or null.
                if (sJSONString.length() <= 0) {

                    // Do nothing
                    continue;
                }

                // Names are compared case-insensitively with fixed names, and the whole entry name
                // must match, including any directory prefix. Unknown names are ignored, and a
                // repeated name replaces the earlier list.
                String sFilename = zipEntry.getName();

                Timber.v("loadDataFromAssetsXXX - " + sOrigin + " - Binding data " +  sFilename);

                if (sFilename.equalsIgnoreCase("shops_list.json")) {

                    shopsList = util_BindDataListFromJson(sJSONString, ShopLight.class);

                } else if (sFilename.equalsIgnoreCase("catalogs_list.json")) {

                    catalogsList = util_BindDataListFromJson(sJSONString, CatalogLight.class);

                } else if (sFilename.equalsIgnoreCase("categories_list.json")) {

                    categoriesList = util_BindDataListFromJson(sJSONString, Category.class);

                } else if (sFilename.equalsIgnoreCase("center.json")) {

                    // The center list goes through the generic factory path and is not written in
                    // the transaction; it is used only to pick the configured center below.
                    centerList = util_BindDataListFromJson(sJSONString, Center.class);

                } else if (sFilename.equalsIgnoreCase("good_deals_list.json")) {

                    goodDealsList = util_BindDataListFromJson(sJSONString, GoodDealLight.class);

                } else if (sFilename.equalsIgnoreCase("highlights.json")) {

                    highLightsList = util_BindDataListFromJson(sJSONString, HighLight.class);

                } else if (sFilename.equalsIgnoreCase("news_list.json")) {

                    newsList = util_BindDataListFromJson(sJSONString, NewsLight.class);

                } else if (sFilename.equalsIgnoreCase("services_list.json")) {

                    servicesList = util_BindDataListFromJson(sJSONString, Service.class);

                } else if (sFilename.equalsIgnoreCase("cgu_list.json")) {

                    cguList = util_BindDataListFromJson(sJSONString, CGULight.class);

                } else if (sFilename.equalsIgnoreCase("technical.json")) {
                    // A parse failure is only logged; the conf object is still stored in
                    // preferences afterwards.
                    if (!technicalConf.parseFromJSONString(sJSONString)) {
                        Timber.w("Unable to parse technical.json");
                    }
                }
            }
        } catch (Exception exception) {

            // The exception is rethrown after the finally block below has released the streams.
            throw exception;

        } finally {

            // Close inputstream
            try {
                // Closing the ZipInputStream also closes the wrapped stream. The separate close of
                // is covers the case where the zip wrapper was never created. baos is non-null
                // here only if reading an entry threw mid-copy; otherwise its close throws a
                // NullPointerException that is swallowed.
                zis.close();
            } catch (Exception exception) { } finally {
                zis = null;
            }
            try {
                is.close();
            } catch (Exception exception) { } finally {
                is = null;
            }
            try {
                baos.close();
            } catch (Exception exception) { } finally {
                baos = null;
            }
        }

        // The stop check comes after parsing and before any database write, so nothing is written
        // and the handled flag is not set. The caller sees a normal return.
        if (DataHandler.getInstance().isStopped()) {
            return;
        }

        Timber.d("loadDataFromAssetsXXX - " + sOrigin + " - Insert data into database");
        // The anonymous Callable can capture only effectively final locals, and the lists above
        // are reassigned inside the loop, hence these final copies.
        final List<HighLight> finalHighLightsList = highLightsList;
        final List<Category> finalCategoriesList = categoriesList;
        final List<ShopLight> finalShopsList = shopsList;
        final List<CatalogLight> finalCatalogsList = catalogsList;
        final List<GoodDealLight> finalGoodDealsList = goodDealsList;
        final List<NewsLight> finalNewsList = newsList;
        final List<Service> finalServicesList = servicesList;
        final List<CGULight> finalCguList = cguList;
        // ORMLite runs all eight updates in one transaction in the order shown, highlights and
        // categories first. An exception from any update rolls back the whole set and propagates
        // to the caller.
        if (!TransactionManager.callInTransaction(DataHandler.getInstance().getConnectionSource(),
                new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {

                        Timber.v("loadDataFromAssetsXXX - " + sOrigin + " - updateHighLightsList");
                        DataHandler.getInstance().updateHighLightsList(finalHighLightsList);
                        Timber.v("loadDataFromAssetsXXX - " + sOrigin + " - updateCategoriesList");
                        DataHandler.getInstance().updateCategoriesList(finalCategoriesList);
                    Timber.v("loadDataFromAssetsXXX - " + sOrigin + " - updateShopsList");
                    DataHandler.getInstance().updateShopsList(finalShopsList);
                    Timber.v("loadDataFromAssetsXXX - " + sOrigin + " - updateCatalogsList");
                    DataHandler.getInstance().updateCatalogsList(finalCatalogsList);
                    Timber.v("loadDataFromAssetsXXX - " + sOrigin + " - updateGoodDealsList");
                    DataHandler.getInstance().updateGoodDealsList(finalGoodDealsList);
                    Timber.v("loadDataFromAssetsXXX - " + sOrigin + " - updateNewsList");
                    DataHandler.getInstance().updateNewsList(finalNewsList);
                    Timber.v("loadDataFromAssetsXXX - " + sOrigin + " - updateServicesList");
                    DataHandler.getInstance().updateServicesList(finalServicesList);
                    Timber.v("loadDataFromAssetsXXX - " + sOrigin + " - updateCGUList");
                    DataHandler.getInstance().updateCGUList(finalCguList);

                    // OK
                    return true;
                }
            })) {
            throw new Exception("Insertion of data in database failed");
        }
        // Runs after the commit and outside the transaction, so its work is not rolled back with
        // the inserts.
        DataHandler.getInstance().postInsertDataProcessing();

        Timber.v("loadDataFromAssetsXXX - " + sOrigin + " - updateCenter");
        // The first center whose id equals Config.CENTER_ID is stored. If none matches or
        // center.json was absent, setCenter is not called.
        if(centerList != null)
        for(Center center: centerList) {
            if(center.getId() == Config.CENTER_ID) {
                SharedPreferencesStorage.setCenter(center);
                break;
            }
        }

        Timber.v("loadDataFromAssetsXXX - " + sOrigin + " - finalize");
        SharedPreferencesStorage.setTechnicalConf(technicalConf);
        // The flag is set after every successful import, network ones included, and onHandleIntent
        // reads it to skip the asset step.
        SharedPreferencesStorage.setDataFromAssetsHandled();

        /**************************************/
        /* NOTIFY UPDATE                      */
        /**************************************/

        if(bSendEvent) {
            // Events are posted only for network imports; the center and the technical
            // configuration get no event here.
            Timber.d("loadDataFromAssetsXXX - " + sOrigin + " - propagation of update events");
            BusProvider.getInstance().post(new Event.ShopsListUpdated());
            BusProvider.getInstance().post(new Event.NewsListUpdated());
            BusProvider.getInstance().post(new Event.GoodDealsListUpdated());
            BusProvider.getInstance().post(new Event.ServicesListUpdated());
            BusProvider.getInstance().post(new Event.CatalogsListUpdated());
            BusProvider.getInstance().post(new Event.CategoriesListUpdated());
            BusProvider.getInstance().post(new Event.HighLightsListUpdated());
            BusProvider.getInstance().post(new Event.CGUListUpdated());
        }
    }

    /**
     * Update detailed content
     */
    public static boolean updateDetailedContent(Context context, Detailed detailedContent) {

        // Stays null unless the response parses. The expected shape is an array of objects, each
        // optionally holding "results". When "results" has exactly one element, that element's
        // "contents" array is used, and a later matching object overwrites an earlier one.
        JSONArray contentsJA = null;
        try {

            // Execute call
            String url = "https://" + Config.PARAM_ApiUrlV2 + "/api/mobile/v1/getContentInfo/" + detailedContent.getId();
            Timber.v("Update content from " + url);
            long nStart = System.currentTimeMillis();
            // The HTTP call is made directly in the calling thread, and its time is logged.
            String strResult = HTTPHelper.getInstance(context).getDataFromUrlMethodGET(url);
            Timber.v("Update content from " + url + " - " + (System.currentTimeMillis() - nStart) + " ms");

            // Look for status
            if (strResult != null) {

                JSONArray jsonBundleJA = new JSONArray(strResult);
                for (int n = 0; n < jsonBundleJA.length(); ++n) {
                    if (jsonBundleJA.get(n) instanceof JSONObject) {
                        JSONObject jsonBundleJO = (JSONObject) jsonBundleJA.get(n);
                        if (jsonBundleJO.has("results")) {
                            JSONArray resultsJA = jsonBundleJO.getJSONArray("results");
                            if (resultsJA.length() == 1) {
                                contentsJA = resultsJA.getJSONObject(0).getJSONArray("contents");
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {

            // Ignore
            Timber.w(exception, "Error updateDetailedContent");
        }
        // Any exception during the request or JSON parsing ends up here as a null array and a
        // false return. detailedContent.parse is outside the try, so exceptions it throws reach
        // the caller.
        if(contentsJA != null) {
            detailedContent.parse(contentsJA);
        }
        else {
            return false;
        }
        return true;
    }

    /**************************************/
    /* JSON                               */
    /**************************************/

    /**
     * Parse content info into array list
     * @param sJSONResponse
     * @param classType
     * @param <T>
     * @return
     */
    private <T> List<T> util_BindDataListFromJson(String sJSONResponse, Class<T> classType) {

        // Starts as an empty list, so the caller gets an empty list rather than null when the JSON
        // has no "results". Each "results" array found replaces the list, so the last one wins.
        // Only JSONException is caught, and it returns whatever list had been assigned before the
        // error.
        List<T> listObjects = new ArrayList<T>();
        try{

            // Parse results (lot of data)
            JSONArray jsonFileJS = new JSONArray(sJSONResponse);
            for(int n = 0 ; n < jsonFileJS.length() ; ++n) {
                if (jsonFileJS.get(n) instanceof JSONObject) {
                    JSONObject jsonFileJO = (JSONObject) jsonFileJS.get(n);
                    if (jsonFileJO.has("results")) {
                        JSONArray jsonFileDataJS = jsonFileJO.getJSONArray("results");
                        // Categories need their nested "tags" tree flattened; every other class
                        // goes through the factory.
                        if(classType == Category.class) {
                            listObjects = getCategoryListFromJsonArray(jsonFileDataJS);
                        }
                        else {
                            listObjects = getListFromJsonArray(jsonFileDataJS, classType);
                        }
                    }
                }
            }
        }catch (JSONException exception){
            Timber.w(exception, "Error util_BindDataListFromJson");
        }
        return listObjects;
    }

    /**
     * Extract categories list from JSON array
     * @param jsonFileDataJS
     * @throws JSONException
     */
    private <T> List<T> getCategoryListFromJsonArray(JSONArray jsonFileDataJS) throws JSONException {

        List<T> listObjects = new ArrayList<T>();
        // The position counter is shared across the whole tree in depth-first order. For example,
        // root A with tags B (itself tagging C) and then D numbers A=1, B=2, C=3, D=4.
        int nPos = 1;
        for(int n = 0 ; n < jsonFileDataJS.length() ; ++n) {
            if (jsonFileDataJS.get(n) instanceof JSONObject) {
                JSONObject jsonFileDataJO = (JSONObject) jsonFileDataJS.get(n);

                // Check mandatory fields
                if (jsonFileDataJO.has("id")) {

                    // Fill and sort object
                    Category category = new Category();
                    category.parse(jsonFileDataJO, nPos++);
                    int nCurrentId = category.getId();
                    // A top category is level 1, its own root, with parent 0.
                    category.setCategoryProperties(1, nCurrentId, 0); // Parent / Sub
                    listObjects.add((T)category);

                    // Tags ?
                    if (jsonFileDataJO.has("tags") && (jsonFileDataJO.get("tags") instanceof JSONArray)) {
                        // Direct tags become level 2 under this root; the returned position keeps
                        // numbering continuous for the next top category.
                        nPos = recurseAddSubcategoriesToList(listObjects, (JSONArray)jsonFileDataJO.get("tags"), 2, nCurrentId, 0, nPos);
                    }
                }
            }
        }
        return listObjects;
    }

    /**
     * Sort categories tree
     * @param listObjects
     * @param itemsJA
     * @param nLevel
     * @param nRootId
     * @param nParentId
     * @param nPos
     * @return
     * @throws JSONException
     */
    private int recurseAddSubcategoriesToList(List listObjects, JSONArray itemsJA, int nLevel, int nRootId, int nParentId, int nPos) throws JSONException{

        // Items without an "id" are skipped, and so are their tags.
        for(int n = 0 ; n < itemsJA.length() ; ++n) {
            if (itemsJA.get(n) instanceof JSONObject) {
                JSONObject itemJO = (JSONObject) itemsJA.get(n);

                // Check mandatory fields
                if (itemJO.has("id")) {

                    // Fill and sort object
                    Category category = new Category();
                    category.parse(itemJO, nPos++);
                    int nCurrentId = category.getId();
                    // nParentId is a local that is reassigned for each level-2 item, so every
                    // level-2 category is its own parent. Deeper levels keep the level-2 ancestor
                    // as parent. For example, in the chain 10 > 20 > 30 > 40, item 20 gets
                    // (2,10,20), 30 gets (3,10,20) and 40 gets (4,10,20).
                    if(nLevel == 2) { // Subcategory -> set parent
                        nParentId = nCurrentId;
                    }
                    category.setCategoryProperties(nLevel, nRootId, nParentId); // Parent / Sub
                    listObjects.add(category);

                    // Tags ?
                    if (itemJO.has("tags") && (itemJO.get("tags") instanceof JSONArray)) {
                        nPos = recurseAddSubcategoriesToList(listObjects, (JSONArray)itemJO.get("tags"), nLevel + 1, nRootId, nParentId, nPos);
                    }
                }
            }
        }
        // Returns the next free position so the caller continues the numbering after this subtree.
        return nPos;
    }

    /**
     * Extract array list from JSON array
     * @param jsonFileDataJS
     * @throws JSONException
     */
    private <T> List<T> getListFromJsonArray(JSONArray jsonFileDataJS, Class<T> classType) throws JSONException {

        ArrayList<T> listObjects = new ArrayList<T>();
        // The position advances only when an item is added, so kept items are numbered without
        // gaps; for example, items that parse ok, fail, ok get positions 1 and 2.
        int nPos = 1;
        for(int n = 0 ; n < jsonFileDataJS.length() ; ++n) {
            if (jsonFileDataJS.get(n) instanceof JSONObject) {
                JSONObject shopsJO = (JSONObject) jsonFileDataJS.get(n);

                // Create the model matching the requested type
                ObjectModel objectModel = null;
                // A class not listed here leaves the model null, and parseAndAddObject drops every
                // item, which yields an empty list.
                if(classType == ShopLight.class) {
                    objectModel = new ShopLight();
                }
                else if(classType == NewsLight.class) {
                    objectModel = new NewsLight();
                }
                else if(classType == GoodDealLight.class) {
                    objectModel = new GoodDealLight();
                }
                else if(classType == Center.class) {
                    objectModel = new Center();
                }
                else if(classType == CatalogLight.class) {
                    objectModel = new CatalogLight();
                }
                else if(classType == HighLight.class) {
                    objectModel = new HighLight();
                }
                else if(classType == Service.class) {
                    objectModel = new Service();
                }
                else if(classType == CGULight.class) {
                    objectModel = new CGULight();
                }
                if(parseAndAddObject(shopsJO, objectModel, listObjects, nPos)) ++nPos;
            }
        }
        return listObjects;
    }

    /**
     * Parse data and add to list
     * @param itemJO
     * @param objectModel
     * @param listObjects
     * @param pos
     */
    private <T> boolean parseAndAddObject(JSONObject itemJO, ObjectModel objectModel, List<T> listObjects, int pos) {

        // The item is added only when the model exists and parse accepts it. The unchecked cast
        // relies on the model created matching the caller's classType.
        if((objectModel != null) && objectModel.parse(itemJO, pos)) {
            listObjects.add((T) objectModel);
            return true;
        }
        return false;
    }
}
