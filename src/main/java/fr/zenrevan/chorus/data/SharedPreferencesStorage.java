package fr.zenrevan.chorus.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.eventbus.BusProvider;
import fr.zenrevan.chorus.eventbus.Event;
import fr.zenrevan.chorus.model.Center;
import fr.zenrevan.chorus.model.TechnicalConf;
import fr.zenrevan.chorus.model.detailed.CatalogDetailed;
import fr.zenrevan.chorus.model.detailed.GoodDealDetailed;
import fr.zenrevan.chorus.model.detailed.NewsDetailed;
import fr.zenrevan.chorus.model.light.CatalogLight;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.services.RSiBeaconKlepierreSharedArea;
import fr.zenrevan.chorus.util.ObjectSerializer.ObjectSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * Static access to one private SharedPreferences file holding app state. Id lists are stored with
 * ObjectSerializer; the center and technical configuration are stored as Gson JSON.
 */
public class SharedPreferencesStorage
{
    private static final String TAG = SharedPreferencesStorage.class.getSimpleName();
    /**
     * The key strings are persisted on the device. Renaming one makes previously saved values
     * unreachable.
     */
    private static final String PREFERENCES_NAME = "shared_preferences_storage";
    private static final String CENTER_KEY = "center_key";
    private static final String TECHNICAL_KEY = "technical_key";
    private static final String USER_KEY = "user_key";
    private static final String DATA_FROM_ASSETS_HANDLED_KEY = "data_from_assets_handled_key";
    private static final String CAR_LOCATION_NOTE_KEY = "car_location_note_key";
    private static final String MY_USED_DEALS_SETTINGS = "bused_deal_settings_key";
    private static final String HOME_CURRENT_POS = "home_current_pos";
    private static final String MAP_LAST_UPDATE = "map_last_update";
    private static final String GEOFENCE_LAST_NOTIF = "geofence_last_notif";
    private static final String LAST_UPDATE = "last_update";

    // Key pour les enseignes favorites
    private static final String FAVORITE_SHOPS_SETTINGS = "shops_settings_key";

    // Key pour les parcours personnalisées
    private static final String CUSTOM_COURSE_SHOPS_SETTINGS = "custom_course_shop_settings_key";
    private static final String CUSTOM_COURSE_DEALS_SETTINGS = "custom_course_deals_settings_key";
    private static final String CUSTOM_COURSE_CATALOGS_SETTINGS = "custom_course_catalogs_settings_key";

    /**
     * @return true si les données initiales ont été chargées
     */
    static boolean areDataFromAssetsHandled() {
        return App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(DATA_FROM_ASSETS_HANDLED_KEY, false);
    }

    /**
     * Permet de mettre à jour la valeur du flag indiquant que les données initiales ont été chargées
     */
    static void setDataFromAssetsHandled()
    {
        // commit() writes synchronously on the calling thread, and its boolean result is ignored.
        App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(DATA_FROM_ASSETS_HANDLED_KEY, true).commit();
    }


    /**
     * @return la technical configuration
     */
    public static TechnicalConf getTechnicalConf()
    {
        // This never returns null. A missing or empty value gives a fresh default TechnicalConf.
        String json = App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(TECHNICAL_KEY, "");
        if (json != null && !json.equals(""))
        {
            return new Gson().fromJson(json, TechnicalConf.class);
        }
        return new TechnicalConf();
    }

    /**
     * Permet de mettre à jour la technical configuration
     */
    static void setTechnicalConf(TechnicalConf technicalConf)
    {
        App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(TECHNICAL_KEY, new Gson().toJson(technicalConf, TechnicalConf.class)).commit();
    }

    /**
     * @return le center chargé en mémoire
     */
    public static Center getCenter()
    {
        // With no stored center, the empty string reaches Gson, which yields null for empty input.
        // Callers must handle a null center.
        String json = App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(CENTER_KEY, "");
        if (json != null)
        {
            return new Gson().fromJson(json, Center.class);
        }
        return null;
    }

    /**
     * Permet de mettre à jour le center chargé en mémoire
     */
    static void setCenter(Center center)
    {
        App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(CENTER_KEY, new Gson().toJson(center, Center.class)).commit();
    }


    public static void propageForBeacons()
    {
        RSiBeaconKlepierreSharedArea beaconDB = null;
        if (App.getBeaconManager() != null) {
            // Runs only when a beacon manager exists. Errors from the update are logged so that a
            // favorites write never fails because of beacons.
            beaconDB = (RSiBeaconKlepierreSharedArea) App.getBeaconManager().getSharedAreaDatasource();
        }
        if (beaconDB != null) {
            try {
                beaconDB.updateCampaignListFromUserContext();
            } catch (Exception e) {
                Timber.e(e, "Erreur updateCampaignListFromUserContext");
            }

        }

    }

    /**
     * The event is posted before the lists are cleared. Clearing favorites triggers the beacon
     * refresh, and clearing the course posts CustomCourseUpdated.
     */
    public static void disconnectUser(boolean sync) {

        BusProvider.getInstance().post(new Event.UserDisconnectEvent(sync));

        // On efface aussi toutes les préférences car autrement les enseignes et pubs
        // basées sur des préférences vont quand même s'afficher
        updateFavoriteShopsBrands(new ArrayList<Integer>());
        updateCustomCourse(new ArrayList<Integer>(), new ArrayList<Integer>(), new ArrayList<Integer>());
    }

    public static String getCarLocationNote()
    {
        return App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(CAR_LOCATION_NOTE_KEY, "");
    }

    public static void setCarLocationNote(String note)
    {
        App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(CAR_LOCATION_NOTE_KEY, note).commit();
    }

