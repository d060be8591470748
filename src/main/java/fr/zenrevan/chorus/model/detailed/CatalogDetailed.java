/*
 * Adds the shops tied to a catalog to a CatalogLight that it wraps. parse reads the related_shops
 * array from server JSON into a string, and getBoundedShopIdsArray turns that string back into ids
 * through DataUtils. Every other getter, toString and the Sharable text delegate to the wrapped
 * light object, which must be set through the one-argument constructor because none of them checks
 * it for null.
 */
package fr.zenrevan.chorus.model.detailed;

import android.text.TextUtils;

import fr.zenrevan.chorus.interfaces.BoundedToShops;
import fr.zenrevan.chorus.interfaces.Detailed;
import fr.zenrevan.chorus.interfaces.Sharable;
import fr.zenrevan.chorus.model.light.CatalogLight;
import fr.zenrevan.chorus.util.DataUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogDetailed implements Detailed, Sharable, BoundedToShops {

    private CatalogLight source = null;
    /**
     * Holds the string that DataUtils.buildPipedBoundedArray returns for related_shops; it stays
     * null until parse finds that array.
     */
    private String mShops = null;

    public CatalogDetailed() {
    }

    public CatalogDetailed(CatalogLight source) {
        this.source = source;
    }

    @Override
    public Boolean parse(JSONArray array) {
        try {
            // Every object in the array is visited, so when several carry related_shops the last
            // one wins; elements that are not objects are skipped.
            for (int i = 0; i < array.length(); i++) {
                if (array.get(i) instanceof JSONObject) {
                    JSONObject object = (JSONObject) array.get(i);
                    if (object.has("related_shops") && object.get("related_shops") instanceof JSONArray) {
                        mShops = DataUtils.buildPipedBoundedArray(object, "related_shops",
                                "id");
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // Any JSON error returns false, but a value already written to mShops before the
            // failure is kept.
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CatalogDetailed)) return false;

        CatalogDetailed that = (CatalogDetailed) o;

        if (!source.equals(that.source)) return false;
        if (mShops != null ? !mShops.equals(that.mShops) : that.mShops != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return source.hashCode() * 31 + (mShops != null ? mShops.hashCode() : 0);
    }

    @Override
    public String toString() {
        return source.toString();
    }

    public String getPdfFileUrl() {
        return source.getPdfFileUrl();
    }

    public String getValidityDate() {
        return source.getValidityDate();
    }

    public String getTitle() {
        return source.getTitle();
    }

    @Override
    public int getId() {
        return source.getId();
    }

    @Override
    public String getSubject() {
        // Joins the title and the lower-cased validity date with a space, e.g. "Autumn" and "Until
        // May" give "Autumn until may"; an empty title leaves a leading space before the date.
        String result = "";
        if (!TextUtils.isEmpty(source.getTitle())) {
            result += source.getTitle();
        }
        if (!TextUtils.isEmpty(getValidityDate())) {
            result += " " + source.getValidityDate().toLowerCase();
        }
        return result;
    }

    @Override
    public String getBody() {
        return source.getText();
    }

    @Override
    public String getLinkUrl() {
        return source.getLinkUrl();
    }

    @Override
    public Integer[] getBoundedShopIdsArray() {
        return DataUtils.getBoundedArray(mShops);
    }

}
