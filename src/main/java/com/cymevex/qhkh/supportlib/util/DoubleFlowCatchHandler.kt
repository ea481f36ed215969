package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

internal class DoubleFlowCatchHandler {
    // Read errors fall back to empty preferences; anything else is rethrown.
    suspend operator fun FlowCollector<Preferences>.invoke(e: Throwable) {
        // Only I/O failures are absorbed; emitting empty preferences makes readers see their
        // defaults.
        if (e is IOException) {
            e.printStackTrace()
            emit(emptyPreferences())
        } else {
            // Cancellation and other errors propagate so the flow fails instead of hiding them.
            throw e
        }
    }
}
