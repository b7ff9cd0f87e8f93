/*
 * Retrofit declaration of GET data returning SectionsModel, signed with the App-Time and App-Key
 * headers; If-Modified-Since makes the call conditional, and the second overload also sends
 * Authorization.
 */
package ru.synovia.gtrfaudio.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

import ru.synovia.gtrfaudio.model.SectionsModel;

public interface DataApi {
    @GET("data")
    Call<SectionsModel> getData(@Header("App-Time") String time, @Header("App-Key") String key, @Header("If-Modified-Since") String since);

    @GET("data")
    Call<SectionsModel> getData(@Header("Authorization") String Authorization, @Header("App-Time") String time, @Header("App-Key") String key, @Header("If-Modified-Since") String since);
}
