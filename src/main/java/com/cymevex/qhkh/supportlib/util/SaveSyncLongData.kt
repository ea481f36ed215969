/*
 * Suspending wrapper that stores a Long under key through DataStoreUtil.
 */
package com.cymevex.qhkh.supportlib.util

internal suspend fun saveSyncLongData(key: String, value: Long) {
    DataStoreUtil.saveLongData(key, value)
}
