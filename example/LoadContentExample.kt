/*
 * Runs one mixed load from start to finish. It points Config at a local ContentApiServer and sets
 * the uid before loading, then idles the main looper until the listener reports. With images (key
 * 1) and type 2, the server answers with 10 and 20 items, and removing the ads leaves 8 images and
 * 16 type "2" items, so it prints 24 items.
 */
package com.valvinor.content.example

import android.os.Looper
import com.valvinor.content.config.Config
import com.valvinor.content.content.StarContentLoader
import com.valvinor.content.network.CommonInterceptor
import com.valvinor.content.stubs.ContentApiServer
import com.valvinor.pojos.ContentItem
import com.valvinor.tinysdk.IContent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Loads page 1 of images (key 1) together with content type 2 from the stand-in content API, with
 * Robolectric as the Android host. Run: mvn -q test -Dtest=LoadContentExample
 */
@RunWith(RobolectricTestRunner::class)
class LoadContentExample {

    @Test
    fun run() {
        val server = ContentApiServer("example-app")
        Config.appId = "example-app"
        Config.contentApiUrl = server.url
        CommonInterceptor.getCommonParams().addProperty("uid", "example-user-42")

        var done = false
        StarContentLoader(mapOf(1L to listOf(3), 2L to listOf(5))).loadContent(1, object : IContent.Listener {
            override fun onSuccess(contentItems: List<ContentItem>) {
                contentItems.forEach { println(it.type) }
                println("${contentItems.size} items")
                done = true
            }

            override fun onError(message: String) {
                println("Error: $message")
                done = true
            }
        })
        // The listener runs only when the main looper is idled, so waiting without idle() would
        // never end.
        while (!done) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        server.stop()
    }
}
