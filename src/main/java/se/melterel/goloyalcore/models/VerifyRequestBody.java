package se.melterel.goloyalcore.models;

/**
 * A contact field (email or mobile) and the new value to verify; sent as "field": value.
 */
public class VerifyRequestBody {

    private String field;
    private String value;

    public VerifyRequestBody(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }
}
