/*
 * Holds a pop-up response: a URL and a close timer stored as a Long.
 */
package com.normeto.model

import androidx.annotation.Keep

@Keep
data class AddPopUpResponseModel(
        val url: String,
        val closeTimer: Long
)
