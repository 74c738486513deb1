package com.prinero.chromecastwallpaper.services;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit of the app, signed in to the Admin API with the account's key and secret.
 */
public class RetrofitClientInstance {

    /**
     * The Admin API's host. The system property of this name points a run or a test at another
     * server.
     */
    public static final String BASE_URL_PROPERTY = "cloudinary.api.url";
    private static final String BASE_URL = "https://api.cloudinary.com/";
    private static final String API_KEY = "YOUR_API_KEY";
    private static final String API_SECRET = "YOUR_API_SECRET";

    private static Retrofit retrofit;

    public static Retrofit getRetrofitInstance() {
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header("Authorization", Credentials.basic(API_KEY, API_SECRET)).build()))
                    .build();
            // Callbacks run on the main thread, where they touch the views.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty(BASE_URL_PROPERTY, BASE_URL))
                    .client(client)
                    .callbackExecutor(mainHandler::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
