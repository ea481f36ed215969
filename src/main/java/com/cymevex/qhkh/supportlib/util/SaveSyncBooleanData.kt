/*
 * Saves one Boolean under the key by passing it to DataStoreUtil.saveBooleanData, suspending until
 * that call returns.
 */
package com.cymevex.qhkh.supportlib.util

import kotlinx.coroutines.CoroutineScope

internal class SaveSyncBooleanData(
    private val key: String,
    private val value: Boolean
) {
    suspend operator fun CoroutineScope.invoke() {
        DataStoreUtil.saveBooleanData(key, value)
    }
}
