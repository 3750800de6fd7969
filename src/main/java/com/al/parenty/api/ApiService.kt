/*
 * Declares the backend calls as suspend Retrofit endpoints: one GET of the root, and POSTs whose
 * HashMap body is serialized to JSON by the Gson converter set in ApiClient. Each call returns a
 * Response, so a non-2xx status comes back as a value that the caller checks with isSuccessful
 * rather than as an exception, while network failures still throw. The paths start with a slash,
 * so they resolve against the host of the base URL and ignore any path it has.
 */
package com.al.parenty.api

import com.al.parenty.models.AddPhone
import com.al.parenty.models.ChangeNotify
import com.al.parenty.models.ExActivity
import com.al.parenty.models.Home
import com.al.parenty.models.Init
import com.al.parenty.models.MyPhones
import com.al.parenty.models.ResponseCheckRestore
import com.al.parenty.models.ResponseDeletePhone
import com.al.parenty.models.ResponseSavePayment

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {
    @GET("/")
    suspend fun getHome(): Response<Home>

    @POST("/api/getExActivities")
    suspend fun getExActivities(@Body body: HashMap<String, Any?>): Response<ExActivity>

    @POST("/api/myPhones")
    suspend fun myPhones(@Body body: HashMap<String, Any?>): Response<MyPhones>

    @POST("/api/init")
    suspend fun init(@Body body: HashMap<String, Any?>): Response<Init>

    @POST("/api/addPhone")
    suspend fun addPhone(@Body body: HashMap<String, Any?>): Response<AddPhone>

    @POST("/api/changeNotify")
    suspend fun changeNotify(@Body body: HashMap<String, Any?>): Response<ChangeNotify>

    @POST("/api/checkRestore")
    suspend fun checkRestore(@Body body: HashMap<String, Any?>): Response<ResponseCheckRestore>

    @POST("/api/deletePhone")
    suspend fun deletePhone(@Body body: HashMap<String, Any?>): Response<ResponseDeletePhone>

    @POST("/api/savePayment")
    suspend fun savePayment(@Body body: HashMap<String, Any?>): Response<ResponseSavePayment>
}
