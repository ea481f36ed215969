/*
 * Writes one Float under the given key name into the MutablePreferences receiver, replacing any
 * value already stored under that name.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.floatPreferencesKey

internal class SaveFloatDataEdit(
    private val key: String,
    private val value: Float
) {
    suspend operator fun MutablePreferences.invoke() {
        set(
            floatPreferencesKey(key),
            value
        )
    }
}
