package se.melterel.goloyalcore.goplay;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.goplay.models.Theme;
import se.melterel.goloyalcore.models.Customer;
import se.melterel.goloyalcore.models.CustomerInfo;
import se.melterel.goloyalcore.models.LoginBody;
import se.melterel.goloyalcore.responses.BasicResponse;
import se.melterel.goloyalcore.responses.LoginResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.Preferences;
import se.melterel.goloyalcore.utils.Properties;

/**
 * The facade class for GoPlay to manage the creation of the Goloyal instance, possibly its UI and
 * all API calls.
 * <p>
 * Since this is a facade for the complete module it also saves a copy of the customers profile information.
 */
public class GoPlay {

    private static final String TAG = "GoPlay";
    private static final String SESSION_ID_POSTFIX = "_sessionId";
    private static final boolean LOG_HTTP = false;

    /**
     * One process-wide instance, created on the first getInstance call.
     */
    private static GoPlay instance;

    private boolean mInitialized;
    private String mName = "GoPlay";

    public Theme theme;

    private GoLoyalCore mGoLoyalCore;
    private Context mContext;
    private boolean mThemeLoaded;

    private Config mConfig;

    private CustomerInfo mCustomerInfo;

    public static GoPlay getInstance() {
        if (instance == null) {
            instance = new GoPlay();
        }

        // Runs on every call; a default theme is only created once init has set mContext.
        instance.createThemeIfNeeded();

        return instance;
    }

    /**
     * Initializes the SDK, must be done once before any usage of the SDK.
     * <p>
     * Note: The SDK will not work as expected if configuration is incorrect.
     * </p>
     *
     * @param context to use
     * @param config  to use
     */
    public void init(Context context, Config config) {
        // Only the first call takes effect; later calls just log, so the config cannot be replaced
        // after init.
        if (!mInitialized) {
            mContext = context;

            mGoLoyalCore = GoLoyalCore.getInstance();

            Properties properties = new Properties();
            properties.setNotifyAboutCompletedChallenges(true);
            properties.setGoPlay(true); // This is the flag to shift the SDK into GoPlay state.
            properties.setUseTranslations(true); // Translates the SDK into the device's language.
            mGoLoyalCore.init(context, config.getApiHost(),
                    config.getApiKey(),
                    "5.2.4",
                    GoPlayActivity.class,
                    false,
                    properties,
                    null, null);

            // updateUser and createIntent only work once this flag is true.
            mInitialized = true;

            //  Flagging the user as logged in can ensure that we proceed with other requests to the backend
            mGoLoyalCore.setUserLoggedIn(true);

            mConfig = config;
            mName = config.getName();

            // The default theme keeps theme non-null until loadTheme succeeds and replaces it.
            theme = new Theme().createDefault(context);
            loadTheme(null);
        } else {
            Log.w(TAG, "init: Multiple calls to init not allowed.");
        }

    }

    public Config getConfig() {
        return mConfig;
    }

    public void createThemeIfNeeded() {
        if (theme == null && mContext != null) {
            theme = new Theme().createDefault(mContext);
        }
    }

    public boolean isInited() {
        return mInitialized;
    }

