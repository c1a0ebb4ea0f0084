/*
 * Fetches banner ads and fires impressions over HttpURLConnection, each call on its own new thread
 * so the caller is not blocked. loadBannerAd builds a GET query from the three IDs and parses the
 * JSON body into an AdResponseDto. It hands one Result to the callback, and that Result is always
 * posted to the main looper. sendImpression reports nothing back and only logs the response
 * status.
 */
package com.dravedor.sdk.cozysdk.data

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class AdRepositoryImpl : AdRepository {
    override fun loadBannerAd(
        mediaKey: String,
        adUnitId: String,
        adId: String,
        callback: (Result<AdResponseDto>) -> Unit
    ) {
        Thread {
            var conn: HttpURLConnection? = null
            try {
                // The server comes from the system property "cozy.api.base" (no trailing slash), read on every call.
                val base = System.getProperty("cozy.api.base", "https://ad.adserver.example")
                // Query values are inserted as given, without encoding, and the size is always
                // 300x250.
                val url = "$base/adReco/?adid=$mediaKey&subid=$adUnitId&di=$adId&size=300x250"

                Log.e("tttt","$url");

                // The 15-second connect and read timeouts bound how long the worker thread can
                // wait. A timeout arrives as an exception and reaches the caller through the catch
                // below.
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 15000
                    readTimeout = 15000
                    doInput = true
                }
                conn.connect()

                val responseCode = conn.responseCode

                // Only 200 counts as success. Any other status, including other 2xx codes, becomes
                // a failure that carries the code.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = conn.inputStream
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    val jsonString = reader.readText()
                    reader.close()

                    // getString, getInt and getJSONArray throw JSONException on a missing key or
                    // wrong type. A malformed body therefore becomes a failure through the catch,
                    // never a partial result.
                    val jsonObj = JSONObject(jsonString)

                    val code = jsonObj.getString("Code")
                    val message = jsonObj.getString("Message")
                    val dataArray = jsonObj.getJSONArray("data")

                    val productsList = mutableListOf<ProductAdDto>()
                    // Every product field is required, so one bad entry fails the whole response,
                    // not just that item.
                    for (i in 0 until dataArray.length()) {
                        val productObj = dataArray.getJSONObject(i)
                        val productName = productObj.getString("productName")
                        val productPrice = productObj.getInt("productPrice")
                        val productImage = productObj.getString("productImage")
                        val landingUrl = productObj.getString("landingUrl")
                        val isRocket = productObj.getBoolean("isRocket")
                        val productId = productObj.getLong("productId")
                        val impressionUrl = productObj.getString("impressionUrl")

                        productsList.add(
                            ProductAdDto(
                                productName = productName,
                                productPrice = productPrice,
                                productImage = productImage,
                                landingUrl = landingUrl,
                                isRocket = isRocket,
                                productId = productId,
                                impressionUrl = impressionUrl
                            )
                        )
                    }

                    // An empty data array is reported as the failure "no ads", so a success always
                    // carries at least one product.
                    if (productsList.size>=1) {
                        val result = AdResponseDto(
                            code = code,
                            message = message,
                            data = productsList
                        )

                        // The callback runs later on the main thread, never synchronously inside
                        // loadBannerAd.
                        Handler(Looper.getMainLooper()).post {
                            callback(Result.success(result))
                        }
                    }else {
                        Handler(Looper.getMainLooper()).post {
                            callback(Result.failure(Exception("no ads")))
                        }
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        callback(Result.failure(Exception("HTTP error code: $responseCode")))
                    }
                }
            } catch (e: Exception) {
                // Exceptions from URL parsing, networking or JSON parsing are passed on unchanged
                // as the failure.
                Handler(Looper.getMainLooper()).post {
                    callback(Result.failure(e))
                }
            } finally {
                // Runs on every path, releasing the connection after errors too.
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * Fire-and-forget: the outcome is only logged, so callers get no signal about delivery.
     */
    override fun sendImpression(impressionUrl: String) {
        Thread {
            try {
                Log.e("tttt","$impressionUrl");
                val conn = (URL(impressionUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 15000
                    readTimeout = 15000
                    doInput = true
                }
                conn.connect()

                val responseCode = conn.responseCode

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Log.e("test","sendImpression success")
                }else{
                    Log.e("test","sendImpression fail")
                }
                conn.disconnect()
            } catch (e: Exception) {
                // Failures are ignored
            }
        }.start()
    }
}
