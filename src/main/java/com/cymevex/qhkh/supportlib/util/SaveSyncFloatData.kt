/*
 * Saves one Float under the key by passing it to DataStoreUtil.saveFloatData, suspending until
 * that call returns.
 */
package com.cymevex.qhkh.supportlib.util

import kotlinx.coroutines.CoroutineScope

internal class SaveSyncFloatData(
    private val key: String,
    private val value: Float
) {
    suspend operator fun CoroutineScope.invoke() {
        DataStoreUtil.saveFloatData(key, value)
    }
}
