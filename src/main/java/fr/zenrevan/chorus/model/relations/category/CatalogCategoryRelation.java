package fr.zenrevan.chorus.model.relations.category;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A CatalogCategoryRelation contains two {@link Integer} values representing the ids of items
 * related to one another by a category
 */
@DatabaseTable(tableName = "catalog_category")
public class CatalogCategoryRelation {
    /**
     * Changing either value renames the mapped column; tables already created keep the old column
     * name.
     */
    public final static String CATALOG_ID_FIELD_NAME = "catalog_id";
    public final static String CATEGORY_ID_FIELD_NAME = "category_id";

    /**
     * Left at 0 by the constructors, so ORMLite lets the database assign the row id on create.
     */
    @DatabaseField(generatedId = true)
    private int mId;
    @DatabaseField(columnName = CATALOG_ID_FIELD_NAME)
    private int mCatalogId;
    @DatabaseField(columnName = CATEGORY_ID_FIELD_NAME)
    private int mCategoryId;

    // Used by ORMLite
    CatalogCategoryRelation() {}

    /**
     * No unique constraint covers the pair, so saving the same catalog and category twice stores
     * two rows.
     */
    public CatalogCategoryRelation(int catalogId, int categoryId) {
        this.mCatalogId = catalogId;
        this.mCategoryId = categoryId;
    }

    @Override
    public String toString() {
        return "CatalogCategoryRelation{" +
                "mCategoryId=" + mCategoryId +
                ", mCatalogId=" + mCatalogId +
                '}';
    }

}
