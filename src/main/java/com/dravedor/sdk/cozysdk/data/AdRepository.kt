/*
 * Contract for fetching a banner's product ads asynchronously and firing impression URLs.
 */
package com.dravedor.sdk.cozysdk.data

interface AdRepository {
    fun loadBannerAd(
        mediaKey: String,
        adUnitId: String,
        adId: String,
        callback: (Result<AdResponseDto>) -> Unit
    )

    fun sendImpression(url: String)
}
