/*
 * Copies the float for key from DataStoreUtil's first Preferences snapshot into a FloatRef,
 * falling back to defaultValue.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.floatPreferencesKey
import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref

internal suspend fun ReadFloatDataBlock(value: Ref.FloatRef, key: String, defaultValue: Float) =
    DataStoreUtil.dataStore.data.first { preferences ->
        value.element =
            preferences[floatPreferencesKey(key)] ?: defaultValue
        // Always true, so first returns after one snapshot.
        true
    }
