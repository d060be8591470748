/*
 * Builds the one Retrofit instance that every API service shares, on an OkHttp client with fixed
 * timeouts. Its interceptors are picked from the GoLoyalCore properties when the client is first
 * built, and those properties are not read again. Requests gain platform, version and optional
 * language headers. Replies may be scanned for challenges and, in GoPlay mode, checked for a
 * changed theme.
 */
package se.melterel.goloyalcore.rest;

import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.goplay.GoPlay;

class WebApiClient {
    private static final String TAG = "WebApiClient";
    private static Retrofit mRetrofit;

    @Nullable
    static Retrofit getClient(String baseUrl) {
        // After the first call the cached instance is returned, whatever baseUrl is passed.
        if (mRetrofit == null) {
            mRetrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(getClient())
                    .build();
        }
        return mRetrofit;
    }

    private static OkHttpClient getClient() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.connectTimeout(5, TimeUnit.SECONDS);

        // Added first, RewardInterceptor is the outermost interceptor, so it receives each
        // response only after the theme interceptor below has run on it.
        if(GoLoyalCore.getInstance().getProperties().notifyAboutCompletedChallenges())
            builder.addInterceptor(new RewardInterceptor());

        if(GoLoyalCore.getInstance().getProperties().isGoPlay()){
            builder.addInterceptor(new Interceptor(){
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    Response response = chain.proceed(request);

                    // check if theme is expired
                    if(response.isSuccessful()) {
                        String responseHeader = response.header("Theme");
                        String currentTheme = GoPlay.getInstance().theme.getHash();
                        // A theme counts as changed only when the header is present, a stored hash
                        // exists and the two differ. A missing header or hash skips the check.
                        if(responseHeader != null && currentTheme != null && !responseHeader.equals(currentTheme)){
                            // custom code signalling an expired theme
                            response = response.newBuilder()
                                    .code(4)
                                    .build();
                        }
                    }
                    return response;
                }
            });
        }

          // As a network interceptor it runs once for each request actually sent, redirects
          // included, and it sees the request after the application interceptors above.
          builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Log.d(TAG, "intercept: " + GoLoyalCore.getInstance().getLocaleString());
                Request.Builder builder = request.newBuilder()
                        .addHeader("Client-Platform", GoLoyalCore.getInstance().getPlatformClient())
                        .addHeader("Client-Version", GoLoyalCore.getInstance().getAppVersion());
                if (GoLoyalCore.getInstance().getProperties().shouldUseTranslations())
                    builder.addHeader("Accept-Language", GoLoyalCore.getInstance().getLocaleString());

                return chain.proceed(builder.build());
            }
        });
        return builder.build();

    }
}
