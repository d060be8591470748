/*
 * Maps one row of the news_shop table through ORMLite, linking a news item to a shop. Only the
 * news item's id is kept, read once in the constructor.
 */
package fr.zenrevan.chorus.model.relations.shop;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.model.light.NewsLight;

@DatabaseTable(tableName = "news_shop")
public class NewsShopRelation {
    public final static String NEWS_ID_FIELD_NAME = "news_id";
    public final static String SHOP_ID_FIELD_NAME = "shop_id";

    /**
     * Key generated by the database; zero until the row is inserted.
     */
    @DatabaseField(generatedId = true)
    private int mId;
    @DatabaseField(columnName = SHOP_ID_FIELD_NAME)
    private int mShopId;
    @DatabaseField(columnName = NEWS_ID_FIELD_NAME)
    private int mNewsId;

    // Used by ORMLite
    NewsShopRelation() {}

    /**
     * A null news argument throws NullPointerException at the getId call.
     */
    public NewsShopRelation(NewsLight news, int shopId) {
        this.mShopId = shopId;
        this.mNewsId = news.getId();
    }

    @Override
    public String toString() {
        return "NewsShopRelation{" +
                "mNewsId=" + mNewsId +
                ", mShopId=" + mShopId +
                '}';

    }
}
