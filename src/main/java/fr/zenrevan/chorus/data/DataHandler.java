/*
 * Process-wide singleton that owns the local ORMLite database holding shops, categories, deals,
 * catalogs, news, services, highlights and terms rows, and answers the app's read queries against
 * it. init must be called once with a Context before anything else, because every private DAO
 * getter runs checkInitialized and throws IllegalStateException otherwise. Data is written through
 * the update*List methods, which hand whole lists to OrmLiteOpenHelper; postInsertDataProcessing
 * then sets the is_shopping, is_restaurant and is_service shop flags that several shop and deal
 * queries filter on. Each load*List method picks a query from an enum type plus positional params,
 * builds it from nested ORMLite subqueries, and on SQLException logs and returns null, or an empty
 * list for highlights. shouldStop closes the connection source and stops the background service,
 * and a later init rebuilds both.
 */
package fr.zenrevan.chorus.data;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.interfaces.BoundedToShops;
import fr.zenrevan.chorus.model.Category;
import fr.zenrevan.chorus.model.HighLight;
import fr.zenrevan.chorus.model.Service;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.model.light.CGULight;
import fr.zenrevan.chorus.model.light.CatalogLight;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.model.light.NewsLight;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.model.relations.category.CatalogCategoryRelation;
import fr.zenrevan.chorus.model.relations.category.GoodDealCategoryRelation;
import fr.zenrevan.chorus.model.relations.category.NewsCategoryRelation;
import fr.zenrevan.chorus.model.relations.category.ShopCategoryRelation;
import fr.zenrevan.chorus.model.relations.shop.CatalogShopRelation;
import fr.zenrevan.chorus.model.relations.shop.GoodDealShopRelation;
import fr.zenrevan.chorus.model.relations.shop.NewsShopRelation;
import fr.zenrevan.chorus.model.relations.shop.ServiceShopRelation;
import fr.zenrevan.chorus.services.RSiBeaconKlepierreSharedArea;
import fr.zenrevan.chorus.util.TextFormatUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Singleton facade over OrmLiteOpenHelper; all state lives in the one instance returned by
 * getInstance, so init, loadData and shouldStop act for the whole app.
 */
@SuppressWarnings("UnusedDeclaration")
public class DataHandler {
    /**
     * Log tag for the android.util.Log calls in the load methods; other paths log through Timber
     * or printStackTrace.
     */
    private final static String TAG = "DataHandler";

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static DataHandler sInstance;

    /**
     * Non-null from the first init onward; checkInitialized and isInitialized test only this
     * field, so it stays set even after shouldStop.
     */
    private OrmLiteOpenHelper mOrmLiteOpenHelper;

    /**
     * Set by shouldStop after closing the connection source; init reads it to decide whether to
     * build a fresh helper and connection source.
     */
    private boolean mStopped;

    /**
     * Wraps the current helper, is replaced together with it in init, and is closed in shouldStop.
     * Exposed to the package through getConnectionSource.
     */
    private ConnectionSource mConnectionSource;

    /**
     * Intent for DataHandlerService, kept so that loadData starts and shouldStop stops the same
     * service.
     */
    private Intent mDataHandleService;

    /**
     * Application context, stored instead of the caller's context so the long-lived singleton does
     * not hold on to an Activity.
     */
    private Context mContext;

    private DataHandler() {
    }

    /**
     * Lazy creation with no locking; the returned instance is only usable after init has been
     * called on it.
     */
    public static DataHandler getInstance() {
        if (sInstance == null) {
            sInstance = new DataHandler();
        }
        return sInstance;
    }

    /**
     * Synchronized so two callers cannot both build a helper. Repeated calls only refresh the
     * stored context; the helper, connection source and service intent are rebuilt only on the
     * first call or after shouldStop. A null context is rejected up front with
     * NullPointerException.
     */
    public synchronized void init(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }

        this.mContext = context.getApplicationContext();

