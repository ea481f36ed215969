package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.doublePreferencesKey
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first

internal class ReadDoubleDataBlock(
    private val value: Ref.DoubleRef,
    private val key: String,
    private val default: Double
) {
    // The predicate stores the read value in the ref and accepts the first snapshot.
    suspend operator fun invoke() = DataStoreUtil.dataStore.data.first {
        // A missing key yields the default, so the ref is always written before first returns.
        value.element = it[doublePreferencesKey(key)] ?: default
        true
    }
}
