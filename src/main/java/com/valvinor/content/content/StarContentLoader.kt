/*
 * Fetches a page of content items from the content API, sending an image request when key 1 is
 * present in the params map and a blend request for the other keys, then merges the results.
 * loadContent hands off to requestContentData, which resets shared state and enqueues one or two
 * OkHttp calls. Each RequestCallback parses its response on a background queue, stores any items
 * through handleContentResult and then calls checkRequestComplete. That method counts completions,
 * merges the lists once every expected call has finished, clears loadingState and reports to the
 * listener on the main thread.
 */
package com.valvinor.content.content

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valvinor.content.config.Config
import com.valvinor.content.content.bean.ContentParams
import com.valvinor.content.content.bean.ContentRequest
import com.valvinor.content.content.bean.ContentTypeInfo
import com.valvinor.content.network.CommonInterceptor
import com.valvinor.content.network.NetClient
import com.valvinor.content.utils.Logger
import com.valvinor.content.utils.doInBackQueue
import com.valvinor.content.utils.doInMain
import com.valvinor.content.utils.md5
import com.valvinor.content.utils.toJson
import com.valvinor.pojos.ContentItem
import com.valvinor.tinysdk.IContent
import java.io.IOException
import java.util.UUID
import kotlin.random.Random
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class StarContentLoader(private val params: Map<Long, List<Int>>, private val requestId: String) {

    /**
     * Without an explicit id, a random UUID with its hyphens removed is used, giving a
     * 32-character hex string that every load of this instance reuses.
     */
    constructor(
        params: Map<Long, List<Int>>
    ) : this(params, UUID.randomUUID().toString().replace("-", ""))

    private val tag: String = StarContentLoader::class.java.simpleName
    private val imageContentItems = ArrayList<ContentItem>()
    private val blendContentItems = ArrayList<ContentItem>()
    private var doubleRequest = false
    /**
     * Counts finished requests, including those that failed or never left the device, so that
     * checkRequestComplete can tell when the last expected response has arrived.
     */
    private var requestCompleted = 0
    /**
     * Set while a load is running and cleared only in checkRequestComplete, which makes each
     * request path report back for the instance to become usable again.
     */
    private var loadingState: Boolean = false

    companion object {
        const val TYPE_IMAGE = 96
        const val TYPE_BLEND = 97
        const val IMAGE_PAGE_SIZE = 10
        const val BLEND_PAGE_SIZE = 20
    }

    /**
     * 加载
     */
    fun loadContent(page: Int, callback: IContent.Listener) {
        // Wraps the caller's listener so that every error is logged before it is forwarded.
        requestContentData(page, object : IContent.Listener {
            override fun onSuccess(contentItems: List<ContentItem>) {
                callback.onSuccess(contentItems)
            }

            override fun onError(message: String) {
                Logger.e(tag, message)
                callback.onError(message)
            }
        })
    }

    private fun requestContentData(page: Int, callback: IContent.Listener) {
        when {
            params.isEmpty() -> callback.onError("Parameter cannot be empty.")
            // A second call made before the first one has reported back is rejected rather than
            // queued.
            loadingState -> callback.onError("Loading is in progress. Please try again later.")
            else -> {
                loadingState = true
                // The reset must run before doubleRequest is computed, because it sets
                // doubleRequest back to false.
                initialCommonParams()
                // Both requests are needed only when key 1 has a list and at least one other key
                // exists. For example, {1: [..], 5: [..]} sends two requests, while {5: [..]}
                // sends a single blend request.
                doubleRequest = params.containsKey(1) && params[1] != null && params.size > 1
                if (params.containsKey(1) && null != params[1]) {
                    requestImageFeeds(page, callback, params[1])
                    if (params.size > 1) {
                        requestContentFeeds(page, callback, params)
                    }
                } else {
                    requestContentFeeds(page, callback, params)
                }
            }
        }
    }

    @Synchronized
    private fun initialCommonParams() {
        imageContentItems.clear()
        blendContentItems.clear()
        doubleRequest = false
        requestCompleted = 0
    }

    private fun requestImageFeeds(
        page: Int, contentRequestListener: IContent.Listener, catIds: List<Int>?
    ) {
        catIds?.run {
            // With no uid in the common params the request is not sent, but it is still counted as
            // finished so that loadingState can clear.
            if (!CommonInterceptor.getCommonParams().has("uid")) {
                checkRequestComplete(contentRequestListener, "Common params is empty!")
            } else {
                val params = HashMap<String, Any?>()
                params["key_common"] = CommonInterceptor.getCommonParams()
                params["requestId"] = requestId
                val timeStamp = System.currentTimeMillis()
                params["timestamp"] = timeStamp
                params["signature"] = requestSignature(timeStamp.toString())
                val contentParams = ContentParams(IMAGE_PAGE_SIZE, page, 0)
                contentParams.catIds = catIds.toTypedArray()
                // Page size 10 and content type 1 mark this as the image request. The blend
                // request instead sends per-key ContentTypeInfos with page size 20.
                contentParams.contentType = 1
                // The shared gpsParams timestamp is written in seconds here, while the signature
                // uses the millisecond timestamp.
                ContentInitial.gpsParams.timestamp = System.currentTimeMillis() / 1000
                val contentRequest = ContentRequest(
                    ContentInitial.gpsParams, ContentInitial.deviceParams,
                    ContentInitial.networkParams, contentParams
                )
                params["data"] = contentRequest
                val request = Request.Builder().url(Config.contentApiUrl).post(
                    RequestBody.create(MediaType.parse("application/json"), params.toJson())
                ).build()
                val call = NetClient.getContentOkHttpClient().newCall(request)
                call.enqueue(RequestCallback(TYPE_IMAGE, contentRequestListener))
            }
        }

    }

    private fun requestContentFeeds(
        page: Int,
        contentRequestListener: IContent.Listener,
        params: Map<Long, List<Int>>
    ) {
        if (!CommonInterceptor.getCommonParams().has("uid")) {
            checkRequestComplete(
                contentRequestListener,
                "Common params is empty!"
            )
        } else {
            val parameters = HashMap<String, Any?>().also {
                it["key_common"] = CommonInterceptor.getCommonParams()
                it["requestId"] = requestId
                val timeStamp = System.currentTimeMillis()
                it["timestamp"] = timeStamp
                it["signature"] = requestSignature(timeStamp.toString())
            }
            val contentParams = ContentParams(BLEND_PAGE_SIZE, page, 0).also {
                val blendContentTypeInfoList = ArrayList<ContentTypeInfo>()
                for (entry in params.entries) {
                    // Key 1 is left out because the image request already covers it.
                    if (entry.key != 1L) {
                        blendContentTypeInfoList.add(ContentTypeInfo(entry.key, entry.value))
                    }
                }
                it.contentTypeInfos = blendContentTypeInfoList
            }
            ContentInitial.gpsParams.timestamp = System.currentTimeMillis() / 1000
            val contentRequest = ContentRequest(
                ContentInitial.gpsParams, ContentInitial.deviceParams,
                ContentInitial.networkParams, contentParams
            )
            parameters["data"] = contentRequest
            val request = Request.Builder().url(Config.contentApiUrl).post(
                RequestBody.create(MediaType.parse("application/json"), parameters.toJson())
            ).build()
            val call = NetClient.getContentOkHttpClient().newCall(request)
            call.enqueue(RequestCallback(TYPE_BLEND, contentRequestListener))
        }
    }

    private fun requestSignature(timeStamp: String): String {
        // 拼接：uid 后两位 + 时间戳[3, 9) + appId + uid 从第 4 位起 + 时间戳从第 6 位起，再取 md5
        val uid = CommonInterceptor.getUid()
        // This needs a uid of at least 4 characters and a timestamp of at least 9. With uid
        // "abcdef12" and timestamp "1234567890123", the parts used are "12", "456789", appId,
        // "ef12" and "7890123".
        val result = uid.substring(uid.length - 2) + timeStamp.substring(3, 9) + Config.appId +
                uid.substring(4) + timeStamp.substring(6)
        Logger.e(tag, "Uid: $uid")
        Logger.e(tag, "TimeStamp: $timeStamp")
        Logger.e(tag, "signature: ${result.md5()}")
        return result.md5()
    }

    @Synchronized
    private fun checkRequestComplete(
        contentRequestListener: IContent.Listener,
        message: String = "unknown"
    ) {
        // In double mode the first completion only increments the counter and builds an empty
        // list, so nothing is reported until the second one arrives.
        requestCompleted++
        val resultList = mutableListOf<ContentItem>().also {
            if (doubleRequest && requestCompleted >= 2) {
                // Each image item is inserted at a random index below the current size. For
                // example, blend [b1, b2] plus i1 gives [i1, b1, b2] or [b1, i1, b2], so the last
                // blend item always stays last.
                if (imageContentItems.size > 0 && blendContentItems.size > 0) {
                    for (contentItem in imageContentItems) {
                        blendContentItems.add(Random.nextInt(blendContentItems.size), contentItem)
                    }
                } else {
                    // If either list is empty, the two lists are simply concatenated.
                    it.addAll(imageContentItems)
                }
                it.addAll(blendContentItems)
                loadingState = false
            } else if (!doubleRequest) {
                it.addAll(imageContentItems)
                it.addAll(blendContentItems)
                loadingState = false
            }
        }
        // Still true only after the first of two requests. When the result is empty, the message
        // comes from the request that finished last, and a successful call passes "unknown".
        if (loadingState.not()) {
            doInMain {
                if (resultList.isNotEmpty()) {
                    contentRequestListener.onSuccess(resultList)
                } else {
                    contentRequestListener.onError(message)
                }
            }
        }
    }

    @Synchronized
    private fun handleContentResult(
        type: Int,
        contentItemList: List<ContentItem>
    ) {
        // Items whose type is "ad" are dropped before storage, so a page can hold fewer items than
        // its page size.
        val resultContentItems = contentItemList.filter { it.type != "ad" }
        if (type == TYPE_IMAGE) {
            imageContentItems.addAll(resultContentItems)
        } else {
            blendContentItems.addAll(resultContentItems)
        }
    }


    inner class RequestCallback(private val type: Int, private val contentRequestListener: IContent.Listener) :
        Callback {

        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
            Logger.e(tag, "请求百度内容接口失败: $e")
            // Completion is handled on the background queue, so every update to the shared lists
            // goes through the synchronized methods.
            doInBackQueue {
                checkRequestComplete(contentRequestListener, e.toString())
            }
        }

        override fun onResponse(call: Call, response: Response) {
            // 请求百度内容接口成功
            Logger.e(tag, "请求百度内容接口成功: ${response.code()}")
            doInBackQueue {
                try {
                    // The body is read inside the background task rather than on OkHttp's callback
                    // thread.
                    val body = response.body()?.string()
                    if (response.isSuccessful && body != null) {
                        // 解析返回的内容列表
                        val contentItems: List<ContentItem>? = Gson().fromJson(
                            body, object : TypeToken<List<ContentItem>>() {}.type
                        )
                        // A body that parses to null still counts as a completion and adds no
                        // items.
                        if (contentItems != null) {
                            handleContentResult(type, contentItems)
                        }
                        checkRequestComplete(contentRequestListener)
                    } else {
                        checkRequestComplete(contentRequestListener, "Response code: ${response.code()}")
                    }
                } catch (e: Exception) {
                    // Parse errors are also counted as completions, so loadingState cannot stay
                    // set after a malformed response.
                    checkRequestComplete(contentRequestListener, e.toString())
                }
            }
        }
    }
}