    /**
     * Deletes the current user.
     * <p>
     * There are multiple steps in the process currently, first a log in towards the server to get a
     * session id. Then another call to the get the delete token and finally a third call to actually
     * delete the user with the previously gained delete token.
     * </p>
     * <p>
     * The session id for this user is no longer valid
     * </p>
     *
     * @param email    to use for the user to delete
     * @param password to use for the user to delete
     */
    public void deleteUser(final String email, final String password, final DeleteUserCallback callback) {
        // The core's session id and the saved one for this email are cleared first. The session
        // from the login below is set in the core but never saved for the email.
        mGoLoyalCore.setSessionId("");
        GoPlay.getInstance().saveSessionIdForUser("", email);

        mGoLoyalCore.getWebApi().logIn(new LoginBody(email, password), new ResponseCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse response) {
                // The core holds this login's session id before the delete-token and delete calls
                // are made.
                mGoLoyalCore.setSessionId(response.getSessionId());
                mGoLoyalCore.getWebApi().getDeleteToken(new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String token) {
                        // A failure at any of the three steps is reported through onDeleteError; a
                        // null callback gets no result.
                        mGoLoyalCore.getWebApi().deleteUser(token, new ResponseCallback<BasicResponse>() {
                            @Override
                            public void onSuccess(BasicResponse basicResponse) {
                                if (callback != null) {
                                    callback.onDeleteSuccess();
                                }
                            }

                            @Override
                            public void onError(int httpStatus, String errorMessage) {
                                if (callback != null) {
                                    callback.onDeleteError(httpStatus, errorMessage);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(int httpStatus, String errorMessage) {
                        if (callback != null) {
                            callback.onDeleteError(httpStatus, errorMessage);
                        }
                    }
                });
            }

            @Override
            public void onError(int httpStatus, String errorMessage) {
                if (callback != null) {
                    callback.onDeleteError(httpStatus, errorMessage);
                }
            }
        });

    }

    /**
     * Updates this user's information profile.
     * <p>
     * Important: Before use the SDK must be initialized
     * </p>
     *
     * @param customerInfo to update
     * @param email        to use to login and update profile
     * @param password     to use to login and update profile
     */
    @SuppressWarnings("unused")
    private void updateUser(CustomerInfo customerInfo, String email, String password) {
        updateUser(customerInfo, email, password, null);
    }

    /**
     * Updates this user's information profile.
     * <p>
     * Important: Before use the SDK must be initialized
     * </p>
     *
     * @param customerInfo to update
     * @param email        to use to login and update profile
     * @param password     to use to login and update profile
     */
    public void updateUser(final CustomerInfo customerInfo, final String email, final String password, final UpdateUserCallback callback) {
        if (mInitialized) {
            // Cleared first so an earlier user's session is not used for this email.
            mGoLoyalCore.setSessionId("");

            String userSessionId = GoPlay.getInstance().sessionIdForUser(email);

            // A saved session skips the login. If the server rejects it, the error goes to
            // onUpdateError and no new login is tried.
            if (userSessionId != null && !userSessionId.isEmpty()) {
                mGoLoyalCore.setSessionId(userSessionId);
                Log.d(TAG, "updateUser: user session id found.");
                updateProfile(customerInfo, callback);
            } else {
                mGoLoyalCore.getWebApi().logIn(new LoginBody(email, password), new ResponseCallback<LoginResponse>() {
                    @Override
                    public void onSuccess(LoginResponse response) {
                        mGoLoyalCore.setSessionId(response.getSessionId());
                        // Saved so later updates for the same email can skip the login.
                        GoPlay.getInstance().saveSessionIdForUser(response.getSessionId(), email);

                        Log.d(TAG, "updateUser: user successfully logged in.");

                        updateProfile(customerInfo, callback);
                    }

                    @Override
                    public void onError(int httpStatus, String errorMessage) {
                        if (callback != null) {
                            callback.onUpdateError(httpStatus, errorMessage);
                        }

                        Log.d(TAG, "updateUser onError: log in failed with http status: " + httpStatus + ", and message: " + errorMessage);
                    }
                });
            }
        } else {
            // When not initialized, the method only logs and the callback is never called.
            Log.e(TAG, "updateUser: You have to call init first.");
        }
    }

    /**
     * Executes the actual call for updating the (customers) profile information.
     * <p>
     * Important: Before use the SDK must be initialized
     * </p>
     *
     * @param info the information to update the customers profile
     */
    @SuppressWarnings("unused")
    private void updateProfile(CustomerInfo info) {
        updateProfile(info, null);
    }

    /**
     * Executes the actual call for updating the (customers) profile information.
     * <p>
     * Important: Before use the SDK must be initialized
     * </p>
     *
     * @param customerInfo the information to update the customers profile
     */
    private void updateProfile(CustomerInfo customerInfo, final UpdateUserCallback callback) {
        // The copy is stored before the request and is kept even if the request fails.
        mCustomerInfo = customerInfo;

        Gson gson = new Gson();
        // A Gson round trip maps fields by their serialized names; CustomerInfo fields without a
        // matching Customer field are dropped.
        Customer profileData = gson.fromJson(gson.toJson(customerInfo), Customer.class);
        GoLoyalCore.getInstance().getWebApi().updateProfile(profileData, false, new ResponseCallback<BasicResponse>() {
            @Override
            public void onSuccess(BasicResponse response) {
                if (callback != null) {
                    callback.onUpdateSuccess();
                }

                Log.d(TAG, "updateProfile successful");
            }

            @Override
            public void onError(int httpStatus, String errorMessage) {
                if (callback != null) {
                    callback.onUpdateError(httpStatus, errorMessage);
                }

                Log.d(TAG, "updateProfile onError: request failed with http status: " + httpStatus + ", and message: " + errorMessage);
            }
        });
    }

    /**
     * Creates a started activity intent that displays the GoPlay module using Goloyal.
     * <p>
     * Important: Before use the SDK must be initialized
     * </p>
     *
     * @param context      to use when starting the intent
     * @param customerInfo to use
     * @param email        for the user whom want to login to a server
     * @param password     for the user
     * @return an intent with the correct arguments set for GoPlay in GoLoyal
     */
    public Intent createIntent(Context context, CustomerInfo customerInfo, String email, String password) {
        // Returns null when init has not been called.
        if (mInitialized) {
            Intent intent = new Intent(context, GoPlayActivity.class);
            intent.putExtra("arg_customer_info", customerInfo);
            intent.putExtra("arg_user_name", email);
            intent.putExtra("arg_password", password);
            return intent;
        } else {
            Log.e(TAG, "createIntent: You have to call init first.");
        }
        return null;
    }

    void loadTheme(final LoadThemeCallback listener) {

        mGoLoyalCore.getWebApi().getTheme(new ResponseCallback<Theme>() {
            @Override
            public void onSuccess(Theme t) {
                // The server theme replaces the default, and its assets are loaded with the init
                // context.
                theme = t;
                mThemeLoaded = true;
                t.loadAssets(mContext);

                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(int httpStatus, String errorMessage) {
                // On error the current theme stays and mThemeLoaded is unchanged.
                Log.d(TAG, "onError: " + httpStatus + "  " + errorMessage);
                if (listener != null) {
                    listener.onError(httpStatus, errorMessage);
                }
            }
        });
    }

    public void saveSessionIdForUser(String sessionId, String userName) {
        String key = userName + SESSION_ID_POSTFIX;
        Preferences.saveString(key, sessionId);
    }

    public String sessionIdForUser(String userName) {
        String key = userName + SESSION_ID_POSTFIX;
        String savedSessionId = Preferences.getString(key, "");

        // A stored empty string counts as no session, so saving "" clears a user's session.
        if (!savedSessionId.isEmpty()) {
            return savedSessionId;
        } else {
            return null;
        }
    }

    public void clearUserSessionIds() {
        // Get all shared preferences by key and clear the entries associated with the session IDs.
        Preferences.removeKeysContaining(SESSION_ID_POSTFIX);
    }

    interface LoadThemeCallback {
        void onSuccess();

        void onError(int httpstatus, String errorMessage);
    }

    public boolean isThemeLoaded() {
        return mThemeLoaded;
    }

    /**
     * Sets whether the theme is considered loaded.
     *
     * @param themeLoaded true if loaded, false otherwise
     */
    public void setThemeLoaded(boolean themeLoaded) {
        mThemeLoaded = themeLoaded;
    }

    public CustomerInfo getCustomerInfo() {
        return mCustomerInfo;
    }

    public void setCustomerInfo(CustomerInfo info) {
        mCustomerInfo = info;
    }

    public String getProductName() {
        return mName;
    }

    /**
     * Callback class to use for updating the customers profile information.
     */
    public interface UpdateUserCallback {
        /**
         * Called when updating the customers profile was successful.
         */
        void onUpdateSuccess();

        /**
         * Called when updating the customers profile caused an error.
         *
         * @param httpStatus   the http status code from the request
         * @param errorMessage a possible, human readable, error message
         */
        void onUpdateError(int httpStatus, String errorMessage);
    }

    /**
     * Callback used for when a delete request is done for a customers profile.
     */
    public interface DeleteUserCallback {
        /**
         * Called when deleting the customers profile was successful.
         */
        void onDeleteSuccess();

        /**
         * Called when deleting the customers profile caused an error.
         *
         * @param httpStatus   the http status code from the request
         * @param errorMessage a possible, human readable, error message
         */
        void onDeleteError(int httpStatus, String errorMessage);
    }
}
