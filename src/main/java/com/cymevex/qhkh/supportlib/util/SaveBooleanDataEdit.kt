/*
 * Writes one Boolean under the given key name into the MutablePreferences receiver, replacing any
 * value already stored under that name.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal class SaveBooleanDataEdit(
    private val key: String,
    private val value: Boolean
) {
    suspend operator fun MutablePreferences.invoke() {
        set(
            booleanPreferencesKey(key),
            value
        )
    }
}
