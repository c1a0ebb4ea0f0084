/*
 * Singleton SDK entry whose init takes a context and is static for Java callers.
 */
package com.dravedor.sdk.cozysdk

import android.content.Context

object CozySDK {
    @JvmStatic
    fun init(context: Context) {
    }
}
