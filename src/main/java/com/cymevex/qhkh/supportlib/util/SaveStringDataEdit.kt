/*
 * Writes one String under the given key name into the MutablePreferences receiver, replacing any
 * value already stored under that name.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal class SaveStringDataEdit(
    private val key: String,
    private val value: String
) {
    suspend operator fun MutablePreferences.invoke() {
        set(
            stringPreferencesKey(key),
            value
        )
    }
}
