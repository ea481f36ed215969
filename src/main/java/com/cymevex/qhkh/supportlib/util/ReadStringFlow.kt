package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

// All read data should not be invoked on the main thread,
// otherwise switching to other threads for data collection
// is recommended.

fun readStringFlow(key: String, default: String): Flow<String> = DataStoreUtil.getDataStore()
  .data
  .catch {
    // Only read failures fall back to an empty snapshot, so collectors receive the default value.
    if (it is IOException) {
      it.printStackTrace()
      emit(emptyPreferences())
    } else {
      // Any other error is rethrown to the collector.
      throw it
    }
  }
  .map {
    val stringPreferencesKey = stringPreferencesKey(key)
    // A missing key yields the default on every emission.
    it[stringPreferencesKey] ?: default
  }
