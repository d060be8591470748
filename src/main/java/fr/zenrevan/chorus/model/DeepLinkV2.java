/*
 * Turns an incoming Android Intent or a custom-scheme Uri into a typed deep-link target, and can
 * later report an analytics tag for it. buildFromIntent picks the Uri and the "xiti" JSON object,
 * then hands both to buildFromUri. The Uri comes from the intent data first, otherwise from the
 * "url" field of a JSON "deeplink" extra. buildFromUri checks the scheme against "dlkp" plus
 * Config.CENTER_ID and treats the host as the action and the path as the content id. For content
 * actions it loads the matching light object through DataHandler. Every rejected or unresolvable
 * link yields null instead of an instance, so callers must null-check. sendXitiTag uses the xiti
 * object stored during building.
 */
package fr.zenrevan.chorus.model;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.model.light.CatalogLight;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.model.light.NewsLight;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import org.json.JSONObject;

import timber.log.Timber;

public class DeepLinkV2 {
    private static String TAG = DeepLinkV2.class.getName();

    /**
     * UNKOWN only survives on a bare instance; buildFromUri sets a concrete type on every instance
     * it returns.
     */
    public enum TYPE { UNKOWN, HOME, SHOPSLIST, DEALSLIST, NEWSLIST, CATALOGSLIST, GAMESLIST, SERVICESLIST, BROWSER, WEBVIEW, SHOP, DEAL, NEWS, CATALOG, GAME, SERVICE};

    private TYPE type = TYPE.UNKOWN;
    private Uri uri = null; // use fo BROWSER / WEBVIEW
    /**
     * At most one of these content fields is filled per instance, the one matching type; the
     * others stay null.
     */
    private GoodDealLight deal = null;
    private ShopLight shop = null;
    private NewsLight news = null;
    private CatalogLight catalog = null;
    private HighLight game = null;
    private Service service = null;
    /**
     * Analytics payload taken from the intent extra; may be null and is read only by sendXitiTag.
     */
    private JSONObject xiti = null;

    public TYPE getType() { return type; }

    public Uri getUri() { return uri; }

    public GoodDealLight getDeal() {
        return deal;
    }

    public ShopLight getShop() {
        return shop;
    }

    public NewsLight getNews() { return news; }

    public CatalogLight getCatalog() { return catalog; }

    public HighLight getGame() { return game; }

    public Service getService() { return service; }


    /* Parse Intent and return DeepLink object.
     * Prioritize intent data over the "url" of the "deeplink" extra.
     */
    public static DeepLinkV2 buildFromIntent(Intent intent){
        // A null intent, or no usable Uri, gives null. Exceptions from malformed JSON are
        // swallowed, so a bad extra behaves like an absent one.
        if(intent == null) return null;
        JSONObject deeplink = null;
        if(intent.hasExtra("deeplink")) {
            try {
                // If the extra is not valid JSON, deeplink stays null and both the url fallback
                // and xiti are skipped.
                deeplink =  new JSONObject(intent.getStringExtra("deeplink"));
            } catch (Exception e) {}
        }
        Uri u = null;
        // Intent data wins even when the extra also carries a url; the extra is still read for its
        // xiti object.
        if(intent.getData() != null) {
            u = intent.getData();
        } else if (deeplink != null && deeplink.has("url")) {
            String url = null;
            try {
                url = deeplink.getString("url");
            } catch (Exception e) {}
            if(url != null && !url.equalsIgnoreCase("")){
                if(url.startsWith("//")) {
                    url = "dlkp"+Config.CENTER_ID+":" + url;
                }
                u = Uri.parse(url);
            }
        }
        JSONObject xiti = null;
        if(deeplink != null && deeplink.has("xiti")){
            try {
                xiti = deeplink.getJSONObject("xiti");
            } catch (Exception e) {}
        }
        // When u is still null this returns null, because buildFromUri rejects a null Uri.
        return DeepLinkV2.buildFromUri(u, xiti);
    }


