/*
 * Fetches a JSON object of per-language string tables over HTTP and answers text lookups from it.
 * loadFromServer must run first, and off the main thread because execute() blocks; until a load
 * succeeds, getText returns empty strings. Lookups use the device language's table, fall back to
 * en, then fill {{name}} placeholders from a map.
 */
package com.al.parenty

import android.util.Log

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser

import java.io.IOException
import java.util.HashMap
import java.util.Locale

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class Localization(val okHttpClient: OkHttpClient) {

    private var json: JsonObject? = null
    /**
     * Can be overridden through the parenty.lang.url system property.
     */
    private var url = System.getProperty("parenty.lang.url", "https://localization.example/lang.json")

    fun loadFromServer() {
        val request: Request = Request.Builder().url(url).build()
        val response: Response? = try {
            okHttpClient.newCall(request).execute()
        } catch (e: IOException) {
            null
        }
        // On failure json is left as it was, so an earlier successful load stays in use.
        if (response != null && response.isSuccessful && response.code == 200) {
            val body = response.body!!
            json = parse(body.string()) as JsonObject
        } else {
            Log.d("debug","!!!dil yukleme hata!!!")
            response?.close()
        }
    }

    fun getText(key: String, map: HashMap<String, String> = hashMapOf()): String {
        if (json == null) return ""
        val lang = Locale.getDefault().language
        // An empty language code also selects en.
        var subjson = json!!.obj(if (lang != "") lang else "en")
        if (subjson == null)
            subjson = json!!.obj("en")
        // A key missing from the table yields an empty string; for example, "Hi {{count}}" with
        // map count=3 becomes "Hi 3".
        var outString = subjson!!.string(key) ?: ""
        // Substitute {{name}} placeholders with the values from the map
        map.keys.forEach { outString = outString.replace("{{$it}}", map[it] ?: "") }
        return outString;
    }

    fun parse(content: String): Any {
        return Parser.default().parse(StringBuilder(content)) as JsonObject
    }

}
