/*
 * Callbacks a host supplies to learn whether a banner ad loaded, or why it failed.
 */
package com.dravedor.sdk.cozysdk

interface AdListener {
    fun OnAdLoaded()
    fun onAdFailedToLoad(errorMessage: String)
}
