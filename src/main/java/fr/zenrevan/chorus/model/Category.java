/*
 * ORMLite-mapped category with a numeric id, a title, a level and the ids of its level-1 and
 * level-2 ancestors, plus the position it had in its source list. parse fills only the id, the
 * title and that position from JSON. The level and ancestor ids have to be set afterwards through
 * setCategoryProperties. Two shared "root" instances, "all" and "news", are built when the class
 * loads, using titles from the application context. Equality and hashing cover the id, title,
 * level and ancestor ids but not the list position.
 */
package fr.zenrevan.chorus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;

import org.json.JSONObject;

@DatabaseTable(tableName = "category")
public class Category extends ObjectModel {


    // ====================================================
    // DB FIELDS
    // ====================================================

    public static final String ID_FIELD_NAME        = "id";
    /**
     * Column names, used both by the field annotations below and by callers building queries.
     */
    public static final String IDX_FIELD_NAME       = "idx";
    public static final String TITLE_FIELD_NAME     = "title";
    public static final String LEVEL_FIELD_NAME     = "level";
    public static final String LEVEL1_ID_FIELD_NAME = "level1_id";
    public static final String LEVEL2_ID_FIELD_NAME = "level2_id";

    // ====================================================
    // DB HELPERS
    // ====================================================

    public static final Category ROOT_CATEGORY_ALL = new Category();
    public static final Category ROOT_CATEGORY_NEWS = new Category();

    static{
        // Runs when the class is first loaded, so App.getAppContext() must already return a
        // context at that point.
        ROOT_CATEGORY_ALL.mTitle = App.getAppContext().getString(R.string.all);
        ROOT_CATEGORY_ALL.mId = 0;
        ROOT_CATEGORY_ALL.mLevel = 0;
        ROOT_CATEGORY_ALL.mLevel1Id = 0;
        ROOT_CATEGORY_ALL.mLevel2Id = 0;

        ROOT_CATEGORY_NEWS.mTitle = App.getAppContext().getString(R.string.nd_news);
        ROOT_CATEGORY_NEWS.mId = 0;
        ROOT_CATEGORY_NEWS.mLevel = 0;
        ROOT_CATEGORY_NEWS.mLevel1Id = 0;
        ROOT_CATEGORY_NEWS.mLevel2Id = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Category)) return false;

        Category category = (Category) o;

        if (mId != category.mId) return false;
        if (mTitle != null ? !mTitle.equals(category.mTitle) : category.mTitle != null) return false;
        if (mLevel != category.mLevel) return false;
        if (mLevel1Id != category.mLevel1Id) return false;
        return mLevel2Id == category.mLevel2Id;

    }

    @Override
    public int hashCode() {
        // Same 31-multiplier fold over the same five fields that equals compares, so equal
        // categories hash alike. For example, id 1, null title and zeros give 1·31⁴ = 923521.
        return (((((((mId * 31) + (mTitle != null ? mTitle.hashCode() : 0)) * 31) + mLevel) * 31) + mLevel1Id) * 31) + mLevel2Id;
    }

    @Override
    public String toString() {
        return mTitle;
    }

    // ====================================================
    // FIELDS
    // ====================================================

    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    protected int mId;

    @DatabaseField(columnName = TITLE_FIELD_NAME)
    protected String mTitle;

    @DatabaseField(columnName = LEVEL_FIELD_NAME)
    protected int mLevel;

    @DatabaseField(columnName = LEVEL1_ID_FIELD_NAME)
    protected int mLevel1Id;

    @DatabaseField(columnName = LEVEL2_ID_FIELD_NAME)
    protected int mLevel2Id;

    @DatabaseField(columnName = IDX_FIELD_NAME)
    private int mIdx;

    // ====================================================
    // GETTERS / SETTERS
    // ====================================================

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIdx() {
        return mIdx;
    }

    // ====================================================
    // PARSE
    // ====================================================

    @Override
    public Boolean parse(JSONObject args, int idx) {

        try {

            this.mIdx = idx;

            // The id is read as a string and parsed, so a non-numeric value throws, is caught
            // below, and makes parse return false.
            if (args.has(ID_FIELD_NAME))
                mId = Integer.parseInt(args.getString(ID_FIELD_NAME));

            // The JSON key is "label", not the title column name.
            if (args.has("label"))
                mTitle = args.getString("label");

        } catch (Exception e) {
            // mIdx was already assigned before anything could fail, so a failed parse still leaves
            // the index set.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sets the hierarchy fields that parse never reads from JSON. They must be called for equals
     * and hashCode to see real level values.
     */
    public void setCategoryProperties(int pLevel, int pLevel1Id, int pLevel2Id){
        this.mLevel = pLevel;
        this.mLevel1Id = pLevel1Id;
        this.mLevel2Id = pLevel2Id;
    }

    public int getLevel() {
        return mLevel;
    }

    public int getIdLevel1() {
        return mLevel1Id;
    }

    public int getIdLevel2() {
        return mLevel2Id;
    }
}