    /**
     * Permet de récupérer les coordonnées des positions de la home screen
     */
    public static int[] getCurrentPos() {
        int[] currentPos = null;
        SharedPreferences preferences = App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        try
        {
            currentPos = (int[]) ObjectSerializer.deserialize(preferences.getString(HOME_CURRENT_POS, ObjectSerializer.serialize(new int[4])));
        }
        catch ( Exception e)
        {
            Timber.e(e, "getUsedDealsSettings error");
        }

        // Any result that is not five ints becomes five zeros. This includes the four-element
        // default used when the key is absent and a failed deserialize. For example, a missing key
        // yields {0,0,0,0,0}.
        if (currentPos == null)
        {
            currentPos = new int[5];
        }
        else if(currentPos.length != 5)
        {
            currentPos = new int[5];
        }

        return currentPos;
    }

    /**
     * Permet de stocker les positions de la home screen
     */
    public static void setCurrentPos(int[] currentPos)
    {
        // Arrays of any other length are rejected without writing, so the stored value keeps five
        // entries.
        if (currentPos.length != 5) {
            Timber.e("Invalid POS size = " + currentPos.length + " <> 5");
            return;
        }
        try {

            App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(HOME_CURRENT_POS, ObjectSerializer.serialize(currentPos)).commit();
        }catch (Exception e) {
            Log.w(TAG,"setCurrentPos error", e);
            // On a serialize failure the key is removed, and the next read returns five zeros.
            App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(HOME_CURRENT_POS).commit();
        }
    }

    public static void resetCurrentPos() {
        int[] currentPos = {0,0,0,0,0};
        setCurrentPos(currentPos);
    }


    /**
     * Permet de récupérer les ids des bons plans utilisés
     */
    public static ArrayList<Integer> getUsedDealsSettings()
    {
        ArrayList<Integer> usedDeals = new ArrayList<>();

        SharedPreferences prefs = App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        try
        {
            // On any deserialize failure the empty list created above is returned.
            usedDeals = (ArrayList<Integer>)ObjectSerializer.deserialize(prefs.getString(MY_USED_DEALS_SETTINGS, ObjectSerializer.serialize(new ArrayList<Integer>())));
        }
        catch (Exception e)
        {
            Timber.e(e, "getUsedDealsSettings error");
        }

        return usedDeals;
    }


    /**
     * Permet d'enregistrer la liste des ids de bons plans utilisés
     */
    public static void setUsedDealsSettings(ArrayList<Integer> usedDeals)
    {
        try
        {
            App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(MY_USED_DEALS_SETTINGS, ObjectSerializer.serialize(usedDeals)).commit();
        }
        catch (IOException e)
        {
            Timber.e(e, "setUsedDealsSettings error");
        }
    }

    /**
     * Permet d'ajouter une enseigne à ma sélection
     * @param autoFavorize : ajouter automatiquement l'enseigne dans mes favoris
     *
     * @return true si l'enseigne a été ajoutée dans mon parcours en tenant compte du param autoFavorize
     */
    public static boolean addShopToPreference(ShopLight shop, boolean autoFavorize) {
        boolean changed = false;
        if(shop == null) {
            return changed;
        }
        // Re-saving this list also drops course shops that no longer load.
        ArrayList<Integer> shopIds = getCustomCourseShopsAsArrayOfIds();
        if (!shopIds.contains(shop.getId())) {
            changed = true;
            shopIds.add(shop.getId());
            SharedPreferencesStorage.updateCustomCourse(shopIds, null, null);
        }
        if ( autoFavorize ) {
            // The non-short-circuit | ensures addShopToFavorites always runs, even after the
            // course has already changed. With || the favorite step would be skipped whenever the
            // shop was newly added.
            changed = changed | addShopToFavorites(shop);
        }
        return changed;
    }

    /**
     * Permet de enlever une enseigne de à ma sélection
     * @param autoUnFavorize : retrait automatiquement l'enseigne de mes favoris
     *
     * @return true si l'enseigne a été supprimé dans mon parcours en tenant compte du param autoUnFavorize
     */
    public static boolean removeShopFromPreference(ShopLight shop, boolean autoUnFavorize) {
        boolean changed = false;
        if(shop == null) {
            return changed;
        }
        ArrayList<Integer> shopIds = getCustomCourseShopsAsArrayOfIds();
        if (shopIds.contains(shop.getId())) {
            changed = true;
            // Boxing to Integer selects remove(Object), so the id value is removed. Passing a
            // plain int would select remove(int) and remove by index instead.
            shopIds.remove(new Integer(shop.getId()));
            SharedPreferencesStorage.updateCustomCourse(shopIds, null, null);
        }
        if ( autoUnFavorize ) {
            // The non-short-circuit | ensures the favorite removal always runs, even after the
            // course has already changed.
            changed = changed | removeShopFromFavorites(shop);
        }
        return changed;
    }

    /**
     * Permet d'ajouter un bon plan à ma sélection
     * @param addGoodDeal : ajouter automatiquement le bon plan
     * @param autoFavorize : ajouter automatiquement l'enseigne associée au bon plan dans mes favoris
     * @param autoAddShopToCustomCourse : ajouter automatiquement l'enseigne associée au bon plan dans ma sélection
     *
     * @return true si le bon plan a été ajouté dans mon parcours en tenant compte des params autoFavorize et autoAddShopToCustomCourse
     */
    public static boolean addGoodDealToPreference(GoodDealDetailed goodDeal, boolean addGoodDeal, boolean autoFavorize, boolean autoAddShopToCustomCourse) {
        boolean changed = false;
        if(goodDeal == null) {
            return changed;
        }
        // Even when addGoodDeal is false, the bounded shops can still be added to the course or to
        // favorites.
        if ( addGoodDeal ) {
            if ( addGoodDealToCustomCourse(goodDeal)) {
                changed = true;
            }
        }

        // The same bounded shop ids feed both the course step and the favorites step.
        List<Integer> boundedShops = Arrays.asList( goodDeal.getBoundedShopIdsArray() );

        if ( autoAddShopToCustomCourse ) {
            if ( addShopsToCustomCourse(boundedShops) ){
                changed = true;
            }
        }

        if (autoFavorize ) {
            if ( addShopsToFavorites(boundedShops)) {
                changed = true;
            }
        }
        return changed;
    }


