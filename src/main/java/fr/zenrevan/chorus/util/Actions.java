/*
 * Gathers user actions shared by activities and fragments behind one lazily created instance:
 * share, browser, dialer, navigation, map and shop screens, plus saving catalogs, news, deals and
 * shops as preferences. Each preference method writes locally through SharedPreferencesStorage
 * and, only when that write succeeds, calls commitPreferencesToServer, which uploads through the
 * shared SpiceManager when the network is up and the token is valid, or goes through a
 * LoginCallback when the token is not. Shop-list methods act directly on one shop and otherwise
 * return a chooser dialog dispatching on Callback.
 */
package fr.zenrevan.chorus.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.LoginCallback;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.BaseActivity;
import fr.zenrevan.chorus.activities.BaseFragmentActivity;
import fr.zenrevan.chorus.activities.ShopActivity;
import fr.zenrevan.chorus.data.ExtendedRequestListener;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.data.ShoppingCourseExtendedRequestListener;
import fr.zenrevan.chorus.interfaces.Sharable;
import fr.zenrevan.chorus.map.MapActivity;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.model.detailed.CatalogDetailed;
import fr.zenrevan.chorus.model.detailed.GoodDealDetailed;
import fr.zenrevan.chorus.model.detailed.NewsDetailed;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.net.AddPreferencesRequest;
import fr.zenrevan.chorus.net.IncrementDealCounterRequest;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * API d'actions utilisateurs.
 * Utilisées par les activités comme par les fragments.
 */
public class Actions {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static Actions sInstance = null;

    /**
     * Last preferences upload sent; kept so a later commit can detach its listener and cancel it
     * before sending a new one.
     */
    private AddPreferencesRequest mPreferencesRequest;
    /**
     * Last deal counter request sent, kept for the same cancel-before-resend rule as
     * mPreferencesRequest.
     */
    private IncrementDealCounterRequest mIncrementDealCounterRequest;
    /**
     * Runs every request of this class; UncachedSpiceService keeps no cache of results, and start
     * binds the manager to a context before the execute calls below rely on it.
     */
    private final SpiceManager mSpiceManager = new SpiceManager(UncachedSpiceService.class);


    private Actions() {
        // Singleton
    }

    /**
     * The first call creates the instance; every later call returns that same one.
     */
    public static Actions getInstance() {
        if (sInstance == null) {
            sInstance = new Actions();
        }
        return sInstance;
    }

    /**
     * Starts the SpiceManager only the first time, but cancels all its pending requests on every
     * call, so each call discards requests still waiting from earlier ones.
     */
    public void start(Context context) {
        if (!mSpiceManager.isStarted()) {
            mSpiceManager.start(context);
        }
        mSpiceManager.cancelAllRequests();
    }

