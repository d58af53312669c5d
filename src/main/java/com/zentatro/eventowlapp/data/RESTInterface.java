/*
 * Declares the single Retrofit endpoint, a GET that returns a notification list.
 */
package com.zentatro.eventowlapp.data;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface RESTInterface {

    @GET("notifications/lists")
    Call<List<EONotification>> notificationsList();
}
