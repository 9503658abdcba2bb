/*
 * Pairs an event name with event data of any type.
 */
package com.normeto.model

import androidx.annotation.Keep

@Keep
data class EventsModel(
        val eventName : String,
        val eventData : Any
)
