/*
 * Removes one entry from the preferences DataStore held by DataStoreUtil. The class keeps only the
 * key name. The operator is called with a CoroutineScope receiver, builds a typed Preferences.Key
 * from that name, and commits the removal in a single edit.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope

class RemoveDataByKeySync(
    private val key: String
) {
    /**
     * This suspends until the edit has been written. Code that runs after it returns will not see
     * the entry.
     */
    suspend operator fun CoroutineScope.invoke() {
        val preferencesKey: Preferences.Key<out Any> = when (Any::class) {
            Long::class -> longPreferencesKey(key)
            String::class -> stringPreferencesKey(key)
            Int::class -> intPreferencesKey(key)
            Boolean::class -> booleanPreferencesKey(key)
            Float::class -> floatPreferencesKey(key)
            Double::class -> doublePreferencesKey(key)
            // A key matches by its name alone, so this removes the value whatever its type.
            else -> stringPreferencesKey(key)
        }

        // Edit applies the lambda to a mutable copy and stores the result as one change. If no
        // entry has this name, the stored data stays the same and the call does not fail.
        DataStoreUtil.dataStore.edit { it.remove(preferencesKey) }
    }
}
