/*
 * Copies the int for key from DataStoreUtil's first Preferences snapshot into an IntRef, falling
 * back to defaultValue.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref

internal suspend fun ReadIntDataBlock(value: Ref.IntRef, key: String, defaultValue: Int) =
    DataStoreUtil.dataStore.data.first { preferences ->
        value.element =
            preferences[intPreferencesKey(key)] ?: defaultValue
        // Always true, so first returns after one snapshot.
        true
    }
