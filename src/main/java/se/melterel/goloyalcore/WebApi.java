/*
 * Wraps a Retrofit service so that each request method sends one loyalty-platform request
 * asynchronously and reports the outcome through a ResponseCallback. Each request path first
 * checks connectivity with ApiUtils.isNetworkAvailable. If the network is down, it calls onError
 * with ERR_NO_INTERNET and sends nothing. Otherwise it enqueues a call: a 2xx response is
 * unwrapped into the value the caller asked for, any other status becomes onError with the HTTP
 * code and the best message found, and a transport failure becomes onError with
 * ERR_CONNECTION_FAILURE. Requests carry the fixed API key, either as a plain service argument or
 * inside a JSON body, and all but logIn, createAnonymous and getTheme also send the session id
 * that GoLoyalCore.getSessionId() returns at the moment of the call. Nothing here stores a session
 * id, so the one returned by createAnonymous reaches later requests only once it has been put into
 * the core.
 */
package se.melterel.goloyalcore;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import se.melterel.goloyalcore.goplay.models.Coupon;
import se.melterel.goloyalcore.goplay.models.CouponResponse;
import se.melterel.goloyalcore.goplay.models.HistoryEvent;
import se.melterel.goloyalcore.goplay.models.HistoryResponse;
import se.melterel.goloyalcore.goplay.models.Theme;
import se.melterel.goloyalcore.goplay.models.ThemeResponse;
import se.melterel.goloyalcore.models.BeaconEventBody;
import se.melterel.goloyalcore.models.BeaconInfo;
import se.melterel.goloyalcore.models.BeaconRegion;
import se.melterel.goloyalcore.models.BuyVoucherBody;
import se.melterel.goloyalcore.models.ChallengeChain;
import se.melterel.goloyalcore.models.ChallengeProgress;
import se.melterel.goloyalcore.models.Customer;
import se.melterel.goloyalcore.models.DeviceToken;
import se.melterel.goloyalcore.models.FavoritesBody;
import se.melterel.goloyalcore.models.Field;
import se.melterel.goloyalcore.models.FloorPlan;
import se.melterel.goloyalcore.models.InstaPost;
import se.melterel.goloyalcore.models.LoginBody;
import se.melterel.goloyalcore.models.Offer;
import se.melterel.goloyalcore.models.Post;
import se.melterel.goloyalcore.models.RecoveryBody;
import se.melterel.goloyalcore.models.Reward;
import se.melterel.goloyalcore.models.RewardsResponse;
import se.melterel.goloyalcore.models.SpendBody;
import se.melterel.goloyalcore.models.Store;
import se.melterel.goloyalcore.models.TokenResponse;
import se.melterel.goloyalcore.models.UseOfferBody;
import se.melterel.goloyalcore.models.VerifyRequestBody;
import se.melterel.goloyalcore.models.Voucher;
import se.melterel.goloyalcore.offers.Campaign;
import se.melterel.goloyalcore.responses.BasicResponse;
import se.melterel.goloyalcore.responses.BeaconRegionsResponse;
import se.melterel.goloyalcore.responses.BeaconsResponse;
import se.melterel.goloyalcore.responses.CampaignResponse;
import se.melterel.goloyalcore.responses.CampaignsCountResponse;
import se.melterel.goloyalcore.responses.CampaignsResponse;
import se.melterel.goloyalcore.responses.ChallengeChainResponse;
import se.melterel.goloyalcore.responses.ChallengeChainsResponse;
import se.melterel.goloyalcore.responses.ChallengesProgressResponse;
import se.melterel.goloyalcore.responses.CustomerResponse;
import se.melterel.goloyalcore.responses.FavoriteResponse;
import se.melterel.goloyalcore.responses.FavoritesResponse;
import se.melterel.goloyalcore.responses.FieldsResponse;
import se.melterel.goloyalcore.responses.FloorPlansResponse;
import se.melterel.goloyalcore.responses.HoursResponse;
import se.melterel.goloyalcore.responses.InspirationResponse;
import se.melterel.goloyalcore.responses.LoginResponse;
import se.melterel.goloyalcore.responses.OfferResponse;
import se.melterel.goloyalcore.responses.OffersResponse;
import se.melterel.goloyalcore.responses.PointsResponse;
import se.melterel.goloyalcore.responses.PostResponse;
import se.melterel.goloyalcore.responses.PostsResponse;
import se.melterel.goloyalcore.responses.ProgressResponse;
import se.melterel.goloyalcore.responses.RewardsCountResponse;
import se.melterel.goloyalcore.responses.ShareMessageResponse;
import se.melterel.goloyalcore.responses.StoreResponse;
import se.melterel.goloyalcore.responses.StoresResponse;
import se.melterel.goloyalcore.responses.TodayHoursResponse;
import se.melterel.goloyalcore.responses.UrlResponse;
import se.melterel.goloyalcore.responses.UseVoucherResponse;
import se.melterel.goloyalcore.responses.VoucherResponse;
import se.melterel.goloyalcore.responses.VouchersResponse;
import se.melterel.goloyalcore.rest.ApiUtils;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.rest.WebApiService;
import se.melterel.goloyalcore.utils.Constants;

/**
 * Methods keep no per-request state in fields: each builds its own Call and its own anonymous
 * Callback, and reads only fields set in the constructor. Overlapping requests therefore do not
 * disturb each other here, but because enqueued calls run independently, their callbacks can come
 * back in any order.
 */
public class WebApi {

    /**
     * Log tag, used only by the debug line in register and by the failure log in getTheme.
     */
    private static final String TAG = "WebApi";
    /**
     * Used only to ask ApiUtils whether a network is available before each request; no other
     * Android service is touched through it.
     */
    private Context mContext;
    /**
     * Core singleton captured once at construction. Request methods ask it for the session id on
     * every call rather than caching one, so an id stored in the core after a login or anonymous
     * sign-up is picked up by the next request without rebuilding this object.
     */
    private final GoLoyalCore mGoLoyalCore;
    /**
     * Built once from the base URL. Each method calls it to get a fresh Call, because a Retrofit
     * Call can be enqueued only once and is never reused here.
     */
    private WebApiService mApiService;
    /**
     * Sent with every request, either as an argument the service puts on the request or merged
     * into the JSON body by ApiUtils. Being final, changing keys means creating a new WebApi.
     */
    private final String API_KEY;

