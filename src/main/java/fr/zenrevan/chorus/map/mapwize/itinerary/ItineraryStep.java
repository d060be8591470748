/*
 * Models one entry of the itinerary list, which can be of three kinds: the action button row, the
 * user's current position, or a standard place held as a string map. Factory methods set the kind
 * flags, and every query method branches on them in the same order: button first, then coordinate,
 * then standard. Clicks reach the step through the adapter and are forwarded to the owning
 * activity, but only for the kind each action applies to.
 */
package fr.zenrevan.chorus.map.mapwize.itinerary;

import android.content.Context;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.map.mapwize.MapwizeItineraryActivity;

import java.util.HashMap;

public class ItineraryStep {

    /**
     * Owning activity that receives search and go actions. onEnterSearch and onYAller do nothing
     * while it is null.
     */
    public MapwizeItineraryActivity parent;

    private boolean  isCoordinate  = false;             // Quoi afficher
    private boolean  isButton      = false;
    private HashMap<String, String> src = null;        // Quelle source pour les champs texte

    /**
     * Builds the action button row. It has no source map, so getText returns an empty string and
     * getSource returns null.
     */
    public static ItineraryStep buildCellOptimiser(MapwizeItineraryActivity parent) {

        ItineraryStep _this = new ItineraryStep();
        _this.parent = parent;
        _this.isCoordinate = false;
        _this.isButton = true;
        _this.src = null;
        return _this;

    }

    public static ItineraryStep buildCellMyCoordinate(MapwizeItineraryActivity parent) {

        ItineraryStep _this = new ItineraryStep();
        _this.parent = parent;
        _this.isCoordinate = true;
        _this.isButton = false;
        _this.src = null;
        return _this;

    }

    /**
     * A null source is replaced by an empty map, so text and fill checks on a standard step never
     * see a null map. A non-null map is shared, not copied.
     */
    public static ItineraryStep buildFromStandardStep(HashMap<String, String> src, MapwizeItineraryActivity parent) {

        ItineraryStep _this = new ItineraryStep();

        _this.parent = parent;
        _this.isCoordinate = false;
        _this.isButton = false;

        // Source
        if (src == null) {
            _this.src = new HashMap<>();
        } else {
            _this.src = src;
        }

        return _this;

    }

    public boolean isButton() {

        return isButton ? true : false;

    }

    public int getPinDrawable(Context context) {

        if (isButton) {
            return R.drawable.mw_iti_pin;
        }
        if (isCoordinate) {
            return R.drawable.mw_iti_position;
        }
        return R.drawable.mw_iti_pin;

    }

    public String getText(Context context, boolean bIsDepart) {

        if (isButton) {
            return "";
        }

        if (isCoordinate) {
            return context.getString(R.string.mwz_iti_maposition);
        }

        // The name is used only when the key exists and is non-empty. Otherwise the placeholder
        // depends on whether the row is the departure.
        if (src.containsKey("name") && src.get("name").length() > 0) {
            return src.get("name");
        } else {
            if (bIsDepart) {
                return context.getString(R.string.mwz_search_placeholder_start);
            } else {
                return context.getString(R.string.mwz_search_placeholder_finish);
            }
        }

    }

    public HashMap<String, String> getSource() {

        if (isButton) {
            return null;
        } else if (isCoordinate) {
            return null;
        } else
            return src;

    }

    /**
     * Creates the map lazily and writes only the arguments that are not null. Passing null for a
     * field keeps its previous value.
     */
    public void set(String _id, String _floor, String _name) {

        if (src == null) {
            src = new HashMap<>();
        }

        if (_id != null) {
            src.put("id", _id);
        }

        if (_floor != null) {
            src.put("floor", _floor);
        }

        if (_name != null) {
            src.put("name", _name);
        }

    }

    public void onEnterSearch(int position) {

        if (parent == null) return;

        if(isButton || isCoordinate) {

            return;

        } else {

            parent.onEnterSearch(this, position);

        }

    }

    public void onYAller() {

        if (parent == null) return;

        if (!isButton) {
            return;
        }

        parent.onYAller();

    }

    /**
     * A current-position step always counts as filled. A standard step counts as filled only when
     * it has a non-empty "id", so a step with only a name is not filled.
     */
    public boolean isFilled() {

        if(isButton) return false;
        if(isCoordinate) return true;
        if(src == null) return false;
        if(src.containsKey("id") && src.get("id").length() > 0) return true;

        return false;

    }

    public boolean isButtonYAllerActif() {

        // Unlike the click handlers, there is no null check here, so parent must be set before the
        // adapter binds a button row.
        return parent.isButtonYAllerActif();

    }

}
