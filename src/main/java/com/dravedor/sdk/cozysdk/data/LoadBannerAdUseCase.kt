/*
 * Thin use case forwarding banner ad requests unchanged to the injected AdRepository.
 */
package com.dravedor.sdk.cozysdk.data

class LoadBannerAdUseCase(private val repository: AdRepository) {
    fun execute(mediaKey : String, adUnitId: String ,adId:String, callback: (Result<AdResponseDto>) -> Unit) {
        repository.loadBannerAd(mediaKey, adUnitId ,adId, callback)
    }
}
