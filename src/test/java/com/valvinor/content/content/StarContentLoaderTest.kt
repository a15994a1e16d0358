/*
 * Runs StarContentLoader against a local ContentApiServer under Robolectric and checks both the
 * listener callbacks and the request bodies the server recorded. setUp points Config at the server
 * and adds a uid before each test. load starts a load, and await idles the main looper until a
 * callback comes. The server marks every fifth item as an ad, so each expected count is pageSize
 * minus those ads.
 */
package com.valvinor.content.content

import android.os.Looper
import com.google.gson.JsonObject
import com.valvinor.content.config.Config
import com.valvinor.content.network.CommonInterceptor
import com.valvinor.content.stubs.ContentApiServer
import com.valvinor.pojos.ContentItem
import com.valvinor.tinysdk.IContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StarContentLoaderTest {

    /** Records each callback, as the items or the error message, and checks it came on the main thread. */
    class Recorder : IContent.Listener {
        /**
         * Holds a List<ContentItem> for each onSuccess and a String for each onError, in the order
         * they arrive.
         */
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

    /**
     * JUnit makes a new instance for each test, so each test has its own server and an empty
     * bodies list.
     */
    private val server = ContentApiServer("app-7")

    @Before
    fun setUp() {
        Config.appId = "app-7"
        Config.contentApiUrl = server.url
        CommonInterceptor.getCommonParams().addProperty("uid", "uid-0123456789")
    }

    @After
    fun tearDown() = server.stop()

    private fun contentParams(body: JsonObject) = body.getAsJsonObject("data").getAsJsonObject("contentParams")

    /** The types of the items of the one onSuccess call. */
    @Suppress("UNCHECKED_CAST")
    private fun types(calls: List<Any>): List<String?> {
        assertEquals(1, calls.size)
        return (calls[0] as List<ContentItem>).map { it.type }
    }

    private fun load(loader: StarContentLoader, page: Int = 1): List<Any> =
        await(Recorder().also { loader.loadContent(page, it) })

    /** Waits for the loader's background work and runs what it posted, then a little longer to catch a second call. */
    private fun await(recorder: Recorder): List<Any> {
        // Polls for at most 10 seconds, and idling the main looper runs any callbacks posted to
        // it.
        val end = System.currentTimeMillis() + 10_000
        while (recorder.calls.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The extra wait lets a duplicate callback arrive, which would make types() fail its size
        // check.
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

    @Test
    fun imagesOnly() {
        // An images-only load sends one request with pageSize 10, and items 4 and 9 come back as
        // ads, so 8 images are expected.
        assertEquals(List(8) { "image" }, types(load(StarContentLoader(mapOf(1L to listOf(3, 4))), 2)))

        val params = contentParams(server.bodies.single())
        assertEquals(10, params.get("pageSize").asInt)
        assertEquals(2, params.get("page").asInt)
        assertEquals(1, params.get("contentType").asInt)
        assertEquals("[3,4]", params.get("catIds").toString())
    }

    @Test
    fun otherTypesOnly() {
        // With pageSize 20, types 2 and 3 alternate, and the ads at items 4, 9, 14 and 19 leave 16
        // items.
        val types = types(load(StarContentLoader(mapOf(2L to listOf(5), 3L to listOf(6, 7)))))
        assertEquals(listOf("2", "3"), types.distinct().sortedBy { it })
        assertEquals(16, types.size)

        val params = contentParams(server.bodies.single())
        assertEquals(20, params.get("pageSize").asInt)
        assertEquals("""[{"contentType":2,"catIds":[5]},{"contentType":3,"catIds":[6,7]}]""",
            params.get("contentTypeInfos").toString())
    }

    @Test
    fun imagesAndOtherTypesGiveOneMixedList() {
        val types = types(load(StarContentLoader(mapOf(1L to listOf(3), 2L to listOf(5)))))
        // There are two requests: 8 images come from the catIds one and 16 type 2 items from the
        // contentTypeInfos one, merged into a single onSuccess. Sorting puts "2" before "image".
        assertEquals(List(16) { "2" } + List(8) { "image" }, types.sortedBy { it })

        assertEquals(2, server.bodies.size)
        val requestIds = server.bodies.map { it.get("requestId").asString }.distinct()
        // Both requests carry the same requestId, made of 32 lower-case hex characters.
        assertTrue(requestIds.single().matches(Regex("[0-9a-f]{32}")))
        val blend = server.bodies.map { contentParams(it) }.single { it.has("contentTypeInfos") }
        assertEquals("""[{"contentType":2,"catIds":[5]}]""", blend.get("contentTypeInfos").toString())
    }

    @Test
    fun errorsEndTheLoadAndTheLoaderLoadsAgain() {
        val loader = StarContentLoader(mapOf(1L to listOf(3)))
        val first = Recorder()
        val second = Recorder()
        loader.loadContent(1, first)
        loader.loadContent(1, second)
        // This is checked before any idling, so the rejection must reach the second listener
        // during the call itself.
        assertEquals(listOf("Loading is in progress. Please try again later."), second.calls)
        assertEquals(8, types(await(first)).size)

        // The server checks signatures against the appId it was built with, app-7, so signing with
        // app-8 gets a 403.
        Config.appId = "app-8"
        assertEquals(listOf("Response code: 403"), load(loader))
        Config.appId = "app-7"
        assertEquals(8, types(load(loader)).size)

        server.stop()
        val message = load(loader).single() as String
        // With the server stopped, the load fails at connect, and the error text begins with the
        // exception type.
        assertTrue(message, message.startsWith("java.net.ConnectException"))
    }
}
