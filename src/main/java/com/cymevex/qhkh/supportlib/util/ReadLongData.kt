package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

// All read data should not be invoked on the main thread,
// otherwise switching to other threads for data collection
// is recommended.

fun readLongData(
   key: String,
   default: Long
): Long {
   // Stays as the default when the stored snapshot has no value under this key.
   var value = default
   // Blocks until the first stored snapshot has been read
   runBlocking {
      DataStoreUtil.getDataStore()
         .data
         .first {
            val longKey = longPreferencesKey(key)
            value = it[longKey] ?: default
            // Returning true makes first take the very first snapshot, whatever it holds.
            true
         }
   }
   return value
}
