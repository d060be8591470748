/*
 * Maps one row of the good_deal_category table through ORMLite, linking a good deal id to a
 * category id. Code builds rows with the two-argument constructor, ORMLite rebuilds them through
 * the no-argument one, and the getters read both ids back.
 */
package fr.zenrevan.chorus.model.relations.category;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A GoodDealCategoryRelation contains two {@link Integer} values representing the ids of items
 * related to one another by a category
 */

@DatabaseTable(tableName = "good_deal_category")
public class GoodDealCategoryRelation {
    /**
     * Shared with queries so they filter on the same column names the fields below are stored
     * under.
     */
    public final static String GOOD_DEAL_ID_FIELD_NAME = "good_deal_id";
    public final static String CATEGORY_ID_FIELD_NAME = "category_id";

    /**
     * Filled in by the database on insert; the constructors never set it.
     */
    @DatabaseField(generatedId = true)
    private int mId;
    @DatabaseField(columnName = GOOD_DEAL_ID_FIELD_NAME)
    private int mGoodDealId;
    @DatabaseField(columnName = CATEGORY_ID_FIELD_NAME)
    private int mCategoryId;

    // Used by ORMLite
    GoodDealCategoryRelation() {}

    /**
     * Stores the ids exactly as given, without any check that either exists.
     */
    public GoodDealCategoryRelation(int goodDealId, int categoryId) {
        this.mGoodDealId = goodDealId;
        this.mCategoryId = categoryId;
    }

    @Override
    public String toString() {
        return "GoodDealCategoryRelation{" +
                "mCategoryId=" + mCategoryId +
                ", mGoodDealId=" + mGoodDealId +
                '}';

    }

    public int getGoodDealId() {
        return mGoodDealId;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

}
