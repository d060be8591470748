/*
 * Holds process-wide configuration and session state for the library in one lazily created
 * instance returned by getInstance. init stores the app settings, initialises Preferences from the
 * default shared preferences, builds the WebApi and, unless translations are enabled, forces the
 * default locale to sv_SE. Until init runs, the context, web API and challenge list are null.
 * Other classes read the session id, login flag and web API from here, and clearing the login flag
 * also clears the stored user session id. It also builds the CSS for HTML content from the font
 * paths and registers a new device token with the server while logged in.
 */
package se.melterel.goloyalcore;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.melterel.goloyalcore.models.Challenge;
import se.melterel.goloyalcore.models.DeviceToken;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.Preferences;
import se.melterel.goloyalcore.utils.Properties;

public class GoLoyalCore {

    private static final String TAG = GoLoyalCore.class.getSimpleName();
    private static GoLoyalCore instance = null;
    private static final String DEFAULT_LOCALE = "sv_SE";

    private Context mContext;
    private String mLocaleString;
    private WebApi mWebApi;
    private boolean mUserLoggedIn;
    private Class<? extends BaseActivity> mMainActivityClass;
    private List<Challenge> mChallengesToNotify;

    private String mAppVersion = "";
    private String mPlatformClient = "Android";
    private String mSessionId = "";
    private boolean mDebugLogging = false;
    private String normalFontPath;
    private String boldFontPath;
    private String mCss;
    private String mDeviceToken;
    private Properties mProperties;

    protected GoLoyalCore() { }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static GoLoyalCore getInstance(){
        if (instance == null) {
            instance = new GoLoyalCore();
        }
        return instance;
    }

