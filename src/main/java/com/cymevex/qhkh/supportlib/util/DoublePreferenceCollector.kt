/*
 * Turns each preferences snapshot into one Double for the downstream collector, reading the key
 * and default from the owning flow.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import kotlinx.coroutines.flow.FlowCollector

internal class DoublePreferenceCollector(
    private val downstream: FlowCollector<Double>, private val owner: DoublePreferenceFlow
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key emits owner.default instead.
        downstream.emit(value[doublePreferencesKey(owner.key)] ?: owner.default)
    }
}
