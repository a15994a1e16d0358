/*
 * Writes errors to Android's log only in debug builds and does nothing otherwise.
 */
package com.valvinor.content.utils

import android.util.Log
import com.valvinor.content.BuildConfig

object Logger {
    fun e(tag: String, message: String) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, message)
        }
    }
}
