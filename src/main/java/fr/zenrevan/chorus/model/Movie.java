/*
 * Parses a movie description from JSON and carries it between components, both as a Serializable
 * and as a Parcelable. parse keeps the "events" entries as raw JSONObjects and fills the text
 * fields and media urls from the "contents" items. JSONObject is neither Serializable nor
 * Parcelable, so writeObject/readObject and writeToParcel/Movie(Parcel) store each schedule as its
 * JSON string and rebuild it on read. Each writer and its reader must keep exactly the same field
 * order.
 */
package fr.zenrevan.chorus.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Business logic object for movies
 */
public class Movie implements Serializable, Parcelable {

    private String mTitle;
    private String mStartingDateLabel;
    private String mDuration;
    private String mType;
    private String mDirector;
    private String mActors;
    private String mSynopsis;
    private String mImageUrl;
    private String mTrailerImageUrl;
    private String mTrailer;
    private int mId;

    /**
     * Raw event objects from the "events" array, kept unparsed.
     */
    private ArrayList<JSONObject> mSchedulesJsonObjectsList;
    /**
     * Urls of every "Visuel" media, in JSON order.
     */
    private ArrayList<String> mActorImageList;

    public Movie() {
    }

    /**
     * Returns false on any JSON or number error, and fields filled before the error stay set. The
     * lists are recreated on every call but the text fields are not cleared, so a second parse
     * keeps values that the new JSON lacks.
     */
    public boolean parse(JSONObject jsonObjectItem) {

        mActorImageList = new ArrayList<String>();
        mSchedulesJsonObjectsList = new ArrayList<JSONObject>();

        try {
            // Parse content id
            if (jsonObjectItem.has("id")) {
                // A non-numeric id throws NumberFormatException, and parse returns false.
                mId = Integer.parseInt(jsonObjectItem.getString("id"));
            }


            // Parse schedule
            if (jsonObjectItem.has("events")) {
                JSONArray listItems = jsonObjectItem.getJSONArray("events");
                for (int i = 0; i < listItems.length(); i++) {
                    // Entries that are not objects are skipped without error.
                    if (listItems.get(i) instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) listItems.get(i);
                        mSchedulesJsonObjectsList.add(jsonObject);
                    }
                }
            }

            // Parse contents
            if (jsonObjectItem.has("contents")) {
                JSONArray listItems = jsonObjectItem.getJSONArray("contents");
                // Several content items overwrite each other's fields; the last item that has a
                // given key wins.
                for (int i = 0; i < listItems.length(); i++) {
                    if (listItems.get(i) instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) listItems.get(i);

                        if (jsonObject.has("title")) {
                            mTitle = jsonObject.getString("title");
                        }
                        if (jsonObject.has("release_date")) {
                            mStartingDateLabel = jsonObject.getString("release_date");
                        }

                        if (jsonObject.has("duration")) {
                            mDuration = jsonObject.getString("duration");
                        }
                        if (jsonObject.has("category")) {
                            mType = jsonObject.getString("category");
                        }
                        if (jsonObject.has("director")) {
                            mDirector = jsonObject.getString("director");
                        }
                        if (jsonObject.has("actors")) {
                            mActors = jsonObject.getString("actors");
                        }
                        if (jsonObject.has("resume")) {
                            mSynopsis = jsonObject.getString("resume");
                        }
                        // medias must be a JSONArray; any other shape is ignored instead of
                        // throwing.
                        if (jsonObject.has("medias") && jsonObject.get("medias") instanceof JSONArray) {
                            JSONArray medias = jsonObject.getJSONArray("medias");
                            for (int j = 0; j < medias.length(); j++) {
                                if (medias.get(j) instanceof JSONObject) {
                                    JSONObject jsonObject2 = (JSONObject) medias.get(j);
                                    if (jsonObject2.has("type")) {
                                        // Type matching is case-sensitive. "Affiche" sets the
                                        // poster url, and the last one wins. "Visuel" adds to the
                                        // actor images, and its first url also becomes the trailer
                                        // image. "trailer" sets the trailer url. For example,
                                        // Visuel a then Visuel b gives the list [a, b] and trailer
                                        // image a.
                                        if (jsonObject2.getString("type").equals("Affiche") && jsonObject2.has("media")) {
                                            mImageUrl = jsonObject2.getString("media");
                                        }
                                        if (jsonObject2.getString("type").equals("Visuel") && jsonObject2.has("media")) {
                                            mActorImageList.add(jsonObject2.getString("media"));
                                            if (mTrailerImageUrl == null) {
                                                mTrailerImageUrl = jsonObject2.getString("media");
                                            }
                                        }
                                        if (jsonObject2.getString("type").equals("trailer") && jsonObject2.has("media")) {
                                            mTrailer = jsonObject2.getString("media");
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Null strings are written as "" through writeUTF, so they come back as empty strings, not
     * null. mTrailer and the image list go through writeObject and keep null. writeUTF throws
     * UTFDataFormatException for text longer than 65535 encoded bytes.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeUTF(mTitle != null ? mTitle : "");
        out.writeUTF(mStartingDateLabel != null ? mStartingDateLabel : "");
        out.writeUTF(mDuration != null ? mDuration : "");
        out.writeUTF(mType != null ? mType : "");
        out.writeUTF(mDirector != null ? mDirector : "");
        out.writeUTF(mActors != null ? mActors : "");
        out.writeUTF(mSynopsis != null ? mSynopsis : "");
        out.writeUTF(mImageUrl != null ? mImageUrl : "");
        out.writeUTF(mTrailerImageUrl != null ? mTrailerImageUrl : "");
        out.writeObject(mTrailer);
        out.writeObject(mActorImageList);

        // The count is written first so the reader knows how many strings follow; a null list is
        // written as 0 and reads back as an empty list.
        if (mSchedulesJsonObjectsList != null) {
            out.writeInt(mSchedulesJsonObjectsList.size());

            for (JSONObject jsonObject : mSchedulesJsonObjectsList) {
                out.writeUTF(jsonObject.toString());
            }
        } else {
            out.writeInt(0);
        }
    }

    /**
     * Must read in exactly the order writeObject wrote. A schedule string that fails to parse is
     * skipped, so the list can end up shorter than the stored count.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
        mTitle = in.readUTF();
        mStartingDateLabel = in.readUTF();
        mDuration = in.readUTF();
        mType = in.readUTF();
        mDirector = in.readUTF();
        mActors = in.readUTF();
        mSynopsis = in.readUTF();
        mImageUrl = in.readUTF();
        mTrailerImageUrl = in.readUTF();
        mTrailer = (String) in.readObject();
        mActorImageList = (ArrayList<String>) in.readObject();

        int size = in.readInt();
        mSchedulesJsonObjectsList = new ArrayList<JSONObject>(size);
        for (int i = 0; i < size; i++) {
            String json = in.readUTF();
            try {
                mSchedulesJsonObjectsList.add(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Java serialization calls this when the stream holds no data for this class; all fields then
     * keep their defaults.
     */
    private void readObjectNoData() throws ObjectStreamException {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel writeString accepts null, so unlike the Serializable path this one keeps null strings
     * as null. The order must match Movie(Parcel).
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mTitle);
        out.writeString(mStartingDateLabel);
        out.writeString(mDuration);
        out.writeString(mType);
        out.writeString(mDirector);
        out.writeString(mActors);
        out.writeString(mSynopsis);
        out.writeString(mImageUrl);
        out.writeString(mTrailerImageUrl);
        out.writeString(mTrailer);
        out.writeList(mActorImageList);

        // Same count-then-strings layout as writeObject; a null list becomes 0 and is rebuilt as
        // an empty list.
        if (mSchedulesJsonObjectsList != null) {
            out.writeInt(mSchedulesJsonObjectsList.size());

            for (JSONObject jsonObject : mSchedulesJsonObjectsList) {
                out.writeString(jsonObject.toString());
            }
        } else {
            out.writeInt(0);
        }

    }

    /**
     * Android uses this static Creator to rebuild a Movie from a Parcel through the private
     * constructor.
     */
    public static Parcelable.Creator<Movie> CREATOR
            = new Parcelable.Creator<Movie>() {
        public Movie createFromParcel(Parcel in) {
            return new Movie(in);
        }

        public Movie[] newArray(int size) {
            return new Movie[size];
        }
    };

    private Movie(Parcel in) {
        mTitle = in.readString();
        mStartingDateLabel = in.readString();
        mDuration = in.readString();
        mType = in.readString();
        mDirector = in.readString();
        mActors = in.readString();
        mSynopsis = in.readString();
        mImageUrl = in.readString();
        mTrailerImageUrl = in.readString();
        mTrailer = in.readString();

        mActorImageList = new ArrayList<String>();
        // Reads into a fresh list; readList needs the class loader to restore its elements.
        in.readList(mActorImageList, String.class.getClassLoader());

        int size = in.readInt();
        mSchedulesJsonObjectsList = new ArrayList<JSONObject>(size);
        for (int i = 0; i < size; i++) {
            String json = in.readString();
            try {
                mSchedulesJsonObjectsList.add(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getStartingDateLabel() {
        return mStartingDateLabel;
    }

    public String getDuration() {
        return mDuration;
    }

    public String getType() {
        return mType;
    }

    public String getDirector() {
        return mDirector;
    }

    public String getActors() {
        return mActors;
    }

    public String getSynopsis() {
        return mSynopsis;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getTrailerImageUrl() {
        return mTrailerImageUrl;
    }

    public String getTrailer() {
        return mTrailer;
    }

    public ArrayList<JSONObject> getSchedulesJsonObjectsList() {
        return mSchedulesJsonObjectsList;
    }

    public ArrayList<String> getActorImageList() {
        return mActorImageList;
    }

    /**
     * Looks in the given item's own "events" array, not in this movie's fields. It returns the
     * value of key from the first event object that has it, and "" when none does or on a JSON
     * error. For example, events [{}, {"hour":"20:00"}] with key "hour" give "20:00".
     */
    public String getScheduleItem(String key, JSONObject item) {
        String ret = "";

        try {
            if (item.has("events")) {
                JSONArray listItems = item.getJSONArray("events");
                for (int i = 0; i < listItems.length(); i++) {
                    if (listItems.get(i) instanceof JSONObject) {
                        JSONObject jsonObject = listItems.getJSONObject(i);
                            if (jsonObject.has(key)) {
                                return jsonObject.getString(key);
                            }
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        return ret;
    }
}
