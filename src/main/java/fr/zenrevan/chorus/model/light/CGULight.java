/*
 * Holds one CGU record made of a numeric id, a numeric type and an HTML text. OrmLite stores it in
 * the cgu_light table with the id column as primary key. parse fills it from a JSON object, and
 * the Parcelable methods copy it between Android components. The column-name constants are also
 * the JSON keys that parse reads.
 */
package fr.zenrevan.chorus.model.light;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.model.ObjectModel;

import org.json.JSONObject;

import timber.log.Timber;

@DatabaseTable(tableName = "cgu_light")
public class CGULight extends ObjectModel implements Parcelable {
	public final static String ID_FIELD_NAME = "id";
	public final static String TYPE_FIELD_NAME = "type";
	public final static String HTML_FIELD_NAME = "html";

	@DatabaseField(columnName = ID_FIELD_NAME, id = true)
	private int mId;

	@DatabaseField(columnName = TYPE_FIELD_NAME)
	private int mType;

	@DatabaseField(columnName = HTML_FIELD_NAME)
	private String mHTML;

	/**
	 * Parcelable creator implementation
	 */
	public static Parcelable.Creator<CGULight> CREATOR = new Parcelable.Creator<CGULight>() {
		public CGULight createFromParcel(Parcel in) {
			return new CGULight(in);
		}

		public CGULight[] newArray(int size) {
			return new CGULight[size];
		}
	};

	/**
	 * Constructor
	 */
	public CGULight() {
	}

	/**
	 * Constructor for Parcelable interface
	 */
	public CGULight(Parcel in) {
		// Reads in the same order writeToParcel writes: int id, int type, then HTML; changing one
		// side without the other shifts every later field.
		this.mId = in.readInt();
		this.mType = in.readInt();
		this.mHTML = in.readString();
	}

	@Override
	public Boolean parse(JSONObject item, int index) {
		try {
			// Each key is optional, and an absent key leaves that field's current value. Id and
			// type are read as strings and parsed to int, so a value such as "abc" throws
			// NumberFormatException, which is logged and turned into false. Fields assigned before
			// the failure keep their new values.
			if (item.has(ID_FIELD_NAME)) {
				this.mId = Integer.parseInt(item.getString(ID_FIELD_NAME));
			}
			if (item.has(TYPE_FIELD_NAME)) {
				this.mType = Integer.parseInt(item.getString(TYPE_FIELD_NAME));
			}
			if (item.has(HTML_FIELD_NAME)) {
				this.mHTML = item.getString(HTML_FIELD_NAME);
			}
		} catch (Exception e) {
			Timber.w(e, "Error parsing CGU");
			return false;
		}

		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CGULight))
			return false;

		CGULight that = (CGULight) o;

		if (this.mId != that.mId)
			return false;
		if (this.mType!= that.mType)
			return false;
		if (this.mHTML != null ? !this.mHTML.equals(that.mHTML) : that.mHTML != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = this.mId;
		result = 31 * result + (this.mHTML != null ? this.mHTML.hashCode() : 0);
		result = 31 * result + (this.mType ^ (this.mType >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "CGULight{" +
				"mId=" + mId +
				", mType='" + mType + '\'' +
				", mHTML='" + mHTML + '\'' +
				'}';
	}

	public int getId() {
		return this.mId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.mId);
		dest.writeInt(this.mType);
        dest.writeString(this.mHTML);
	}

	public int getType() {
		return mType;
	}

	public String getHTML() {
		return mHTML;
	}
}
