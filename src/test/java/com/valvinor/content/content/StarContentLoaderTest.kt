package com.valvinor.content.content

import android.os.Looper
import com.valvinor.content.config.Config
import com.valvinor.content.network.CommonInterceptor
import com.valvinor.pojos.ContentItem
import com.valvinor.tinysdk.IContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StarContentLoaderTest {

    /** Records each callback, as the items or the error message, and checks it came on the main thread. */
    class Recorder : IContent.Listener {
        val calls = ArrayList<Any>()

        override fun onSuccess(contentItems: List<ContentItem>) {
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            calls.add(contentItems)
        }

        override fun onError(message: String) {
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            calls.add(message)
        }
    }

    @Before
    fun setUp() {
        Config.appId = "app-7"
        CommonInterceptor.getCommonParams().addProperty("uid", "uid-0123456789")
    }

    /** Waits for the loader's background work and runs what it posted, then a little longer to catch a second call. */
    private fun load(loader: StarContentLoader, page: Int = 1): List<Any> {
        val recorder = Recorder()
        loader.loadContent(page, recorder)
        val end = System.currentTimeMillis() + 10_000
        while (recorder.calls.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        return recorder.calls
    }

    @Test
    fun emptyMapAndMissingUidGetOneError() {
        assertEquals(listOf("Parameter cannot be empty."), load(StarContentLoader(emptyMap())))

        CommonInterceptor.getCommonParams().remove("uid")
        val both = StarContentLoader(mapOf(1L to listOf(3), 2L to listOf(5)))
        assertEquals(listOf("Common params is empty!"), load(both))
    }
}
