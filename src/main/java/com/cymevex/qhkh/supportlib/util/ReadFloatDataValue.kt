/*
 * Copies one Float preference into a shared ref, or the default when the key is absent.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.floatPreferencesKey
import kotlin.jvm.internal.Ref

internal class ReadFloatDataValue(
    private val value: Ref.FloatRef, private val key: String, private val default: Float
) {
    /**
     * The caller reads the result from the ref, not from the return value.
     */
    suspend operator fun invoke(it: Preferences): Boolean {
        value.element = it[floatPreferencesKey(key)] ?: default
        // Always returns true, so every snapshot is accepted.
        return true
    }
}
