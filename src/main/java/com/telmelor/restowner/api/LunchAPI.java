/*
 * Retrofit interface for the two gateway POSTs. Each call takes a caller-supplied Authorization
 * value and a prepared body, such as one from ConstantVariables.getBase64RequestJson, and yields a
 * DataModel.
 */
package com.telmelor.restowner.api;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface LunchAPI {

    @POST(ConstantVariables.URL_iLogDataToServer_SERVER)
    Call<DataModel> iLogDataToServer(@Header("Authorization") String jwtToken, @Body RequestBody body);

    @POST(ConstantVariables.URL_notifyToServer_SERVER)
    Call<DataModel> notifyToServer(@Header("Authorization") String jwtToken, @Body RequestBody body);


}
