/*
 * One friend entry: id, name and picture URL, each nullable.
 */
package com.normeto.winiwords

import androidx.annotation.Keep

@Keep
data class FriendListModel(
        val id: String?,
        val name: String?,
        val pictureUrl: String?
)
