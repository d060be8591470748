/*
 * Gathers shared keys, codes, patterns and fixed message strings used across the core library.
 */
package se.melterel.goloyalcore.utils;

public class Constants {


    public static final String ACTIVATION_AUTO = "autoverify";
    public static final String ACTIVATION_EMAIL = "email";
    public static final String ACTIVATION_SMS = "sms";

    /**
     * SimpleDateFormat pattern with 24-hour time, the kind DateFormatter.format accepts as
     * inFormat.
     */
    public static final String API_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Intent extra key that ErrorHandler.restartApp sets to true on the main activity intent.
     */
    public static final String ARG_RESTART = "arg_is_restart";
    public static final int ERROR_REQUIRES_LOGIN = 3;

    public static final String GENDER_FEMALE = "female";
    public static final String GENDER_MALE = "male";
    public static final String GENDER_NONE = "none";

    public static final String INPUT_NONE = "none";
    public static final String INPUT_MANUAL = "manual";
    public static final String INPUT_QR = "qr";

    public static final String MSG_NO_INTERNET = "Ingen internetåtkomst";
    public static final String MSG_CONNECTION_FAILURE = "Kunde inte nå servern";

    public static final int PERMISSIONS_REQUEST_CALL_PHONE = 132;
    public static final int PERMISSIONS_REQUEST_FINE_LOCATION = 17;
    /**
     * Codes below 400 do not collide with the HTTP-style three-digit codes. ErrorHandler.handle
     * switches on several of these codes and shows a default popup for the others.
     */
    public static final int ERR_CONNECTION_FAILURE = 1;
    public static final int ERR_NO_INTERNET = 2;
    public static final int ERR_BAD_REQUEST = 400;
    public static final int ERR_UNAUTHORIZED = 401;
    public static final int ERR_NOT_FOUND = 404;
    public static final int ERR_FORBIDDEN = 403;
    public static final int ERR_UNPROCESSABLE_ENTRY = 422;
    public static final int ERR_INTERNAL_SERVER = 500;
    public static final int ERR_NEED_TO_UPDATE_APP = 410;
    public static final int ERR_OLD_THEME = 4;
    public static final int ERR_THEME_INVALID = 5;
    public static final int ERR_METHOD_NOT_ALLOWED = 405;
}
