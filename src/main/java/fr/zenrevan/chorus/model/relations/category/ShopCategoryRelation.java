/*
 * Maps one row of the shop_category table through ORMLite, pairing a shop id with a category id.
 * Rows come from the two-argument constructor or from ORMLite through the no-argument one, and the
 * getters expose both ids.
 */
package fr.zenrevan.chorus.model.relations.category;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A ShopCategoryRelation contains two {@link Integer} values representing the ids of items
 * related to one another by a category
 */
@DatabaseTable(tableName = "shop_category")
public class ShopCategoryRelation {
    public final static String SHOP_ID_FIELD_NAME = "shop_id";
    public final static String CATEGORY_ID_FIELD_NAME = "category_id";

    /**
     * Generated by the database when the row is inserted, so objects built in code leave it at
     * zero.
     */
    @DatabaseField(generatedId = true)
    private int mId;
    @DatabaseField(columnName = SHOP_ID_FIELD_NAME)
    private int mShopId;
    @DatabaseField(columnName = CATEGORY_ID_FIELD_NAME)
    private int mCategoryId;

    // Used by ORMLite
    ShopCategoryRelation() {}

    /**
     * Takes both ids as given, unchecked.
     */
    public ShopCategoryRelation(int shopId, int categoryId) {
        this.mShopId = shopId;
        this.mCategoryId = categoryId;
    }

    @Override
    public String toString() {
        return "ShopCategoryRelation{" +
                "mCategoryId=" + mCategoryId +
                ", mShopId=" + mShopId +
                '}';

    }

    public int getShopId() {
        return mShopId;
    }

    public int getCategoryId() {
        return mCategoryId;
    }
}