    public void init(Context context, String baseUrl, String apiKey, String appVersion,
                     Class<? extends BaseActivity> mainActivityClass, boolean debugLogging,
                     String normalFontPath, String boldFontPath) {
        mMainActivityClass = mainActivityClass;
        mAppVersion = appVersion;
        mContext = context;
        setNormalFontPath(normalFontPath);
        setBoldFontPath(boldFontPath);
        setDebugLogging(debugLogging);
        Preferences.init(PreferenceManager.getDefaultSharedPreferences(mContext));
        setWebApi(new WebApi(mContext, baseUrl, apiKey));
        mChallengesToNotify = new ArrayList<>();
        // Properties are read here, so the overload that takes a Properties object must store it
        // before calling this method, or the defaults decide the locale.
        if (!getProperties().shouldUseTranslations()) {
            // "sv_SE" splits into language "sv" and country "SE", which become the default Locale
            // and the resources configuration.
            String[] localeParts = DEFAULT_LOCALE.split("_");
            Locale locale = new Locale(localeParts[0], localeParts[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            Resources resources = context.getResources();
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    public void init(Context context, String baseUrl, String apiKey, String appVersion,
                     Class<? extends BaseActivity> mainActivityClass, boolean debugLogging,
                     Properties properties, String normalFontPath, String boldFontPath) {
        // Assigned before delegating because the other init reads getProperties() to decide on the
        // locale.
        mProperties = properties;
        init(context, baseUrl, apiKey, appVersion, mainActivityClass, debugLogging, normalFontPath, boldFontPath);
    }

    public String getLocaleString() {
        // The locale string is worked out once and cached, from a string resource when
        // translations are enabled and from DEFAULT_LOCALE otherwise.
        if (mLocaleString == null) {
            if (getProperties().shouldUseTranslations()) {
                mLocaleString = mContext.getString(R.string.goloyal_locale);
            } else {
                mLocaleString = DEFAULT_LOCALE;
            }
        }
        return mLocaleString;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public WebApi getWebApi() {
        return mWebApi;
    }

    private void setWebApi(WebApi webApi) {
        mWebApi = webApi;
    }

    public boolean isUserLoggedIn() {
        return mUserLoggedIn;
    }

    public void setUserLoggedIn(boolean userLoggedIn) {
        mUserLoggedIn = userLoggedIn;
        // Logging out clears the stored user session id; the in-memory session id is left for the
        // caller to change.
        if (!userLoggedIn) {
            Preferences.setUserSessionId("");
        }
    }

    public Context getAppContext() {
        return mContext;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    private void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    public boolean isDebugLogging() {
        return mDebugLogging;
    }

    public void setDebugLogging(boolean debugLogging) {
        mDebugLogging = debugLogging;
    }

    public String getPlatformClient() {
        return mPlatformClient;
    }

    public Properties getProperties() {
        //If properties have not been set, use defaults.
        if (mProperties == null) {
            // A fresh default object is returned on each call, so changes made to it are not kept.
            return new Properties();
        }
        return mProperties;
    }

    public String getNormalFontPath() {
        return normalFontPath;
    }

    public void setNormalFontPath(String normalFontPath) {
        this.normalFontPath = normalFontPath;
    }

    public String getBoldFontPath() {
        return boldFontPath;
    }

    public void setBoldFontPath(String boldFontPath) {
        this.boldFontPath = boldFontPath;
    }

    public Class<? extends BaseActivity> getMainActivityClass() {
        return mMainActivityClass;
    }

    public List<Challenge> getChallengesToNotify() {
        return mChallengesToNotify;
    }

    public void setCss(String css) {
        mCss = css;
    }

    public void appendCss(String css) {
        // If no CSS has been set yet, the generated default is used as the base, so appending
        // "p{margin:0}" gives the full default stylesheet followed by that rule.
        if (mCss == null) {
            mCss = getCss();
        }
        mCss += css;
    }

    public String getCss(){
        String textTransform = "";
        // The uppercase option only affects the generated default; once mCss is set through setCss
        // or appendCss, that text is returned unchanged.
        if(getProperties().isCssUppercaseTitles())
            textTransform = "text-transform: uppercase;";

        if (mCss != null) {
            return mCss;
        }
        // Font faces load from the app's assets using the configured normal and bold font paths,
        // and headings use the bold face.
        return "@font-face {"
                    + "font-family: MyFontNormal; "
                    + "src: url(\"file:///android_asset/"
                    + getNormalFontPath()
                    + "\")}"
                + "@font-face {"
                    + "font-family: MyFontBold; "
                    + "src: url(\"file:///android_asset/"
                    + getBoldFontPath()
                    + "\")}"
                + "body {"
                    + "font-family: MyFontNormal; "
                    + "font-size: medium; "
                    + "color: #494a3e; "
                    + "margin: 1.5em; "
                    + "line-height: 1.3em;"
                + "}"
                + "h1, h2, h3, h4, h5 {"
                    + "font-family: MyFontBold;"
                    + "font-weight: normal;"
                    + textTransform
                + "}"
                + "h1 {"
                    + "font-size: 29px;"
                + "}"
                + "h2 {"
                    + "font-size: 24px;"
                + "}"
                + "small {"
                    + "font-size:15 px;"
                    + "font-family:MyFontNormal;"
                + "}"
                + "ul {"
                    + "list-style-type:disc;"
                + "}"
                + "table {"
                    + "border-collapse:collapse;"
                    + " width: 100%;"
                + "}"
                + "th, td {"
                    + "padding: 4px;"
                + "}"
                + "table, th, td {}"
                + "a: link, a:visited, a:hover, a:active { color: #494 a3e;}"
                + "img {"
                    + "display: inline;"
                    + " height: auto; "
                    + "max-width: 100%; "
                    + "margin-bottom:10px"
                + "}"
                + "p {} "
                + "a {color: #000000;}";

    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        // The token is always kept in memory, but it is sent only if it is non-empty, differs from
        // the last token saved in Preferences, and a user is logged in with a non-empty session
        // id.
        mDeviceToken = deviceToken;
        String prefsToken = Preferences.getDeviceToken();

        if (mDeviceToken != null && !mDeviceToken.isEmpty() && !prefsToken.equals(mDeviceToken)
                && isUserLoggedIn() && getSessionId() != null && !getSessionId().isEmpty()) {
            // The token is copied into a final local so the callback saves the value that was
            // sent, even if setDeviceToken is called again before the response.
            final String token = mDeviceToken;
            DeviceToken deviceTokenObject = new DeviceToken(getDeviceToken(), getPlatformClient());
            getWebApi().sendDeviceToken(deviceTokenObject, new ResponseCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    // Saving only after success means a failed send is retried the next time the
                    // same token is set, while a token that was sent successfully is skipped.
                    Preferences.saveDeviceToken(token);
                }

                @Override
                public void onError(int code, String message) {

                }
            });
        }
    }
}
