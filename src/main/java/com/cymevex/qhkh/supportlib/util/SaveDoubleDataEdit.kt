/*
 * Writes one Double under the given key name into the MutablePreferences receiver, replacing any
 * value already stored under that name.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.doublePreferencesKey

internal class SaveDoubleDataEdit(
    private val key: String,
    private val value: Double
) {
    suspend operator fun MutablePreferences.invoke() {
        set(
            doublePreferencesKey(key),
            value
        )
    }
}
