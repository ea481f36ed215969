/*
 * Suspending wrapper that stores an Int under key through DataStoreUtil.
 */
package com.cymevex.qhkh.supportlib.util

internal suspend fun saveSyncIntData(key: String, value: Int) {
    DataStoreUtil.saveIntData(key, value)
}
