/*
 * Holds the app's configuration as plain fields with built-in defaults, read through getters and
 * changed through setters. Nothing here checks values or ties fields together. Some accessors use
 * names that differ from their fields, for example isMapsEnabled for mapEnabled and
 * shouldSaveLastViewedStore for storeLastViewedStore.
 */
package se.melterel.goloyalcore.utils;

import com.google.android.gms.maps.model.LatLng;

import se.melterel.goloyalcore.R;

public class Properties {

    /**
     * Numeric defaults live in the field initialisers; setters accept any value, including zero or
     * negative ones.
     */
    private float storeDistanceMeters = 500;
    /**
     * Default beacon layout string, handed out unchanged by getBeaconLayout.
     */
    private String beaconLayout = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    private int beaconScanTimeout = 5000;
    private float beaconProximityLimit = 3.0f;
    /**
     * Of the boolean flags, six start true (this one, enableEditEmailAndMobile, favoritesEnabled,
     * cssUppercaseTitles and both store-button flags) and the rest start false.
     */
    private boolean beaconsEnabled = true;
    private boolean notifyAboutCompletedChallenges = false;
    private boolean enableEditEmailAndMobile = true;
    private boolean mapEnabled = false;

    private int gpsUpdateInterval = 2000;
    private int gpsTimeout = 8000;

    /**
     * Defaults to a one-element array holding 1, while storeCategoryIds defaults to null, so
     * callers must handle a missing category filter.
     */
    private int[] storeRegionIds = new int[]{1};
    private int[] storeCategoryIds = null;

    private boolean optInCheckedDefault = false;

    private boolean storeLastViewedStore = false;

    private boolean favoritesEnabled = true;

    /**
     * The stores list and the vouchers each have their own grid flag, both off by default.
     */
    private boolean storesListGridMode = false;
    private boolean vouchersGridMode = false;

    /**
     * Holds a layout resource id rather than a flag; it starts as R.layout.list_item_offers and
     * setOffersListMode can replace it with any other layout id.
     */
    private int offersListMode = R.layout.list_item_offers;
    /**
     * Both offer ordering values start as null until set.
     */
    private String offersOrderBy = null;
    private String offersSort = null;

    /**
     * The zoom starts at 12 and, like the position, is only stored here.
     */
    private float initialMapZoom = 12;
    /**
     * Null until setInitialMapPos is called, so readers get no start position by default.
     */
    private LatLng initialMapPos = null;

    private boolean cssUppercaseTitles = true;

    private boolean storesCountTree = false;

    private boolean showStoreButtonOnVoucher = true;
    private boolean showStoreButtonOnOffer  = true;

    /**
     * Null until set; no value is assumed here.
     */
    private String activationMethod = null;

    private boolean mGoPlay = false;
    private boolean mUseTranslations = false;

    public float getStoreDistanceMeters() {
        return storeDistanceMeters;
    }

    public void setStoreDistanceMeters(float storeDistanceMeters) {
        this.storeDistanceMeters = storeDistanceMeters;
    }

    public String getBeaconLayout() {
        return beaconLayout;
    }

    public void setBeaconLayout(String beaconLayout) {
        this.beaconLayout = beaconLayout;
    }

    public float getBeaconProximityLimit() {
        return beaconProximityLimit;
    }

    public void setBeaconProximityLimit(float beaconProximityLimit) {
        this.beaconProximityLimit = beaconProximityLimit;
    }

    public int getBeaconScanTimeout() {
        return beaconScanTimeout;
    }

    public void setBeaconScanTimeout(int beaconScanTimeout) {
        this.beaconScanTimeout = beaconScanTimeout;
    }

    public boolean isBeaconsEnabled() {
        return beaconsEnabled;
    }

    public void setBeaconsEnabled(boolean beaconsEnabled) {
        this.beaconsEnabled = beaconsEnabled;
    }

    /**
     * Boolean accessor without an is or get prefix; it pairs with
     * setNotifyAboutCompletedChallenges.
     */
    public boolean notifyAboutCompletedChallenges() { return notifyAboutCompletedChallenges; }

    public void setNotifyAboutCompletedChallenges(boolean notifyAboutCompletedChallenges) { this.notifyAboutCompletedChallenges = notifyAboutCompletedChallenges; }

    /**
     * Reads like an action but only returns the stored flag, which starts true.
     */
    public boolean enableEditEmailAndMobile() {
        return enableEditEmailAndMobile;
    }

    public void setEnableEditEmailAndMobile(boolean enableEditEmailAndMobile) {
        this.enableEditEmailAndMobile = enableEditEmailAndMobile;
    }
    public int getGpsUpdateInterval() {
        return gpsUpdateInterval;
    }

    public void setGpsUpdateInterval(int gpsUpdateInterval) { this.gpsUpdateInterval = gpsUpdateInterval; }

