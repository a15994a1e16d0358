/*
 * Holds one OkHttpClient, created once and shared by every caller.
 */
package com.valvinor.content.network

import okhttp3.OkHttpClient

object NetClient {
    private val contentOkHttpClient = OkHttpClient()

    fun getContentOkHttpClient(): OkHttpClient = contentOkHttpClient
}
