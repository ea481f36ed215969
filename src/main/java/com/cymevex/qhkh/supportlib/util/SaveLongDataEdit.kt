/*
 * Writes one Long under the given key name into the MutablePreferences receiver, replacing any
 * value already stored under that name.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.longPreferencesKey

internal class SaveLongDataEdit(
    private val key: String,
    private val value: Long
) {
    suspend operator fun MutablePreferences.invoke() {
        set(
            longPreferencesKey(key),
            value
        )
    }
}