    /**
     * Permet d'ajouter un bon plan à ma sélection
     *
     * @return true si le bon plan a été ajouté dans mon parcours
     */
    private static boolean addGoodDealToCustomCourse(GoodDealDetailed goodDealDetailed)
    {
        ArrayList<Integer> dealIds = getCustomCourseDealsAsArrayOfIds();
        if (!dealIds.contains(goodDealDetailed.getId()))
        {
            // Ajouter l'id du bon plan
            dealIds.add(goodDealDetailed.getId());
            SharedPreferencesStorage.updateCustomCourse(null, dealIds, null);
            return true;
        }
        return false;
    }

    /**
     * Permet d'enlever un bon plan de ma sélection
     * @param autoFavorize : enlever automatiquement l'enseigne associée au bon plan de mes favoris
     * @param autoRemoveShopFromCustomCourse : enlever automatiquement l'enseigne associée au bon plan dans ma sélection
     *
     * @return true si le bon plan a été supprimé dans mon parcours en tenant compte des params autoFavorize et autoRemoveShopFromCustomCourse
     */
    public static boolean removeGoodDealFromPreference(GoodDealDetailed deal, boolean autoremove, boolean autoFavorize, boolean autoRemoveShopFromCustomCourse) {
        boolean changed = false;
        if(deal == null) {
            return changed;
        }
        if ( autoremove ) {
            // skipUpdate is false, so the deal removal is saved before the shop steps run.
            if ( removeGoodDealFromCustomCourse(deal.getId(), getCustomCourseDealsAsArrayOfIds(), false)) {
                changed = true;
            }
        }

        List<Integer> boundedShops = Arrays.asList( deal.getBoundedShopIdsArray() );

        if ( autoRemoveShopFromCustomCourse ) {
            if ( removeShopsFromCustomCourse(boundedShops)) {
                changed = true;
            }
        }

        if (autoFavorize ) {
            if ( removeShopsFromFavorites(boundedShops) ) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Permet d'enlever des bons plans de ma sélection
     *
     * @return true si un des bons plans a été supprimé dans mon parcours, sinon false
     */
    public static boolean removeGoodDealsFromCustomCourse(ArrayList<Integer> dealIds) {
        boolean changed = false;
        ArrayList<Integer> cDealIds = getCustomCourseDealsAsArrayOfIds();

        // The ids are removed from one loaded list with skipUpdate set, so the store is written at
        // most once, however many ids are passed.
        for(Integer dealId : dealIds) {
            if ( removeGoodDealFromCustomCourse(dealId, cDealIds, true)) {
                changed = true;
            }
        }

        if ( changed ) {
            SharedPreferencesStorage.updateCustomCourse(null, cDealIds, null);
        }
        return changed;
    }


    /**
     * Permet d'enlever un bon plan à ma sélection
     *
     * @param dealId           : l'id du bon plan à enlever
     * @param customDealIds    : les bons plans de ma sélection
     * @param skipUpdate       : Si true n'enregistrera pas les bons plans dans les préférences après la suppression du bon plan
     * @return true si le bon plan a été supprimé
     */
    private static boolean removeGoodDealFromCustomCourse(Integer dealId, ArrayList<Integer> customDealIds, boolean skipUpdate)
    {
        if (customDealIds.contains(dealId))
        {
            // dealId is an Integer, so this is remove(Object) and removes the value, not an index.
            customDealIds.remove(dealId);
            if(!skipUpdate) {
                SharedPreferencesStorage.updateCustomCourse(null, customDealIds, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Permet d'ajouter les enseignes associées à un actu/event à ma sélection et/ou à mes favoris
     * @param autoFavorize : ajouter automatiquement l'enseigne associée à l'actu dans mes favoris
     * @param autoAddShopToCustomCourse : ajouter automatiquement l'enseigne associée à l'actu dans ma sélection
     *
     * @return true si une enseigne a été ajoutée en tenant compte des params autoFavorize et autoAddShopToCustomCourse
     */
    public static boolean addNewsToPreference(NewsDetailed newsDetailed, boolean autoFavorize, boolean autoAddShopToCustomCourse) {
        boolean changed = false;
        if(newsDetailed == null) {
            return false;
        }

        List<Integer> boundedShops = Arrays.asList( newsDetailed.getBoundedShopIdsArray() );

        if ( autoAddShopToCustomCourse ) {
            if ( addShopsToCustomCourse(boundedShops) ){
                changed = true;
            }
        }

        if (autoFavorize ) {
            if ( addShopsToFavorites(boundedShops)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Permet d'enlever les enseignes associées à un actu/event de ma sélection et/ou de mes favoris
     * @param autoUnFavorize : enlever automatiquement l'enseigne associée à l'actu de mes favoris
     * @param autoRemoveShopFromCustomCourse : enlever automatiquement l'enseigne associée à l'actu dans ma sélection
     *
     * @return true si une enseigne a été supprimée en tenant compte des params autoUnFavorize et autoRemoveShopFromCustomCourse
     */
    public static boolean removeNewsFromPreference(NewsDetailed deal, boolean autoUnFavorize, boolean autoRemoveShopFromCustomCourse) {
        boolean changed = false;
        if(deal == null) {
            return changed;
        }

        List<Integer> boundedShops = Arrays.asList( deal.getBoundedShopIdsArray() );

        if ( autoRemoveShopFromCustomCourse ) {
            if ( removeShopsFromCustomCourse(boundedShops)) {
                changed = true;
            }
        }

        if (autoUnFavorize ) {
            if ( removeShopsFromFavorites(boundedShops) ) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Permet d'ajouter un catalog à ma sélection
     * @param autoFavorize : ajouter automatiquement l'enseigne associée au catalog dans mes favoris
     * @param autoAddShopToCustomCourse : ajouter automatiquement l'enseigne associée au catalog dans ma sélection
     *
     * @return true si le catalog a été ajouté dans mon parcours en tenant compte des params autoFavorize et autoAddShopToCustomCourse
     */
    public static boolean addCatalogToPreference(CatalogDetailed catalog, boolean addCatalog, boolean autoFavorize, boolean autoAddShopToCustomCourse) {
        boolean changed = false;
        if(catalog == null) {
            return changed;
        }
        // Even when addCatalog is false, the bounded shops can still be added to the course or to
        // favorites.
        if ( addCatalog ) {
            if ( addCatalogToCustomCourse(catalog)) {
                changed = true;
            }
        }

        List<Integer> boundedShops = Arrays.asList( catalog.getBoundedShopIdsArray() );

        if ( autoAddShopToCustomCourse ) {
            if ( addShopsToCustomCourse(boundedShops) ){
                changed = true;
            }
        }

        if (autoFavorize ) {
            if ( addShopsToFavorites(boundedShops)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Permet d'ajouter un catalog à ma sélection
     *
     * @return true si le catalog a été ajouté dans mon parcours
     */
    private static boolean addCatalogToCustomCourse(CatalogDetailed catalog)
    {
        ArrayList<Integer> catalogIds = getCustomCourseCatalogsAsArrayOfIds();
        if (!catalogIds.contains(catalog.getId()))
        {
            // Ajouter l'id du catalogue
            catalogIds.add(catalog.getId());
            SharedPreferencesStorage.updateCustomCourse(null, null, catalogIds);
            return true;
        }
        return false;
    }

    /**
     * Permet d'enlever un catalog de ma sélection
     * @param autoUnFavorize : enlever automatiquement l'enseigne associée au catalog de mes favoris
     * @param autoRemoveShopFromCustomCourse : enlever automatiquement l'enseigne associée au catalog dans ma sélection
     *
     * @return true si le catalog a été supprimé dans mon parcours en tenant compte des params autoUnFavorize et autoRemoveShopFromCustomCourse
     */
    public static boolean removeCatalogFromPreference(CatalogDetailed catalog, boolean autoremove, boolean autoUnFavorize, boolean autoRemoveShopFromCustomCourse) {
        boolean changed = false;
        if(catalog == null) {
            return changed;
        }
        if ( autoremove ) {
            // skipUpdate is false, so the catalog removal is saved before the shop steps run.
            if ( removeCatalogFromCustomCourse(catalog.getId(), getCustomCourseCatalogsAsArrayOfIds(), false)) {
                changed = true;
            }
        }

        List<Integer> boundedShops = Arrays.asList( catalog.getBoundedShopIdsArray() );

        if ( autoRemoveShopFromCustomCourse ) {
            if ( removeShopsFromCustomCourse(boundedShops)) {
                changed = true;
            }
        }

        if (autoUnFavorize ) {
            if ( removeShopsFromFavorites(boundedShops) ) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Permet d'enlever des catalogs de ma sélection
     *
     * @return true si un des catalogs a été supprimé dans mon parcours, sinon false
     */
    public static boolean removeCatalogsFromCustomCourse(ArrayList<Integer> catalogIds) {
        boolean changed = false;
        ArrayList<Integer> cCatalogIds = getCustomCourseCatalogsAsArrayOfIds();

        // The ids are removed from one loaded list with skipUpdate set, so the store is written at
        // most once.
        for(Integer catalogId : catalogIds) {
            if ( removeCatalogFromCustomCourse(catalogId, cCatalogIds, true)) {
                changed = true;
            }
        }

        if ( changed ) {
            SharedPreferencesStorage.updateCustomCourse(null, null, cCatalogIds);
        }
        return changed;
    }


    /**
     * Permet d'enlever un catalogue à ma sélection
     *
     * @param catalogId           : l'id du catalogue à enlever
     * @param customCatalogIds    : les catalogues de ma sélection
     * @param skipUpdate       : Si true n'enregistrera pas les catalogues dans les préférences après la suppression du catalogue
     * @return true si le catalogue a été supprimé
     */
    private static boolean removeCatalogFromCustomCourse(Integer catalogId, ArrayList<Integer> customCatalogIds, boolean skipUpdate)
    {
        if (customCatalogIds.contains(catalogId))
        {
            customCatalogIds.remove(catalogId);
            if(!skipUpdate) {
                SharedPreferencesStorage.updateCustomCourse(null, null, customCatalogIds);
            }
            return true;
        }
        return false;
    }


    /**
     * Permet d'ajouter des enseignes à ma sélection
     *
     * @return true si au moins une enseigne a été ajoutée, sinon false
     */
    private static boolean addShopsToCustomCourse(List<Integer> shopsIds)
    {
        ArrayList<Integer> cshopIds = getCustomCourseShopsAsArrayOfIds();
        // When every id is already present, nothing is written and the method returns false. An
        // empty input list also ends here, since containsAll of an empty list is true.
        if(!cshopIds.containsAll(shopsIds))
        {
            for(Integer shopId : shopsIds)
            {
                if ( !cshopIds.contains(shopId)) {
                    // Ajouter l'id de l'enseigne à l'ensemble des enseignes en préférences
                    cshopIds.add(shopId);
                }
            }
            SharedPreferencesStorage.updateCustomCourse(cshopIds, null, null);
            return true;
        }
        return false;
    }

    /**
     * Permet d'enlever des enseignes à ma sélection
     *
     * @return true si au moins une enseigne a été enlevée, sinon false
     */
    public static boolean removeShopsFromCustomCourse(List<Integer> shopsIds)
    {
        boolean changed = false;
        ArrayList<Integer> cshopIds =getCustomCourseShopsAsArrayOfIds();
        for(Integer shopId : shopsIds)
        {
            if ( cshopIds.contains(shopId)) {
                changed = true;
                // shopId is an Integer, so remove(Object) removes the value rather than an index.
                cshopIds.remove(shopId);
            }
        }
        if ( changed ) {
            SharedPreferencesStorage.updateCustomCourse(cshopIds, null, null);
        }
        return changed;
    }

    /**
     * Permet d'ajouter une liste d'enseigne à mes favoris
     *
     * @return true si au moins une enseigne a été ajoutée, sinon false
     */
    private static boolean addShopsToFavorites(List<Integer> shopsIds) {
        // The favorites are read once, then each shop is added with skipUpdate set. Only one write
        // happens at the end, and only if something changed.
        ArrayList<Integer> favShopIds = getFavoriteShopsAsArrayOfBrandsIds();
        boolean changed = false;
        for(Integer shopId : shopsIds)
        {
            // loadShopLight may return null for an unknown id. addShopToFavorites treats that as
            // no change.
            if ( addShopToFavorites(DataHandler.getInstance().loadShopLight(shopId.intValue()), favShopIds,true) ) {
                changed = true;
            }
        }
        if ( changed ) {
            SharedPreferencesStorage.updateFavoriteShopsBrands(favShopIds);
        }
        return changed;
    }


    /**
     * Permet d'enlever une liste d'enseigne à mes favoris
     *
     * @return true si au moins une enseigne a été enlevée, sinon false
     */
    private static boolean removeShopsFromFavorites(List<Integer> shopsIds) {
        // The favorites are read once and written once at the end, and only if at least one brand
        // was removed.
        ArrayList<Integer> favShopIds = getFavoriteShopsAsArrayOfBrandsIds();
        boolean changed = false;
        for(Integer shopId : shopsIds)
        {
            if ( removeShopFromFavorites(DataHandler.getInstance().loadShopLight(shopId.intValue()), favShopIds,true) ) {
                changed = true;
            }
        }
        if ( changed ) {
            SharedPreferencesStorage.updateFavoriteShopsBrands(favShopIds);
        }
        return changed;
    }
    /**
     * Permet d'ajouter une enseigne à mes favoris
     */
    private static boolean addShopToFavorites(ShopLight shop) {
        return addShopToFavorites(shop, getFavoriteShopsAsArrayOfBrandsIds(), false);
    }

    /**
     * Permet d'ajouter une enseigne à mes favoris
     *
     * @param shop : l'enseigne à ajouter
     * @param skipUpdate : Si true n'enregistrera pas l'enseigne dans les préférences
     * @return true si l'enseigne a été ajoutée, sinon false
     */
    private static boolean addShopToFavorites(ShopLight shop, ArrayList<Integer> favBrandIds, boolean skipUpdate)
    {
        if(shop!=null)
        {
            Integer[] boundedBrandIds = shop.getBoundedFavoritesIdsArray();
            if(boundedBrandIds!=null)
            {
                List<Integer> myBoundedBrandIds = Arrays.asList(boundedBrandIds);
                if (!favBrandIds.containsAll(myBoundedBrandIds))
                {
                    boolean result = false;
                    for (Integer boundedBrandId : myBoundedBrandIds)
                    {
                        if (!favBrandIds.contains(boundedBrandId))
                        {
                            favBrandIds.add(boundedBrandId);
                            result=true;
                        }
                    }
                    if(result)
                    {
                        if(!skipUpdate) {
                            SharedPreferencesStorage.updateFavoriteShopsBrands(favBrandIds);
                        }

                        return true;

                    }
                }
            }
        }
        return false;
    }

    /**
     * Permet d'enlever une enseigne de mes favoris
     *
     * @param shop : l'enseigne à enlever
     *
     * @return true si l'enseigne a été supprimée, sinon false
     */
    private static boolean removeShopFromFavorites(ShopLight shop) {
        return removeShopFromFavorites(shop, getFavoriteShopsAsArrayOfBrandsIds(), false);
    }

    /**
     * Permet d'enlever une enseigne de mes favoris
     *
     * @param shop : l'enseigne à enlever
     *  @param favBrandIds : les enseignes favorites
     * @param skipUpdate : Si true n'enregistrera pas les enseignes dans les préférences
     *
     * @return true si l'enseigne a été supprimée, sinon false
     */
    private static boolean removeShopFromFavorites(ShopLight shop, ArrayList<Integer> favBrandIds, boolean skipUpdate)
    {
        if (shop == null) return false;

        Integer[] boundedBrandIds = shop.getBoundedFavoritesIdsArray();
        if(boundedBrandIds != null)
        {
            boolean result = false;
            for (Integer boundedBrandId : Arrays.asList(boundedBrandIds))
            {
                if(favBrandIds.contains(boundedBrandId))
                {
                    // boundedBrandId is an Integer, so this removes the value, not an index.
                    favBrandIds.remove(boundedBrandId);
                    result=true;
                }
            }

            if(result)
            {
                // Enregistrer la liste des enseignes préférées
                if(!skipUpdate)
                {
                    SharedPreferencesStorage.updateFavoriteShopsBrands(favBrandIds);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * @return la liste des catalogues ajoutés dans ma sélection
     */
    public static ArrayList<Integer> getCustomCourseCatalogsAsArrayOfIds()
    {
        // The result holds only ids whose catalog still loads, in reverse of the stored order.
        // Saving a list built from it also drops unloadable ids from storage.
        ArrayList<Integer> catalogsIds = new ArrayList<>();
        ArrayList<CatalogLight> catalogsLight = new ArrayList<>();
        getCustomCourseCatalogs(catalogsLight);
        for( CatalogLight catalog : catalogsLight )
        {
            catalogsIds.add(catalog.getId());
        }
        return catalogsIds;
    }


    /**
     * Permet de remplir la liste des catalogues ajoutés dans ma sélection
     * @param customCatalogs
     * @return true si au moins un catalogue enregistré n'a pas pu être chargé, sinon false
     */
    public static boolean getCustomCourseCatalogs(List<CatalogLight> customCatalogs)
    {
        boolean needToUpdatePreferences = false;

        try
        {
            SharedPreferences prefs = App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            ArrayList<Integer> catalogIds = (ArrayList<Integer>)ObjectSerializer.deserialize(prefs.getString(CUSTOM_COURSE_CATALOGS_SETTINGS, ObjectSerializer.serialize(new ArrayList<Integer>())));
            if(catalogIds != null)
            {
                for(int i = catalogIds.size()-1; i >= 0 ; i--)
                {
                    Integer catalogId =  catalogIds.get(i);
                    CatalogLight catalog = DataHandler.getInstance().loadCatalogLight( catalogId );

                    if ( catalog != null ) {
                        customCatalogs.add(catalog);
                    }
                    else {
                        needToUpdatePreferences = true;
                        // Iterating from the end lets remove(i) drop an entry by index without
                        // shifting the entries still to visit. The pruned list is not written back
                        // here. A true return tells the caller that the stored list still holds
                        // ids that could not be loaded.
                        catalogIds.remove(i);
                    }

                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return needToUpdatePreferences;
    }

    /**
     * @return la liste des bon plans ajoutés dans ma sélection
     */
    public static ArrayList<Integer> getCustomCourseDealsAsArrayOfIds()
    {
        // The result holds only ids whose deal still loads, in reverse of the stored order. Saving
        // a list built from it also drops unloadable ids from storage.
        ArrayList<Integer> goodDealIds = new ArrayList<>();
        ArrayList<GoodDealLight> goodDealsLight = new ArrayList<>();
        getCustomCourseDeals(goodDealsLight);
        for( GoodDealLight deal : goodDealsLight )
        {
            goodDealIds.add(deal.getId());
        }
        return goodDealIds;
    }

    /**
     * Permet de remplir la liste des bons plans ajoutés dans ma sélection
     *
     * @param customDeals
     * @return true si au moins un bon plan enregistré n'a pas pu être chargé, sinon false
     */
    public static boolean getCustomCourseDeals(List<GoodDealLight> customDeals)
    {
        boolean needToUpdatePrefs = false;

        try
        {
            SharedPreferences prefs = App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            ArrayList<Integer> dealIds = (ArrayList<Integer>)ObjectSerializer.deserialize(prefs.getString(CUSTOM_COURSE_DEALS_SETTINGS, ObjectSerializer.serialize(new ArrayList<Integer>())));
            if(dealIds != null)
            {
                for(int i = dealIds.size()-1; i >= 0 ; i--)
                {
                    Integer dealId =  dealIds.get(i);
                    GoodDealLight deal = DataHandler.getInstance().loadGoodDealLight( dealId );

                    if ( deal != null ) {
                        customDeals.add(deal);
                    }
                    else {
                        needToUpdatePrefs = true;
                        // Reverse iteration keeps remove(i) from shifting the unvisited indices.
                        // The pruned list is not saved here; the return value signals that stored
                        // ids are stale.
                        dealIds.remove(i);
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return needToUpdatePrefs;
    }

    /**
     * @return la liste des enseignes ajoutées dans ma sélection
     */
    public static ArrayList<Integer> getCustomCourseShopsAsArrayOfIds()
    {
        // The result holds only ids whose shop still loads, in reverse of the stored order,
        // because getCustomCourseShops walks the list backwards. Callers that add or remove an id
        // and save this list also drop unloadable ids from storage.
        ArrayList<Integer> shopsIds = new ArrayList<>();
        ArrayList<ShopLight> shopsLight = new ArrayList<>();
        getCustomCourseShops(shopsLight);
        for( ShopLight shop : shopsLight )
        {
            shopsIds.add(shop.getId());
        }
        return shopsIds;
    }

    /**
     * Permet de remplir la liste d'enseignes ajoutées dans ma sélection
     *
     * @param customShops
     * @return true si au moins une enseigne enregistrée n'a pas pu être chargée, sinon false
     */
    public static boolean getCustomCourseShops(List<ShopLight> customShops)
    {
        boolean needToUpdatePrefs = false;

        try
        {
            SharedPreferences prefs = App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            ArrayList<Integer> shopIds = (ArrayList<Integer>)ObjectSerializer.deserialize(prefs.getString(CUSTOM_COURSE_SHOPS_SETTINGS, ObjectSerializer.serialize(new ArrayList<Integer>())));
            if(shopIds != null)
            {
                for(int i = shopIds.size()-1; i >= 0 ; i--)
                {
                    Integer shopId =  shopIds.get(i);
                    ShopLight sl = DataHandler.getInstance().loadShopLight( shopId );

                    if ( sl != null ) {
                        customShops.add(sl);
                    }
                    else  {
                        needToUpdatePrefs = true;
                        // Reverse iteration keeps remove(i) from shifting the unvisited indices.
                        // The pruned list is not saved here; the return value signals that stored
                        // ids are stale.
                        shopIds.remove(i);
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return needToUpdatePrefs;
    }

    /**
     * @return la liste des enseignes favorites sous forme d'ids
     */
    public static ArrayList<Integer> getFavoriteShopsAsArrayOfBrandsIds() {
        SharedPreferences prefs = App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        ArrayList<Integer> brandIds = null;
        try
        {
            brandIds = (ArrayList<Integer>)ObjectSerializer.deserialize(prefs.getString(FAVORITE_SHOPS_SETTINGS, ObjectSerializer.serialize(new ArrayList<Integer>())));
        }
        catch(Exception e)
        {
            Timber.e(e, "Error getFavoriteShopsAsArrayOfBrandsIds");
            // On any read failure the caller gets an empty list instead of an exception.
            brandIds = new ArrayList<Integer>();
        }
        return brandIds;
    }

    /**
     * Permet de remplir la liste d'enseignes ajoutées dans mes favoris
     *
     * @param favoriteShops
     * @param brandIds
     * @return true si les enseignes d'au moins une marque n'ont pas pu être chargées, sinon false
     */
    public static boolean getFavoriteShops(List<ShopLight> favoriteShops, List<Integer> brandIds)
    {
        boolean missingShops = false;

        try
        {
            SharedPreferences prefs = App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

            if(brandIds != null)
            {
                for(int i = 0; i < brandIds.size() ; i++)
                {
                    Integer brandId = brandIds.get(i);
                    List<ShopLight> shops = DataHandler.getInstance().loadShopsList(DataHandler.ShopsListType.FOR_FAVORITE, String.valueOf(brandId));
                    if ( shops != null) {
                        for ( ShopLight sl : shops ) {
                            favoriteShops.add(sl);
                        }
                    }
                    else  {
                        missingShops = true;
                    }
                }
            }
        }
        catch(Exception e)
        {
            Timber.e(e, "Error getFavoriteShops");
        }

        return missingShops;
    }

    public static int getPreferencesCustomCourseSize()
    {
        // Counts only entries that still load, since the AsArrayOfIds helpers drop stale ids.
        List<Integer> shopIds = SharedPreferencesStorage.getCustomCourseShopsAsArrayOfIds();
        List<Integer> dealIds = SharedPreferencesStorage.getCustomCourseDealsAsArrayOfIds();
        List<Integer> catIds = SharedPreferencesStorage.getCustomCourseCatalogsAsArrayOfIds();
        return shopIds.size()+dealIds.size()+catIds.size();
    }

    /**
     * Permet de charger la liste des enseignes favorites
     * @param shopIds
     */
    public static void loadFavoriteShopsBrands(ArrayList<Integer> shopIds)
    {
        try
        {
            SharedPreferences prefs = App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            ArrayList<Integer> cShopIds = (ArrayList<Integer>)ObjectSerializer.deserialize(prefs.getString(FAVORITE_SHOPS_SETTINGS, ObjectSerializer.serialize(new ArrayList<Integer>())));

            if((cShopIds != null))
            {
                for(int i = 0; i < cShopIds.size() ; i++)
                {
                    Integer shopId = cShopIds.get(i);
                    // Merges into the caller's list without duplicates. A null list throws inside
                    // the try and is only logged.
                    if(!shopIds.contains(shopId))
                    {
                        shopIds.add(shopId);
                    }
                }
            }
        }
        catch(Exception e)
        {
            Timber.w(e, "Error loadFavoriteShopsBrands");
        }
    }

    /**
     * Permet de mettre à jour la liste des enseignes favorites
     * @param shopIds
     */
    public static void updateFavoriteShopsBrands(ArrayList<Integer> shopIds) {

        if ((shopIds != null)) {
            if ( shopIds.size() > 0 ) {
                try {
                    SharedPreferences prefs = App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    prefs.edit().putString(FAVORITE_SHOPS_SETTINGS, ObjectSerializer.serialize(shopIds)).commit();
                }
                catch (Exception e){
                    Log.w("PREF", "Error save shopIds", e);
                    // On a serialize failure the key is removed rather than keeping the previous
                    // favorites.
                    App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(FAVORITE_SHOPS_SETTINGS).commit();
                }
            }
            else {
                App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(FAVORITE_SHOPS_SETTINGS).commit();
            }
        }
        // Runs after every favorites write so that beacon campaigns follow the new favorites.
        propageForBeacons();
    }

    /**
     * Permet de charger la sélection construite par l'utilisateur
     * @param shopIds
     * @param dealIds
     * @param catalogIds
     */
    public static void loadCustomCourse(ArrayList<Integer> shopIds, ArrayList<Integer> dealIds, ArrayList<Integer> catalogIds)
    {
        SharedPreferences prefs = App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        ArrayList<Integer> cIds;

        try {
           cIds = (ArrayList<Integer>)ObjectSerializer.deserialize(prefs.getString(CUSTOM_COURSE_SHOPS_SETTINGS, ObjectSerializer.serialize(new ArrayList<Integer>())));

            if((cIds != null)) {
                for(int i = 0; i < cIds.size() ; i++){
                    Integer id = cIds.get(i);
                    if(!shopIds.contains(id)) {
                        shopIds.add(id);
                    }
                }
            }
        }
        catch(Exception e) {
            Timber.w(e, "Error loadFavoriteShopsBrands");
        }

        try
        {
            cIds = (ArrayList<Integer>)ObjectSerializer.deserialize(prefs.getString(CUSTOM_COURSE_DEALS_SETTINGS, ObjectSerializer.serialize(new ArrayList<Integer>())));
            if((cIds != null))
            {
                for(int i = 0; i < cIds.size() ; i++)
                {
                    Integer id = cIds.get(i);
                    if(!dealIds.contains(id))
                    {
                        dealIds.add(id);
                    }
                }
            }
        }
        catch(Exception e)
        {
            Timber.w(e, "Error loadFavoriteShopsBrands");
        }

        try
        {
            cIds = (ArrayList<Integer>)ObjectSerializer.deserialize(prefs.getString(CUSTOM_COURSE_CATALOGS_SETTINGS, ObjectSerializer.serialize(new ArrayList<Integer>())));
            if((cIds != null))
            {
                for(int i = 0; i < cIds.size() ; i++)
                {
                    Integer id = cIds.get(i);
                    if(!catalogIds.contains(id))
                    {
                        catalogIds.add(id);
                    }
                }
            }
        }
        catch(Exception e)
        {
            Timber.w(e, "Error loadFavoriteShopsBrands");
        }
    }

    /**
     * Permet de mettre à jour la sélection construite par l'utilisateur
     * @param shopIds
     * @param dealIds
     * @param catalogIds
     */
    public static void updateCustomCourse(ArrayList<Integer> shopIds, ArrayList<Integer> dealIds, ArrayList<Integer> catalogIds)
    {
        // Enseignes
        if((shopIds != null))
        {
            if ( shopIds.size() > 0 ) {
                try
                {
                    SharedPreferences prefs = App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    prefs.edit().putString(CUSTOM_COURSE_SHOPS_SETTINGS, ObjectSerializer.serialize(shopIds)).commit();
                }
                catch(Exception e){
                    Log.w("PREF", "Error save shopIds", e);
                    // On a serialize failure the key is removed, so a stale list is not left in
                    // storage. The next read yields an empty list.
                    App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(CUSTOM_COURSE_SHOPS_SETTINGS).commit();
                }
            }
            else {
                App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(CUSTOM_COURSE_SHOPS_SETTINGS).commit();
            }
        }

        // Bon plans
        if((dealIds != null))
        {
            if ( dealIds.size() > 0 ) {
                try
                {
                    SharedPreferences prefs = App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    prefs.edit().putString(CUSTOM_COURSE_DEALS_SETTINGS, ObjectSerializer.serialize(dealIds)).commit();
                }
                catch(Exception e){
                    Log.w("PREF", "Error save dealIds", e);
                    App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(CUSTOM_COURSE_DEALS_SETTINGS).commit();
                }
            }
            else {
                App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(CUSTOM_COURSE_DEALS_SETTINGS).commit();
            }
        }

        // Catalogues
        if((catalogIds != null))
        {
            if ( catalogIds.size() > 0 ) {
                try
                {
                    SharedPreferences prefs = App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    prefs.edit().putString(CUSTOM_COURSE_CATALOGS_SETTINGS, ObjectSerializer.serialize(catalogIds)).commit();
                }
                catch(Exception e){
                    Log.w("PREF", "Error save catalogIds", e);
                    App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(CUSTOM_COURSE_CATALOGS_SETTINGS).commit();
                }
            }
            else {
                App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(CUSTOM_COURSE_CATALOGS_SETTINGS).commit();
            }
        }

        // On signale la mise à jour de la sélection
        try {
            // A bus failure is only logged, so the lists written above stay saved even if no
            // listener is told.
            BusProvider.getInstance().post(new Event.CustomCourseUpdated());
        }catch (Exception e) {
            Timber.w("Non blocking error", e);
        }
    }

    public static Long getMapLastUpdateDate() {
        // Returns 0 when the map was never updated.
        return App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getLong(MAP_LAST_UPDATE, 0);
    }

    public static void setMapLastUpdateDate(Date date) {
        App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putLong(MAP_LAST_UPDATE,date.getTime()).commit();
    }

    public static Date getLastGeofenceNotifDate() {
        // When the key was never written, this is the epoch, so elapsed-time checks treat the last
        // notification as long past.
        Date result = new Date(App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getLong(GEOFENCE_LAST_NOTIF, 0));

        return result;
    }

    public static void setLastGeofenceNotifDate() {
        App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putLong(GEOFENCE_LAST_NOTIF,new Date().getTime()).commit();
    }

    public static boolean hasGiftCard() {

        // A center without a gift card image URL returns false whatever Config holds. With no
        // center, the result depends only on PRESENT_CARD_URL.
        if (SharedPreferencesStorage.getCenter() != null) {
            if ( SharedPreferencesStorage.getCenter().getGiftCardImageUrl() == null){
                return false;
            }
        }

        if(Config.PRESENT_CARD_URL != null && !Config.PRESENT_CARD_URL.equalsIgnoreCase("")) {
            return true;
        }

        return false;
    }

    /**
     * Permet de mettre à jour la date de dernière mise à jour des données.
     */
    public static void saveLastUpdate() {
        App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putLong(LAST_UPDATE,new Date().getTime()).commit();
    }

    /**
     * Permet de récupérer la dernière mise à jour des données.
     */
    public static Date getLastUpdate() {
        // Returns the epoch when no update has been saved yet.
        Date result = new Date(App.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getLong(LAST_UPDATE, 0));

        return result;
    }
}