    public int getGpsTimeout() {
        return gpsTimeout;
    }

    public void setGpsTimeout(int gpsTimeout) {
        this.gpsTimeout = gpsTimeout;
    }

    public int[] getStoreRegionIds() {
        // Returns the stored array itself, so a caller that changes its elements changes this
        // configuration too; the same holds for getStoreCategoryIds.
        return storeRegionIds;
    }

    public void setStoreRegionIds(int[] storeRegionIds) {
        // Keeps a reference to the caller's array, not a copy.
        this.storeRegionIds = storeRegionIds;
    }

    public int[] getStoreCategoryIds() {
        return storeCategoryIds;
    }

    public void setOffersListMode(int offersListMode) {
        this.offersListMode = offersListMode;
    }

    public int getOffersListMode() {
        return this.offersListMode;
    }

    public void setStoreCategoryIds(int[] storeCategoryIds) {
        this.storeCategoryIds = storeCategoryIds;
    }

    public void setOffersOrderBy(String offersOrderBy) {
        this.offersOrderBy = offersOrderBy;
    }

    public String getOffersOrderBy() { return this.offersOrderBy; }

    public void setOffersSort(String offersSort) {
        this.offersSort=offersSort;
    }

    public String getOffersSort() {
        return this.offersSort;
    }

    public boolean isMapsEnabled() {
        return mapEnabled;
    }

    public void setMapsEnabled(boolean mapEnabled) {
        this.mapEnabled = mapEnabled;
    }

    public boolean isOptInCheckedDefault() {
        return optInCheckedDefault;
    }

    public void setOptInCheckedDefault(boolean optInCheckedDefault) {
        this.optInCheckedDefault = optInCheckedDefault;
    }

    /**
     * Returns storeLastViewedStore, which starts false and is changed through
     * setSaveLastViewedStore.
     */
    public boolean shouldSaveLastViewedStore() {
        return storeLastViewedStore;
    }

    public void setSaveLastViewedStore(boolean storeLastViewedStore) {
        this.storeLastViewedStore = storeLastViewedStore;
    }

    public boolean isFavoritesEnabled() {
        return favoritesEnabled;
    }

    /**
     * The parameter name does not matter; the value simply becomes favoritesEnabled.
     */
    public void setFavoritesEnabled(boolean isChecked) {
        this.favoritesEnabled = isChecked;
    }

    public boolean isStoresListGridMode() {
        return storesListGridMode;
    }

    public void setStoresListGridMode(boolean storesListGridMode) {
        this.storesListGridMode = storesListGridMode;
    }

    public float getInitialMapZoom() {
        return initialMapZoom;
    }

    public void setInitialMapZoom(float initialMapZoom) {
        this.initialMapZoom = initialMapZoom;
    }

    public LatLng getInitialMapPos() {
        return initialMapPos;
    }

    public void setInitialMapPos(LatLng initialMapPos) {
        this.initialMapPos = initialMapPos;
    }

    public boolean isVouchersGridMode() {
        return vouchersGridMode;
    }

    public void setVouchersGridMode(boolean vouchersGridMode) {
        this.vouchersGridMode = vouchersGridMode;
    }

    public boolean isCssUppercaseTitles() {
        return cssUppercaseTitles;
    }

    public void setCssUppercaseTitles(boolean cssUppercaseTitles) {
        this.cssUppercaseTitles = cssUppercaseTitles;
    }

    /**
     * Returns storesCountTree, false unless set.
     */
    public boolean shouldStoresCountTree() {
        return storesCountTree;
    }

    public void setStoresCountTree(boolean storesCountTree) {
        this.storesCountTree = storesCountTree;
    }

    public boolean shouldShowStoreButtonOnVoucher() {
        return showStoreButtonOnVoucher;
    }

    public void setShowStoreButtonOnVoucher(boolean storeButtonOnVoucher) {
        this.showStoreButtonOnVoucher = storeButtonOnVoucher;
    }

    public boolean shouldShowStoreButtonOnOffer() {
        return showStoreButtonOnOffer;
    }

    public void setShowStoreButtonOnOffer(boolean storeButtonOnOffer) {
        this.showStoreButtonOnOffer = storeButtonOnOffer;
    }

    public String getActivationMethod() {
        return  activationMethod;
    }

    public void setActivationMethod(String activationMethod) {
        this.activationMethod = activationMethod;
    }
    public boolean isGoPlay() {
        return mGoPlay;
    }

    public void setGoPlay(boolean goPlay) {
        this.mGoPlay = goPlay;
    }

    public boolean shouldUseTranslations() {
        return mUseTranslations;
    }

    public void setUseTranslations(boolean useTranslations) {
        this.mUseTranslations = useTranslations;
    }
}