    /* Parse Uri and return DeepLinkV2 instance
     */
    public static DeepLinkV2 buildFromUri(Uri uri, JSONObject xiti){
        // Returns null for any of these cases: a null Uri, a foreign scheme, a missing host, a
        // content action without an id, a non-numeric id, content that cannot be loaded, or an
        // unknown host.
        if(uri == null) return null;
        String scheme = uri.getScheme(); // : dlkp
        String scheme_spec = "dlkp" + Config.CENTER_ID; // exemple : dlkp2
        // This is a prefix match, not equality: any scheme that begins with the expected value is
        // accepted.
        if(scheme == null || !scheme.startsWith(scheme_spec)) return null;

        String host = uri.getHost();
        // Lowercased once, so every host comparison below is case-insensitive.
        if(host != null) host = host.toLowerCase();

        String path = uri.getPath(); // : /94
        String contentId_s = null;
        // Drops the leading slash, so "/94" gives "94". A bare "/" or an empty path leaves the id
        // null.
        if(path != null && path.length() > 1)
            contentId_s = path.substring(1);

        if(host == null) return null;
        DeepLinkV2 dl = new DeepLinkV2();
        // xiti is attached before the host is matched, so every returned link, list or content,
        // keeps its analytics data.
        dl.xiti = xiti;

        // Home and list actions need no content id, so they are matched before the id check below
        // and ignore any path.
        if(host.equalsIgnoreCase("home")){
            dl.type = TYPE.HOME;
            return dl;
        }
        if(host.equalsIgnoreCase("shopslist")){
            dl.type = TYPE.SHOPSLIST;
            return dl;
        }
        if(host.equalsIgnoreCase("dealslist")){
            dl.type = TYPE.DEALSLIST;
            return dl;
        }
        if(host.equalsIgnoreCase("newslist")){
            dl.type = TYPE.NEWSLIST;
            return dl;
        }
        if(host.equalsIgnoreCase("catalogslist")){
            dl.type = TYPE.CATALOGSLIST;
            return dl;
        }
        if(host.equalsIgnoreCase("gameslist")){
            dl.type = TYPE.GAMESLIST;
            return dl;
        }
        if(host.equalsIgnoreCase("serviceslist")){
            dl.type = TYPE.SERVICESLIST;
            return dl;
        }

        if(contentId_s == null || contentId_s.equalsIgnoreCase("")) return null;
        // Browser and webview take the path text as a url, so they are handled before the integer
        // parse, which would reject them.
        if(host.equalsIgnoreCase("browser")){
            try {
                dl.uri = Uri.parse(contentId_s);
                dl.type = TYPE.BROWSER;
                return dl;
            } catch (Exception e){
                Log.w(TAG, "Error parsing URL " + contentId_s, e);
                return null;
            }
        }

        if(host.equalsIgnoreCase("webview")){
            try {
                dl.uri = Uri.parse(contentId_s);
                dl.type = TYPE.WEBVIEW;
                return dl;
            } catch (Exception e){
                Log.w(TAG, "Error parsing URL " + contentId_s, e);
                return null;
            }
        }


        // Non-digit text or values outside the int range fail parseInt and yield null. For
        // example, "94" gives 94, while "94a" gives null.
        int contentId = 0;
        try {
            contentId = Integer.parseInt(contentId_s);
        } catch (Exception e){
            Log.w(TAG, "Error parsing contentId " + contentId_s, e);
            return null;
        }

        // Content actions resolve the id through DataHandler; an id it cannot load (null result)
        // makes the whole link null.
        if(host.equalsIgnoreCase("deal")){
            dl.type = TYPE.DEAL;
            dl.deal = DataHandler.getInstance().loadGoodDealLight(contentId);
            if( dl.deal == null){
                Log.w(TAG, "Deal '"+contentId+"' is missing");
                return null;
            }
            return dl;
        }
        if(host.equalsIgnoreCase("shop")){
            dl.type = TYPE.SHOP;
            dl.shop = DataHandler.getInstance().loadShopLight(contentId);
            if( dl.shop == null){
                Log.w(TAG, "Shop '"+contentId+"' is missing");
                return null;
            }
            return dl;
        }
        if(host.equalsIgnoreCase("news")){
            dl.type = TYPE.NEWS;
            dl.news = DataHandler.getInstance().loadNewsLight(contentId);
            if( dl.news == null){
                Log.w(TAG, "News '"+contentId+"' is missing");
                return null;
            }
            return dl;
        }
        if(host.equalsIgnoreCase("catalog")){
            dl.type = TYPE.CATALOG;
            dl.catalog = DataHandler.getInstance().loadCatalogLight(contentId);
            if( dl.catalog == null){
                Log.w(TAG, "Catalog '"+contentId+"' is missing");
                return null;
            }
            return dl;
        }

        if(host.equalsIgnoreCase("game")){
            dl.type = TYPE.GAME;
            dl.game = DataHandler.getInstance().loadHighlight(contentId);
            if( dl.game == null){
                Log.w(TAG, "Highlight (game) '"+contentId+"' is missing");
                return null;
            }
            return dl;
        }

        if(host.equalsIgnoreCase("service")){
            dl.type = TYPE.SERVICE;
            dl.service = DataHandler.getInstance().loadService(contentId);
            if( dl.service == null){
                Log.w(TAG, "Service '"+contentId+"' is missing");
                return null;
            }
            return dl;
        }
        // Any other host, including an unknown one that carries a valid numeric id, ends here.
        Log.w(TAG, "Action '"+host+"' not implemented");
        return null;
    }

    /**
     * Does nothing without xiti. Only the "stimshop" strategy is sent, as a notification click
     * that carries p1 as the CODE parameter; any other strategy is only logged.
     */
    public void sendXitiTag(){
        if(xiti == null) return;
        try {
            // org.json getString throws when a key is absent, so a missing strategy or p1 jumps to
            // the catch and is logged, not sent.
            String strategy = xiti.getString("strategy");
            String p1 = xiti.getString("p1");
            if(strategy == null) return;
            if(strategy.equalsIgnoreCase("stimshop") && p1 != null){
                AnalyticsUtils.getInstance().click(AnalyticsUtils.KLATClick.KLATClick_Notification_stimshop_CODE_SHOWNO, AnalyticsUtils.buildParam("CODE", p1));
            } else {
                Timber.w("sendXitiTag strategy '" + strategy + "' - p1='" + p1 + "' is not implemented");
            }
        } catch (Exception e){
            Timber.w(e, "Error sendXitiTag");
        }
    }
}
