/*
 * Extends a NewsLight with the full article. parse reads the body text, where-to-find text,
 * embedded video, related shops and a list of illustrated pages from server JSON. Each page object
 * is handed to NewsPage.parse, and only the pages it accepts are kept. Title, author, dates, type,
 * image, categories and the share subject, body and link all come from the wrapped light object,
 * which must be set through the one-argument constructor before use.
 */
package fr.zenrevan.chorus.model.detailed;

import fr.zenrevan.chorus.interfaces.BoundedToShops;
import fr.zenrevan.chorus.interfaces.Detailed;
import fr.zenrevan.chorus.interfaces.Sharable;
import fr.zenrevan.chorus.model.light.NewsLight;
import fr.zenrevan.chorus.util.DataUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsDetailed implements Detailed, Sharable, BoundedToShops {
    private NewsLight source = null;
    private String mText;
    private String mWhereText;
    private String mVideoEmbed;
    /**
     * Starts empty and is only ever appended to, so calling parse twice on the same instance adds
     * the pages a second time.
     */
    private ArrayList<NewsPage> mListPages = new ArrayList<NewsPage>();
    private String mShops = null;

    public NewsDetailed() {
    }

    public NewsDetailed(NewsLight source) {
        this.source = source;
    }

    @Override
    public int getId() {
        return source.getId();
    }

    @Override
    public Boolean parse(JSONArray array) {
        try {
            // Each object element is applied in turn: for the text fields and shops the last
            // object carrying the key wins, while pages from all objects accumulate.
            for (int i = 0; i < array.length(); i++) {
                if (array.get(i) instanceof JSONObject) {
                    JSONObject object = (JSONObject) array.get(i);
                    if (object.has("texte")) {
                        mText = object.getString("texte");
                    }
                    if (object.has("texte_ou_trouver")) {
                        mWhereText = object.getString("texte_ou_trouver");
                    }
                    if (object.has("video_embed")) {
                        mVideoEmbed = object.getString("video_embed");
                    }
                    if (object.has("related_shops") && object.get("related_shops") instanceof JSONArray) {
                        mShops = DataUtils.buildPipedBoundedArray(object, "related_shops", "id");
                    }
                    if (object.has("pages") && object.get("pages") instanceof JSONArray) {
                        JSONArray bannierArray = (JSONArray) object.get("pages");
                        for (int ii = 0; ii < bannierArray.length(); ii++) {
                            if (bannierArray.get(ii) instanceof JSONObject) {
                                JSONObject jPage = (JSONObject) bannierArray.get(ii);
                                NewsPage newsPage = new NewsPage();
                                // Pages that NewsPage.parse rejects, such as those without an
                                // image, are dropped rather than failing the whole news item.
                                if (newsPage.parse(jPage)) {
                                    mListPages.add(newsPage);
                                }
                            }
                        }
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A JSON error returns false; pages and fields gathered before it stay set.
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NewsDetailed)) return false;

        NewsDetailed that = (NewsDetailed) o;

        // Compares the wrapped light news, the parsed strings and the page list element by element
        // through NewsPage.equals; hashCode mixes the same fields.
        if (!source.equals(that.source)) return false;
        if (mText != null ? !mText.equals(that.mText) : that.mText != null) return false;
        if (mWhereText != null ? !mWhereText.equals(that.mWhereText) : that.mWhereText != null)
            return false;
        if (mVideoEmbed != null ? !mVideoEmbed.equals(that.mVideoEmbed) : that.mVideoEmbed != null)
            return false;
        if (mListPages != null ? !mListPages.equals(that.mListPages) : that.mListPages != null)
            return false;
        if (mShops != null ? !mShops.equals(that.mShops) : that.mShops != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = source.hashCode();
        result = 31 * result + (mText != null ? mText.hashCode() : 0);
        result = 31 * result + (mWhereText != null ? mWhereText.hashCode() : 0);
        result = 31 * result + (mVideoEmbed != null ? mVideoEmbed.hashCode() : 0);
        result = 31 * result + (mListPages != null ? mListPages.hashCode() : 0);
        result = 31 * result + (mShops != null ? mShops.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return source.toString();
    }

    public String getTitle() {
        return source.getTitle();
    }

    public String getResume() {
        return source.getResume();
    }

    public String getTexte() {
        return mText;
    }

    public boolean isEvent() {
        return source.isEvent();
    }

    public String getValidityDate() {
        return source.getValidityDate();
    }

    public String getAuthor() {
        return source.getAuthor();
    }

    public String getWhereText() {
        return mWhereText;
    }

    public NewsLight.NewsType getType() {
        return source.getType();
    }

    public String getImageUrl() {
        return source.getImageUrl();
    }

    public String getVideoEmbed() {
        return mVideoEmbed;
    }

    public ArrayList<NewsPage> getBoundedPagesList() {
        // Returns the internal list itself, so changes a caller makes are seen by this object and
        // by equals.
        return mListPages;
    }

    @Override
    public Integer[] getBoundedShopIdsArray() {
        return DataUtils.getBoundedArray(mShops);
    }

    public long getStartDate() {
        return source.getStartDate();
    }

    public Integer[] getBoundedCategoryIdsArray() {
        return source.getBoundedCategoryIdsArray();
    }

    @Override
    public String getSubject() {
        // Sharing uses the summary, not the full text: the title as subject and the resume as
        // body.
        return source.getTitle();
    }

    @Override
    public String getBody() {
        return source.getResume();
    }

    @Override
    public String getLinkUrl() {
        return source.getLinkUrl();
    }
}
