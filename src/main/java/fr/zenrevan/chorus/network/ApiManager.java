/*
 * Wraps a Retrofit client for the mobile account API and exposes registration, login, profile
 * fetch and update, preference update, loyalty link/unlink and password reset as RxJava Singles.
 * Each public call defers its work until subscription. It then builds its parameters, reads the
 * token from the injected authorization and the origin from the stored center, and serializes the
 * parameters to JSON with Gson. Most calls route errors through checkErrorType, which reports HTTP
 * and network failures to the app-wide error handler and turns them into CancellationException.
 * Successful ApiResponse bodies are then mapped into app models, with mapToUser copying the user
 * DTO field by field.
 */
package fr.zenrevan.chorus.network;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.GoloyalV2Account;
import fr.zenrevan.chorus.model.StepinConfiguration;
import fr.zenrevan.chorus.model.StepinData;
import fr.zenrevan.chorus.model.StepinGift;
import fr.zenrevan.chorus.model.StepinShop;
import fr.zenrevan.chorus.model.StepinUser;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.model.UserPreferences;
import fr.zenrevan.chorus.network.exceptions.InternalServerErrorException;
import fr.zenrevan.chorus.network.exceptions.SessionExpiredException;
import fr.zenrevan.chorus.network.interfaces.IApi;
import fr.zenrevan.chorus.network.interfaces.IAuthorization;
import fr.zenrevan.chorus.network.model.Account;
import fr.zenrevan.chorus.network.model.ApiResponse;
import fr.zenrevan.chorus.network.model.BaseResponseModel;
import fr.zenrevan.chorus.network.model.CollectionAdapter;
import fr.zenrevan.chorus.network.model.LoginNet;
import fr.zenrevan.chorus.network.model.RegisterNet;
import fr.zenrevan.chorus.network.model.ResponseStatus;
import fr.zenrevan.chorus.network.model.StepinConfNet;
import fr.zenrevan.chorus.network.model.UserGoLoyalv2DataNet;
import fr.zenrevan.chorus.network.model.UserGoLoyalv2Net;
import fr.zenrevan.chorus.network.model.UserInfosNet;
import fr.zenrevan.chorus.network.model.UserNet;
import fr.zenrevan.chorus.network.model.UserNewslettersNet;
import fr.zenrevan.chorus.network.model.UserPreferencesNet;
import fr.zenrevan.chorus.network.model.UserStepinDataNet;
import fr.zenrevan.chorus.network.model.UserStepinGiftNet;
import fr.zenrevan.chorus.network.model.UserStepinShopNet;
import fr.zenrevan.chorus.network.model.UserStepinUserNet;

