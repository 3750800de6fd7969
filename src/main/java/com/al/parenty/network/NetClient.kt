package com.al.parenty.network

import android.content.Context

import okhttp3.OkHttpClient

/**
 * Holds the one OkHttpClient that ApiClient and Localization share.
 */
class NetClient(val context: Context) {
    val client = OkHttpClient()
}
