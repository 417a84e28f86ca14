/*
 * Keeps a set of JSON strings in private SharedPreferences, each identified by its "productId",
 * and turns entries into JSON request bodies. init must run before any other call, because the
 * json property reads the lateinit preferences.
 */
package com.alvavex.fulfillmentkit.util

import android.content.Context
import android.content.SharedPreferences
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

object SubscriptionDetails {

    private const val NAME = "SubscriptionDetails"
    private const val MODE = Context.MODE_PRIVATE
    private const val JSON = "json"

    private lateinit var preferences: SharedPreferences

    fun init(context: Context){
        preferences = context.getSharedPreferences(NAME, MODE)
    }

    fun postData(value: String): JSONObject? {
        var jsonObject: JSONObject? = null
        // Each stored string is parsed in turn, and the first one with a matching productId is
        // returned. A string lacking that key throws JSONException.
        json.forEach {
            val singleItem = it
            jsonObject = JSONObject(singleItem)
            if (value == jsonObject!!.getString("productId"))
                return jsonObject
        }

        return null
    }

    fun subsDataRequestBody(subsDataObject: JSONObject?): RequestBody? {
        return try {
            // A null argument becomes the text "null", which is not a JSON object, so the
            // JSONException path returns null.
            val finalJson = JSONObject(subsDataObject.toString())
            val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), finalJson.toString())
            requestBody
        } catch (e: JSONException) {
            null
        }
    }

    fun removeData(value:String){

        json.forEach {
            val singleItem=it
            val jsonObject = JSONObject(singleItem)

            if (value == jsonObject!!.getString("productId")) {
                // A copy is changed and written back, so the set returned by getStringSet is not
                // modified in place.
                val updated = HashSet(json)
                updated.remove(singleItem)
                json = updated
                return
            }
        }

        }

    private inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor=edit()
        operation(editor)
        editor.apply()
    }


    var json: HashSet<String>
        get() = preferences.getStringSet(JSON, HashSet()) as HashSet<String>
        set(value) = preferences.edit {
            it.putStringSet(JSON, value)
        }

}
