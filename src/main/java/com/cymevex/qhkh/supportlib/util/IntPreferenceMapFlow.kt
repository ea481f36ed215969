/*
 * Wraps a Flow of Preferences as a Flow of one int, reading a fixed key on each upstream emission.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IntPreferenceMapFlow(
    private val source: Flow<Preferences>,
    private val key: String,
    private val defaultValue: Int
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect call starts a new collection of source, and each upstream snapshot yields
        // one emit.
        source.collect { emit(collector, it) }
    }

    private suspend fun emit(collector: FlowCollector<Int>, preferences: Preferences) {
        val value = preferences[intPreferencesKey(key)] ?: defaultValue
        collector.emit(value)
    }
}
