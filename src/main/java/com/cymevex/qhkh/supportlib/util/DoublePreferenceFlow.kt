/*
 * Exposes one Double preference as a flow, emitting a value for every upstream preferences
 * snapshot.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DoublePreferenceFlow(
    private val upstream: Flow<Preferences>, val key: String, val default: Double
) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        // Each collect call starts a separate upstream collection with a new collector.
        upstream.collect(DoublePreferenceCollector(collector, this))
    }
}