    /**
     * Package-private, so only code in se.melterel.goloyalcore can create a WebApi. The service is
     * built once from baseUrl, and the API key stays fixed for the life of the instance.
     */
    WebApi(Context context, String baseUrl, String apiKey) {
        mContext = context;
        API_KEY = apiKey;
        // The base URL is consumed only here, so pointing at another server also requires a new
        // instance.
        mApiService = ApiUtils.getAPIService(baseUrl);
        // Most methods reach the core through this field, but getOffers and getStores look up
        // their default filters through GoLoyalCore.getInstance() again on each call.
        mGoLoyalCore = GoLoyalCore.getInstance();
    }

    /**
     * Tries to send a device token to the server
     * @param token The device token
     * @param responseCallback The resulting callback
     */
    public void sendDeviceToken(DeviceToken token, final ResponseCallback<String > responseCallback) {
        // Connectivity gate repeated at the top of every request method. When ApiUtils reports no
        // network, the caller gets ERR_NO_INTERNET with a fixed Swedish message, and the method
        // returns before any Call is created, so nothing is queued, retried or sent later.
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // The DeviceToken model and the API key are merged into one JsonObject body. The session
        // id is not part of that body; it travels as a separate first argument to the service
        // method.
        JsonObject body = ApiUtils.createRequestBodyFromObject(token, API_KEY);
        // enqueue returns at once and the method ends. The outcome arrives later through exactly
        // one of the two callback methods below, which Retrofit invokes once per enqueued call.
        mApiService.sendDeviceToken(mGoLoyalCore.getSessionId(), body).enqueue(new Callback<BasicResponse>() {
            // Any HTTP response lands here, whatever its status. Only isSuccessful(), a status
            // from 200 to 299, counts as success; a 4xx or 5xx response still comes through this
            // method, not through onFailure.
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if(response.isSuccessful()) {
                    // Only the message string inside the BasicResponse reaches the caller, not the
                    // response object, which is why this callback is typed to String.
                    responseCallback.onSuccess(response.body().getMsg());
                } else {
                    // For a non-2xx status, the server's error body is tried first. When ApiUtils
                    // yields null, the reason phrase from the HTTP status line is used instead.
                    // Example: a 403 whose error body has no readable message reaches the caller
                    // as code 403 with the status line's text.
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    // On this path the HTTP status code itself is the error code. The connectivity
                    // and transport paths use Constants values instead, so callers see both kinds
                    // of code through the same onError.
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            // Reached when no usable HTTP response was obtained, for example on a timeout, a
            // refused connection, or a body the converter could not parse. The Throwable is
            // discarded, and the caller gets only the fixed code and the Swedish message.
            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Tries to create a new anonymous customer and gets a corresponding session id
     * @param responseCallback The resulting callback
     */
    public void createAnonymous(final ResponseCallback<String> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // The body holds only the API key, and no session id is sent with this request, unlike the
        // session-bound calls further down.
        JsonObject requestBody = ApiUtils.getKeyBody(API_KEY);
        mApiService.createAnonymous(requestBody).enqueue(new Callback<CustomerResponse>() {
            @Override
            public void onResponse(Call<CustomerResponse> call, Response<CustomerResponse> response) {
                if(response.isSuccessful()) {
                    // The new session id is only handed to the caller. This method does not store
                    // it in GoLoyalCore, so requests made before something puts it there keep
                    // sending whatever id the core already held.
                    responseCallback.onSuccess(response.body().getCustomer().getSessionId());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<CustomerResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get all available offer, without any specified filtering
     * @param responseCallback Resulting callback
     */
    public void getOffers(final ResponseCallback<List<Offer>> responseCallback) {
        // All three filters are null here. That means no store restriction, and both sort and
        // orderBy are taken from the core's configured offer properties by the full overload.
        getOffers(null, null, null, responseCallback);
    }

    /**
     * Gets offers with the supplied filters
     * @param storeIds A list of store ids
     * @param orderBy The field to order records by in the results
     * @param sort The direction in which the records should be displayed
     * @param responseCallback The result callback
     */
    public void getOffers(List<Integer> storeIds, @Nullable String orderBy, @Nullable String sort, final ResponseCallback<List<Offer>> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Stays null for a null or empty list, so the request carries no store filter at all
        // rather than an empty one.
        String arrayString = null;
        // Example: storeIds [3, 7] become a single parameter joined with the "," separator passed
        // here. An empty list and null both leave arrayString null.
        if(storeIds != null && storeIds.size() != 0)
            arrayString = ApiUtils.joinIntArray(storeIds, ",");
        // A caller-supplied value wins, and only null falls back to the configured default, which
        // is read from the properties anew on every call. An empty string is not null and is sent
        // as given.
        if(sort == null)
            sort = GoLoyalCore.getInstance().getProperties().getOffersSort();
        // orderBy follows the same rule as sort: it is replaced only when null. A caller can
        // override one and keep the configured default for the other.
        if(orderBy == null)
            orderBy = GoLoyalCore.getInstance().getProperties().getOffersOrderBy();
        // The positional arguments must match WebApiService.getOffers: session id, key, joined
        // store ids, orderBy, then sort. The order differs from one endpoint to the next in this
        // class.
        mApiService.getOffers(mGoLoyalCore.getSessionId(), API_KEY, arrayString, orderBy, sort).enqueue(new Callback<OffersResponse>() {
            @Override
            public void onResponse(Call<OffersResponse> call, Response<OffersResponse> response) {
                if(response.isSuccessful()) {
                    // Only the list of offers is passed on; anything else in OffersResponse is
                    // dropped.
                    responseCallback.onSuccess(response.body().getOffers());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<OffersResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get the information for a specific offer
     * @param offerId The offer id
     * @param responseCallback Resulting callback
     */
    public void getOfferById(Integer offerId, final ResponseCallback<Offer> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Here the session id comes before the offer id, whereas getStoreById puts the id first.
        // Each call follows its own service method's parameter order. The boxed offerId is passed
        // through as given, null included.
        mApiService.getOfferById(mGoLoyalCore.getSessionId(), offerId, API_KEY).enqueue(new Callback<OfferResponse>() {
            @Override
            public void onResponse(Call<OfferResponse> call, Response<OfferResponse> response) {
                if(response.isSuccessful()) {
                    // Only the Offer inside the wrapper reaches the caller.
                    responseCallback.onSuccess(response.body().getOffer());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<OfferResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get all available stores
     * @param responseCallback Resulting callback
     */
    public void getStores(final ResponseCallback<List<Store>> responseCallback) {
        // Null arrays defer to the configured store category and region ids, and the configured
        // count-tree flag still applies, so this is not a raw unfiltered request.
        getStores(null, null, responseCallback);
    }

    /**
     * Gets stores with the supplied filters
     * @param categories A list of category ids to limit the results by
     * @param regions A list of region ids to limit the results by
     * @param responseCallback The result callback
     */
    public void getStores(int[] categories, int[] regions, final ResponseCallback<List<Store>> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Only a null argument is replaced by the configured ids. An empty array is kept as given
        // and handed to joinIntArray.
        if(categories == null)
            categories = GoLoyalCore.getInstance().getProperties().getStoreCategoryIds();
        if(regions == null)
            regions = GoLoyalCore.getInstance().getProperties().getStoreRegionIds();
        // If both the argument and the configured value are null, an empty string is sent.
        // getOffers, by contrast, sends null for a missing store list. Example: categories {1, 4}
        // become one comma-separated parameter, while regions left null with no configured regions
        // become "".
        String categoryArrayString = categories == null ? "" : ApiUtils.joinIntArray(categories, ",");
        String regionArrayString = regions == null ? "" : ApiUtils.joinIntArray(regions, ",");
        // The property's result is boxed into a Boolean so that the false case can be replaced by
        // null on the next line.
        Boolean countTree = mGoLoyalCore.getProperties().shouldStoresCountTree();
        // After this line the request carries either TRUE or null, never FALSE, so turning the
        // property off sends no count-tree value instead of an explicit false.
        if(!countTree) countTree = null;
        // For this endpoint the session id comes first, then the two filter strings and the
        // count-tree flag, and the key comes last.
        mApiService.getStores(mGoLoyalCore.getSessionId(), categoryArrayString, regionArrayString, countTree, API_KEY).enqueue(new Callback<StoresResponse>() {
            @Override
            public void onResponse(Call<StoresResponse> call, Response<StoresResponse> response) {
                if(response.isSuccessful()) {
                    // Only the list of stores is passed on.
                    responseCallback.onSuccess(response.body().getStores());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<StoresResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get the information for a specific store
     * @param storeId The store id
     * @param responseCallback Resulting callback
     */
    public void getStoreById(int storeId, final ResponseCallback<Store> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // The store id goes first, then the session id and the key. This is the reverse of
        // getOfferById's id and session order.
        mApiService.getStoreById(storeId, mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<StoreResponse>() {
            @Override
            public void onResponse(Call<StoreResponse> call, Response<StoreResponse> response) {
                if(response.isSuccessful()) {
                    // Only the Store object is returned.
                    responseCallback.onSuccess(response.body().getStore());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<StoreResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get all the available offers for a certain store
     * @param storeId The store id
     * @param responseCallback The resulting callback
     */
    public void getStoreOffersById(int storeId, final ResponseCallback<List<Offer>> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Reuses OffersResponse, so the result has the same shape as getOffers but is scoped to
        // one store. No sorting defaults or store filter from the properties are applied here.
        mApiService.getStoreOffersById(storeId, mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<OffersResponse>() {
            @Override
            public void onResponse(Call<OffersResponse> call, Response<OffersResponse> response) {
                if(response.isSuccessful()) {
                    responseCallback.onSuccess(response.body().getOffers());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<OffersResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Login with the supplied credentials
     * @param loginBody The credentials to login with
     * @param responseCallback The resulting callback
     */
    public void logIn(LoginBody loginBody, final ResponseCallback<LoginResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Credentials and key make up the body, and no session id is sent with a login.
        JsonObject body = ApiUtils.createRequestBodyFromObject(loginBody, API_KEY);
        mApiService.logIn(body).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if(response.isSuccessful()) {
                    // The whole LoginResponse is passed on. This method reads nothing from it and
                    // stores nothing, so any session data it contains is left for the caller to
                    // handle.
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Gets the current inspiration
     * @param responseCallback The result callback
     */
    public void getInspiration(final ResponseCallback<List<InstaPost>> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // A plain fetch with session id and key, with no body and no filters.
        mApiService.getInspiration(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<InspirationResponse>() {
            @Override
            public void onResponse(Call<InspirationResponse> call, Response<InspirationResponse> response) {
                if(response.isSuccessful()) {
                    // Only the list of posts from the inspiration response is returned.
                    responseCallback.onSuccess(response.body().getInstaposts());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<InspirationResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Logs the current user out
     * @param responseCallback Resulting callback
     */
    public void logOut(final ResponseCallback<BasicResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Same key-only body as createAnonymous, but this time the current session id is sent too.
        JsonObject requestBody = ApiUtils.getKeyBody(API_KEY);
        mApiService.logOut(mGoLoyalCore.getSessionId(), requestBody).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if(response.isSuccessful()) {
                    // A successful logout does not clear or change the session id held in
                    // GoLoyalCore. Later requests keep sending the same id unless it is replaced
                    // elsewhere.
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Gets the profile from currently active customer session
     * @param responseCallback The result callback
     */
    public void getProfile(final ResponseCallback<Customer> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Reads the profile bound to whatever session id the core holds at call time.
        mApiService.getProfile(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<CustomerResponse>() {
            @Override
            public void onResponse(Call<CustomerResponse> call, Response<CustomerResponse> response) {
                if(response.isSuccessful()) {
                    // Only the Customer inside the wrapper is returned.
                    responseCallback.onSuccess(response.body().getCustomer());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<CustomerResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Updates the currently active customer with the supplied information
     * @param customer The customer info to update
     * @param responseCallback The result callback
     */
    public void updateProfile(Customer customer, ResponseCallback<BasicResponse> responseCallback) {
        // Defaults requireVerification to true, so email and mobile are stripped from the update
        // and only the other profile fields are changed.
        updateProfile(customer, true, responseCallback);
    }

    /**
     * Updates the currently active customer with the supplied information
     * @param customer The customer info to update
     * @param requireVerification If true, email and mobile are left out of the update
     * @param responseCallback The result callback
     */
    public void updateProfile(Customer customer, boolean requireVerification, ResponseCallback<BasicResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // The body starts as the full serialized customer plus the key. The removals below trim it
        // down before sending.
        JsonObject requestBody = ApiUtils.createRequestBodyFromObject(customer, API_KEY);

        // username is removed on every path, whatever requireVerification is.
        requestBody.remove("username");
        // With true, a new email or mobile value is not sent; with false, both go out like any
        // other field. Example: a Customer with a changed email and requireVerification true
        // produces a body with no email key, so the server sees no email change.
        if(requireVerification) {
            requestBody.remove("email");
            requestBody.remove("mobile");
        }
        // These five keys are removed unconditionally. Removing a key the JsonObject does not have
        // just returns null, so a Customer that never filled them works the same.
        requestBody.remove("points");
        requestBody.remove("isfirstlogin");
        requestBody.remove("guid");
        requestBody.remove("session_id");
        // code is stripped here, while register keeps it in its body.
        requestBody.remove("code");

        // Sends the trimmed body together with the current session id, which selects the customer
        // being updated.
        mApiService.updateProfile(mGoLoyalCore.getSessionId(), requestBody).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if(response.isSuccessful()) {
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Sends a verification request for a contact field
     * @param verifyRequestBody The field and value to verify
     * @param responseCallback The result callback
     */
    public void verifyRequest(VerifyRequestBody verifyRequestBody, final ResponseCallback<BasicResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // The key body gets one extra property whose name comes from the request. Example: field
        // "email" with value v gives a body of the key entry plus "email": v. Gson's addProperty
        // replaces an existing member of the same name.
        JsonObject keyBody = ApiUtils.getKeyBody(API_KEY);
        keyBody.addProperty(verifyRequestBody.getField(), verifyRequestBody.getValue());
        mApiService.verifyRequest(mGoLoyalCore.getSessionId(), keyBody).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if(response.isSuccessful()) {
                    // The BasicResponse is returned as a whole, so the caller can read its
                    // message.
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get profile progress
     * @param responseCallback Result callback
     */
    public void getProfileProgress(final ResponseCallback<Integer> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // A plain session-and-key fetch.
        mApiService.getProfileProgress(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<ProgressResponse>() {
            @Override
            public void onResponse(Call<ProgressResponse> call, Response<ProgressResponse> response) {
                if(response.isSuccessful()) {
                    // Only the progress number is passed on.
                    responseCallback.onSuccess(response.body().getProgress());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<ProgressResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Gets the theme
     * @param responseCallback The result callback
     */
    public void getTheme(final ResponseCallback<Theme> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Only the key is sent and no session id, so this call does not depend on a session being
        // set up in the core.
        mApiService.getTheme(API_KEY).enqueue(new Callback<ThemeResponse>() {
            @Override
            public void onResponse(Call<ThemeResponse> call, Response<ThemeResponse> response) {
                if(response.isSuccessful()) {
                    Theme theme = response.body().getTheme();
                    // A 2xx response is still rejected when the theme fails its own validity
                    // check. The caller then gets ERR_THEME_INVALID with an English message, while
                    // the fixed messages elsewhere in this class are Swedish.
                    if(theme.isValid()) {
                        responseCallback.onSuccess(theme);
                    } else {
                        responseCallback.onError(Constants.ERR_THEME_INVALID, "Theme not valid");
                    }
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<ThemeResponse> call, Throwable t) {
                // This is the only onFailure that logs the Throwable's message before reporting;
                // the other methods discard the cause.
                Log.d(TAG, "onFailure: " + t.getMessage());
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Register a new customer account
     * @param customer The customer info
     * @param activationMode The activation mode, or "autoverify" to verify automatically
     * @param responseCallback The result callback
     */
    public void register(Customer customer, String activationMode, ResponseCallback<BasicResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Same starting body as updateProfile, but only four keys are removed, so username, email,
        // mobile and code are all sent with a registration.
        JsonObject requestBody = ApiUtils.createRequestBodyFromObject(customer, API_KEY);
        requestBody.remove("points");
        requestBody.remove("isfirstlogin");
        requestBody.remove("guid");
        requestBody.remove("session_id");
        // activationMode picks one of three shapes. null adds nothing. Exactly "autoverify",
        // compared case-sensitively, adds the boolean autoverify=true. Any other string, for
        // example "manual", is sent as activate="manual".
        if(activationMode != null) {
            if(activationMode.equals("autoverify"))
                requestBody.addProperty("autoverify", true);
            else
                requestBody.addProperty("activate", activationMode);
        }
        // Debug log line carrying no request data.
        Log.d(TAG, "register");
        // The session id current at call time goes with the registration, alongside the trimmed
        // customer body.
        mApiService.register(mGoLoyalCore.getSessionId(), requestBody).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if(response.isSuccessful()) {
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Log the current customer usage of the supplied offer
     * @param offerId The offer id
     * @param useOfferBody The request body
     * @param responseCallback The result callback
     */
    public void useOffer(int offerId, UseOfferBody useOfferBody, final ResponseCallback<BasicResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // The offer id is a separate service argument; the UseOfferBody fields plus the key form
        // the JSON body.
        JsonObject requestBody = ApiUtils.createRequestBodyFromObject(useOfferBody, API_KEY);
        mApiService.useOffer(offerId, mGoLoyalCore.getSessionId(), requestBody).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if(response.isSuccessful()) {
                    // The BasicResponse is passed on whole.
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Gets the HTML of the specified post
     * @param slug The post name
     * @param responseCallback The resulting callback
     */
    public void getPostByNameAsHtml(String slug, final ResponseCallback<String> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // The fixed "html5" value is sent with every request here. Because the result type is a
        // raw ResponseBody, no model conversion happens, and the text is read by hand below.
        mApiService.getPostByNameAsHtml(slug, mGoLoyalCore.getSessionId(), API_KEY, "html5").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    try {
                        // string() reads the whole body and closes it, so it can be called only
                        // once per response. If reading fails, the caller gets error 1, as for
                        // any other transport failure.
                        responseCallback.onSuccess(response.body().string());
                    } catch (IOException e) {
                        // printStackTrace writes to standard error, which Android sends to the
                        // log.
                        e.printStackTrace();
                        responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
                    }
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Gets the information from the specified post
     * @param slug The post name
     * @param responseCallback The resulting callback
     */
    public void getPostByName(String slug, final ResponseCallback<Post> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Same endpoint family as the HTML variant, but the reply is converted into a PostResponse
        // model.
        mApiService.getPostByName(slug, mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<PostResponse>() {
            @Override
            public void onResponse(Call<PostResponse> call, Response<PostResponse> response) {
                if(response.isSuccessful()) {
                    // Only the Post object is returned.
                    responseCallback.onSuccess(response.body().getPost());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<PostResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Gets the post results using the supplied filters
     * @param category The category this post should belong to
     * @param storeId The store this post should belong to
     * @param responseCallback The result callback
     */
    public void getPosts(String category, Integer storeId, final ResponseCallback<List<Post>> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // category and storeId are passed through unchanged. The no-argument overload passes null
        // for both.
        mApiService.getPosts(mGoLoyalCore.getSessionId(), API_KEY, category, storeId).enqueue(new Callback<PostsResponse>() {
            @Override
            public void onResponse(Call<PostsResponse> call, Response<PostsResponse> response) {
                if(response.isSuccessful()) {
                    // Only the list of posts is passed on.
                    responseCallback.onSuccess(response.body().getPosts());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<PostsResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Gets all posts
     * @param responseCallback The result callback
     */
    public void getPosts(final ResponseCallback<List<Post>> responseCallback) {
        getPosts(null, null, responseCallback);
    }

    /**
     * Gets a text to share the app
     * @param responseCallback The result callback
     */
    public void getShareMessage(final ResponseCallback<String> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // A plain session-and-key fetch.
        mApiService.getShareMessage(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<ShareMessageResponse>() {
            @Override
            public void onResponse(Call<ShareMessageResponse> call, Response<ShareMessageResponse> response) {
                if(response.isSuccessful()) {
                    // This wrapper's accessor is getMessage, while BasicResponse uses getMsg, as
                    // in sendDeviceToken.
                    responseCallback.onSuccess(response.body().getMessage());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<ShareMessageResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Gets the current customer favorites
     * @param responseCallback The result callback
     */
    public void getFavorites(final ResponseCallback<FavoritesResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Reads the favorites for the session id the core holds at call time.
        mApiService.getFavorites(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<FavoritesResponse>() {
            @Override
            public void onResponse(Call<FavoritesResponse> call, Response<FavoritesResponse> response) {
                if(response.isSuccessful()) {
                    // The whole FavoritesResponse is returned without unwrapping.
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<FavoritesResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Add or update current customer favorites
     * @param favoritesBody The new customer favorites
     * @param responseCallback The result callback
     */
    public void updateFavorites(FavoritesBody favoritesBody, final ResponseCallback<BasicResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Builds the body exactly as deleteFavorites does. The two differ only in the service
        // method called, so the same FavoritesBody adds or removes entries depending on which
        // method receives it.
        JsonObject requestBody = ApiUtils.createRequestBodyFromObject(favoritesBody, API_KEY);
        mApiService.updateFavorites(mGoLoyalCore.getSessionId(), requestBody).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if(response.isSuccessful()) {
                    // The BasicResponse is passed on whole.
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Toggle the current customer favorite for a certain challenge
     * @param challengeId The challenge id
     * @param responseCallback The result callback
     */
    public void toggleFavoriteChallenge(int challengeId, final ResponseCallback<Boolean> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // No favorites payload here: the challenge id is a service argument, and the body holds
        // only the key.
        JsonObject body = ApiUtils.getKeyBody(API_KEY);
        mApiService.toggleFavoriteChallenge(mGoLoyalCore.getSessionId(), challengeId, body).enqueue(new Callback<FavoriteResponse>() {
            @Override
            public void onResponse(Call<FavoriteResponse> call, Response<FavoriteResponse> response) {
                if(response.isSuccessful()) {
                    // Only the isFavorite flag is returned. Two toggles of the same challenge sent
                    // before either answers are separate requests whose callbacks can arrive in
                    // either order, so the last callback to run is not necessarily the latest
                    // state.
                    responseCallback.onSuccess(response.body().isFavorite());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<FavoriteResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Delete favorites
     * @param favoritesBody The favorites to delete
     * @param responseCallback The result callback
     */
    public void deleteFavorites(FavoritesBody favoritesBody, final ResponseCallback<BasicResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Same body construction as updateFavorites; only the endpoint differs.
        JsonObject requestBody = ApiUtils.createRequestBodyFromObject(favoritesBody, API_KEY);
        mApiService.deleteFavorites(mGoLoyalCore.getSessionId(), requestBody).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if(response.isSuccessful()) {
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Requests password recovery for a user
     * @param recoveryBody The user info
     * @param responseCallback The result callback
     */
    public void recoverPassword(RecoveryBody recoveryBody, final ResponseCallback<BasicResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // The recovery details plus key form the body, and the session id the core holds at call
        // time is sent as well.
        JsonObject requestBody = ApiUtils.createRequestBodyFromObject(recoveryBody, API_KEY);
        mApiService.recoverPassword(mGoLoyalCore.getSessionId(), requestBody).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if(response.isSuccessful()) {
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get all register fields
     * @param responseCallback The result callback
     */
    public void getRegisterFields(final ResponseCallback<List<Field>> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Register and profile fields share FieldsResponse and differ only in which service method
        // is called.
        mApiService.getRegisterFields(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<FieldsResponse>() {
            @Override
            public void onResponse(Call<FieldsResponse> call, Response<FieldsResponse> response) {
                if(response.isSuccessful()) {
                    // Only the list of fields is returned.
                    responseCallback.onSuccess(response.body().getFields());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<FieldsResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get all profile information fields
     * @param responseCallback The result callback
     */
    public void getProfileFields(final ResponseCallback<List<Field>> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        mApiService.getProfileFields(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<FieldsResponse>() {
            @Override
            public void onResponse(Call<FieldsResponse> call, Response<FieldsResponse> response) {
                if(response.isSuccessful()) {
                    // Same unwrapping as getRegisterFields.
                    responseCallback.onSuccess(response.body().getFields());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<FieldsResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Validate a profile field's value
     * @param key The field key
     * @param value The field value
     * @param responseCallback The result callback
     */
    public void validateField(String key, String value, final ResponseCallback<BasicResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Key and value are separate service arguments rather than a JSON body, and both come
        // before the session id and the key.
        mApiService.validateField(key, value, mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if(response.isSuccessful()) {
                    // Success returns the BasicResponse whole. A non-2xx reply for a rejected
                    // value arrives through onError with that HTTP status and the server's message
                    // when one can be read.
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get today's open and closed hours
     * @param responseCallback The result callback
     */
    public void getTodayHours(final ResponseCallback<TodayHoursResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        mApiService.getTodayHours(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<TodayHoursResponse>() {
            @Override
            public void onResponse(Call<TodayHoursResponse> call, Response<TodayHoursResponse> response) {
                if(response.isSuccessful()) {
                    // The whole TodayHoursResponse is returned.
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<TodayHoursResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Gets open and closing hours
     * @param responseCallback The result callback
     */
    public void getHours(final ResponseCallback<HoursResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // The fixed "html" argument sits between the session id and the key; getTodayHours sends
        // no such value.
        mApiService.getHours(mGoLoyalCore.getSessionId(), "html", API_KEY).enqueue(new Callback<HoursResponse>() {
            @Override
            public void onResponse(Call<HoursResponse> call, Response<HoursResponse> response) {
                if(response.isSuccessful()) {
                    // The whole HoursResponse is returned.
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<HoursResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Gets the current customer point balance
     * @param responseCallback The result callback
     */
    public void getPoints(final ResponseCallback<Integer> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        mApiService.getPoints(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<PointsResponse>() {
            @Override
            public void onResponse(Call<PointsResponse> call, Response<PointsResponse> response) {
                if(response.isSuccessful()) {
                    // Only the points balance is passed on.
                    responseCallback.onSuccess(response.body().getPoints());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<PointsResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get available vouchers
     * @param responseCallback Result callback
     */
    public void getVouchers(final ResponseCallback<List<Voucher>> responseCallback) {
        // A null store list means no store filter is sent.
        getVouchers(null, responseCallback);
    }

    /**
     * Get vouchers
     * @param storeIds Optional list of store ids
     * @param responseCallback Result callback
     */
    public void getVouchers(List<Integer> storeIds, final ResponseCallback<List<Voucher>> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Same null-or-empty rule as getOffers, so an empty list sends no filter. Unlike
        // getOffers, no configured sort, order or store defaults are applied to vouchers.
        String arrayString = null;
        if(storeIds != null && storeIds.size() != 0)
            arrayString = ApiUtils.joinIntArray(storeIds, ",");
        // For this endpoint the store list comes after the session id and the key.
        mApiService.getVouchers(mGoLoyalCore.getSessionId(), API_KEY, arrayString).enqueue(new Callback<VouchersResponse>() {
            @Override
            public void onResponse(Call<VouchersResponse> call, Response<VouchersResponse> response) {
                if(response.isSuccessful()) {
                    // Only the list of vouchers is returned.
                    responseCallback.onSuccess(response.body().getVouchers());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<VouchersResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get the information for a specific voucher
     * @param voucherId The voucher id
     * @param responseCallback Resulting callback
     */
    public void getVoucherById(Integer voucherId, final ResponseCallback<Voucher> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Session id, then voucher id, then key, the same order as getOfferById.
        mApiService.getVoucherById(mGoLoyalCore.getSessionId(), voucherId, API_KEY).enqueue(new Callback<VoucherResponse>() {
            @Override
            public void onResponse(Call<VoucherResponse> call, Response<VoucherResponse> response) {
                if(response.isSuccessful()) {
                    // Only the Voucher object is returned.
                    responseCallback.onSuccess(response.body().getVoucher());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<VoucherResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Log the current customer usage of the supplied voucher
     * @param voucherId The voucher id
     * @param spendBody The request body
     * @param responseCallback The result callback
     */
    public void spend(int voucherId, SpendBody spendBody, final ResponseCallback<BasicResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Parallel to useOffer: the voucher id is a service argument, and the SpendBody fields
        // plus the key form the body.
        JsonObject requestBody = ApiUtils.createRequestBodyFromObject(spendBody, API_KEY);
        mApiService.spend(voucherId, mGoLoyalCore.getSessionId(), requestBody).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if(response.isSuccessful()) {
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Log the current customer purchase of the supplied voucher
     * @param voucherId The voucher id
     * @param buyVoucherBody The request body
     * @param responseCallback The result callback
     */
    public void buyVoucher(int voucherId, BuyVoucherBody buyVoucherBody, final ResponseCallback<UseVoucherResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Same body construction as spend, built from a BuyVoucherBody instead.
        JsonObject requestBody = ApiUtils.createRequestBodyFromObject(buyVoucherBody, API_KEY);
        mApiService.buyVoucher(voucherId, mGoLoyalCore.getSessionId(), requestBody).enqueue(new Callback<UseVoucherResponse>() {
            @Override
            public void onResponse(Call<UseVoucherResponse> call, Response<UseVoucherResponse> response) {
                if(response.isSuccessful()) {
                    // Unlike spend, the whole UseVoucherResponse reaches the caller rather than a
                    // BasicResponse.
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<UseVoucherResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get the current challenges
     * @param responseCallback The result callback
     */
    public void getChallengeChains(final ResponseCallback<ChallengeChainsResponse> responseCallback) {
        // Both filter and orderBy are left null.
        getChallengeChains(null, null, responseCallback);
    }

    /**
     * Get the current challenges
     * @param filter The filter the records should match
     * @param orderBy The order in which the records should be displayed
     * @param responseCallback The result callback
     */
    public void getChallengeChains(String filter, String orderBy, final ResponseCallback<ChallengeChainsResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Unlike getOffers, a null filter or orderBy is passed through unchanged, and no configured
        // default is applied.
        mApiService.getChallengeChains(mGoLoyalCore.getSessionId(), API_KEY, filter, orderBy).enqueue(new Callback<ChallengeChainsResponse>() {
            @Override
            public void onResponse(Call<ChallengeChainsResponse> call, Response<ChallengeChainsResponse> response) {
                if(response.isSuccessful()) {
                    // The whole ChallengeChainsResponse is returned, not an unwrapped list.
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<ChallengeChainsResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get the beacons available for a specific store
     * @param storeId The store id
     * @param responseCallback The result callback
     */
    public void getStoreBeacons(int storeId, final ResponseCallback<List<BeaconInfo>> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Store id first, then session id and key, as in getStoreById.
        mApiService.getStoreBeacons(storeId, mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<BeaconsResponse>() {
            @Override
            public void onResponse(Call<BeaconsResponse> call, Response<BeaconsResponse> response) {
                if(response.isSuccessful()) {
                    // Only the list of beacons is returned.
                    responseCallback.onSuccess(response.body().getBeacons());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<BeaconsResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Sends a beacon event to the server
     * @param beaconEventBody The beacon info
     * @param responseCallback The result callback
     */
    public void sendBeaconEvent(BeaconEventBody beaconEventBody, final ResponseCallback<BasicResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // The beacon event fields plus the key form the body, and the current session id is sent
        // alongside it.
        JsonObject requestBody = ApiUtils.createRequestBodyFromObject(beaconEventBody, API_KEY);
        mApiService.sendBeaconEvent(mGoLoyalCore.getSessionId(), requestBody).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if(response.isSuccessful()) {
                    // The BasicResponse is passed on whole.
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get all beacon regions
     * @param responseCallback The result callback
     */
    public void getBeaconRegions(final ResponseCallback<List<BeaconRegion>> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        mApiService.getBeaconRegions(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<BeaconRegionsResponse>() {
            @Override
            public void onResponse(Call<BeaconRegionsResponse> call, Response<BeaconRegionsResponse> response) {
                if(response.isSuccessful()) {
                    // Only the list of regions is returned.
                    responseCallback.onSuccess(response.body().getBeaconRegions());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<BeaconRegionsResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get all available floor plans
     * @param responseCallback The result callback
     */
    public void getFloorPlans(final ResponseCallback<List<FloorPlan>> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        mApiService.getFloorPlans(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<FloorPlansResponse>() {
            @Override
            public void onResponse(Call<FloorPlansResponse> call, Response<FloorPlansResponse> response) {
                if(response.isSuccessful()) {
                    // Only the list of floor plans is returned.
                    responseCallback.onSuccess(response.body().getFloorPlans());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<FloorPlansResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get the number of campaigns available for the current customer
     * @param responseCallback The result callback
     */
    public void getCampaignsCount(final ResponseCallback<Integer> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // A plain session-and-key fetch of a single number.
        mApiService.getCampaignsCount(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<CampaignsCountResponse>() {
            @Override
            public void onResponse(Call<CampaignsCountResponse> call, Response<CampaignsCountResponse> response) {
                if(response.isSuccessful()) {
                    // Only the count is passed on; getRewardsCount does the same with its own
                    // response type.
                    responseCallback.onSuccess(response.body().getCount());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<CampaignsCountResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get the offers available for the current customer and the requested campaign
     * @param campaignId The campaign id to get offers for
     * @param responseCallback The result callback
     */
    public void getCampaignOffers(int campaignId, final ResponseCallback<List<Offer>> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Campaign id first, like getStoreOffersById, and the reply reuses OffersResponse.
        mApiService.getCampaignOffers(campaignId, mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<OffersResponse>() {
            @Override
            public void onResponse(Call<OffersResponse> call, Response<OffersResponse> response) {
                if(response.isSuccessful()) {
                    // Only the list of offers is returned.
                    responseCallback.onSuccess(response.body().getOffers());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<OffersResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get the start screen url
     * @param responseCallback The result callback
     */
    public void getStartScreenUrl(final ResponseCallback<String> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        mApiService.getStartScreenUrl(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<UrlResponse>() {
            @Override
            public void onResponse(Call<UrlResponse> call, Response<UrlResponse> response) {
                if(response.isSuccessful()) {
                    // Only the URL string is passed on.
                    responseCallback.onSuccess(response.body().getUrl());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<UrlResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get all the campaigns available to the current customer
     * @param responseCallback The result callback
     */
    public void getCampaigns(final ResponseCallback<List<Campaign>> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        mApiService.getCampaigns(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<CampaignsResponse>() {
            @Override
            public void onResponse(Call<CampaignsResponse> call, Response<CampaignsResponse> response) {
                if(response.isSuccessful()) {
                    // Only the list of campaigns is returned.
                    responseCallback.onSuccess(response.body().getCampaigns());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<CampaignsResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Gets information from a specific campaign
     * @param campaignId The campaign id
     * @param responseCallback The result callback
     */
    public void getCampaignById(int campaignId, final ResponseCallback<Campaign> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Campaign id first, then session id and key.
        mApiService.getCampaignById(campaignId, mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<CampaignResponse>() {
            @Override
            public void onResponse(Call<CampaignResponse> call, Response<CampaignResponse> response) {
                if(response.isSuccessful()) {
                    // Only the Campaign object is returned.
                    responseCallback.onSuccess(response.body().getCampaign());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<CampaignResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get all available rewards for the current customer
     * @param responseCallback The result callback
     */
    public void getRewards(final ResponseCallback<List<Reward>> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        mApiService.getRewards(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<RewardsResponse>() {
            @Override
            public void onResponse(Call<RewardsResponse> call, Response<RewardsResponse> response) {
                if(response.isSuccessful()) {
                    // Only the list of rewards is returned.
                    responseCallback.onSuccess(response.body().getRewards());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<RewardsResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get the number of rewards available for the current customer
     * @param responseCallback The result callback
     */
    public void getRewardsCount(final ResponseCallback<Integer> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        mApiService.getRewardsCount(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<RewardsCountResponse>() {
            @Override
            public void onResponse(Call<RewardsCountResponse> call, Response<RewardsCountResponse> response) {
                if(response.isSuccessful()) {
                    // Only the count is passed on.
                    responseCallback.onSuccess(response.body().getCount());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<RewardsCountResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get the current customer history events
     * @param responseCallback The result callback
     */
    public void getHistory(final ResponseCallback<List<HistoryEvent>> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        mApiService.getHistory(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<HistoryResponse>() {
            @Override
            public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                if(response.isSuccessful()) {
                    // The history wrapper's list is read through getEvents.
                    responseCallback.onSuccess(response.body().getEvents());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<HistoryResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Gets information from a specific coupon
     * @param couponId The coupon id
     * @param responseCallback The result callback
     */
    public void getCouponById(int couponId, final ResponseCallback<Coupon> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Session id before coupon id, the same order as getOfferById and getVoucherById.
        mApiService.getCouponById(mGoLoyalCore.getSessionId(), couponId, API_KEY).enqueue(new Callback<CouponResponse>() {
            @Override
            public void onResponse(Call<CouponResponse> call, Response<CouponResponse> response) {
                if(response.isSuccessful()) {
                    // Only the Coupon object is returned.
                    responseCallback.onSuccess(response.body().getCoupon());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<CouponResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get all the challenges with current customer progress
     * @param responseCallback The result callback
     */
    public void getChallengesProgress(final ResponseCallback<List<ChallengeProgress>> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        mApiService.getChallengesProgress(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<ChallengesProgressResponse>() {
            @Override
            public void onResponse(Call<ChallengesProgressResponse> call, Response<ChallengesProgressResponse> response) {
                if(response.isSuccessful()) {
                    // Only the list of progress entries is returned.
                    responseCallback.onSuccess(response.body().getChallengesProgress());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<ChallengesProgressResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Get the challenge chain for a given challenge id
     * @param challengeId The challenge id
     * @param responseCallback The result callback
     */
    public void getChallengeChainForChallengeId(int challengeId, final ResponseCallback<ChallengeChain> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // Calls the service's getChallengeById, but the reply is a ChallengeChainResponse, so a
        // challenge id yields a whole chain rather than a single challenge.
        mApiService.getChallengeById(challengeId, mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<ChallengeChainResponse>() {

            @Override
            public void onResponse(Call<ChallengeChainResponse> call, Response<ChallengeChainResponse> response) {
                if(response.isSuccessful()) {
                    // Only the ChallengeChain is passed on.
                    responseCallback.onSuccess(response.body().getChallengeChain());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<ChallengeChainResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Gets the current customer delete token
     * @param responseCallback The result callback
     */
    public void getDeleteToken(final ResponseCallback<String> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        mApiService.getDeleteToken(mGoLoyalCore.getSessionId(), API_KEY).enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                if(response.isSuccessful()) {
                    // Only the token string reaches the caller; deleteUser takes a delete token as
                    // its first argument.
                    responseCallback.onSuccess(response.body().getToken());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }

    /**
     * Tries to delete the current customer
     * @param token The delete token
     * @param responseCallback The result callback
     */
    public void deleteUser(String token, final ResponseCallback<BasicResponse> responseCallback) {
        if(!ApiUtils.isNetworkAvailable(mContext)) {
            responseCallback.onError(Constants.ERR_NO_INTERNET, "Ingen internetåtkomst");
            return;
        }
        // The body is the key plus a "token" property. The session id sent with it is whatever the
        // core holds at call time.
        JsonObject keyBody = ApiUtils.getKeyBody(API_KEY);
        keyBody.addProperty("token", token);
        mApiService.deleteUser(mGoLoyalCore.getSessionId(), keyBody).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                if(response.isSuccessful()) {
                    // A successful delete clears nothing here: the session id in GoLoyalCore stays
                    // as it was.
                    responseCallback.onSuccess(response.body());
                } else {
                    String errorMessage = ApiUtils.getMessageFromErrorBody(response.errorBody());
                    if(errorMessage == null)
                        errorMessage = response.message();
                    responseCallback.onError(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                responseCallback.onError(Constants.ERR_CONNECTION_FAILURE, "Kunde inte nå servern");
            }
        });
    }
}
