/*
 * Maps one row of the good_deal_shop table through ORMLite, linking a good deal to a shop. The
 * constructor copies the good deal's id at that moment and keeps no reference to the object.
 */
package fr.zenrevan.chorus.model.relations.shop;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.model.light.GoodDealLight;

@DatabaseTable(tableName = "good_deal_shop")
public class GoodDealShopRelation {
    public final static String SHOP_ID_FIELD_NAME = "shop_id";
    public final static String GOOD_DEAL_ID_FIELD_NAME = "good_deal_id";

    /**
     * Assigned by the database on insert.
     */
    @DatabaseField(generatedId = true)
    private int mId;
    @DatabaseField(columnName = GOOD_DEAL_ID_FIELD_NAME)
    private int mGoodDealId;
    @DatabaseField(columnName = SHOP_ID_FIELD_NAME)
    private int mShopId;

    // Used by ORMLite
    GoodDealShopRelation() {}

    /**
     * Calling getId on the argument means a null good deal throws NullPointerException before
     * anything is stored.
     */
    public GoodDealShopRelation(GoodDealLight goodDeal, int shopId) {
        this.mGoodDealId = goodDeal.getId();
        this.mShopId = shopId;
    }

    @Override
    public String toString() {
        return "GoodDealShopRelation{" +
                "mGoodDealId=" + mGoodDealId +
                ", mShopId=" + mShopId +
                '}';

    }
}
