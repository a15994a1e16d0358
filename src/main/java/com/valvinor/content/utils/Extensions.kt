package com.valvinor.content.utils

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * A single thread, so queued blocks never overlap and run in the order they were submitted.
 */
private val backQueue = Executors.newSingleThreadExecutor()

/** Runs the block on one background thread, in the order of the calls. */
fun doInBackQueue(block: () -> Unit) {
    backQueue.execute(block)
}

/** Posts the block to Android's main looper. */
fun doInMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/** 32 lower-case hex characters. */
fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * A new Gson on each call; by default Gson leaves out null fields.
 */
fun Any.toJson(): String = Gson().toJson(this)
