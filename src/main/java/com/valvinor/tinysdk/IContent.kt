package com.valvinor.tinysdk

import com.valvinor.pojos.ContentItem

interface IContent {

    /**
     * Gets the result of one load: either the loaded items or an error message.
     */
    interface Listener {
        /**
         * The tests expect exactly one callback per load, delivered on the main thread.
         */
        fun onSuccess(contentItems: List<ContentItem>)

        fun onError(message: String)
    }
}
