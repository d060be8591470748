/*
 * Models one illustrated page of a news item. parse reads its id, then the title, text and
 * "original" media URL from the page's datas entries, and accepts the page only when an image URL
 * was found. The same URL serves as the portfolio image for IViewPageable, and the page has no
 * link.
 */
package fr.zenrevan.chorus.model.detailed;

import android.text.TextUtils;

import fr.zenrevan.chorus.interfaces.IViewPageable;
import fr.zenrevan.chorus.util.DataUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsPage implements IViewPageable {
    private int mId;
    private String mTitle;
    private String mText;
    private String mImageUrl;

    public Boolean parse(JSONObject jPage) {
        try {
            if (jPage.has("id")) {
                // The id arrives as a string: a non-numeric value throws and the catch returns
                // false, and a missing id leaves 0.
                mId = Integer.parseInt(jPage.getString("id"));
            }
            // Check if there are any values for this page
            if (!jPage.has("datas") && !(jPage.get("datas") instanceof JSONArray)) {
                return false;
            }
            // Get the values of this page
            JSONArray jArray = (JSONArray) jPage.get("datas");
            // Later entries override earlier ones for each key, so the last title, text and media
            // found are the ones kept.
            for (int i = 0; i < jArray.length(); i++) {
                if (jArray.get(i) instanceof JSONObject) {
                    JSONObject jPageContent = (JSONObject) jArray.get(i);
                    if (jPageContent.has("titre")) {
                        mTitle = jPageContent.getString("titre");
                    }
                    if (jPageContent.has("texte")) {
                        mText = jPageContent.getString("texte");
                    }
                    if (jPageContent.has("medias")) {
                        // Asks DataUtils for the "original" variant of the media entry; the result
                        // may be null or empty, which is checked after the loop.
                        mImageUrl = DataUtils.getURLMedia(jPageContent.get("medias"), "media", "original");
                    }
                }
            }
            // A page without an image is rejected
            if (mImageUrl == null || TextUtils.isEmpty(mImageUrl)) {
                return false;
            }
        } catch (Exception e) {
            // Any parsing failure rejects the page, so NewsDetailed skips it.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NewsPage)) return false;

        NewsPage newsPage = (NewsPage) o;

        if (mId != newsPage.mId) return false;
        if (mTitle != null ? !mTitle.equals(newsPage.mTitle) : newsPage.mTitle != null)
            return false;
        if (mText != null ? !mText.equals(newsPage.mText) : newsPage.mText != null) return false;
        if (mImageUrl != null ? !mImageUrl.equals(newsPage.mImageUrl) : newsPage.mImageUrl != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mId;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mText != null ? mText.hashCode() : 0);
        result = 31 * result + (mImageUrl != null ? mImageUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "NewsPage{" +
                "mId=" + mId +
                ", mTitle='" + mTitle + '\'' +
                ", mText='" + mText + '\'' +
                ", mImageUrl='" + mImageUrl +
                '}';
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    @Override
    public String getPortFolioImageUrl() {
        return mImageUrl;
    }

    @Override
    public String getLinkUrl() {
        // Pages carry no link of their own.
        return null;
    }
}
