/*
 * Maps one row of the catalog_shop table through ORMLite, linking a catalog to a shop. The catalog
 * id is copied once, when the object is built, so later changes to the catalog object do not reach
 * this row.
 */
package fr.zenrevan.chorus.model.relations.shop;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.model.light.CatalogLight;

@DatabaseTable(tableName = "catalog_shop")
public class CatalogShopRelation {
    public final static String SHOP_ID_FIELD_NAME = "shop_id";
    public final static String CATALOG_ID_FIELD_NAME = "catalog_id";

    /**
     * Database-generated key; the constructors leave it unset.
     */
    @DatabaseField(generatedId = true)
    private int mId;
    @DatabaseField(columnName = SHOP_ID_FIELD_NAME)
    private int mShopId;
    @DatabaseField(columnName = CATALOG_ID_FIELD_NAME)
    private int mCatalogId;

    // Used by ORMLite
    CatalogShopRelation() {}

    /**
     * Reads the id from the catalog here, so a null catalog throws NullPointerException.
     */
    public CatalogShopRelation(CatalogLight catalog, int shopId) {
        this.mShopId = shopId;
        this.mCatalogId = catalog.getId();
    }

    @Override
    public String toString() {
        return "CatalogShopRelation{" +
                "mCatalogId=" + mCatalogId +
                ", mShopId=" + mShopId +
                '}';

    }
}
