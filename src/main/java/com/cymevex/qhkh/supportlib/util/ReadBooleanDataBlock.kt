package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first

internal class ReadBooleanDataBlock(
    private val value: Ref.BooleanRef,
    private val key: String,
    private val default: Boolean
) {
    // The predicate stores the read value in the ref and accepts the first snapshot.
    suspend operator fun invoke() = DataStoreUtil.dataStore.data.first {
        // A missing key yields the default, so the ref is always written before first returns.
        value.element = it[booleanPreferencesKey(key)] ?: default
        true
    }
}
