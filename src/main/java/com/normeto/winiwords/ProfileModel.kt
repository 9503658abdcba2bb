/*
 * Holds a nullable id, name and picture URL; @Keep stops shrinking from renaming it.
 */
package com.normeto.winiwords

import androidx.annotation.Keep

@Keep
data class ProfileModel(
    val id: String?,
    val name: String?,
    val pictureUrl: String?


)
