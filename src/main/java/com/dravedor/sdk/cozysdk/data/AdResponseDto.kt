/*
 * Parsed ad reply: the server's Code and Message plus product list.
 */
package com.dravedor.sdk.cozysdk.data

data class AdResponseDto(
    val code: String,
    val message: String,
    val data: List<ProductAdDto>
)
