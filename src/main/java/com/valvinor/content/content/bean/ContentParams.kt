/*
 * Beans for a content request: ContentParams holds paging plus optional catIds, contentType or a
 * ContentTypeInfo list, and ContentRequest groups it with the GPS, device and network params.
 */
package com.valvinor.content.content.bean

class ContentParams(val pageSize: Int, val page: Int, val offset: Int) {
    var catIds: Array<Int>? = null
    var contentType: Int? = null
    var contentTypeInfos: List<ContentTypeInfo>? = null
}

class ContentTypeInfo(val contentType: Long, val catIds: List<Int>)

class ContentRequest(
    val gps: GpsParams,
    val device: DeviceParams,
    val network: NetworkParams,
    val contentParams: ContentParams
)

class GpsParams {
    /** In seconds. */
    var timestamp: Long = 0
}

class DeviceParams

class NetworkParams
