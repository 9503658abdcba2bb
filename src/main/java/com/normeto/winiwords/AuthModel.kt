/*
 * Login result: a nullable token and friends list, plus a non-null profile.
 */
package com.normeto.winiwords

import androidx.annotation.Keep

@Keep
data class AuthModel(
        val accessToken: String?,
        val loginPlatformFriendsList: List<FriendListModel>?,
        val loginPlatformProfile: ProfileModel
)
