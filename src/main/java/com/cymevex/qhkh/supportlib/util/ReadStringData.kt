package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

// All read data should not be invoked on the main thread,
// otherwise switching to other threads for data collection
// is recommended.

fun readStringData(
  key: String,
  default: String
): String {
  // Stays as the default when the stored snapshot has no value under this key.
  var value = default
  // Blocks until the first stored snapshot has been read
  runBlocking {
    DataStoreUtil.getDataStore()
      .data
      .first {
        val stringKey = stringPreferencesKey(key)
        value = it[stringKey] ?: default
        // Returning true makes first take the very first snapshot, whatever it holds.
        true
      }
  }
  return value
}
