/*
 * Wraps an AuthModel as its only field, authData.
 */
package com.normeto.winiwords

import androidx.annotation.Keep

@Keep
data class FbModel(val authData: AuthModel)
