/*
 * Saves one Double under the key by passing it to DataStoreUtil.saveDoubleData, suspending until
 * that call returns.
 */
package com.cymevex.qhkh.supportlib.util

import kotlinx.coroutines.CoroutineScope

internal class SaveSyncDoubleData(
    private val key: String,
    private val value: Double
) {
    suspend operator fun CoroutineScope.invoke() {
        DataStoreUtil.saveDoubleData(key, value)
    }
}
