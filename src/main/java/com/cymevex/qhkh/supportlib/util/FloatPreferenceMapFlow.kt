/*
 * Wraps a Flow of Preferences as a Flow of one float, reading a fixed key on each upstream
 * emission.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.floatPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FloatPreferenceMapFlow(
    private val source: Flow<Preferences>,
    private val key: String,
    private val defaultValue: Float
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        source.collect { emit(collector, it) }
    }

    private suspend fun emit(collector: FlowCollector<Float>, preferences: Preferences) {
        // A missing key emits defaultValue, so with an absent key and a default of 1.5f,
        // collectors receive 1.5f.
        val value = preferences[floatPreferencesKey(key)] ?: defaultValue
        collector.emit(value)
    }
}
