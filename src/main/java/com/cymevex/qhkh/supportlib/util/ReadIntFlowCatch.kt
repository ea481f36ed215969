/*
 * Catch handler for a Preferences flow: empty Preferences replace an IOException, so key lookups
 * fall back to defaults, and any other error is rethrown.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector
import java.io.IOException

internal suspend fun FlowCollector<Preferences>.ReadIntFlowCatch(throwable: Throwable) {
    if (throwable is IOException) throwable.printStackTrace().also { emit(emptyPreferences()) }
    else throw throwable
}
