/*
 * Suspends while DataStore applies one edit that deletes the entry stored under the given key,
 * leaving other entries as they are.
 */
package com.cymevex.qhkh.supportlib.util

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

/**
 *
 * 删除 DataStore Preferences 中的数据
 *
 * @param preferencesKey 根据存储数据时给的key去删除
 *
 */
suspend fun removeDataByKeyAsync(preferencesKey: Preferences.Key<*>) {
  DataStoreUtil.getDataStore().edit {
    // An absent key removes nothing, so the call simply returns.
    if (it.contains(preferencesKey)) {
      it.remove(preferencesKey)
    }
  }
}