import io.reactivex.Single;
import io.reactivex.exceptions.Exceptions;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiManager {

    /**
     * Static, so every instance shares it; getBaseUrl reads it only in the constructor, so
     * changing it later does not affect an already built client.
     */
    private static String defaultNamespace = "v1/";
    private final Retrofit retrofit;

    private final IApi mApi;
    /**
     * Supplies the token at subscription time for every authenticated call, and mapToUser copies
     * the same token into the returned User.
     */
    private IAuthorization authorization;

    /**
     * Wires an HTTP client with a request-line logger, a Gson with custom parsing for two response
     * types, and the RxJava2 call adapter so IApi methods can return Single.
     */
    public ApiManager(IAuthorization auth) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Bodies and headers carry passwords and tokens, so only the request line is logged
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        // UserInfosNet and UserStepinDataNet are parsed by CollectionAdapter instead of Gson's
        // default reflective mapping; the other types use the default.
        gsonBuilder.registerTypeAdapter(UserInfosNet.class, new CollectionAdapter<>());
        gsonBuilder.registerTypeAdapter(UserStepinDataNet.class, new CollectionAdapter<>());

        retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient)
                .build();
        // The single IApi proxy created here carries every request made by this class.
        mApi = retrofit.create(IApi.class);
        this.authorization = auth;
    }

    private String getBaseUrl() {
        return "https://" + Config.PARAM_ApiUrlV2 + "/api/mobile/" + defaultNamespace;
    }

    private String getOrigin() {
        // Read on every call rather than cached, so a change of stored center applies to the next
        // request; for center id 12 the value is "appli_android_12".
        return "appli_android_" + SharedPreferencesStorage.getCenter().getId();
    }

    private String getAuth(String username, String password) throws UnsupportedEncodingException {
        // Base64.DEFAULT wraps lines and ends with a newline, so those are stripped to keep the
        // value on one header line; for user "a" and password "b", "a|:|b" encodes to "YXw6fGI=".
        return Base64.encodeToString((username + "|:|" + password).getBytes("UTF-8"), Base64.DEFAULT).replace("\n", "");
    }

    public Single<RegisterNet> registerUser(User user) {
        // Deferring means the parameters, origin and JSON are built at subscription, and any
        // exception while building them becomes an error signal for this Single.
        return Single.defer(() -> {
            LinkedHashMap<String, Object> params = buildParamsForRegistration(user);
            // A LinkedHashMap keeps insertion order, so the JSON keys come out as email, civility,
            // password, names, address fields, newsletters, then preferences.
            return mApi.register(getOrigin(), new Gson().toJson(params));
        }).onErrorResumeNext(this::checkErrorType).map(t -> {
            // The request result is the response content; the value returned by this call is not
            // used.
            mapTest(t);
            return t.getContent();
        });
    }

    /**
     * mobileId is optional; when it is null, buildParams returns null and no extra parameter
     * string is built.
     */
    public Single<Account> loginUser(String username, String password, @Nullable final String mobileId) {

        return Single.defer(() -> {
            LoginType authType = LoginType.DEFAULT;
            // getAuth's UnsupportedEncodingException is allowed inside the deferred callable,
            // surfaces as an error, and checkErrorType rethrows it through Exceptions.propagate.
            String auth = getAuth(username, password);
            String origin = getOrigin();
            Map<String, Object> params = null;

            if (mobileId != null) {
                params = new HashMap<>();
                params.put("mobile_id", mobileId);
            }
            // With mobileId "abc" the parameters become {"mobile_id":"abc"} and are sent
            // URL-encoded as %7B%22mobile_id%22%3A%22abc%22%7D.
            return mApi.loginUser(authType.getValue(), auth, origin, buildParams(params));
        }).onErrorResumeNext(this::checkErrorType).map(this::mapToAccount);
    }

    /**
     * Same flow as loginUser, except the caller's token is sent where the encoded credentials
     * would go and the "fb" login type is used.
     */
    public Single<Account> loginUserWithFacebook(String token, final String mobileId) {
        return Single.defer(() -> {
            LoginType authType = LoginType.FACEBOOK;
            Map<String, Object> params = null;
            if (mobileId != null) {
                params = new HashMap<>();
                params.put("mobile_id", mobileId);
            }
            return mApi.loginUser(authType.getValue(), token, getOrigin(),
                    buildParams(params));
        }).onErrorResumeNext(this::checkErrorType).map(this::mapToAccount);
    }

    public Single<User> getUser() {
        return Single.defer(() -> {
            Map<String, Object> param = buildParamsForGetUser();
            // Unlike login, the parameters here are sent as plain JSON and are not URL-encoded.
            return mApi.getUser(authorization.getToken(), getOrigin(), new Gson().toJson(param));
        }).onErrorResumeNext(this::checkErrorType).map(this::mapToUser);
    }

    public Single<ResponseStatus> updateProfile(User user) {
        // updateProfile and changePassword share one builder; only the flag differs, and it
        // decides whether a password key is sent.
        return updateUser(buildParamsForUpdateUser(user, false));
    }

    public Single<ResponseStatus> changePassword(User user) {
        return updateUser(buildParamsForUpdateUser(user, true));
    }

    public Single<ResponseStatus> updatePreferences(UserPreferences userPreferences) {
        // Gson serializes the preference string as a JSON string literal, so it arrives quoted and
        // escaped rather than as a nested object.
        return Single.defer(() -> mApi.updatePreferences(authorization.getToken(), getOrigin(),
                new Gson().toJson(userPreferences.getUserPreferencesString())))
                .onErrorResumeNext(this::checkErrorType).map(this::mapToResponseStatus);
    }

    private Single<ResponseStatus> updateUser(Map<String, Object> params) {
        return Single.defer(() -> mApi.updateUser(authorization.getToken(), getOrigin(), new Gson().toJson(params)))
                .onErrorResumeNext(this::checkErrorType).map(this::mapToResponseStatus);
    }

    /**
     * A null value means unlink. Errors from this call are not passed through checkErrorType, so
     * they reach the subscriber unchanged and are not reported to the error handler.
     */
    private Single<ResponseStatus> connectionWithStepinAccount(String value) {
        return Single.defer(() -> {
            Map<String, Map<String, String>> param = buildParamsForStepinLink(value);
            return mApi.linkWithStepinAccount(authorization.getToken(), getOrigin(), new Gson().toJson(param));
        }).map(this::mapToResponseStatus);
    }

    public Single<ResponseStatus> unlinkWithStepinAccount() {
        return connectionWithStepinAccount(null);
    }

    public Single<ResponseStatus> linkWithStepinAccount(String value) {
        return connectionWithStepinAccount(value);
    }

    public Single<ResponseStatus> forgotPassword(String email) {
        return Single.defer(() -> {
            // NO_WRAP prevents line breaks and URL_SAFE uses '-' and '_' instead of '+' and '/',
            // so the encoded email can sit in a URL without further escaping.
            String emailEnc = Base64.encodeToString(email.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
            return mApi.forgotPassword(emailEnc, getOrigin());
        }).map(this::mapToResponseStatus);
    }

    /**
     * Generic so it fits any onErrorResumeNext. HTTP errors are mapped to a reported exception. A
     * 401 also triggers onUnauthorized before the session-expired message is shown. Unknown host
     * and timeout errors show the no-connection notice and no message. All three cases end the
     * stream with CancellationException, so subscribers can tell an already-reported failure by
     * its type. Any other error is rethrown as is.
     */
    private <T extends BaseResponseModel> Single<ApiResponse<T>> checkErrorType(Throwable error) {
        error.printStackTrace();
        if (error instanceof HttpException) {
            // Codes without a case keep this default, so a 403 is shown as
            // UnsupportedOperationException with message "403".
            Exception cannonException = new UnsupportedOperationException(String.valueOf(((HttpException) error).code()));
            switch (((HttpException) error).code()) {
                case 401:
                    onUnauthorized();
                    cannonException = new SessionExpiredException();
                    break;
                case 400:
                    cannonException = new InternalServerErrorException("400!");
                    break;
                case 404:
                    cannonException = new InternalServerErrorException("404!");
                    break;
                case 500:
                    cannonException = new InternalServerErrorException("500!");
                    break;
                case 503:
                    cannonException = new InternalServerErrorException("5003!");
                    break;
                default:
                    break;
            }
            showErrorMessage(cannonException);
            // The exception is thrown when the returned Single is subscribed, which makes the
            // resumed stream fail with CancellationException.
            return Single.defer(() -> {
                throw new CancellationException();
            });
        } else if (error instanceof UnknownHostException) {
            onNoInternetConnection();
            return Single.defer(() -> {
                throw new CancellationException();
            });
        } else if (error instanceof SocketTimeoutException) {
            onNoInternetConnection();
            return Single.defer(() -> {
                throw new CancellationException();
            });
        }
        return Single.defer(() -> {
            // Exceptions.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in a RuntimeException.
            throw Exceptions.propagate(error);
        });
    }

    /**
     * Each of these helpers needs the application object and its error handler to be available
     * when an error is handled.
     */
    private void showErrorMessage(Exception ex) {
        App.getApplication().getErrorHandler().showErrorMessage(ex);
    }

    private void onUnauthorized() {
        App.getApplication().getErrorHandler().onUnAuthorized();
    }

    private void onNoInternetConnection() {
        App.getApplication().getErrorHandler().noInternetConnection();
    }

    /**
     * For "abc" this gives {"stepin_link":{"action":"link","value":"abc"}}; for null it gives
     * action "unlink" with an empty value.
     */
    private Map<String, Map<String, String>> buildParamsForStepinLink(String value) {
        final Map<String, Map<String, String>> params = new HashMap<>();
        final Map<String, String> extParam0 = new HashMap<>();
        boolean isLink = value != null;
        extParam0.put("action", isLink ? "link" : "unlink");
        extParam0.put("value", !isLink ? "" : value);
        params.put("stepin_link", extParam0);
        return params;
    }

    /**
     * The response status is used as the result by both update calls, the link and unlink calls
     * and forgotPassword.
     */
    private ResponseStatus mapToResponseStatus(ApiResponse<BaseResponseModel> t) {
        return t.getContent().getResponseStatus();
    }

    private <T extends BaseResponseModel> Object mapTest(ApiResponse<T> t) {
        return t.getContent();
    }

    /**
     * A missing user in the response yields User.empty() instead of a filled User. Otherwise every
     * section of the DTO is copied into app models.
     */
    private User mapToUser(ApiResponse<UserInfosNet> t) {
        UserNet net = t.getContent().getUser();
        if (net == null) return User.empty();
        User ret = new User().fillUp();
        ret.setToken(authorization.getToken());
        ret.setUserID(net.getUser_id());
        ret.setFirstName(net.getFirstname());
        ret.setLastName(net.getLastname());
        ret.setMail(net.getEmail());
        ret.setAddress(net.getAddress());
        ret.setPostCode(net.getPostal_code());
        ret.setMobile(net.getMobile());
        User.Gender gender = User.Gender.fromValue(net.getCivility_id());
        ret.setGender(gender);
        ret.setTown(net.getCity());
        User.UserStatus accountStatus = User.UserStatus.fromValue(net.getMobile_account_status());
        // The status values NEED_BRAND_INFO, NEED_USER_INFO and UNKNOWN are all folded into
        // COMPLETE, so callers never see them from this mapping; any other status passes through.
        if (accountStatus == User.UserStatus.NEED_BRAND_INFO || accountStatus == User.UserStatus.NEED_USER_INFO || accountStatus == User.UserStatus.UNKNOWN)
            accountStatus = User.UserStatus.COMPLETE;
        ret.setStatus(accountStatus);

        // Flags are only ever set to true here. A newsletter entry without an id, or with an id
        // matching neither center id, leaves the User's flags as they were.
        for (UserNewslettersNet n : net.getNewsletters()) {
            if (n.hasId()) {
                if (n.getId().equals(Config.CENTER_NEWSLETTER_ID)) ret.setReceiveNewsletter(true);
                else if (n.getId().equals(Config.CENTER_SMS_ID)) ret.setReceiveSms(true);
            }
        }
        UserGoLoyalv2Net userGoLoyalv2Net = net.getGoLoyalv2();
        // Both the wrapper and its data must be present to build a filled account; otherwise the
        // User still gets a plain GoloyalV2Account so the field is set.
        if (userGoLoyalv2Net != null && userGoLoyalv2Net.getData() != null) {
            UserGoLoyalv2DataNet userGoLoyalv2DataNet = userGoLoyalv2Net.getData();
            GoloyalV2Account account = new GoloyalV2Account().fillUp();
            account.setStatus((int) userGoLoyalv2Net.getStatus());
            account.setLogin(userGoLoyalv2DataNet.getLogin());
            account.setPassword(userGoLoyalv2DataNet.getPwd());
            ret.setGoloyalV2(account);
        } else {
            ret.setGoloyalV2(new GoloyalV2Account());
        }

        // net.getStepin() is dereferenced directly, so the response is expected to always contain
        // the stepin block. Stepin data is attached only when that block carries data.
        if (net.getStepin().getData() != null) {
            UserStepinDataNet data = net.getStepin().getData();
            if (data != null) {
                StepinData stepinData = new StepinData();
                // Each missing part is replaced by its empty placeholder, so the StepinData handed
                // to the User has a user, a gift and a configuration.
                if (data.getUser() != null) {
                    UserStepinUserNet userNet = data.getUser();
                    StepinUser user = new StepinUser().fillUp();
                    user.setSteps(userNet.getSteps());
                    user.setEmail(userNet.getEmail());
                    stepinData.setUser(user);
                } else stepinData.setUser(StepinUser.empty());

                if (data.getProposedGift() != null) {
                    UserStepinGiftNet gift = data.getProposedGift();
                    StepinGift stepinGift = new StepinGift();
                    stepinGift.setName(gift.getName());
                    stepinGift.setOid(gift.getOid());
                    stepinGift.setPhoto(gift.getPhoto());
                    stepinGift.setRewardedMessage(gift.getRewardedMessage());
                    stepinGift.setSteps(gift.getSteps());
                    stepinGift.setGiftSource(gift.getGiftSource());
                    stepinData.setGift(stepinGift);
                } else stepinData.setGift(StepinGift.empty());
                if (data.getConf() != null) {
                    StepinConfNet conf = data.getConf();
                    StepinConfiguration configuration = new StepinConfiguration();
                    configuration.setPromoCode(conf.getWelcome_promo_code());
                    configuration.setStepsNumber(conf.getWelcome_steps());
                    configuration.setWelcomePresentationTextStart(conf.getWelcome_presentation_text_start());
                    configuration.setWelcomePresentationTextEnd(conf.getWelcome_presentation_text_end());
                    configuration.setWelcomeLinkedTextStart(conf.getWelcome_linked_text_start());
                    configuration.setWelcomeLinkedTextEnd(conf.getWelcome_linked_text_end());
                    stepinData.setStepinConfiguration(configuration);
                } else stepinData.setStepinConfiguration(StepinConfiguration.empty());

                //step in shops
                if (data.getWhereToShop() != null && data.getWhereToShop().length > 0) {
                    List<StepinShop> shopList = new ArrayList<>();
                    for (UserStepinShopNet shopNet : data.getWhereToShop()) {
                        StepinShop shop = new StepinShop();
                        shop.setOid(shopNet.getOid());
                        shop.setAddress(shopNet.getAddress());
                        shop.setCity(shopNet.getCity());
                        shop.setCountry(shopNet.getCountry());
                        shop.setGeoX(shopNet.getGeoX());
                        shop.setGeoY(shopNet.getGeoY());
                        shop.setLogo(shopNet.getLogo());
                        shop.setName(shopNet.getName());
                        shop.setPhoto(shopNet.getPhoto());
                        shop.setStepsToWin(shopNet.getStepsToWin());
                        shop.setStepsToWinDate(shopNet.getStepsToWinDate());
                        shop.setZipCode(shopNet.getZipCode());
                        shopList.add(shop);
                    }
                    stepinData.setShopList(shopList);
                } else stepinData.setShopList(new ArrayList<>());

                ret.setStepinData(stepinData);
            }
        }

        //fill preferences
        UserPreferencesNet userPreferences = net.getPreferences();
        UserPreferences preferences = new UserPreferences();
        // The response is expected to carry preferences. A null here throws NullPointerException
        // inside map, which reaches the subscriber as an error.
        preferences.setFavoriteShops(userPreferences.getFavouriteShops());
        preferences.setWishlistShops(userPreferences.getWishlistShops());
        preferences.setWishlistDeals(userPreferences.getWishlistDeals());
        preferences.setWishlistCatalogs(userPreferences.getWishlistCatalogs());
        ret.setUserPreferences(preferences);

        return ret;
    }

    private Account mapToAccount(ApiResponse<LoginNet> t) {
        // Login responses are turned into an Account by Account.map.
        return Account.map(t.getContent());
    }

    /**
     * Both extensions write the same extP0 key. When stepin keys are configured, "stepin"
     * overwrites "goloyal-v2", so only one extension is requested. Keys "k1|k2" give extP0
     * "stepin" and extP1 "k1".
     */
    private Map<String, Object> buildParamsForGetUser() {
        final Map<String, Object> params = new HashMap<>();
        if (Config.hasMyPlay()) {
            params.put("extP0", "goloyal-v2");
        }
        // A value of one character or less, or null, is treated as no stepin configuration.
        if (Config.PARAM_StepinKeys != null && Config.PARAM_StepinKeys.length() > 1) {
            // The pipe is escaped because split takes a regular expression, and a bare "|" would
            // split between every character.
            String[] stepinKeys = Config.PARAM_StepinKeys.split("\\|");
            params.put("extP0", "stepin");
            params.put("extP1", stepinKeys[0]);
        }
        return params;
    }

    private Map<String, Object> buildParamsForUpdateUser(User userRegInfo, boolean isChangePass) {
        // Key order in the resulting JSON is not fixed because this is a HashMap, unlike the
        // registration builder.
        final Map<String, Object> params = new HashMap<>();

        params.put("email", userRegInfo.getMail());

        // A null gender and UNKNOWN both send an empty civility, so the key is always present.
        if (userRegInfo.getGender() != null) {
            if (userRegInfo.getGender() != User.Gender.UNKNOWN)
                params.put("civility", userRegInfo.getGender().getValue());
            else {
                params.put("civility", "");
            }
        } else {
            params.put("civility", "");
        }
        // Only a password change sends the key; a blank password is sent as "" rather than left
        // out.
        if (isChangePass) {
            if (StringUtils.isNotBlank(userRegInfo.getPassword()))
                params.put("password", userRegInfo.getPassword());
            else
                params.put("password", "");
        }

        // Blank optional text fields are left out of the request entirely instead of being sent
        // empty.
        if (StringUtils.isNotBlank(userRegInfo.getLastName())) {
            params.put("lastname", userRegInfo.getLastName());
        }
        if (StringUtils.isNotBlank(userRegInfo.getFirstName())) {
            params.put("firstname", userRegInfo.getFirstName());
        }
        if (StringUtils.isNotBlank(userRegInfo.getPostCode())) {
            params.put("postal_code", userRegInfo.getPostCode());
        }
        if (StringUtils.isNotBlank(userRegInfo.getTown())) {
            params.put("city", userRegInfo.getTown());
        }
        if (StringUtils.isNotBlank(userRegInfo.getAddress())) {
            params.put("address", userRegInfo.getAddress());
        }
        if (StringUtils.isNotBlank(userRegInfo.getMobile())) {
            params.put("mobile", userRegInfo.getMobile());
        }

        if (userRegInfo.getUserPreferences() != null) {
            params.put("preferences", userRegInfo.getUserPreferences().getUserPreferencesString());
        }

        // Both subscriptions are sent on every update, each with an explicit subscribe or
        // unsubscribe, so a profile save always rewrites the SMS and newsletter choices.
        Map<String, Object> sms = new HashMap<>();
        sms.put("action", userRegInfo.getReceiveSms() ? "subscribe" : "unsubscribe");
        sms.put("id", Config.CENTER_SMS_ID);

        Map<String, Object> news = new HashMap<>();
        news.put("action", userRegInfo.getReceiveNewsletter() ? "subscribe" : "unsubscribe");
        news.put("id", Config.CENTER_NEWSLETTER_ID);

        List<Map<String, Object>> newsletters = new ArrayList<>();
        newsletters.add(sms);
        newsletters.add(news);

        params.put("newsletters", newsletters);

        return params;
    }

    /**
     * Mirrors the update builder but keeps a fixed key order and always sends preferences.
     */
    private LinkedHashMap<String, Object> buildParamsForRegistration(User userRegInfo) {
        final LinkedHashMap<String, Object> params = new LinkedHashMap<>();

        params.put("email", userRegInfo.getMail());

        if (userRegInfo.getGender() != null) {
            if (userRegInfo.getGender() != User.Gender.UNKNOWN) {
                params.put("civility", userRegInfo.getGender().getValue());
            } else {
                params.put("civility", "");
            }
        } else {
            params.put("civility", "");
        }

        // The password key is left out when isTypeFacebook is true; for other accounts a blank
        // password is sent as "".
        if (!userRegInfo.isTypeFacebook()) {
            if (StringUtils.isNotBlank(userRegInfo.getPassword())) {
                params.put("password", userRegInfo.getPassword());
            } else {
                params.put("password", "");
            }
        }

        if (StringUtils.isNotBlank(userRegInfo.getLastName())) {
            params.put("lastname", userRegInfo.getLastName());
        }
        if (StringUtils.isNotBlank(userRegInfo.getFirstName())) {
            params.put("firstname", userRegInfo.getFirstName());
        }
        if (StringUtils.isNotBlank(userRegInfo.getPostCode())) {
            params.put("postal_code", userRegInfo.getPostCode());
        }
        if (StringUtils.isNotBlank(userRegInfo.getTown())) {
            params.put("city", userRegInfo.getTown());
        }
        if (StringUtils.isNotBlank(userRegInfo.getAddress())) {
            params.put("address", userRegInfo.getAddress());
        }
        if (StringUtils.isNotBlank(userRegInfo.getMobile())) {
            params.put("mobile", userRegInfo.getMobile());
        }

        LinkedHashMap<String, Object> sms = new LinkedHashMap<>();
        sms.put("action", userRegInfo.getReceiveSms() ?
                "subscribe" : "unsubscribe");
        sms.put("id", Config.CENTER_SMS_ID);

        LinkedHashMap<String, Object> news = new LinkedHashMap<>();
        news.put("action", userRegInfo.getReceiveNewsletter() ?
                "subscribe" : "unsubscribe");
        news.put("id", Config.CENTER_NEWSLETTER_ID);

        List<LinkedHashMap<String, Object>> newsletters = new ArrayList<>();
        newsletters.add(sms);
        newsletters.add(news);

        params.put("newsletters", newsletters);

        // This mutates the caller's User by giving it empty preferences, so after registration its
        // getUserPreferences no longer returns null.
        if (userRegInfo.getUserPreferences() == null) {
            userRegInfo.setUserPreferences(new UserPreferences());
        }
        params.put("preferences", userRegInfo.getUserPreferences().getUserPreferencesString());

        return params;
    }

    /**
     * Null input returns null, so callers can pass "no parameters" straight through. Otherwise the
     * JSON text is URL-encoded as UTF-8.
     */
    private String buildParams(Map<String, Object> params) throws UnsupportedEncodingException {
        if (params == null)
            return null;

        return URLEncoder.encode(new Gson().toJson(params), "UTF-8");
    }


    /**
     * Each constant's value is the login type string sent with the login request.
     */
    private enum LoginType {
        DEFAULT("default"),
        FACEBOOK("fb");

        private String value;

        LoginType(String val) {
            value = val;
        }

        public String getValue() {
            return value;
        }
    }

}
