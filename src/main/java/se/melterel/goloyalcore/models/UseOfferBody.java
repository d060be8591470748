/*
 * Gson request body for using an offer. It carries an input method and a code that is never null.
 */
package se.melterel.goloyalcore.models;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UseOfferBody {

    @SerializedName("input")
    @Expose
    private String input;
    @SerializedName("code")
    @Expose
    private String code;

    public UseOfferBody(String inputMethod, String code) {
        this.input = inputMethod;
        this.code = (code == null) ? "" : code;
    }

    /**
     * This constructor is meant for the input method "none". Other methods only log a debug hint
     * and still send an empty code.
     */
    public UseOfferBody(String inputMethod) {
        if (!"none".equals(inputMethod)) {
            Log.d(UseOfferBody.class.getSimpleName(), "You specified an input method but didn't provide a code");
        }
        this.input = inputMethod;
        this.code = "";
    }
}
