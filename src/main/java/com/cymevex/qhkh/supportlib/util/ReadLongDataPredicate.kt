/*
 * Builds a suspend predicate, shaped like Flow.first's, that writes the long for key, or
 * defaultValue, into a LongRef.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import kotlin.jvm.internal.Ref

internal fun ReadLongDataPredicate(
    value: Ref.LongRef,
    key: String,
    defaultValue: Long
): suspend (Preferences) -> Boolean {
    return { preferences ->
        value.element =
            preferences[longPreferencesKey(key)] ?: defaultValue
        // Always true, so the first snapshot ends the search.
        true
    }
}
