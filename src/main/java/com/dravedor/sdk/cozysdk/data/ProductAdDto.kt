/*
 * One advertised product, with its landing link and the URL hit on impression.
 */
package com.dravedor.sdk.cozysdk.data

data class ProductAdDto(
    val productName: String,
    val productPrice: Int,
    val productImage: String,
    val landingUrl: String,
    val isRocket: Boolean,
    val productId: Long,
    val impressionUrl: String
)
