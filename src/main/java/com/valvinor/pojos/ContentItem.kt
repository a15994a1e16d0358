package com.valvinor.pojos

/**
 * One item of the content API's response, filled by Gson.
 */
class ContentItem(val type: String? = null)
