/*
 * Turns each preferences snapshot into one Boolean for the downstream collector, reading the key
 * and default from the owning flow.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

internal class BooleanPreferenceCollector(
    private val downstream: FlowCollector<Boolean>, private val owner: BooleanPreferenceFlow
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key emits owner.default instead.
        downstream.emit(value[booleanPreferencesKey(owner.key)] ?: owner.default)
    }
}
