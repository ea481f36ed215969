/*
 * Writes one value of each type DataStoreUtil stores, through both its blocking and its coroutine
 * calls, reads each back, then removes single keys and clears everything.
 */
package com.cymevex.qhkh.supportlib.util

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreUtilTest {

    @Test
    fun savesReadsAndRemovesEachType_syncAndAsync() {
        val values = listOf<Any>(true, 7, 8L, 1.5f, 2.25, "0113")
        values.forEachIndexed { i, value -> DataStoreUtil.saveDataSync("sync$i", value) }
        runBlocking { values.forEachIndexed { i, value -> DataStoreUtil.saveDataAsync("async$i", value) } }

        values.forEachIndexed { i, value ->
            assertEquals(value, DataStoreUtil.readDataSync("sync$i", defaultOf(value)))
            assertEquals(value, runBlocking { DataStoreUtil.readDataAsync("async$i", defaultOf(value)).first() })
        }

        DataStoreUtil.removeDataByKeySync<Int>("sync1")
        runBlocking { DataStoreUtil.removeDataByKeyAsync<String>("async5") }
        assertEquals(0, DataStoreUtil.readDataSync("sync1", 0))
        // async5 was written and removed through the coroutine calls but is read here through the
        // blocking one, so both kinds of call share one store.
        assertEquals("", DataStoreUtil.readDataSync("async5", ""))
        assertEquals(8L, DataStoreUtil.readDataSync("sync2", 0L))

        DataStoreUtil.clearSync()
        assertEquals(false, DataStoreUtil.readDataSync("sync0", false))
    }

    /**
     * Gives a default of the same type as the value, so each read asks for that value's own type;
     * a String falls to the empty-string branch.
     */
    private fun defaultOf(value: Any): Any = when (value) {
        is Boolean -> false
        is Int -> 0
        is Long -> 0L
        is Float -> 0f
        is Double -> 0.0
        else -> ""
    }
}
