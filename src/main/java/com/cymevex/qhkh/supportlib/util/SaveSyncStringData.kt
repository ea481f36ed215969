/*
 * Suspending wrapper that stores a String under key through DataStoreUtil.
 */
package com.cymevex.qhkh.supportlib.util

internal suspend fun saveSyncStringData(key: String, value: String) {
    DataStoreUtil.saveStringData(key, value)
}
