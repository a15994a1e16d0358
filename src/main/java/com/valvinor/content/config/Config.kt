package com.valvinor.content.config

/**
 * appId is read on each load, so a change applies to the next one.
 */
object Config {
    /** Set by the library's caller; it goes into every request's signature. */
    var appId: String = ""

    /** The content API address that both requests are posted to. */
    var contentApiUrl: String = "https://content-api.example/api/v1/get_bd_info"
}