    /**
     * Générer un nouveau intent de partage.
     * Il faut un fragment context et un sharableObject instance.
     *
     * @param sharableObjectInstance l'objet qui hérite de "Sharable"
     * @param context,               le context
     */
    public void displayShareIntent(final Context context,
                                   final Sharable sharableObjectInstance)
            throws NullPointerException {

        // Only context is checked here; a null context throws before any intent is built.
        if (context == null) {
            throw new NullPointerException();
        }

        // Build title
        String title = (StringUtils.isNotBlank(sharableObjectInstance.getSubject())) ?
                sharableObjectInstance.getSubject() :
                "";

        // Pré-populate body
        String description = (StringUtils.isNotBlank(sharableObjectInstance.getBody())) ?
                sharableObjectInstance.getBody() + "\n\n" :
                "";

        // Add link to share if any
        String body = title + "\n\n" + description;
        // Example: subject "Sale", body "Half price" and link "L" give "Sale\n\nHalf
        // price\n\nL\n\n"; a blank subject still leaves the leading "\n\n".
        if (StringUtils.isNotBlank(sharableObjectInstance.getLinkUrl())) {
            body += sharableObjectInstance.getLinkUrl() + "\n\n";
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The text extra goes through TextFormatUtils.removeTags, while the subject extra keeps
        // the title as built.
        intent.putExtra(Intent.EXTRA_TEXT, TextFormatUtils.removeTags(body));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);

        // isUserAMonkey is true while the UI is driven by the monkey test tool; the chooser is
        // then not opened.
        if (!ActivityManager.isUserAMonkey()) {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_with)));
        }
    }

    /**
     * Ouvrir une page web dans un navigateur.
     */
    public void startBrowserIntent(Context _ctx, String url) throws NullPointerException {

        // Both arguments are required; a null url throws before Uri.parse is reached.
        if (_ctx == null || url == null) {
            throw new NullPointerException();
        }

        // ActivityNotFoundException only shows a toast; any other throwable shows the same toast
        // and is rethrown. The specific catch must come before the Throwable one or Java rejects
        // it, and the rethrow needs no throws clause because the try body throws only unchecked
        // exceptions.
        try {
            _ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ae) {
            Toast.makeText(_ctx, R.string.launcher_error_msg,
                    Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(_ctx, R.string.launcher_error_msg,
                    Toast.LENGTH_SHORT).show();
            throw t;
        }
    }

    /**
     * Appeler un numéro de téléphone.
     */
    public void startDialIntent(Context _ctx, String number) throws NullPointerException {

        if (_ctx == null || number == null) {
            throw new NullPointerException();
        }

        // Example: " 01 23 " becomes "tel:01 23"; trim removes only the outer spaces. ACTION_DIAL
        // opens the dialer with the number filled in without placing the call.
        final String _number = "tel:" + number.trim();
        final Intent it = new Intent(Intent.ACTION_DIAL);
        it.setData(Uri.parse(_number));
        // Same catch order and rethrow rule as startBrowserIntent, with the phone error message.
        try {
            _ctx.startActivity(it);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(_ctx, R.string.phone_error_msg,
                    Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(_ctx, R.string.phone_error_msg,
                    Toast.LENGTH_SHORT).show();
            throw t;
        }

    }

    /**
     * Navigation view dans l'appli Google Maps
     */
    public void startNavigationIntent(Context context, String latitude, String longitude)
            throws NullPointerException {

        if (context == null || latitude == null || longitude == null) {
            throw new NullPointerException();
        }
        try {
            // Coordinates are inserted as given, e.g. "48.85" and "2.35" give daddr=48.85,2.35;
            // the text is not parsed or checked.
            String uri = "http://maps.google.com/maps?daddr=" + latitude + "," + longitude;
            context.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(uri)));

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.launcher_error_msg,
                    Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(context, R.string.launcher_error_msg,
                    Toast.LENGTH_SHORT).show();
            throw t;
        }
    }


    /**
     * When MapActivity reports its library unavailable, a toast is shown instead of opening the
     * map.
     */
    public void startMapActivity(Context _ctx, int poiId) {
        Context ctx = _ctx;
        if (MapActivity.isLibraryAvailable(ctx)) {
            ctx.startActivity(MapActivity.buildWithParamsWithPoiIdSelected(ctx, poiId));
        } else {
            Toast.makeText(ctx, R.string.unavailable_map, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Selects what a click in the shop chooser dialog does; each displayShopDialog switch has one
     * case per value.
     */
    private enum Callback {DISPLAY_SHOP_ON_MAP, ADD_SHOP_TO_COURSE, START_SHOP_ACTIVITY}


    /**
     * Affiche la carte pour le magasin demandé. S'il y a plusieurs magasins, un popup
     * de choix est retourné.
     *
     * @return le popup ou "null"
     * @throws NullPointerException
     */
    public Dialog displayShopOnMap(final BaseFragmentActivity fragAct, List<ShopLight> shops)
            throws NullPointerException {

        if (fragAct == null || shops == null) {
            throw new NullPointerException();
        }

        Dialog myQuittingDialogBox = null;

        // A single shop opens the map at once and null is returned; any other size, an empty list
        // included, builds the chooser, which is returned created but not shown, so the caller
        // must call show.
        if (shops.size() == 1) {
            startMapActivity(fragAct, shops.get(0).getId());
        } else {
            myQuittingDialogBox = displayShopDialog(fragAct, shops, Callback.DISPLAY_SHOP_ON_MAP);
        }

        return myQuittingDialogBox;
    }

    /**
     * Same flow as the BaseFragmentActivity version, using the BaseActivity overload of
     * displayShopDialog.
     */
    public Dialog displayShopOnMap(final BaseActivity activity, List<ShopLight> shops)
            throws NullPointerException {

        if (activity == null || shops == null) {
            throw new NullPointerException();
        }

        Dialog myQuittingDialogBox = null;

        if (shops.size() == 1) {
            startMapActivity(activity, shops.get(0).getId());
        } else {
            myQuittingDialogBox = displayShopDialog(activity, shops, Callback.DISPLAY_SHOP_ON_MAP);
        }

        return myQuittingDialogBox;
    }

    public boolean addCatalogToPreference(final BaseFragmentActivity fragAct, CatalogDetailed catalog,
                                          final ExtendedRequestListener requestListener)
            throws NullPointerException {

        if (fragAct == null || catalog == null || requestListener == null) {
            throw new NullPointerException();
        }

        // The meaning of the three flags lies in SharedPreferencesStorage; the upload runs only
        // when this local write returns true.
        final boolean status = SharedPreferencesStorage.addCatalogToPreference(catalog,
                true, true, true);

        // The return value reports the local write only; the upload started by
        // commitPreferencesToServer finishes later and reports through requestListener.
        if (status) {
            commitPreferencesToServer(fragAct, requestListener);
            return status;
        } else {
            return false;
        }
    }

    /**
     * BaseActivity twin of the method above, with the same flags and the same rules.
     */
    public boolean addCatalogToPreference(final BaseActivity activity, CatalogDetailed catalog,
                                          final ExtendedRequestListener requestListener)
            throws NullPointerException {

        if (activity == null || catalog == null || requestListener == null) {
            throw new NullPointerException();
        }

        final boolean status = SharedPreferencesStorage.addCatalogToPreference(catalog,
                true, true, true);

        if (status) {
            commitPreferencesToServer(activity, requestListener);
            return status;
        } else {
            return false;
        }
    }

    public boolean addNewsToPreference(final BaseFragmentActivity fragAct, NewsDetailed news,
                                       final ExtendedRequestListener requestListener)
            throws NullPointerException {

        if (fragAct == null || news == null || requestListener == null) {
            throw new NullPointerException();
        }

        // News takes two flags; otherwise the same flow as catalogs: local write, upload only on
        // success, local result returned.
        final boolean status = SharedPreferencesStorage.addNewsToPreference(news, true, true);

        if (status) {
            commitPreferencesToServer(fragAct, requestListener);
            return status;
        } else {
            return false;
        }
    }

    /**
     * Add a good deal to the shopping course list.
     * Note : Potentially, this preference might not be added to the server's list
     * if the current user is not connected or not getting connected.
     *
     * @throws NullPointerException
     */
    public boolean addGoodDealToPreference(final BaseFragmentActivity fragAct,
                                           GoodDealDetailed dealDetailed,
                                           final ExtendedRequestListener requestListener)
            throws NullPointerException {

        if (fragAct == null || dealDetailed == null || requestListener == null) {
            throw new NullPointerException();
        }

        // Deals follow the same flow: local write with three true flags, upload only if it
        // succeeds, local result returned.
        final boolean status = SharedPreferencesStorage.addGoodDealToPreference(dealDetailed,
                true, true, true);

        if (status) {
            commitPreferencesToServer(fragAct, requestListener);
            return status;
        } else {
            return false;
        }
    }

    /**
     * Remove a good deal to the shopping course list.
     * Note : Potentially, this preference might not be synced to the server's list
     * if the current user is not connected or not getting connected.
     *
     * @throws NullPointerException
     */
    public boolean removeGoodDealFromPreference(final BaseFragmentActivity fragAct,
                                                GoodDealDetailed dealDetailed,
                                                final ExtendedRequestListener requestListener)
            throws NullPointerException {

        if (fragAct == null || dealDetailed == null || requestListener == null) {
            throw new NullPointerException();
        }

        // A false result from the local removal skips the upload, so this call sends nothing to
        // the server.
        final boolean status = SharedPreferencesStorage.removeGoodDealFromPreference(dealDetailed,
                true, true, true);

        if (status) {
            commitPreferencesToServer(fragAct, requestListener);
            return status;
        } else {
            return false;
        }
    }

    /**
     * Add a shop to add to the shopping course list. If requestListener is null, fails.
     *
     * @param shopLight       la version ShopLight d'un magasin (pour list/map)
     * @throws NullPointerException
     */
    public boolean addShopToPreference(final BaseFragmentActivity fragAct, ShopLight shopLight,
                                       final ExtendedRequestListener requestListener)
            throws NullPointerException {

        if (fragAct == null || shopLight == null || requestListener == null) {
            throw new NullPointerException();
        }

        // Shops are stored with a single false flag; the rest follows the catalog flow.
        final boolean status = SharedPreferencesStorage.addShopToPreference(shopLight, false);

        if (status) {
            commitPreferencesToServer(fragAct, requestListener);
            return status;
        } else {
            return false;
        }
    }

    /**
     * BaseActivity twin of the method above, committing through the BaseActivity overload.
     */
    public boolean addShopToPreference(final BaseActivity activity, ShopLight shopLight,
                                       final ExtendedRequestListener requestListener)
            throws NullPointerException {

        if (activity == null || shopLight == null || requestListener == null) {
            throw new NullPointerException();
        }

        final boolean status = SharedPreferencesStorage.addShopToPreference(shopLight, false);

        if (status) {
            commitPreferencesToServer(activity, requestListener);
            return status;
        } else {
            return false;
        }
    }


    /**
     * Send a deal counter increment request to the server.
     *
     * @throws NullPointerException
     */
    public void incrementDealCounter(final BaseFragmentActivity fragAct,
                                     final GoodDealDetailed incDealObject,
                                     final ExtendedRequestListener requestListener)
            throws NullPointerException {

        // A previous request is detached from its listener before being cancelled, so that
        // listener hears nothing about the cancellation.
        if (mIncrementDealCounterRequest != null) {
            mSpiceManager.dontNotifyRequestListenersForRequest(mIncrementDealCounterRequest);
            mSpiceManager.cancel(mIncrementDealCounterRequest);
        }

        // Without a connection the listener gets onRequestNonetwork and nothing is sent.
        if (App.isConnectedOrConnecting()) {
            final User user = App.getApplication().getSessionManager().getUserStat();
            final Context _ctx = fragAct.getBaseContext();

            // Three cases: no user sends the request with a null user, a valid token sends it with
            // the user, and otherwise the LoginCallback below chooses.
            if (user != null) {
                if (user.checkIfTokenIfValid()) {
                    mIncrementDealCounterRequest = new IncrementDealCounterRequest(_ctx,
                            incDealObject, user);
                    mSpiceManager.execute(mIncrementDealCounterRequest, requestListener);
                } else {
                    // Outcomes that leave a usable user send the request with that user,
                    // onNoConnection reports no network, and each other outcome still sends the
                    // increment, built with a null user.
                    new LoginCallback() {

                        // Shared by the two outcomes where the user is usable; builds the request
                        // with the user read before login and stores it so the next call can
                        // cancel it.
                        private void OK() {

                            mIncrementDealCounterRequest = new IncrementDealCounterRequest(_ctx,
                                    incDealObject, user);
                            mSpiceManager.execute(mIncrementDealCounterRequest, requestListener);
                        }

                        @Override
                        public void onNeedCompleteUser() {
                            OK();
                        }

                        @Override
                        public void onUserIsLoggedAndComplete() {
                            OK();
                        }

                        @Override
                        public void onNoConnection() {
                            requestListener.onRequestNonetwork();
                        }

                        @Override
                        public void onNewUserNeedCreationConfirmation() {
                            mIncrementDealCounterRequest = new IncrementDealCounterRequest(_ctx,
                                    incDealObject, null);
                            mSpiceManager.execute(mIncrementDealCounterRequest, requestListener);
                        }

                        @Override
                        public void onLoginFailure() {
                            mIncrementDealCounterRequest = new IncrementDealCounterRequest(_ctx,
                                    incDealObject, null);
                            mSpiceManager.execute(mIncrementDealCounterRequest, requestListener);
                        }

                        @Override
                        public void onLoginCancelled() {
                            mIncrementDealCounterRequest = new IncrementDealCounterRequest(_ctx,
                                    incDealObject, null);
                            mSpiceManager.execute(mIncrementDealCounterRequest, requestListener);
                        }

                        @Override
                        public void onLoginError() {
                            mIncrementDealCounterRequest = new IncrementDealCounterRequest(_ctx,
                                    incDealObject, null);
                            mSpiceManager.execute(mIncrementDealCounterRequest, requestListener);
                        }

                        @Override
                        public void onBadUserParams() {
                            mIncrementDealCounterRequest = new IncrementDealCounterRequest(_ctx,
                                    incDealObject, null);
                            mSpiceManager.execute(mIncrementDealCounterRequest, requestListener);
                        }
                    };
                }
            } else {
                mIncrementDealCounterRequest = new IncrementDealCounterRequest(_ctx,
                        incDealObject, null);
                mSpiceManager.execute(mIncrementDealCounterRequest, requestListener);
            }

        } else {
            requestListener.onRequestNonetwork();
        }
    }


    /**
     * If user is connected, try to upload SharedPreferences items.
     */
    public void commitPreferencesToServer(final BaseFragmentActivity fragAct,
                                          final ExtendedRequestListener requestListener)
            throws NullPointerException {

        // Same detach-then-cancel rule as incrementDealCounter, so only the newest upload reports
        // to a listener.
        if (mPreferencesRequest != null) {
            mSpiceManager.dontNotifyRequestListenersForRequest(mPreferencesRequest);
            mSpiceManager.cancel(mPreferencesRequest);
        }

        if (App.isConnectedOrConnecting()) {
            final User user = App.getApplication().getSessionManager().getUserStat();
            final Context _ctx = fragAct.getBaseContext();

            // With no user nothing is sent and requestListener is not called; the preferences stay
            // only in local storage.
            if (user != null) {
                if (user.checkIfTokenIfValid()) {
                    mPreferencesRequest = new AddPreferencesRequest(_ctx, user);
                    mSpiceManager.execute(mPreferencesRequest, requestListener);
                } else {
                    // Unlike incrementDealCounter, failed logins upload nothing: each of the five
                    // failure outcomes calls disconnectUser(true) and requestListener is not
                    // notified.
                    new LoginCallback() {

                        // Runs only for the two outcomes where the user is usable, with the user
                        // read before login.
                        private void OK() {

                            mPreferencesRequest = new AddPreferencesRequest(_ctx, user);
                            mSpiceManager.execute(mPreferencesRequest, requestListener);
                        }

                        @Override
                        public void onNeedCompleteUser() {
                            OK();

                        }

                        @Override
                        public void onUserIsLoggedAndComplete() {
                            OK();
                        }

                        @Override
                        public void onNoConnection() {
                            requestListener.onRequestNonetwork();

                        }

                        @Override
                        public void onNewUserNeedCreationConfirmation() {
                            SharedPreferencesStorage.disconnectUser(true);
                        }

                        @Override
                        public void onLoginFailure() {
                            SharedPreferencesStorage.disconnectUser(true);
                        }

                        @Override
                        public void onLoginCancelled() {
                            SharedPreferencesStorage.disconnectUser(true);
                        }

                        @Override
                        public void onLoginError() {
                            SharedPreferencesStorage.disconnectUser(true);
                        }

                        @Override
                        public void onBadUserParams() {
                            SharedPreferencesStorage.disconnectUser(true);
                        }

                    };
                }
            }
        } else {
            requestListener.onRequestNonetwork();
        }
    }

    /**
     * If user is connected, try to upload SharedPreferences items.
     */
    public void commitPreferencesToServer(final BaseActivity activity,
                                          final ExtendedRequestListener requestListener)
            throws NullPointerException {

        // Same flow as the BaseFragmentActivity version with the context taken from activity; both
        // versions share mPreferencesRequest, so either one cancels an upload started by the
        // other.
        if (mPreferencesRequest != null) {
            mSpiceManager.dontNotifyRequestListenersForRequest(mPreferencesRequest);
            mSpiceManager.cancel(mPreferencesRequest);
        }

        if (App.isConnectedOrConnecting()) {
            final User user = App.getApplication().getSessionManager().getUserStat();
            final Context _ctx = activity.getBaseContext();

            if (user != null) {
                if (user.checkIfTokenIfValid()) {
                    mPreferencesRequest = new AddPreferencesRequest(_ctx, user);
                    mSpiceManager.execute(mPreferencesRequest, requestListener);
                } else {
                    // Same outcomes as above: a usable user uploads, no connection reports to
                    // requestListener, and the five failures call disconnectUser(true).
                    new LoginCallback() {

                        private void OK() {

                            mPreferencesRequest = new AddPreferencesRequest(_ctx, user);
                            mSpiceManager.execute(mPreferencesRequest, requestListener);
                        }

                        @Override
                        public void onNeedCompleteUser() {
                            OK();

                        }

                        @Override
                        public void onUserIsLoggedAndComplete() {
                            OK();
                        }

                        @Override
                        public void onNoConnection() {
                            requestListener.onRequestNonetwork();

                        }

                        @Override
                        public void onNewUserNeedCreationConfirmation() {
                            SharedPreferencesStorage.disconnectUser(true);
                        }

                        @Override
                        public void onLoginFailure() {
                            SharedPreferencesStorage.disconnectUser(true);
                        }

                        @Override
                        public void onLoginCancelled() {
                            SharedPreferencesStorage.disconnectUser(true);
                        }

                        @Override
                        public void onLoginError() {
                            SharedPreferencesStorage.disconnectUser(true);
                        }

                        @Override
                        public void onBadUserParams() {
                            SharedPreferencesStorage.disconnectUser(true);
                        }

                    };
                }
            }
        } else {
            requestListener.onRequestNonetwork();
        }
    }


    /**
     * requestListener is used only on the single-shop path; a shop picked in the dialog is added
     * with a new ShoppingCourseExtendedRequestListener instead.
     */
    public Dialog addShopsToPreferences(final BaseFragmentActivity fragAct, final List<ShopLight> shopLights,
                                        final ExtendedRequestListener requestListener)
            throws NullPointerException {

        if (fragAct == null || shopLights == null) {
            throw new NullPointerException();
        }

        Dialog myQuittingDialogBox = null;

        if (shopLights.size() == 1) {
            // The boolean result of addShopToPreference is not passed on, and null is returned; a
            // null requestListener makes addShopToPreference throw.
            addShopToPreference(fragAct, shopLights.get(0), requestListener);
        } else {
            myQuittingDialogBox = displayShopDialog(fragAct, shopLights, Callback.ADD_SHOP_TO_COURSE);
        }

        return myQuittingDialogBox;
    }

    /**
     * A single shop opens directly and null is returned; otherwise the chooser is returned created
     * but not shown.
     */
    public Dialog startShopActivity(final BaseFragmentActivity fragAct, List<ShopLight> shopLights)
            throws NullPointerException {

        if (fragAct == null || shopLights == null) {
            throw new NullPointerException();
        }

        Dialog myQuittingDialogBox = null;

        // Single shop entry
        if (shopLights.size() == 1) {
            // Resolves to the private overload because the second argument is a ShopLight, not a
            // list.
            startShopActivity(fragAct, shopLights.get(0));
        } else {
            myQuittingDialogBox = displayShopDialog(fragAct, shopLights, Callback.START_SHOP_ACTIVITY);
        }

        return myQuittingDialogBox;
    }

    /**
     * ShopLight travels as an intent extra under shop_light_key, so putExtra accepts it only as a
     * Parcelable or Serializable, and the receiving side has to read it by that key.
     */
    private void startShopActivity(Context _ctx, ShopLight shopLight) {
        final Intent shopLightDetailIntent = new Intent(_ctx, ShopActivity.class);
        shopLightDetailIntent.putExtra("shop_light_key", shopLight);
        _ctx.startActivity(shopLightDetailIntent);
    }

    /**
     * List shop's detail to chose from.
     */
    private Dialog displayShopDialog(final BaseFragmentActivity act,
                                     final List<ShopLight> shopLightList, final Callback callback) {

        // Labels are built in list order, so the click index which maps back to the same list
        // position.
        CharSequence[] charSequences = new CharSequence[shopLightList.size()];

        for (int i = 0; i < shopLightList.size(); i++) {
            final ShopLight shopDet = shopLightList.get(i);
            if (StringUtils.isNotBlank(shopDet.getTitle())) {
                charSequences[i] = shopDet.getTitle();
            } else {
                // A blank title falls back to the shop string plus the zero-based index, e.g. the
                // third shop without a title is labelled with 2.
                charSequences[i] = act.getString(R.string.shop) + " " + i;
            }
        }

        // Returned created but not shown; the caller decides when to call show.
        return new AlertDialog.Builder(act).setTitle(R.string.choose_shop).setItems(
                charSequences, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final ShopLight shopDet = shopLightList.get(which);
                        // default is not reached by the three current Callback values.
                        switch (callback) {
                            case DISPLAY_SHOP_ON_MAP:
                                // Display on map
                                startMapActivity(act, shopDet.getId());
                                break;
                            case ADD_SHOP_TO_COURSE:
                                // Add shop to course
                                addShopToPreference(act, shopDet,
                                        new ShoppingCourseExtendedRequestListener(act));
                                break;
                            case START_SHOP_ACTIVITY:
                                startShopActivity(act, shopDet);
                                break;
                            default:
                                break;
                        }
                    }
                }).create();
    }

    /**
     * List shop's detail to chose from.
     */
    private Dialog displayShopDialog(final BaseActivity activity,
                                     final List<ShopLight> shopLightList, final Callback callback) {

        // BaseActivity twin of the dialog above, with identical labels, index mapping and
        // dispatch.
        CharSequence[] charSequences = new CharSequence[shopLightList.size()];

        for (int i = 0; i < shopLightList.size(); i++) {
            final ShopLight shopDet = shopLightList.get(i);
            if (StringUtils.isNotBlank(shopDet.getTitle())) {
                charSequences[i] = shopDet.getTitle();
            } else {
                charSequences[i] = activity.getString(R.string.shop) + " " + i;
            }
        }

        // As above, the dialog is created here and shown by the caller.
        return new AlertDialog.Builder(activity).setTitle(R.string.choose_shop).setItems(
                charSequences, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final ShopLight shopDet = shopLightList.get(which);
                        switch (callback) {
                            case DISPLAY_SHOP_ON_MAP:
                                // Display on map
                                startMapActivity(activity, shopDet.getId());
                                break;
                            case ADD_SHOP_TO_COURSE:
                                // Add shop to course
                                addShopToPreference(activity, shopDet,
                                        new ShoppingCourseExtendedRequestListener(activity));
                                break;
                            case START_SHOP_ACTIVITY:
                                startShopActivity(activity, shopDet);
                                break;
                            default:
                                break;
                        }
                    }
                }).create();
    }
}
