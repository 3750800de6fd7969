/*
 * Builds a new Retrofit instance on every read of client, using the given OkHttpClient, Gson JSON
 * conversion and a base URL from the parenty.api.url system property or its default.
 */
package com.al.parenty.api

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(val okHttpClient: OkHttpClient) {
    val client: Retrofit get() {
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("parenty.api.url", "https://api.backend.example/"))
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit
    }
}
