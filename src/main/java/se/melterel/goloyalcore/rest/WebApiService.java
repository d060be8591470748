/*
 * Declares the HTTP endpoints of the loyalty web API for Retrofit, which turns each method into a
 * Call run with execute or enqueue. ApiUtils.getAPIService creates the implementation from the
 * shared client in WebApiClient. Paths have no leading slash, so they resolve under the base URL's
 * path. Most read calls send the session as a Session-Id header and the API key as a key query
 * parameter. Write calls carry the key inside a JSON body, such as one from ApiUtils.getKeyBody,
 * and Gson parses each reply into its response class.
 */
package se.melterel.goloyalcore.rest;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import se.melterel.goloyalcore.goplay.models.CouponResponse;
import se.melterel.goloyalcore.goplay.models.HistoryResponse;
import se.melterel.goloyalcore.goplay.models.ThemeResponse;
import se.melterel.goloyalcore.models.RewardsResponse;
import se.melterel.goloyalcore.models.TokenResponse;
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

public interface WebApiService {

    /**
     * No Session-Id header here: everything travels in the JSON body. A null body makes Retrofit
     * throw IllegalArgumentException when the request is built.
     */
    @POST("login")
    Call<LoginResponse> logIn(
            @Body JsonObject JsonObject
    );

    /**
     * Retrofit leaves out a header or query parameter whose value is null. A missing session id or
     * key therefore produces a request without it, not an error.
     */
    @GET("profilefields")
    Call<FieldsResponse> getProfileFields(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    @GET("registerfields")
    Call<FieldsResponse> getRegisterFields(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    /**
     * Returns only the common envelope, so nothing beyond msg, error and status is parsed from the
     * reply.
     */
    @POST("register")
    Call<BasicResponse> register(
            @Header("Session-Id") String sessionId,
            @Body JsonObject JsonObject
    );

    /**
     * Like logIn, this call is sent without a session header and replies with a CustomerResponse.
     */
    @POST("anonymous")
    Call<CustomerResponse> createAnonymous(
            @Body JsonObject request
    );

    /**
     * Field name and value go out as query parameters, which Retrofit percent-encodes. The result
     * is only the common envelope.
     */
    @GET("validatefield")
    Call<BasicResponse> validateField(
            @Query("fieldname") String fieldName,
            @Query("fieldvalue") String fieldValue,
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    @GET("me/profile/progress")
    Call<ProgressResponse> getProfileProgress(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    // TOKEN --------------------------------------------------------------

    @POST("me/devices")
    Call<BasicResponse> sendDeviceToken(
            @Header("Session-Id") String sessionId,
            @Body JsonObject request
    );

    @HTTP(path = "me/logout", hasBody = true, method = "DELETE")
    Call<BasicResponse> logOut (
            @Header("Session-Id") String sessionID,
            @Body JsonObject request
    );

    // PROFILE ---------------------------------------------------------

    @GET("me/profile")
    Call<CustomerResponse> getProfile(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    @PUT("me/profile")
    Call<BasicResponse> updateProfile(
            @Header("Session-Id") String sessionId,
            @Body JsonObject request
    );

    @PUT("me/profile/verifyrequest")
    Call<BasicResponse> verifyRequest(
            @Header("Session-Id") String sessionId,
            @Body JsonObject request
    );

    /**
     * Shares the me/profile path with getProfile and updateProfile; only the HTTP method differs.
     */
    @HTTP(path = "me/profile", hasBody = true, method = "DELETE")
    Call<BasicResponse> deleteUser (
            @Header("Session-Id") String sessionID,
            @Body JsonObject request
    );

    //Fetch the delete token
    @GET("me/profile/delete")
    Call<TokenResponse> getDeleteToken(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    // STORE ---------------------------------------------------------

    @GET("me/stores/{id}")
    Call<StoreResponse> getStoreById(
            @Path("id") int id,
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    /**
     * Parameter order varies between methods: here the path id comes first, while getOfferById and
     * getVoucherById take the session first. Retrofit binds by annotation, so swapping an int and
     * a String fails to compile, but swapping sessionId and key compiles and sends each value in
     * the wrong place.
     */
    @GET("me/stores/{id}/beacons")
    Call<BeaconsResponse> getStoreBeacons(
            @Path("id") int id,
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    /**
     * Category and region ids each go out as one string, so a list must be joined first, for
     * example by ApiUtils.joinIntArray. countTree is sent as true or false and, like every other
     * null value here, is left out when null.
     */
    @GET("me/stores")
    Call<StoresResponse> getStores(
            @Header("Session-Id") String sessionId,
            @Query("category_ids") String categoryIds,
            @Query("region_ids") String regionIds,
            @Query("count_tree") Boolean countTree,
            @Query("key") String key
    );

    @GET("me/stores/{id}/offers")
    Call<OffersResponse> getStoreOffersById(
            @Path("id") int id,
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    /**
     * Here key comes second and the optional filters follow it. A null store_ids, orderby or sort
     * leaves that parameter out of the URL.
     */
    @GET("offers")
    Call<OffersResponse> getOffers(
            @Header("Session-Id") String sessionId,
            @Query("key") String key,
            @Query("store_ids") String storeIds,
            @Query("orderby") String orderBy,
            @Query("sort") String sort
    );

    /**
     * The id is a boxed Integer, and a null path value makes Retrofit throw
     * IllegalArgumentException instead of building a URL.
     */
    @GET("offers/{id}")
    Call<OfferResponse> getOfferById(
            @Header("Session-Id") String sessionId,
            @Path("id") Integer id,
            @Query("key") String key
    );

    @GET("me/campaigns")
    Call<CampaignsResponse> getCampaigns(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    @GET("me/campaigns/{id}/offers")
    Call<OffersResponse> getCampaignOffers(
            @Path("id") int id,
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    @GET("me/campaigns/{id}")
    Call<CampaignResponse> getCampaignById(
            @Path("id") int id,
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    @GET("me/campaigns/count")
    Call<CampaignsCountResponse> getCampaignsCount(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    /**
     * Returns a ChallengeChainResponse, so the result is read from its "challenge_chain" key.
     */
    @GET("me/challenges/{id}")
    Call<ChallengeChainResponse> getChallengeById(
            @Path("id") int id,
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    /**
     * filter and orderby are optional and dropped from the URL when null.
     */
    @GET("me/challenges")
    Call<ChallengeChainsResponse> getChallengeChains(
            @Header("Session-Id") String sessionId,
            @Query("key") String key,
            @Query("filter") String filter,
            @Query("orderby") String orderBy
    );

    /**
     * The body parameter is named key, but it is the whole JSON body: the PUT sends whatever
     * object is passed, such as ApiUtils.getKeyBody(apiKey).
     */
    @PUT("me/challenges/{id}/favorite")
    Call<FavoriteResponse> toggleFavoriteChallenge(
            @Header("Session-Id") String sessionId,
            @Path("id") int id,
            @Body JsonObject key
    );

    /**
     * Parsed into ChallengesProgressResponse, whose list comes from the "progress" key.
     */
    @GET("me/challenges/progress")
    Call<ChallengesProgressResponse> getChallengesProgress(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );


    // POSTS ---------------------------------------------------------

    @GET("posts")
    Call<PostsResponse> getPosts(
            @Header("Session-Id") String sessionId,
            @Query("key") String key,
            @Query("category_name") String category,
            @Query("store_id") Integer storeId
    );

    @GET("posts/{name}")
    Call<PostResponse> getPostByName(
            @Path("name") String name,
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    /**
     * Same posts/{name} path as getPostByName, plus a type query. The reply comes back as a raw
     * ResponseBody with no Gson parsing, and the caller must read or close it.
     */
    @GET("posts/{name}")
    Call<ResponseBody> getPostByNameAsHtml(
            @Path("name") String name,
            @Header("Session-Id") String sessionId,
            @Query("key") String key,
            @Query("type") String type
    );

    @GET("beaconregions")
    Call<BeaconRegionsResponse> getBeaconRegions(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    @POST("me/beaconevent")
    Call<BasicResponse> sendBeaconEvent(
            @Header("Session-Id") String sessionId,
            @Body JsonObject request
    );

    @GET("hours/today")
    Call<TodayHoursResponse> getTodayHours(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    @GET("hours")
    Call<HoursResponse> getHours(
            @Header("Session-Id") String sessionId,
            @Query("type") String type,
            @Query("key") String key
    );

    /**
     * Replies with ShareMessageResponse, which has its own message field beside msg.
     */
    @GET("me/share/sms")
    Call<ShareMessageResponse> getShareMessage(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    @GET("startscreen")
    Call<UrlResponse> getStartScreenUrl(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    @GET("instagram")
    Call<InspirationResponse> getInspiration(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    // ------- PLUGIN ------

    @GET("me/points")
    Call<PointsResponse> getPoints(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    /**
     * Write calls carry the key in the body rather than in a query parameter.
     * ApiUtils.createRequestBodyFromObject(payload, apiKey) builds such a body.
     */
    @POST("me/offers/{id}/use")
    Call<BasicResponse> useOffer(
            @Path("id") int id,
            @Header("Session-Id") String sessionID,
            @Body JsonObject body
    );

    @POST("me/stores/{id}/spend")
    Call<BasicResponse> spend(
            @Path("id") int id,
            @Header("Session-Id") String sessionID,
            @Body JsonObject body
    );

    @GET("me/rewards")
    Call<RewardsResponse> getRewards(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    /**
     * store_ids follows key here and is dropped when null.
     */
    @GET("me/vouchers")
    Call<VouchersResponse> getVouchers(
            @Header("Session-Id") String sessionId,
            @Query("key") String key,
            @Query("store_ids") String storeIds
    );

    @GET("me/vouchers/{id}")
    Call<VoucherResponse> getVoucherById(
            @Header("Session-Id") String sessionId,
            @Path("id") Integer id,
            @Query("key") String key
    );

    /**
     * Posts to the vouchers use path and returns a UseVoucherResponse rather than the common
     * envelope.
     */
    @POST("me/vouchers/{id}/use")
    Call<UseVoucherResponse> buyVoucher(
            @Path("id") int id,
            @Header("Session-Id") String sessionId,
            @Body JsonObject body
    );

    @GET("me/rewards/count")
    Call<RewardsCountResponse> getRewardsCount(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    @GET("me/favorites")
    Call<FavoritesResponse> getFavorites(
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    /**
     * updateFavorites and deleteFavorites share the me/favorites path and differ only in method,
     * each sending a JSON body.
     */
    @PUT("me/favorites")
    Call<BasicResponse> updateFavorites(
            @Header("Session-Id") String sessionId,
            @Body JsonObject request
    );

    @HTTP(path = "me/favorites", hasBody = true, method = "DELETE")
    Call<BasicResponse> deleteFavorites(
            @Header("Session-Id") String sessionId,
            @Body JsonObject body
    );

    @GET("floorplans")
    Call<FloorPlansResponse> getFloorPlans (
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    /**
     * Here the session comes before the path id, unlike getStoreById.
     */
    @GET("me/coupons/{id}")
    Call<CouponResponse> getCouponById (
            @Header("Session-Id") String sessionId,
            @Path("id") int id,
            @Query("key") String key
    );

    @GET("me/history")
    Call<HistoryResponse> getHistory (
            @Header("Session-Id") String sessionId,
            @Query("key") String key
    );

    /**
     * The only call with neither a session header nor a JSON body; it sends just the key query
     * parameter.
     */
    @GET("theme")
    Call<ThemeResponse> getTheme (
            @Query("key") String key
    );

    /**
     * Sends a session header even though the path is outside me/; a null session id leaves the
     * header out.
     */
    @POST("recover")
    Call<BasicResponse> recoverPassword (
            @Header("Session-Id") String sessionId,
            @Body JsonObject body
    );
}
