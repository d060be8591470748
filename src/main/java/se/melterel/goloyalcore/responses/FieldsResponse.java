/*
 * Extends BasicResponse with the profile Field list from the fields key; it is null when the
 * server sends no fields key.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import se.melterel.goloyalcore.models.Field;

public class FieldsResponse extends BasicResponse {

    @SerializedName("fields")
    @Expose
    private List<Field> fields;

    public List<Field> getFields() {
        return fields;
    }
}
