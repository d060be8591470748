package fr.zenrevan.chorus.model.relations.category;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A NewsCategoryRelation contains two {@link Integer} values representing the ids of items
 * related to one another by a category
 */
@DatabaseTable(tableName = "news_category")
public class NewsCategoryRelation {
    public final static String NEWS_ID_FIELD_NAME = "news_id";
    public final static String CATEGORY_ID_FIELD_NAME = "category_id";

    /**
     * Left at 0 by the constructors; ORMLite treats that as unset and has the database assign the
     * id on create.
     */
    @DatabaseField(generatedId = true)
    private int mId;
    @DatabaseField(columnName = NEWS_ID_FIELD_NAME)
    private int mNewsId;
    @DatabaseField(columnName = CATEGORY_ID_FIELD_NAME)
    private int mCategoryId;

    // Used by ORMLite
    NewsCategoryRelation() {}

    public NewsCategoryRelation(int newsId, int categoryId) {
        this.mNewsId = newsId;
        this.mCategoryId = categoryId;
    }

    /**
     * The row id is left out, so two rows with the same pair print identically.
     */
    @Override
    public String toString() {
        return "NewsCategoryRelation{" +
                "mCategoryId=" + mCategoryId +
                ", mNewsId=" + mNewsId +
                '}';

    }
}
