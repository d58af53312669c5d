/*
 * Builds a Retrofit service for the notifications API and hands out one shared client, created on
 * first use. The constructor wires in a Gson that ignores fields without Expose and decodes
 * EONotification through its custom deserializer, so each element of the JSON array becomes an
 * EONotification. getNotificationsList starts the request asynchronously and returns the Call, so
 * callers can cancel it later.
 */
package com.zentatro.eventowlapp.data;

import android.content.res.Resources;

import com.zentatro.eventowlapp.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RESTClient {

    /**
     * Used only while building Retrofit, so changing it afterwards has no effect on apiService.
     */
    private String REST_BASE_URL;
    private static RESTClient instance;

    private RESTInterface apiService;

    /***
     * Constructor for REST client.  Creates a JSON deserializer based on the EONotification class ans uses it to create a Retrofit
     * API service
     * @param baseUrl The base URL of the app specific REST API
     */
    public RESTClient(String baseUrl) {
        this.REST_BASE_URL = baseUrl;
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(EONotification.class, new EONotification.EONotificationDeserializer())
                .create();
        // Retrofit requires the base URL to end with a slash, which getInstance supplies, so
        // relative paths such as notifications/lists are appended to it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(REST_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        apiService = retrofit.create(RESTInterface.class);
    }

    public RESTInterface getApiService() {
        return apiService;
    }

    /***
     * @param resources Resources passed in for access to the app_subdomain string resource
     * @return  Returns an instance of the REST Client for the subdomain specified in string resources for app_subdomain
     */
    public static RESTClient getInstance(Resources resources) {
        // The client is created on the first call only; later calls return it and ignore the
        // resources passed in, so a changed subdomain string does not take effect.
        if (instance == null) {
            instance = new RESTClient("https://" + resources.getString(R.string.app_subdomain) + ".nightbird.example/");
        }
        return instance;
    }

    /***
     * @param callback Retrofit callback which should watch for success or failure
     * @return  Returns the enqueued call for the notifications list
     */
    public Call<List<EONotification>> getNotificationsList(Callback<List<EONotification>> callback) {
        Call<List<EONotification>> call = instance.getApiService().notificationsList();
        // enqueue runs the request off the main thread and delivers the callback later, which on
        // Android Retrofit posts to the main thread.
        call.enqueue(callback);
        return call;
    }

}
