/*
 * Holds app-wide constants and feature checks. Most static fields are filled once, when the class
 * is first loaded, from the ParamsUtils singleton and from app resources through
 * App.getAppContext(), so both must be ready before any code touches Config. The has* checks turn
 * those stored values into yes/no feature switches. getMoviesListUrl fills the API_URL template,
 * and buildTitleContentHTMLString fills an HTML asset template with a title and a body.
 */
package fr.zenrevan.chorus;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.format.DateUtils;

import fr.zenrevan.chorus.util.ParamsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class Config {

	private static final String TAG = Config.class.getSimpleName();

	public static boolean DEBUG_BEACON = false;
	/**
	 * Reads the zone ID from a string resource at class load; TimeZone.getTimeZone falls back to
	 * GMT for an ID it does not recognise, so a mistyped resource fails silently.
	 */
	public static final TimeZone TIME_ZONE = TimeZone.getTimeZone(App.getAppContext().getResources().getString(R.string.timezone));

	/**
	 * Context used by the resource helpers and hasMyPlay; it is captured when the class loads, so
	 * App must already hold its context.
	 */
	private static final Context CONTEXT = App.getAppContext();
	
	public static final boolean TMP_DISABLE_CRITIZR = true;

	// timeout val for data refresh
	public static final long TIMEOUT_RELOAD = 1 * DateUtils.HOUR_IN_MILLIS;

	public static final int MAX_MOVIES_LIST_CACHE_DURATION_IN_HOURS = 12;

    /** Max catalogue cache size in mega */
    public static final int MAX_CATALOG_CACHE_SIZE_IN_MB = 20;

	// API KEYS
	public static final String CRITIZR_APIKEY = "YOUR_CRITIZR_API_KEY";

	/**
	 * The stored API URL plus four %s slots for m, v, f and p; getMoviesListUrl fills them left to
	 * right with StringUtils.replaceOnce.
	 */
	public static final String API_URL = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_ApiUrl) + "&m=%s&v=%s&f=%s&p=%s";
	public static final String PRESENT_CARD_URL = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_CarteUrl);
	public static final String PRESENT_CARD_CREDENTIALS = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_CarteUrlOAuth);
	/**
	 * Category and event IDs are read as long values, while CENTER_ID below is read as an int.
	 */
	public static final long EVENT_ID = ParamsUtils.getInstance().getParamAsLong(ParamsUtils.KLParams.PARAM_EventsCatId);

	public static final String CENTER_NEWSLETTER_ID = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_InscrNewsletter);
	public static final String CENTER_SMS_ID = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_InscrNewsletterSMS);

	public static final int CENTER_ID = ParamsUtils.getInstance().getParamAsInt(ParamsUtils.KLParams.PARAM_MallID);

	public static final long RESTAURANT_ID = ParamsUtils.getInstance().getParamAsLong(ParamsUtils.KLParams.PARAM_RestaurantsCatId);
	public static final long SERVICE_ID = ParamsUtils.getInstance().getParamAsLong(ParamsUtils.KLParams.PARAM_ServicesCatId);
	public static final long SHOPPING_ID = ParamsUtils.getInstance().getParamAsLong(ParamsUtils.KLParams.PARAM_ShoppingCatId);

	public static final String PARAM_BeaconAppKey = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_BeaconAppKey);
	public static final String PARAM_BeaconDir = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_BeaconDir);

	public static final String PARAM_NAOAppKey = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_NAOAppKey);
	public static final String PARAM_Currency = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_Currency);

    public static final int PARAM_Type_Parking = ParamsUtils.getInstance().getParamAsInt(ParamsUtils.KLParams.PARAM_TypeParking);
    public static final int PARAM_Type_CGU = ParamsUtils.getInstance().getParamAsInt(ParamsUtils.KLParams.PARAM_TypeCGU);
    /**
     * Map mode read as an int: hasMap accepts 1 or 2, hasItinerary only 2, and any other value
     * turns both off.
     */
    public static final int PARAM_Type_MAP = ParamsUtils.getInstance().getParamAsInt(ParamsUtils.KLParams.PARAM_TypeMap);

	public static final String PARAM_AppUrl = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_AppUrl);

	public static final String PARAM_MapwizeAppKey = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_MapwizeAppKey);
	public static final String PARAM_MapwizeSecurity = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_MapwizeSecurity);
	public static final String PARAM_MapwizeCenterId = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_MapwizeCenterId);

	public static final String PARAM_ApiUrlV2 = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_ApiUrlV2);
	public static final String PARAM_FirebaseCountry = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_FirebaseCountry);
	public static final String PARAM_FirebaseMall = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_FirebaseMall);

	public static final String PARAM_MallColor = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_MallColor);

	public static final String PARAM_StepinKeys = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_StepinKeys);
    public static final String PARAM_CritizrParams = ParamsUtils.getInstance().getParamAsString(ParamsUtils.KLParams.PARAM_CritizrParams);
	
	
	
	private static String getParamConfigValue(int idRsc) {
		return CONTEXT.getResources().getString(idRsc);
	}
	
	private static boolean getParamConfigBoolValue(int idRsc) {
		return CONTEXT.getResources().getBoolean(idRsc);
	}

	public static boolean hasMap() {
		// Modes 1 and 2 both show a map; only mode 2 adds an itinerary, so mode 2 passes both
		// checks.
		return PARAM_Type_MAP == 1 || PARAM_Type_MAP == 2;
	}
	
	public static boolean hasItinerary() {
		return PARAM_Type_MAP == 2;
	}

	public static boolean hasMyPlay() {
		// The key comes from a string resource, not from ParamsUtils; an empty value disables the
		// feature.
		String key = CONTEXT.getString(R.string.GoLoyalAPIKey);
		return key != null && key.length() > 0;
	}
	
	public static boolean hasNAO() {
		// Both null and the empty string count as no key.
		return PARAM_NAOAppKey != null && !PARAM_NAOAppKey.equalsIgnoreCase("");
	}

	public static boolean hasSTEPIN(){
		return PARAM_StepinKeys != null && !PARAM_StepinKeys.equalsIgnoreCase("");
	}

	public static boolean hasCritizer() {
        return false;
	}
	
	public static String getMoviesListUrl() {
		// Each replaceOnce call fills the first remaining %s, giving m=kpGetCinemaInfos, v=1 and
		// f=jsoni, while the fourth slot p is left as a literal %s in the returned URL.
		String url = StringUtils.replaceOnce(API_URL, "%s", "kpGetCinemaInfos");
		url = StringUtils.replaceOnce(url, "%s", "1");
		url = StringUtils.replaceOnce(url, "%s", "jsoni");
		return  url;
	}
	
	/**
	 * Loads the named asset as text and replaces every #title# and #content# marker. On an
	 * IOException it logs and returns an empty string. title and aContent must not be null,
	 * because String.replace throws NullPointerException, which the IOException catch does not
	 * handle.
	 */
	public static String buildTitleContentHTMLString(final AssetManager assetManager, final String htmlFile, final String title, final String aContent) {
		String contentHtml = "";
		
		try {
			InputStream is = assetManager.open(htmlFile);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			contentHtml = new String(buffer);
			
			contentHtml = contentHtml.replace("#title#", title);
			contentHtml = contentHtml.replace("#content#", aContent);
		} catch (IOException e) {
			// Logged only; the caller gets the empty string set before the try block.
			Timber.w(e, "Error during buildTitleContentHTMLString");
		}
		
		return contentHtml;
	}
	
}
