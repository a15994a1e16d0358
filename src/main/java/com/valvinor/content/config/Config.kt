package com.valvinor.content.config

object Config {
    /** Set by the library's caller; it goes into every request's signature. */
    var appId: String = ""
}
