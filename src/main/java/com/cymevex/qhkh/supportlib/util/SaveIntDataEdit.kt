/*
 * Writes one Int under the given key name into the MutablePreferences receiver, replacing any
 * value already stored under that name.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.intPreferencesKey

internal class SaveIntDataEdit(
    private val key: String,
    private val value: Int
) {
    suspend operator fun MutablePreferences.invoke() {
        set(
            intPreferencesKey(key),
            value
        )
    }
}
