/*
 * Keeps one Retrofit per base URL string, each with a Gson converter and an OkHttp client. That
 * client's interceptor sends any request whose URL begins with ConstantVariables.SERVER_IP to
 * ConstantVariables.SERVER_URL instead.
 */
package com.telmelor.restowner.api;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit per base URL, with the Gson converter. LunchAPI's paths are absolute URLs on
 * ConstantVariables.SERVER_IP; their calls go to ConstantVariables.SERVER_URL instead.
 */
public class RetrofitClient {

    private static final Map<String, Retrofit> instances = new HashMap<>();

    /**
     * Synchronized so two threads asking for the same new URL cannot both build and store an
     * instance.
     */
    public static synchronized Retrofit getInstance(String baseUrl) {
        Retrofit retrofit = instances.get(baseUrl);
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request request = chain.request();
                String url = request.url().toString();
                // Both constants are read on every request, so changing them later also redirects
                // clients already cached: a URL of SERVER_IP + "orders" is sent to SERVER_URL +
                // "orders".
                if (url.startsWith(ConstantVariables.SERVER_IP)) {
                    url = ConstantVariables.SERVER_URL + url.substring(ConstantVariables.SERVER_IP.length());
                    request = request.newBuilder().url(url).build();
                }
                return chain.proceed(request);
            }).build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            instances.put(baseUrl, retrofit);
        }
        return retrofit;
    }
}