        if (this.mOrmLiteOpenHelper == null || this.mStopped) {
            this.mOrmLiteOpenHelper = new OrmLiteOpenHelper(this.mContext);
            this.mConnectionSource = new AndroidConnectionSource(this.mOrmLiteOpenHelper);

            // The intent is built from the caller's context, not from the application context
            // stored above.
            this.mDataHandleService = new Intent(context, DataHandlerService.class);
            this.mStopped = false;
        }
    }

    public void loadData() {
        // Starts DataHandlerService with the intent built in init; throws IllegalStateException if
        // init was never called.
        checkInitialized();
        this.mContext.startService(this.mDataHandleService);
    }

    /**
     * Tears down in a fixed order: close the connection source, mark stopped, then stop the
     * service. The finally block sets mStopped even when close throws IOException, so the next
     * init always rebuilds the helper. The helper reference is not cleared, so isInitialized still
     * returns true afterwards.
     */
    public void shouldStop() {
        checkInitialized();

        try {
            this.mConnectionSource.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        } finally {
            this.mStopped = true;
        }

        this.mContext.stopService(this.mDataHandleService);
    }

    /**
     * True only between shouldStop and the next init.
     */
    public boolean isStopped() {
        return this.mStopped;
    }

    /**
     * Package-private access to the current connection source; after shouldStop it is the closed
     * one until init runs again.
     */
    ConnectionSource getConnectionSource() {
        return this.mConnectionSource;
    }

    public void adminShareDatabaseFile() {
        // Database sharing is done entirely by OrmLiteOpenHelper; this only adds the init check.
        checkInitialized();
        OrmLiteOpenHelper.adminShareDatabase(this.mOrmLiteOpenHelper);
    }

    /**
     * Passes host, login, port (as a String) and password straight to OrmLiteOpenHelper with no
     * checks of its own.
     */
    public void adminUploadDatabaseToFTP(String host, String login, String port, String password) {
        checkInitialized();
        OrmLiteOpenHelper.adminUploadDatabaseToFTP(this.mOrmLiteOpenHelper, host, login, port, password);
    }

    // ///////////////////////////////////////////////
    // DAO access
    // ///////////////////////////////////////////////

    private Dao<Category, Integer> getCategoryDao() throws SQLException {
        // Every private DAO getter below follows this pattern: run the init check, then return the
        // helper's DAO for one table. They throw IllegalStateException before init and
        // SQLException from the helper, which the public callers catch.
        checkInitialized();
        return this.mOrmLiteOpenHelper.getCategoryDao();
    }

    private Dao<ShopLight, Integer> getShopLightDao() throws SQLException {
        checkInitialized();
        return this.mOrmLiteOpenHelper.getShopLightDao();
    }

    private Dao<ShopCategoryRelation, Integer> getShopCategoryRelationDao() throws SQLException {
        checkInitialized();
        return this.mOrmLiteOpenHelper.getShopCategoryRelationDao();
    }

    private Dao<GoodDealShopRelation, Integer> getGoodDealShopRelationDao() throws SQLException {
        checkInitialized();
        return this.mOrmLiteOpenHelper.getGoodDealShopRelationDao();
    }

    private Dao<CatalogLight, Integer> getCatalogLightDao() throws SQLException {
        checkInitialized();
        return this.mOrmLiteOpenHelper.getCatalogLightDao();
    }

    private Dao<CatalogCategoryRelation, Integer> getCatalogCategoryRelationDao()
            throws SQLException {
        checkInitialized();
        return this.mOrmLiteOpenHelper.getCatalogCategoryRelationDao();
    }

    private Dao<CatalogShopRelation, Integer> getCatalogShopRelationDao() throws SQLException {
        checkInitialized();
        return this.mOrmLiteOpenHelper.getCatalogShopRelationDao();
    }

    private Dao<GoodDealLight, Integer> getGoodDealLightDao() throws SQLException {
        checkInitialized();
        return this.mOrmLiteOpenHelper.getGoodDealLightDao();
    }

    private Dao<GoodDealCategoryRelation, Integer> getGoodDealCategoryRelationDao()
            throws SQLException {
        checkInitialized();
        return this.mOrmLiteOpenHelper.getGoodDealCategoryRelationDao();
    }

    private Dao<NewsLight, Integer> getNewsLightDao() throws SQLException {
        checkInitialized();
        return this.mOrmLiteOpenHelper.getNewsLightDao();
    }

    private Dao<NewsCategoryRelation, Integer> getNewsCategoryRelationDao() throws SQLException {
        checkInitialized();
        return this.mOrmLiteOpenHelper.getNewsCategoryRelationDao();
    }

    private Dao<NewsShopRelation, Integer> getNewsShopRelationDao() throws SQLException {
        checkInitialized();
        return this.mOrmLiteOpenHelper.getNewsShopRelationDao();
    }

    private Dao<Service, Integer> getServiceDao() throws SQLException {
        checkInitialized();
        return this.mOrmLiteOpenHelper.getServiceDao();
    }

    private Dao<ServiceShopRelation, Integer> getServiceShopRelationDao() throws SQLException {
        checkInitialized();
        return this.mOrmLiteOpenHelper.getServiceShopRelationDao();
    }

    private Dao<HighLight, Integer> getHighLightDao() throws SQLException {
        checkInitialized();
        return this.mOrmLiteOpenHelper.getHighLightDao();
    }

    private Dao<CGULight, Integer> getCGUDao() throws SQLException {
        checkInitialized();
        return this.mOrmLiteOpenHelper.getCGUDao();
    }

    //////////////////////////////////////////////////

    public boolean hasGames() {
        // True when at least one highlight row has typ 2, the value loadHighLightsList uses for
        // GAMES. A SQLException is logged and reported as false.
        checkInitialized();

        boolean res = false;
        try {
            res = (getHighLightDao().queryBuilder().where()
                    .eq("typ", 2).countOf() > 0);
        } catch (SQLException e) {
            Timber.w(e, "Error getting hasGames");
        }

        return res;
    }

    public boolean hasPrivacy() {
        // Counts terms rows whose type column is 1; loadCGUByType(1) would return the first of
        // them. Any SQLException gives false.
        checkInitialized();

        boolean res = false;
        try {
            res = (getCGUDao().queryBuilder().where().eq("type", 1)
                    .countOf() > 0);
        } catch (SQLException e) {
            Timber.w(e, "Error getting hasPricacy");
        }

        return res;
    }

    public boolean hasEvents() {
        // Requires both the event category row (Config.EVENT_ID, cast to int for the id lookup)
        // and at least one news relation pointing at it. It relies on the DAO getters for the init
        // check, so an uninitialized handler raises IllegalStateException here instead of
        // returning false.
        boolean res = false;
        try {
            Category eventC = this.loadCategory((int) Config.EVENT_ID);
            if (eventC != null) {
                res = (getNewsCategoryRelationDao().queryBuilder().where()
                        .eq("category_id", Config.EVENT_ID).countOf() > 0);
            }
        } catch (SQLException e) {
            Timber.w(e, "Error getting hasEvents");
        }

        return res;
    }

    public boolean hasRestaurants() {
        // Reads the is_restaurant shop flag, which postInsertDataProcessing writes after an
        // import.
        checkInitialized();

        boolean res = false;
        try {
            res = (getShopLightDao().queryBuilder().where().eq("is_restaurant", 1)
                    .countOf() > 0);
        } catch (SQLException e) {
            Timber.w(e, "Error getting hasRestaurants");
        }

        return res;
    }

    public boolean hasCatalogs() {
        // Counts the whole catalog table with no filter.
        checkInitialized();

        boolean res = false;
        try {
            res = getCatalogLightDao().countOf() > 0;
        } catch (SQLException e) {
            Timber.w(e, "Error getting hasCatalogs");
        }

        return res;
    }

    public boolean hasTicketsDeals() {
        // Runs the full COUPON query of loadGoodDealsList, so the same filters apply (not special,
        // not already used, is_coupon 1); a non-empty list gives true, and a null list from a
        // failed query counts as false.
        checkInitialized();

        boolean res = false;
        try {
            List<GoodDealLight> liste = DataHandler.getInstance().loadGoodDealsList(
                    GoodDealsListType.COUPON);
            if (liste != null && liste.size() > 0) {
                res = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    public boolean hasParkings() {
        // Same count pattern on the service table's is_parking flag; errors are printed and give
        // false.
        checkInitialized();

        boolean res = false;
        try {
            res = (getServiceDao().queryBuilder().where().eq("is_parking", 1).countOf()
                    > 0);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return res;
    }

    public boolean hasToilets() {
        // Same as hasParkings, on the is_toilets flag.
        checkInitialized();

        boolean res = false;
        try {
            res = (getServiceDao().queryBuilder().where().eq("is_toilets", 1).countOf()
                    > 0);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return res;
    }

    //////////////////////////////////////////////////

    public void updateShopsList(List<ShopLight> shops) throws Exception {
        // Null is rejected before the init check, so a null list gives NullPointerException even
        // when uninitialized. How the stored rows are replaced is up to OrmLiteOpenHelper, and its
        // exceptions reach the caller unchanged.
        if (shops == null) {
            throw new NullPointerException();
        }
        checkInitialized();
        this.mOrmLiteOpenHelper.updateShopsList(shops);
    }

    public void updateGoodDealsList(List<GoodDealLight> deals) throws Exception {
        // Same null check and delegation as updateShopsList, for deals.
        if (deals == null) {
            throw new NullPointerException();
        }
        checkInitialized();
        this.mOrmLiteOpenHelper.updateGoodDealsList(deals);
    }

    public void updateCatalogsList(List<CatalogLight> catalogs) throws Exception {
        // Same null check and delegation, for catalogs.
        if (catalogs == null) {
            throw new NullPointerException();
        }
        checkInitialized();
        this.mOrmLiteOpenHelper.updateCatalogsList(catalogs);
    }

    public void updateCategoriesList(List<Category> categories) throws Exception {
        // Same null check and delegation, for categories; the category levels stored here drive
        // the postInsertDataProcessing subqueries.
        if (categories == null) {
            throw new NullPointerException();
        }
        checkInitialized();
        this.mOrmLiteOpenHelper.updateCategoriesList(categories);
    }

    public void updateNewsList(List<NewsLight> newsList) throws Exception {
        // Same null check and delegation, for news.
        if (newsList == null) {
            throw new NullPointerException();
        }
        checkInitialized();
        this.mOrmLiteOpenHelper.updateNewsList(newsList);
    }

    public void updateServicesList(List<Service> services) throws Exception {
        // Same null check and delegation, for services.
        if (services == null) {
            throw new NullPointerException();
        }
        checkInitialized();
        this.mOrmLiteOpenHelper.updateServicesList(services);
    }

    public void updateHighLightsList(List<HighLight> highLights) throws Exception {
        // Same null check and delegation, for highlights.
        if (highLights == null) {
            throw new NullPointerException();
        }
        checkInitialized();
        this.mOrmLiteOpenHelper.updateHighLightsList(highLights);
    }

    public void updateCGUList(List<CGULight> cguList) throws Exception {
        // Same null check and delegation, for terms rows.
        if (cguList == null) {
            throw new NullPointerException();
        }
        checkInitialized();
        this.mOrmLiteOpenHelper.updateCGUList(cguList);
    }


    //////////////////////////////////////////////////

    public boolean isInitialized() {
        // Only tests that a helper exists; it does not reflect shouldStop, which isStopped
        // reports.
        return this.mOrmLiteOpenHelper != null;
    }

    private void checkInitialized() {
        // Guard used by every DAO getter and most public methods; it throws rather than
        // initializing on demand because init needs a Context.
        if (this.mOrmLiteOpenHelper == null) {
            throw new IllegalStateException(
                    "DataHandler manager is not initialized. Please call init() before using it.");
        }
    }

    /**
     * Builds one UPDATE with two nested subqueries: set isXXXStr = 1 on shops whose id is in
     * (distinct shop_id from shop-category relations whose category_id is in (distinct category
     * ids with level1_id = level1)). For example, with level1 = Config.RESTAURANT_ID every shop
     * linked to any category under the restaurant section gets is_restaurant = 1. It only writes
     * 1, never 0, so shops outside the section keep their stored value. isXXXStr is used directly
     * as a column name. Any exception is logged with that name and swallowed.
     */
    private void postInsertDataProcessing_setIsXXXForShops(long level1, String isXXXStr) {
        try {
            // Find the categories that belong to the given level 1 category
            QueryBuilder<Category, Integer> categoriesQb = getCategoryDao().queryBuilder();
            categoriesQb.distinct();
            categoriesQb.selectColumns("id");
            categoriesQb.where().eq("level1_id", level1);

            QueryBuilder<ShopCategoryRelation, Integer> scrQb = getShopCategoryRelationDao()
                    .queryBuilder();
            scrQb.distinct();
            scrQb.selectColumns("shop_id");
            scrQb.where().in("category_id", categoriesQb);

            UpdateBuilder<ShopLight, Integer> slQb = getShopLightDao().updateBuilder();
            slQb.where().in("id", scrQb);
            slQb.updateColumnValue(isXXXStr, 1);
            slQb.update();

        } catch (Exception e) {
            Timber.e("Error for field " + isXXXStr + " :" + e.getLocalizedMessage());
        }
    }

    public void postInsertDataProcessing() {
        // Reads the category, shop and shop-category relation tables, so it belongs after those
        // have been stored. The three calls are independent: one failing column does not stop the
        // others, and a shop linked to several sections gets several flags.
        checkInitialized();
        // Flag the shops linked to each level 1 section
        postInsertDataProcessing_setIsXXXForShops(Config.SHOPPING_ID, "is_shopping");
        postInsertDataProcessing_setIsXXXForShops(Config.RESTAURANT_ID, "is_restaurant");
        postInsertDataProcessing_setIsXXXForShops(Config.SERVICE_ID, "is_service");
    }

    public GoodDealLight loadGoodDealLight(int id) {
        // Primary-key lookup; returns null when no row has that id or the query fails. This and
        // the other load-by-id methods throw IllegalStateException before init.
        GoodDealLight obj = null;
        try {
            obj = getGoodDealLightDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public ShopLight loadShopLight(int id) {
        // Same primary-key lookup for shops.
        ShopLight obj = null;
        try {
            obj = getShopLightDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public HighLight loadHighlight(int id) {
        // Same primary-key lookup for highlights.
        HighLight obj = null;
        try {
            obj = getHighLightDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public CatalogLight loadCatalogLight(int id) {
        // Same primary-key lookup for catalogs.
        CatalogLight obj = null;
        try {
            obj = getCatalogLightDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public NewsLight loadNewsLight(int id) {
        // Same primary-key lookup for news.
        NewsLight obj = null;
        try {
            obj = getNewsLightDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public Category loadCategory(int id) {
        // Same primary-key lookup for categories; hasEvents uses it to test that the event
        // category exists.
        Category obj = null;
        try {
            obj = getCategoryDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public Service loadService(int id) {
        // Same primary-key lookup for services.
        Service obj = null;
        try {
            obj = getServiceDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public List<HighLight> loadHighLightsList(HighLightsListType type, Object... params) {
        // Maps OPENNING to typ 1 and GAMES to typ 2; params is not read. It never returns null:
        // any SQLException, including the one thrown for a type with no branch, is logged and
        // yields an empty list.
        List<HighLight> res = null;

        try {
            QueryBuilder<HighLight, Integer> queryBuilder = getHighLightDao().queryBuilder();
            Where<HighLight, Integer> where = queryBuilder.where();

            // OPENNING
            if (type == HighLightsListType.OPENNING) {
                where.eq("typ", 1);
            }
            // GAMES
            else if (type == HighLightsListType.GAMES) {
                where.eq("typ", 2);
            } else {
                throw new SQLException("Invalid request");
            }

            res = (where == null) ? queryBuilder.query() : where.query();
        } catch (SQLException e) {
            Timber.w(e, "loadHighLightsList Error");
            res = null;
        }

        return res == null ? new ArrayList<HighLight>() : res;
    }

    public List<Category> loadCategoriesList(CategoriesListType type, Object... params) {
        // Each type selects categories whose id is in a subquery of distinct parent ids, then puts
        // Category.ROOT_CATEGORY_ALL at index 0. For LEVEL_2_LINKED_TO_ONE_CATALOG the chain runs:
        // catalog relations give category_id values, shopping-section categories (level1_id =
        // Config.SHOPPING_ID) with those ids give their level2_id, and the outer query returns
        // those level 2 categories. params is not read.
        List<Category> res = null;
        Category rootCategoryAll = null;

        try {
            QueryBuilder<Category, Integer> queryBuilder = getInstance().getCategoryDao()
                    .queryBuilder();
            Where<Category, Integer> where = queryBuilder.where();

            // LEVEL_2_LINKED_TO_ONE_CATALOG params: void
            if (type == CategoriesListType.LEVEL_2_LINKED_TO_ONE_CATALOG) {
                QueryBuilder<CatalogCategoryRelation, Integer> subCatalogCategoryRelationQuery = getInstance()
                        .getCatalogCategoryRelationDao().queryBuilder();
                subCatalogCategoryRelationQuery.distinct().selectColumns("category_id");

                QueryBuilder<Category, Integer> subCategoryQuery = getInstance().getCategoryDao()
                        .queryBuilder();
                subCategoryQuery.distinct().selectColumns("level2_id");
                subCategoryQuery.where().eq("level1_id", Config.SHOPPING_ID).and()
                        .in("id", subCatalogCategoryRelationQuery);

                where.in("id", subCategoryQuery);

                rootCategoryAll = Category.ROOT_CATEGORY_ALL;
            }
            // LEVEL_2_LINKED_TO_ONE_SHOP params: void
            else if (type == CategoriesListType.LEVEL_2_LINKED_TO_ONE_SHOP) {
                // Same chain as the catalog case, driven by the shop-category relations instead.
                QueryBuilder<ShopCategoryRelation, Integer> subShopCategoryRelationQuery = getInstance()
                        .getShopCategoryRelationDao().queryBuilder();
                subShopCategoryRelationQuery.distinct().selectColumns("category_id");

                QueryBuilder<Category, Integer> subCategoryQuery = getInstance().getCategoryDao()
                        .queryBuilder();
                subCategoryQuery.distinct().selectColumns("level2_id");
                subCategoryQuery.where().eq("level1_id", Config.SHOPPING_ID).and()
                        .in("id", subShopCategoryRelationQuery);

                where.in("id", subCategoryQuery);

                rootCategoryAll = Category.ROOT_CATEGORY_ALL;
            }
            // LEVEL_1_LINKED_TO_ONE_NEWS params: void
            else if (type == CategoriesListType.LEVEL_1_LINKED_TO_ONE_NEWS) {
                // The news variant climbs to level 1 and is not limited to the shopping section:
                // any category linked to a news item contributes its level1_id.
                QueryBuilder<NewsCategoryRelation, Integer> subNewsCategoryRelationQuery = getInstance()
                        .getNewsCategoryRelationDao().queryBuilder();
                subNewsCategoryRelationQuery.distinct().selectColumns("category_id");

                QueryBuilder<Category, Integer> subCategoryQuery = getInstance().getCategoryDao()
                        .queryBuilder();
                subCategoryQuery.distinct().selectColumns("level1_id");
                subCategoryQuery.where().in("id", subNewsCategoryRelationQuery);

                where.in("id", subCategoryQuery);

                rootCategoryAll = Category.ROOT_CATEGORY_ALL;
            }
            // other
            else {
                throw new SQLException("Invalid request");
            }

            res = (where == null) ? queryBuilder.query() : where.query();
        } catch (SQLException e) {
            e.printStackTrace();
            res = null;
        }

        // The root entry is only added to a list that was queried successfully, so callers get
        // either null or a list starting with ROOT_CATEGORY_ALL.
        if ((rootCategoryAll != null) && (res != null)) {
            res.add(0, rootCategoryAll);
        }

        return res;
    }

    public List<ShopCategoryRelation> loadShopCategoryRelationsList(
            ShopCategoryRelationsType type, Object... params) {
        // Returns shop-category relation rows, always restricted to level 3 categories. Every
        // valid branch assigns res from its own query, so the fallback at the end only runs if a
        // branch left res null. Returns null after a SQLException; a non-Integer params[0] for
        // FROM_CATEGORY_TYPE1 throws ClassCastException out of the method.
        List<ShopCategoryRelation> res = null;

        try {
            QueryBuilder<ShopCategoryRelation, Integer> queryBuilder = getShopCategoryRelationDao()
                    .queryBuilder();
            Where<ShopCategoryRelation, Integer> where = queryBuilder.where();

            // ALL_SHOPPING_EXCEPT_RESTAURANT params: void
            if (type == ShopCategoryRelationsType.ALL_SHOPPING_EXCEPT_RESTAURANT) {
                // Keeps relations whose category is level 3 and whose shop is flagged shopping but
                // not restaurant; both flags come from postInsertDataProcessing.
                QueryBuilder<ShopLight, Integer> subShopLightQuery = getShopLightDao()
                        .queryBuilder().distinct().selectColumns("id");
                subShopLightQuery.where().eq("is_shopping", 1).and()
                        .eq("is_restaurant", 0);

                QueryBuilder<Category, Integer> subCategoryQuery = getCategoryDao().queryBuilder()
                        .distinct().selectColumns("id");
                subCategoryQuery.where().eq("level", 3);

                QueryBuilder<ShopCategoryRelation, Integer> subShopCategoryRelationQuery = getShopCategoryRelationDao()
                        .queryBuilder().distinct();
                subShopCategoryRelationQuery.where().in("category_id",
                        subCategoryQuery).and()
                        .in("shop_id", subShopLightQuery);

                res = subShopCategoryRelationQuery.query();
            }

            // ALL_SHOPPING params: void
            else if (type == ShopCategoryRelationsType.ALL_SHOPPING) {
                // Same as above without the restaurant exclusion, so a shop flagged both shopping
                // and restaurant is kept.
                QueryBuilder<ShopLight, Integer> subShopLightQuery = getShopLightDao()
                        .queryBuilder().distinct().selectColumns("id");
                subShopLightQuery.where().eq("is_shopping", 1);

                QueryBuilder<Category, Integer> subCategoryQuery = getCategoryDao().queryBuilder()
                        .distinct().selectColumns("id");
                subCategoryQuery.where().eq("level", 3);

                QueryBuilder<ShopCategoryRelation, Integer> subShopCategoryRelationQuery = getShopCategoryRelationDao()
                        .queryBuilder().distinct();
                subShopCategoryRelationQuery.where().in("category_id",
                        subCategoryQuery).and()
                        .in("shop_id", subShopLightQuery);

                res = subShopCategoryRelationQuery.query();
            }

            // FROM_CATEGORY_TYPE1 params: level 2 category id Integer
            else if (type == ShopCategoryRelationsType.FROM_CATEGORY_TYPE1) {
                // params[0] is a level 2 category id; the result is the relations to its level 3
                // children, for shops of any kind.
                QueryBuilder<Category, Integer> subCategoryQuery = getCategoryDao().queryBuilder()
                        .distinct().selectColumns("id");
                subCategoryQuery.where().eq("level", 3).and()
                        .eq("level2_id", (Integer) params[0]);

                QueryBuilder<ShopCategoryRelation, Integer> subShopCategoryRelationQuery = getShopCategoryRelationDao()
                        .queryBuilder().distinct();
                subShopCategoryRelationQuery.where().in("category_id",
                        subCategoryQuery);

                res = subShopCategoryRelationQuery.query();
            } else {
                throw new SQLException("Invalid request");
            }

            if (res == null) {
                res = (where == null) ? queryBuilder.query() : where.query();
            }
        } catch (SQLException e) {
            Timber.e(e, "Request Error");
        }

        return res;
    }

    public List<ShopLight> loadShopsList(ShopsListType type, Object... params) {
        // Filter-style types (HP, FOR_FAVORITE, ONLY_RESTAURANT, ALL_EXCEPT_RESTAURANT,
        // ONLY_SHOPPING_AND_SERVICES, FOR_LIST_BOUNDEDTOSHOP, FOR_PRIORITY) only add a condition
        // to where, which runs at the end; the other types assign res directly. FOR_FAVORITE
        // matches params[0] as a token in the pipe-delimited favorites column: for "42" the
        // pattern is %|42|%, so "|7|42|" matches and "|142|" does not. SQL errors and types with
        // no branch are logged and give null; params of the wrong type throw ClassCastException to
        // the caller.
        List<ShopLight> res = null;

        try {
            QueryBuilder<ShopLight, Integer> queryBuilder = getShopLightDao().queryBuilder();
            Where<ShopLight, Integer> where = queryBuilder.where();

            // The home-page filter compares the hp column with true.
            if (type == ShopsListType.HP) {
                where.eq("hp", true);
            }

            else if (type == ShopsListType.ALL) {
                // ALL bypasses the builder and returns every shop unsorted.
                res = getShopLightDao().queryForAll();
            } else if (type == ShopsListType.DISTINCT) {
                // Returns one row per distinct favorites value; with no aggregate, SQLite chooses
                // which shop represents each group.
                res = getShopLightDao().queryBuilder().groupBy("favorites").query();
            }
            // FOR_FAVORITE
            else if (type == ShopsListType.FOR_FAVORITE) {
                where.like("favorites", "%|" + ((String) params[0]) + "|%");
            } else if (type == ShopsListType.ONLY_RESTAURANT) {
                where.eq("is_restaurant", 1);
            } else if (type == ShopsListType.ALL_EXCEPT_RESTAURANT) {
                where.eq("is_restaurant", 0);
            } else if (type == ShopsListType.ONLY_SHOPPING_AND_SERVICES) {
                where.eq("is_shopping", 1).or().eq("is_service", 1);
            }
            // FOR_SERVICE
            else if (type == ShopsListType.FOR_SERVICE) {
                // params[0] must be a Service; the shops returned are those whose id appears as
                // shop_id in that service's relation rows.
                Service service = (Service) params[0];

                QueryBuilder<ServiceShopRelation, Integer> QbServices = getInstance()
                        .getServiceShopRelationDao().queryBuilder();
                QbServices.selectColumns("shop_id").where()
                        .eq("service_id", service.getId());

                res = getInstance().getShopLightDao().queryBuilder().where().in("id",
                        QbServices).query();
            }
            // FOR_LIST_BOUNDEDTOSHOP
            else if (type == ShopsListType.FOR_LIST_BOUNDEDTOSHOP) {
                // params[0] must implement BoundedToShops; its id array is copied into a list for
                // the IN clause, and a null array leaves that list empty.
                BoundedToShops object = (BoundedToShops) params[0];

                List<Integer> shopIds = new ArrayList<Integer>();
                Integer[] ids = object.getBoundedShopIdsArray();
                if (ids != null) {
                    for (int i = 0; i < ids.length; i++) {
                        shopIds.add(ids[i]);
                    }
                }

                where.in("id", shopIds);
            }
            // GROUP_BY_TITLE params: void
            else if (type == ShopsListType.GROUP_BY_TITLE) {
                // One row per distinct title, so shops that share a title collapse into a single
                // entry.
                List<ShopLight> shops = getShopLightDao().queryBuilder().groupBy("title").query();
                res = shops;
            }

            else if (type == ShopsListType.FOR_PRIORITY) {
                where.eq("priority", (Integer) params[0]);
            }

            // QUERY params: searchstr String
            else if (type == ShopsListType.QUERY) {
                // The search text goes through TextFormatUtils.normalizeForSearch and is wrapped
                // in % for a substring LIKE on search_key. Only id, title and access_label are
                // selected, so the other fields of the returned ShopLight objects are left unset;
                // rows come sorted by title.
                String searchStr = TextFormatUtils.normalizeForSearch((String) params[0]);
                res = getInstance()
                        .getShopLightDao()
                        .queryBuilder()
                        .distinct()
                        .selectColumns("id", "title",
                                "access_label").orderBy("title", true)
                        .where().like("search_key", "%" + searchStr + "%").query();
            } else {
                throw new SQLException("Invalid request");
            }

            // Only the filter-style branches reach here with res still null; they run the shared
            // where carrying their one condition.
            if (res == null) {
                res = (where == null) ? queryBuilder.query() : where.query();
            }
        } catch (SQLException e) {
            Log.w(TAG, "Error during loadShopsList type=" + type, e);
            e.printStackTrace();
        }

        return res;
    }

    public List<Service> loadServicesList(ServicesListType type, Object... params) {
        // ALL is sorted by order_key ascending; TOILETS and PARKINGS filter on the service flags
        // with no ordering. params is not read, and any SQLException gives null.
        List<Service> res = null;

        try {
            QueryBuilder<Service, Integer> queryBuilder = getServiceDao().queryBuilder();
            Where<Service, Integer> where = queryBuilder.where();

            if (type == ServicesListType.ALL) {
                res = getInstance().getServiceDao().queryBuilder().orderBy("order_key", true)
                        .query();
            } else if (type == ServicesListType.TOILETS) {
                where.eq("is_toilets", 1);
            } else if (type == ServicesListType.PARKINGS) {
                where.eq("is_parking", 1);
            } else {
                throw new SQLException("Invalid request");
            }

            // Nested ternary: keep the list already loaded by ALL, otherwise run the flag filter
            // built in where.
            res = (res == null) ? (where == null) ? queryBuilder.query() : where.query() : res;
        } catch (SQLException e) {
            Log.e(TAG, "Error during loadServicesList type=" + type, e);
        }
        return res;
    }

    public List<NewsLight> loadNewsList(NewsListType type, Object... params) {
        // The shared queryBuilder, sorted by starting_date newest first, serves ALL,
        // FOR_LIST_OF_IDS and FOR_ONE_CATEGORY; HP and QUERY build their own. Every branch assigns
        // res itself, and a SQLException gives null.
        List<NewsLight> res = null;

        try {
            QueryBuilder<NewsLight, Integer> queryBuilder = getInstance().getNewsLightDao()
                    .queryBuilder().orderBy("starting_date", false);

            if (type == NewsListType.HP) {
                // Home-page news (hp true), ranked by a raw ORDER BY built from the user profile
                // and favourite shops. For a male user with favourites [12, 40] the string is:
                // CASE WHEN gender='Man' THEN 2 WHEN gender='Both' THEN 1 ELSE 0 END DESC,CASE
                // WHEN favorite_shop LIKE '%|12|%' THEN 0 WHEN favorite_shop LIKE '%|40|%' THEN 0
                // ELSE 1 END,priority DESC,starting_date DESC. A gender match ranks first, then
                // items tied to a favourite shop, then priority and date.
                QueryBuilder<NewsLight, Integer> newsQB = getInstance().getNewsLightDao()
                        .queryBuilder();

                // get user stats
                User user = App.getApplication().getSessionManager().getUserStat();
                // get Store Favorites
                ArrayList<Integer> favs = SharedPreferencesStorage
                        .getFavoriteShopsAsArrayOfBrandsIds();

                newsQB.where().eq("hp", true);

                // Each optional key ends with a comma so that the priority and starting_date keys,
                // which are always present, can follow it. With a null user, a gender that is
                // neither MALE nor FEMALE, and no favourites, only those two keys remain.
                String orderString = "";
                if ((user != null) && (user.getGender() == User.Gender.MALE)) {
                    orderString += "CASE" + " WHEN " + "gender"
                            + "='Man' THEN 2";
                    orderString += " WHEN " + "gender" + "='Both' THEN 1";
                    orderString += " ELSE 0 END DESC,";
                } else if ((user != null) && (user.getGender() == User.Gender.FEMALE)) {
                    orderString += "CASE" + " WHEN " + "gender"
                            + "='Woman' THEN 2";
                    orderString += " WHEN " + "gender" + "='Both' THEN 1";
                    orderString += " ELSE 0 END DESC,";
                }
                // Each favourite brand id adds a WHEN scoring 0 against the pipe-delimited
                // favorite_shop column, so ascending order puts items tied to any favourite before
                // the rest.
                if (favs != null && !favs.isEmpty()) {
                    orderString += "CASE";

                    for (Integer elem : favs) {
                        orderString += " WHEN " + "favorite_shop" + " LIKE '%|" + elem
                                + "|%' THEN 0";
                    }

                    orderString += " ELSE 1" + " END,";
                }
                orderString += "priority" + " DESC,";

                orderString += "starting_date" + " DESC";

                newsQB.orderByRaw(orderString);
                res = newsQB.query();
            }

            else if (type == NewsListType.ALL) {
                res = queryBuilder.query();
            }

            else if (type == NewsListType.FOR_LIST_OF_IDS) {
                // params[0] is cast unchecked to List<Integer>; the IN filter keeps the builder's
                // starting_date ordering.
                List<Integer> ids = (List<Integer>) params[0];
                Where<NewsLight, Integer> where = queryBuilder.where();
                where.in("id", ids);
                res = where.query();
            }
            // QUERY params: searchstr String, shopbounded List<Integer>
            else if (type == NewsListType.QUERY) {
                // Builds search_key LIKE %term% and, when shopIds is non-null, ORs it with the ids
                // of news linked to those shops through the news-shop relations, so an item
                // matches either way. Only id, title and starting_date are filled in, sorted by
                // title.
                String searchStr = TextFormatUtils.normalizeForSearch((String) params[0]);
                List<Integer> shopIds = (List<Integer>) params[1];

                Where<NewsLight, Integer> q = getInstance().getNewsLightDao().queryBuilder()
                        .distinct()
                        .selectColumns("id", "title",
                                "starting_date").orderBy("title", true)
                        .where().like("search_key", "%" + searchStr + "%");

                if (shopIds != null) {
                    QueryBuilder<NewsShopRelation, Integer> boundedQuery = getInstance()
                            .getNewsShopRelationDao().queryBuilder();
                    boundedQuery.selectColumns("news_id").where()
                            .in("shop_id", shopIds);

                    q = q.or().in("id", boundedQuery);
                }
                res = q.query();
            }
            // FOR_ONE_CATEGORY params: category Integer
            else if (type == NewsListType.FOR_ONE_CATEGORY) {
                Where<NewsLight, Integer> where = queryBuilder.where();

                // params[0] is a level 1 category id. The relation subquery accepts any category
                // under that section (level1_id match) or the section id itself, so news tagged
                // directly at level 1 are included too.
                int category1Id = (Integer) params[0];

                QueryBuilder<Category, Integer> query1 = getInstance().getCategoryDao()
                        .queryBuilder();
                query1.distinct().selectColumns("id").where()
                        .eq("level1_id", category1Id);

                QueryBuilder<NewsCategoryRelation, Integer> query2 = getInstance()
                        .getNewsCategoryRelationDao().queryBuilder();
                query2.selectColumns("news_id").where()
                        .in("category_id", query1).or()
                        .eq("category_id", category1Id);

                where.in("id", query2);

                res = where.query();
            } else {
                throw new SQLException("Invalid request");
            }
        } catch (SQLException e) {
            Log.e(TAG, "Error during loadNewsList type=" + type, e);
            res = null;
        }

        return res;
    }

    public List<CatalogLight> loadCatalogsList(CatalogsListType type, Object... params) {
        // Follows loadNewsList: a shared builder sorted by starting_date newest first for ALL,
        // FOR_ONE_CATEGORY_LEVEL2 and FOR_LIST_OF_IDS, and separate builders for HP and QUERY. A
        // SQLException gives null.
        List<CatalogLight> res = null;

        try {
            QueryBuilder<CatalogLight, Integer> queryBuilder = getInstance().getCatalogLightDao()
                    .queryBuilder().orderBy("starting_date", false);

            if (type == CatalogsListType.HP) {
                // get user stats
                User user = App.getApplication().getSessionManager().getUserStat();
                // get Store Favorites
                ArrayList<Integer> favs = SharedPreferencesStorage
                        .getFavoriteShopsAsArrayOfBrandsIds();

                QueryBuilder<CatalogLight, Integer> catalogQB = getInstance()
                        .getCatalogLightDao().queryBuilder();
                catalogQB.where().eq("hp", true);

                String orderString = "";
                if ((user != null) && (user.getGender() == User.Gender.MALE)) {
                    orderString += "CASE" + " WHEN " + "gender"
                            + "='Man' THEN 2";
                    orderString += " WHEN " + "gender" + "='Both' THEN 1";
                    orderString += " ELSE 0 END DESC,";
                } else if ((user != null) && (user.getGender() == User.Gender.FEMALE)) {
                    orderString += "CASE" + " WHEN " + "gender"
                            + "='Woman' THEN 2";
                    orderString += " WHEN " + "gender" + "='Both' THEN 1";
                    orderString += " ELSE 0 END DESC,";
                }
                if (favs != null && !favs.isEmpty()) {
                    orderString += "CASE";

                    for (Integer elem : favs) {
                        orderString += " WHEN " + "favorite_shop" + " LIKE '%|"
                                + elem + "|%' THEN 0";
                    }

                    orderString += " ELSE 1" + " END,";
                }
                orderString += "priority" + " DESC,";

                orderString += "starting_date" + " DESC";

                catalogQB.orderByRaw(orderString);
                res = catalogQB.query();
            }

            else if (type == CatalogsListType.ALL) {
                res = queryBuilder.query();
            }

            // QUERY params: searchstr String, shopbounded List<Integer>
            else if (type == CatalogsListType.QUERY) {
                // Same search as the news QUERY, but the selected columns also include
                // finishing_date; the OR with shop-linked catalog ids applies only when shopIds is
                // non-null.
                String searchStr = TextFormatUtils.normalizeForSearch((String) params[0]);
                List<Integer> shopIds = (List<Integer>) params[1];

                Where<CatalogLight, Integer> q = getInstance()
                        .getCatalogLightDao()
                        .queryBuilder()
                        .distinct()
                        .selectColumns("id", "title",
                                "starting_date", "finishing_date")
                        .orderBy("title", true).where()
                        .like("search_key", "%" + searchStr + "%");

                if (shopIds != null) {
                    QueryBuilder<CatalogShopRelation, Integer> boundedQuery = getInstance()
                            .getCatalogShopRelationDao().queryBuilder();

                    boundedQuery.selectColumns("catalog_id").where()
                            .in("shop_id", shopIds);

                    q = q.or().in("id", boundedQuery);

                }
                res = q.query();

            }
            // FOR_ONE_CATEGORY_LEVEL2 params: category Integer
            else if (type == CatalogsListType.FOR_ONE_CATEGORY_LEVEL2) {
                // params[0] is a level 2 category id; the catalogs returned are those linked to
                // any category whose level2_id equals it, through the distinct catalog ids of the
                // relation table.
                int category2Id = (Integer) params[0];

                // Select categories in desired level 2
                QueryBuilder<Category, Integer> categoryquery = getInstance().getCategoryDao()
                        .queryBuilder();
                categoryquery.distinct().selectColumns("id").where()
                        .eq("level2_id", category2Id);

                // Select catalogs Ids
                QueryBuilder<CatalogCategoryRelation, Integer> subcategoryquery = getInstance()
                        .getCatalogCategoryRelationDao().queryBuilder().distinct();
                subcategoryquery.selectColumns("catalog_id").where()
                        .in("category_id", categoryquery);

                // Search for selected Ids
                Where<CatalogLight, Integer> q = queryBuilder.where();
                q = q.in("id", subcategoryquery);
                res = q.query();
            }

            else if (type == CatalogsListType.FOR_LIST_OF_IDS) {
                // params[0] is cast unchecked to List<Integer>; results keep the starting_date
                // ordering.
                List<Integer> ids = (List<Integer>) params[0];
                Where<CatalogLight, Integer> where = queryBuilder.where();
                where.in("id", ids);
                res = where.query();
            } else {
                throw new SQLException("Invalid request");
            }

        } catch (SQLException e) {
            Log.e(TAG, "Error during loadCatalogsList type=" + type, e);
            res = null;
        }
        return res;
    }

    /**
     * Shared raw ORDER BY for deal lists: gender rank descending when the user is male or female,
     * then favourite-shop match (0 sorts first), then priority and starting_date descending, and
     * finally order_key ascending as the last tie-breaker. It is the same string as the news and
     * catalog home pages plus that last key.
     */
    private void orderByPrefs(QueryBuilder<GoodDealLight, Integer> queryBuilder) {

        User user = App.getApplication().getSessionManager().getUserStat();
        // get Store Favorites
        ArrayList<Integer> favs = SharedPreferencesStorage.getFavoriteShopsAsArrayOfBrandsIds();

        String orderString = "";
        if ((user != null) && (user.getGender() == User.Gender.MALE)) {
            orderString += "CASE" + " WHEN " + "gender" + "='Man' THEN 2";
            orderString += " WHEN " + "gender" + "='Both' THEN 1";
            orderString += " ELSE 0 END DESC,";
        } else if ((user != null) && (user.getGender() == User.Gender.FEMALE)) {
            orderString += "CASE" + " WHEN " + "gender" + "='Woman' THEN 2";
            orderString += " WHEN " + "gender" + "='Both' THEN 1";
            orderString += " ELSE 0 END DESC,";
        }
        if (favs != null && !favs.isEmpty()) {
            orderString += "CASE";

            for (Integer elem : favs) {
                orderString += " WHEN " + "favorite_shop" + " LIKE '%|" + elem
                        + "|%' THEN 0";
            }

            orderString += " ELSE 1" + " END,";
        }
        orderString += "priority" + " DESC,";
        orderString += "starting_date" + " DESC,";
        orderString += "order_key" + " ASC";

        queryBuilder.orderByRaw(orderString);
    }

    public List<GoodDealLight> loadGoodDealsList(GoodDealsListType type, Object... r) {
        // Most lists start from special_deal = 0 on a builder sorted by is_permanent and then
        // finishing_date ascending. MY_DEALS, COUPON, SHOP and RESTAURANT add AND clauses to that
        // shared where, which runs at the end; FOR_LIST_OF_IDS, QUERY and both HP types build and
        // run their own query. Used-deal ids from SharedPreferencesStorage are excluded everywhere
        // except the HP types and FOR_LIST_OF_IDS with filterUsed false. Any exception, including
        // a bad params cast, is printed and gives null.
        List<GoodDealLight> res = null;
        QueryBuilder<GoodDealLight, Integer> queryBuilder = null;
        Where<GoodDealLight, Integer> where = null;

        try {
            queryBuilder = getInstance().getGoodDealLightDao().queryBuilder();
            queryBuilder.orderBy("is_permanent", true).orderBy(
                    "finishing_date", true);
            where = queryBuilder.where();
            where.eq("special_deal", 0);

            // HP_SHOP and HP_MAIN skip this block and take the else branch further down, which
            // starts a fresh builder.
            if (type != GoodDealsListType.HP_SHOP && type != GoodDealsListType.HP_MAIN) {

                // FOR_LIST_OF_IDS params: ids List<Integer>
                if (type == GoodDealsListType.FOR_LIST_OF_IDS) {
                    Where<GoodDealLight, Integer> qB = getInstance()
                            .getGoodDealLightDao()
                            .queryBuilder().orderBy("is_permanent", true)
                            .orderBy("finishing_date", true).where();

                    // Get activated special
                    Number specialDealId = null;
                    // The active special deal comes from the beacon shared area; any failure
                    // there, including a failed cast, leaves it null so only regular deals are
                    // returned.
                    try {
                        RSiBeaconKlepierreSharedArea sharedArea = (RSiBeaconKlepierreSharedArea) App
                                .getBeaconManager().getSharedAreaDatasource();
                        specialDealId = sharedArea.getCurrentSpecialXXX("deal");
                    } catch (Exception ignored) {
                    }

                    // Clauses combine left to right, so with special deal 9 and ids [3, 9] the
                    // filter becomes ((special_deal = 0 OR id = 9) AND id IN (3, 9)) AND id NOT IN
                    // used ids. The active special deal can therefore show up here even though
                    // every other list excludes special deals.
                    if (specialDealId != null) {
                        qB.eq("special_deal", 0).or().eq("id",
                                specialDealId);
                    } else {
                        qB.eq("special_deal", 0);
                    }

                    List<Integer> ids = (List<Integer>) r[0];
                    // r[1], when given, must be a Boolean; leaving it out keeps the used-deal
                    // filter on.
                    boolean filterUsed = (r.length >= 2) ? (Boolean) r[1] : true;
                    qB.and().in("id", ids);
                    if (filterUsed) {
                        qB.and().notIn("id",
                                SharedPreferencesStorage.getUsedDealsSettings());
                    }

                    res = qB.query();
                }

                // QUERY params: searchstr String, shopbounded List<Integer>
                else if (type == GoodDealsListType.QUERY) {
                    String searchStr = TextFormatUtils.normalizeForSearch((String) r[0]);
                    List<Integer> shopIds = (List<Integer>) r[1];

                    Where<GoodDealLight, Integer> q = getInstance().getGoodDealLightDao()
                            .queryBuilder().distinct()
                            .selectColumns("id", "title")
                            .orderBy("title", true).where();
                    // The clauses are added one by one and then grouped with or(n) and and(n),
                    // which each combine the last n clauses. With shopIds, or(2) joins the LIKE
                    // and the shop subquery, and and(3) gives special_deal = 0 AND id NOT IN used
                    // AND (LIKE OR linked to one of those shops). Without shopIds, and(3) joins
                    // the three plain clauses. Only id and title are filled in, sorted by title.
                    q.eq("special_deal", 0);
                    q.notIn("id", SharedPreferencesStorage.getUsedDealsSettings());
                    q.like("search_key", "%" + searchStr + "%");
                    if (shopIds != null) {
                        QueryBuilder<GoodDealShopRelation, Integer> subquery = getInstance()
                                .getGoodDealShopRelationDao().queryBuilder();
                        subquery.selectColumns("good_deal_id").where()
                                .in("shop_id", shopIds);
                        q.in("id", subquery);
                        q.or(2);
                    }
                    q.and(3);
                    res = q.query();
                }

                // MY_DEALS params: void
                else if (type == GoodDealsListType.MY_DEALS) {

                    where.and().notIn("id",
                            SharedPreferencesStorage.getUsedDealsSettings()).and()
                            .ne("is_coupon", 1);

                    // Unused deals that are not coupons. orderByPrefs appends its keys after the
                    // is_permanent and finishing_date ordering already on the builder, so those
                    // two keys still sort first.
                    orderByPrefs(queryBuilder);
                }

                // COUPON params: void
                else if (type == GoodDealsListType.COUPON) {

                    where.and().notIn("id",
                            SharedPreferencesStorage.getUsedDealsSettings()).and()
                            .eq("is_coupon", 1);

                    // Coupon-only counterpart of MY_DEALS; hasTicketsDeals relies on this branch.
                    orderByPrefs(queryBuilder);
                }

                // SHOP params: void
                else if (type == GoodDealsListType.SHOP) {
                    where.and().notIn("id",
                            SharedPreferencesStorage.getUsedDealsSettings());

                    // Deals linked to at least one shop whose is_restaurant flag is 0: subQb1
                    // lists those shop ids and subQb maps them to deal ids through the deal-shop
                    // relations. This list keeps the builder's default ordering and does not use
                    // orderByPrefs.
                    QueryBuilder<ShopLight, Integer> subQb1 = getShopLightDao().queryBuilder();
                    subQb1.selectColumns("id");
                    subQb1.distinct();
                    subQb1.where().in("is_restaurant", 0);

                    QueryBuilder<GoodDealShopRelation, Integer> subQb = getGoodDealShopRelationDao()
                            .queryBuilder();
                    subQb.selectColumns("good_deal_id");
                    subQb.distinct();
                    subQb.where().in("shop_id", subQb1);

                    where.and().in("id", subQb);
                }

                // RESTAURANT params: void
                else if (type == GoodDealsListType.RESTAURANT) {
                    where.and().notIn("id",
                            SharedPreferencesStorage.getUsedDealsSettings());

                    // Restaurant counterpart of SHOP, with is_restaurant = 1; a deal linked to
                    // both kinds of shop appears in both lists.
                    QueryBuilder<ShopLight, Integer> subQb1 = getShopLightDao().queryBuilder();
                    subQb1.selectColumns("id");
                    subQb1.distinct();
                    subQb1.where().in("is_restaurant", 1);

                    QueryBuilder<GoodDealShopRelation, Integer> subQb = getGoodDealShopRelationDao()
                            .queryBuilder();
                    subQb.selectColumns("good_deal_id");
                    subQb.distinct();
                    subQb.where().in("shop_id", subQb1);

                    where.and().in("id", subQb);
                }
                // other
                else {
                    throw new SQLException("Invalid request");
                }

            }
            // HP params: void
            else {
                // The home-page types replace the builder, so the is_permanent and finishing_date
                // ordering is dropped and only orderByPrefs applies. HP_SHOP keeps display_type 0
                // and HP_MAIN display_type 2, both limited to hp deals that are not special.
                queryBuilder = getInstance().getGoodDealLightDao().queryBuilder();
                Where<GoodDealLight, Integer> qB = queryBuilder.where();
                qB.eq("special_deal", 0);
                if (type == GoodDealsListType.HP_SHOP) {
                    qB.and().eq("hp", true).and()
                            .eq("display_type", 0);
                } else if (type == GoodDealsListType.HP_MAIN) {
                    qB.and().eq("hp", true).and()
                            .eq("display_type", 2);
                }

                orderByPrefs(queryBuilder);

                res = qB.query();
            }

            // Only MY_DEALS, COUPON, SHOP and RESTAURANT reach here with res null; they run the
            // shared where, which now carries their extra clauses.
            res = (res == null) ? (where == null) ? queryBuilder.query() : where.query() : res;
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    public CGULight loadCGUByType(int cguType) {
        // Returns the first terms row the query gives for that type, or null when there is none or
        // the query fails.
        try {
            List<CGULight> liste = getCGUDao().queryForEq("type", cguType);
            if (liste != null && liste.size() > 0) {
                return liste.get(0);
            }
        } catch (SQLException e) {
            Timber.w(e, "Error loadCGUByType");
        }

        return null;
    }

    // /////////////////////////////////////////////////////////////////////////////
    // Request type enum
    // /////////////////////////////////////////////////////////////////////////////

    public static enum CategoriesListType {
        /**
         * Request types for loadCategoriesList; none reads params, and each puts ROOT_CATEGORY_ALL
         * in front of its results.
         */
        LEVEL_2_LINKED_TO_ONE_CATALOG,
        LEVEL_1_LINKED_TO_ONE_NEWS,
        LEVEL_2_LINKED_TO_ONE_SHOP;
    }

    /**
     * Request types for loadShopCategoryRelationsList; only FROM_CATEGORY_TYPE1 reads params,
     * expecting a level 2 category Integer.
     */
    public static enum ShopCategoryRelationsType {
        ALL_SHOPPING_EXCEPT_RESTAURANT,
        ALL_SHOPPING,
        FROM_CATEGORY_TYPE1;
    }

    /**
     * Request types for loadShopsList. In params[0], FOR_PRIORITY expects an Integer, FOR_FAVORITE
     * a String id, FOR_SERVICE a Service, FOR_LIST_BOUNDEDTOSHOP a BoundedToShops and QUERY a
     * search String. FOR_FAVORITE_CATEGORY matches no branch there, so it ends in the Invalid
     * request path and returns null.
     */
    public static enum ShopsListType {
        ALL,
        FOR_LIST_BOUNDEDTOSHOP,
        QUERY,
        FOR_PRIORITY,
        GROUP_BY_TITLE,
        FOR_SERVICE,
        ONLY_RESTAURANT,
        FOR_FAVORITE_CATEGORY,
        DISTINCT,
        FOR_FAVORITE,
        ALL_EXCEPT_RESTAURANT,
        ONLY_SHOPPING_AND_SERVICES,
        HP;
    }

    /**
     * Request types for loadServicesList; none of them reads params.
     */
    public static enum ServicesListType {
        ALL,
        TOILETS,
        PARKINGS;
    }

    /**
     * Request types for loadNewsList: FOR_LIST_OF_IDS takes a List<Integer>, FOR_ONE_CATEGORY a
     * level 1 Integer, and QUERY a search String plus a shop id list or null.
     */
    public static enum NewsListType {
        ALL,
        FOR_LIST_OF_IDS,
        FOR_ONE_CATEGORY,
        HP,
        QUERY;
    }

    /**
     * Request types for loadCatalogsList; the params match the news types, except
     * FOR_ONE_CATEGORY_LEVEL2, which takes a level 2 category Integer.
     */
    public static enum CatalogsListType {
        ALL,
        FOR_LIST_OF_IDS,
        FOR_ONE_CATEGORY_LEVEL2,
        QUERY,
        HP;
    }

    /**
     * Request types for loadGoodDealsList: HP_SHOP and HP_MAIN take the separate home-page path,
     * FOR_LIST_OF_IDS takes ids and an optional Boolean, and QUERY takes a search String plus shop
     * ids or null.
     */
    public static enum GoodDealsListType {
        FOR_LIST_OF_IDS,
        MY_DEALS,
        QUERY,
        COUPON,
        SHOP,
        HP_SHOP,
        HP_MAIN,
        RESTAURANT;
    }

    /**
     * Request types for loadHighLightsList, mapped to typ 1 and typ 2 in that order.
     */
    public static enum HighLightsListType {
        OPENNING,
        GAMES;
    }

}
