/*
 * Holds the details of a cinema, filled from a JSON array and exposed as shareable content. The id
 * comes from the constructor. parse then walks the array and copies the title, access, schedules,
 * phone and logo URL from every object element into the same fields. getAccessLabel gives a
 * display-ready version of the access text, and the Sharable methods give the title as subject and
 * no body.
 */
package fr.zenrevan.chorus.model;

import fr.zenrevan.chorus.interfaces.Sharable;
import fr.zenrevan.chorus.util.DataUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Cinema implements Sharable {

    private int mId;
    private String mTitle;
    private String mLogoUrl;
    private String mPhoneNumber;
    private String mSchedulesLabel;
    private String mAccessLabel;
    private String mLinkUrl;

    public Cinema(int pId){
        mId = pId;
    }

    public Boolean parse(JSONArray array) {

        try {

            // Every JSONObject in the array writes into the same fields, so when two objects share
            // a key the later one wins. Elements that are not objects are skipped.
            for (int i = 0; i < array.length(); i++) {

                if (array.get(i) instanceof JSONObject) {

                    JSONObject obj = (JSONObject) array.get(i);

                    if (obj.has("title")) {
                        mTitle = obj.getString("title");
                    }

                    if (obj.has("access")) {
                        mAccessLabel = obj.getString("access");
                    }

                    if (obj.has("schedules")) {
                        mSchedulesLabel = obj.getString("schedules");
                    }

                    if (obj.has("phone")) {
                        mPhoneNumber = obj.getString("phone");
                    }

                    if (obj.has("medias")) {
                         // Hands the raw "medias" value to DataUtils together with the keys
                         // "media", "type" and "main_image", and stores the result as the logo
                         // URL.
                         mLogoUrl = DataUtils.getURLMedia(obj.get("medias"), "media", "type", "main_image");
                    }

                }
            }

        } catch (Exception e) {
            // Any JSON error aborts the loop and returns false. Fields copied from earlier
            // elements stay set.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass comparison, so an instance of a subclass never equals a plain Cinema.
        if (o == null || getClass() != o.getClass()) return false;

        Cinema cinema = (Cinema) o;

        if (mId != cinema.mId) return false;
        if (mAccessLabel != null ? !mAccessLabel.equals(cinema.mAccessLabel) : cinema.mAccessLabel != null) return false;
        if (mLogoUrl != null ? !mLogoUrl.equals(cinema.mLogoUrl) : cinema.mLogoUrl != null) return false;
        if (mLinkUrl != null ? !mLinkUrl.equals(cinema.mLinkUrl) : cinema.mLinkUrl != null) return false;
        if (mPhoneNumber != null ? !mPhoneNumber.equals(cinema.mPhoneNumber) : cinema.mPhoneNumber != null)
            return false;
        if (mTitle != null ? !mTitle.equals(cinema.mTitle) : cinema.mTitle != null) return false;
        if (mSchedulesLabel != null ? !mSchedulesLabel.equals(cinema.mSchedulesLabel) : cinema.mSchedulesLabel != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the title twice and leaves out mId. Every field that is hashed is also compared
        // in equals, so equal cinemas still hash alike.
        int result = mTitle != null ? mTitle.hashCode() : 0;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mLogoUrl != null ? mLogoUrl.hashCode() : 0);
        result = 31 * result + (mLinkUrl != null ? mLinkUrl.hashCode() : 0);
        result = 31 * result + (mPhoneNumber != null ? mPhoneNumber.hashCode() : 0);
        result = 31 * result + (mAccessLabel != null ? mAccessLabel.hashCode() : 0);
        result = 31 * result + (mSchedulesLabel != null ? mSchedulesLabel.hashCode() : 0);
        return result;
    }

    @Override
    public String getSubject() {
        return mTitle;
    }

    @Override
    public String getBody() {
        // Shared content has a subject and a link but no body text.
        return null;
    }

    @Override
    public String getLinkUrl(){
        return mLinkUrl;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getLogoUrl() {
        return mLogoUrl;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getAccessLabel() {
        // Blank or null text gives null. Otherwise every "<br/>" and newline is removed without a
        // space, for example "Metro\n<br/>Bus" becomes "MetroBus".
        return StringUtils.isNotBlank(mAccessLabel) ?
                StringUtils.replace(
                 StringUtils.replace(mAccessLabel, "<br/>", ""), "\n", ""): null;
    }
}
