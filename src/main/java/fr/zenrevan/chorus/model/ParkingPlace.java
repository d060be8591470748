package fr.zenrevan.chorus.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parking place of the AFAPARK mapping: its id and its level. levenshteinRank is the search
 * distance that ParkingSearchAdapter writes while filtering. Passed between ParkingActivity and
 * ServicesListFragment as a Parcelable.
 */
public class ParkingPlace implements Parcelable {

    public String id;
    public String level;
    public int levenshteinRank;

    public ParkingPlace(String id, String level) {
        this.id = id;
        this.level = level;
    }

    protected ParkingPlace(Parcel in) {
        id = in.readString();
        level = in.readString();
        levenshteinRank = in.readInt();
    }

    public static final Creator<ParkingPlace> CREATOR = new Creator<ParkingPlace>() {
        @Override
        public ParkingPlace createFromParcel(Parcel in) {
            return new ParkingPlace(in);
        }

        @Override
        public ParkingPlace[] newArray(int size) {
            return new ParkingPlace[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(level);
        dest.writeInt(levenshteinRank);
    }
}
