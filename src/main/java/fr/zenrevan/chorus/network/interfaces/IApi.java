/*
 * Declares the backend's HTTP endpoints for Retrofit, which turns each method into a GET request
 * returning a Single of an ApiResponse wrapping the typed body. Values passed to Path parameters
 * fill the braces in the relative URL. Most calls also send a payload string as the query
 * parameter p. Token-based calls identify the session through a path segment rather than a header.
 */
package fr.zenrevan.chorus.network.interfaces;

import fr.zenrevan.chorus.network.model.ApiResponse;
import fr.zenrevan.chorus.network.model.BaseResponseModel;
import fr.zenrevan.chorus.network.model.LoginNet;
import fr.zenrevan.chorus.network.model.RegisterNet;
import fr.zenrevan.chorus.network.model.UserInfosNet;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IApi {

    /**
     * Login is keyed by loginType, auth and origin in the path, while content travels as the p
     * query value, which Retrofit leaves out when it is null.
     */
    @GET("users/login/{loginType}/{auth}/{origin}")
    Single<ApiResponse<LoginNet>> loginUser(@Path("loginType") String loginType,
                                            @Path("auth") String auth,
                                            @Path("origin") String origin,
                                            @Query("p") String content);

    @GET("users/register/{origin}")
    Single<ApiResponse<RegisterNet>> register(@Path("origin") String origin,
                                              @Query("p") String content);

    @GET("users/updatePrefs/{token}/{origin}")
    Single<ApiResponse<BaseResponseModel>> updatePreferences(@Path("token") String token,
                                                             @Path("origin") String origin,
                                                             @Query("p") String content);

    @GET("users/update/{token}/{origin}")
    Single<ApiResponse<BaseResponseModel>> updateUser(@Path("token") String token,
                                                      @Path("origin") String origin,
                                                      @Query("p") String content);

    @GET("users/getInfos/{token}/{origin}")
    Single<ApiResponse<UserInfosNet>> getUser(@Path("token") String token,
                                                @Path("origin") String origin,
                                                @Query("p") String content);

    /**
     * This is the only endpoint with no p query, and it ends in a trailing slash that Retrofit
     * keeps in the built URL.
     */
    @GET("users/forgotPassword/{auth}/{origin}/")
    Single<ApiResponse<BaseResponseModel>> forgotPassword(@Path("auth") String auth,
                                                          @Path("origin") String origin);

    /**
     * Calls the custom-data update path; the Java parameter is named stepinOrigin but fills the
     * origin segment.
     */
    @GET("users/updateCustomData/{token}/{origin}")
    Single<ApiResponse<BaseResponseModel>> linkWithStepinAccount(@Path("token") String token,
                                                                @Path("origin") String stepinOrigin,
                                                                @Query("p") String content);
}
