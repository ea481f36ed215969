/*
 * Stores and reads strings, booleans and numeric values in one Jetpack DataStore of Preferences,
 * held by a singleton and looked up by string key. init must run before any other call, because
 * every path goes through the lateinit dataStore. The generic entry points choose a typed
 * Preferences key from the runtime type of the passed value, or from the reified type parameter
 * when removing, and forward to private typed helpers. The async variants suspend or return Flows.
 * The sync variants run the same suspend edits, and a single first() read, inside runBlocking, so
 * the calling thread waits for the disk work.
 */
package com.cymevex.qhkh.supportlib.util

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

object DataStoreUtil {
    private const val TAG = "DataStoreUtil"
    private const val preferenceName = "common_data_store"

    /**
     * Public rather than private because the public inline reified removal functions use it, and
     * Kotlin does not let public inline functions touch private members. Reading it before init
     * throws UninitializedPropertyAccessException.
     */
    lateinit var dataStore: DataStore<Preferences>

    fun init(context: Context) {
        // DataStore allows one active instance per file in a process, so this is meant to run
        // once. The file lives in the app's datastore directory under the name common_data_store.
        dataStore = PreferenceDataStoreFactory.create { context.preferencesDataStoreFile(preferenceName) }
    }

    //---------------------------- 异步存取数据  ---------------------------

    //存数据，注意这是异步存取
    suspend fun <T> saveDataAsync(key: String, value: T) {
        // T is erased, so the branch is chosen from the runtime class of value. For example,
        // saveDataAsync("count", 3) matches Int and writes intPreferencesKey("count"). A null
        // value or any other type falls to else and throws.
        when (value) {
            is Long -> {
                saveLongData(key, value)
            }
            is String -> {
                saveStringData(key, value)
            }
            is Int -> {
                saveIntData(key, value)
            }
            is Boolean -> {
                saveBooleanData(key, value)
            }
            is Float -> {
                saveFloatData(key, value)
            }
            is Double -> {
                saveDoubleData(key, value)
            }
            else -> {
                throw IllegalArgumentException("This type can not be saved into DataStore")
            }
        }
    }

    //取数据，注意这是异步存取
    fun <T> readDataAsync(
        key: String,
        value: T
    ): Flow<T> {
        // value serves both to pick the key type and as the default emitted when the key is
        // absent. readDataAsync("count", 0) yields a Flow<Int> that emits the stored int, or 0 if
        // the key is missing.
        val flow = when (value) {
            is Long -> {
                readLongFlow(key, value)
            }
            is String -> {
                readStringFlow(key, value)
            }
            is Int -> {
                readIntFlow(key, value)
            }
            is Boolean -> {
                readBooleanFlow(key, value)
            }
            is Float -> {
                readFloatFlow(key, value)
            }
            is Double -> {
                readDoubleFlow(key, value)
            }
            else -> {
                throw IllegalArgumentException("This type can not be saved into DataStore")
            }
        }
        // This cast is unchecked at runtime. Each branch builds a flow whose element type is the
        // runtime type of value, so the elements match T as the caller supplied it.
        return flow as Flow<T>
    }

    /**
     * The catch block only logs and emits nothing, so a read error ends the flow without any value
     * rather than with the default.
     */
    private fun readLongFlow(
        key: String,
        defaultValue: Long = 0L
    ): Flow<Long> = dataStore.data.catch {
        //收集抛出的异常
        Log.d(TAG, "error when read data because it may not exists yet")
    }.map {
        // dataStore.data emits whenever any key in the file changes, and no deduplication is
        // applied, so collectors can receive the same value again after an unrelated write.
        return@map it[longPreferencesKey(key)] ?: defaultValue
    }

    private fun readStringFlow(
        key: String,
        defaultValue: String = ""
    ): Flow<String> = dataStore.data.catch {
        //收集抛出的异常
        Log.d(TAG, "error when read data because it may not exists yet")
    }.map {
        // Preferences keys are matched by name, so a key has to be read with the same type it was
        // saved with.
        return@map it[stringPreferencesKey(key)] ?: defaultValue
    }

    private fun readIntFlow(
        key: String,
        defaultValue: Int = 0
    ): Flow<Int> = dataStore.data.catch {
        //收集抛出的异常
        Log.d(TAG, "error when read data because it may not exists yet")
    }.map {
        return@map it[intPreferencesKey(key)] ?: defaultValue
    }

    private fun readBooleanFlow(
        key: String,
        defaultValue: Boolean = false
    ): Flow<Boolean> = dataStore.data.catch {
        //收集抛出的异常
        Log.d(TAG, "error when read data because it may not exists yet")
    }.map {
        return@map it[booleanPreferencesKey(key)] ?: defaultValue
    }

    private fun readFloatFlow(
        key: String,
        defaultValue: Float = 0f
    ): Flow<Float> = dataStore.data.catch {
        //收集抛出的异常
        Log.d(TAG, "error when read data because it may not exists yet")
    }.map {
        return@map it[floatPreferencesKey(key)] ?: defaultValue
    }

    private fun readDoubleFlow(
        key: String,
        defaultValue: Double = 0.0
    ): Flow<Double> = dataStore.data.catch {
        //收集抛出的异常
        Log.d(TAG, "error when read data because it may not exists yet")
    }.map {
        return@map it[doublePreferencesKey(key)] ?: defaultValue
    }

    //清空
    suspend fun clearAsync() {
        // edit applies the change as one atomic transaction, so clearing removes every key of
        // every type in this file at once.
        dataStore.edit {
            it.clear()
        }
    }

    //---------------------------- 同步存取数据  ---------------------------

    //存数据
    fun <T> saveDataSync(key: String, value: T) {
        // The branch order differs from saveDataAsync, but the type checks exclude each other, so
        // the order does not change which helper runs.
        when (value) {
            is Boolean -> {
                saveSyncBooleanData(key, value)
            }
            is Int -> {
                saveSyncIntData(key, value)
            }
            is Long -> {
                saveSyncLongData(key, value)
            }
            is Float -> {
                saveSyncFloatData(key, value)
            }
            is String -> {
                saveSyncStringData(key, value)
            }
            is Double -> {
                saveSyncDoubleData(key, value)
            }
            else -> {
                throw IllegalArgumentException("This type can not be saved into DataStore")
            }
        }
    }

    //取数据
    fun <T> readDataSync(key: String, value: T): T {
        // Takes one snapshot of the file instead of a stream. value acts as the default, for
        // example readDataSync("flag", false) returns false when "flag" was never saved.
        val data = when (value) {
            is Long -> {
                readLongData(key, value)
            }
            is String -> {
                readStringData(key, value)
            }
            is Int -> {
                readIntData(key, value)
            }
            is Boolean -> {
                readBooleanData(key, value)
            }
            is Float -> {
                readFloatData(key, value)
            }
            is Double -> {
                readDoubleData(key, value)
            }
            else -> {
                throw IllegalArgumentException("This type can not be saved into DataStore")
            }
        }
        // This is an unchecked cast, matched to T in the same way as the flow cast in
        // readDataAsync.
        return data as T
    }

    //移除数据
    suspend inline fun <reified T> removeDataByKeyAsync(key: String) {
        // Because T is reified, its class is known at the call site.
        // removeDataByKeyAsync<Int>("count") builds intPreferencesKey("count") and removes that
        // entry. Removing a key that is absent leaves the file unchanged.
        val dataKey = when (T::class) {
            Long::class -> {
                longPreferencesKey(key)
            }
            String::class -> {
                stringPreferencesKey(key)
            }
            Int::class -> {
                intPreferencesKey(key)
            }
            Boolean::class -> {
                booleanPreferencesKey(key)
            }
            Float::class -> {
                floatPreferencesKey(key)
            }
            Double::class -> {
                doublePreferencesKey(key)
            }
            else -> {
                throw IllegalArgumentException("This type can not be saved into DataStore")
            }
        }
        dataStore.edit { preferences ->
            preferences.remove(dataKey)
        }
    }

    //移除数据
    inline fun <reified T> removeDataByKeySync(key: String) {
        // runBlocking keeps the calling thread waiting until the edit has been written. Called on
        // the main thread, this holds up the UI for the length of the disk write.
        runBlocking {
            val dataKey = when (T::class) {
                Long::class -> {
                    longPreferencesKey(key)
                }
                String::class -> {
                    stringPreferencesKey(key)
                }
                Int::class -> {
                    intPreferencesKey(key)
                }
                Boolean::class -> {
                    booleanPreferencesKey(key)
                }
                Float::class -> {
                    floatPreferencesKey(key)
                }
                Double::class -> {
                    doublePreferencesKey(key)
                }
                else -> {
                    throw IllegalArgumentException("This type can not be saved into DataStore")
                }
            }
            dataStore.edit { preferences ->
                preferences.remove(dataKey)
            }
        }
    }

    /**
     * Wraps clearAsync in runBlocking, so it returns only once every key has been removed from
     * disk.
     */
    fun clearSync() = runBlocking {
        clearAsync()
    }

    /**
     * edit suspends until the new preferences have been persisted, so when this returns the value
     * is on disk. The helpers below follow the same pattern for each key type.
     */
    private suspend fun saveStringData(key: String, value: String) {
        dataStore.edit { preferences ->
            preferences[stringPreferencesKey(key)] = value
        }
    }

    private suspend fun saveLongData(key: String, value: Long) {
        dataStore.edit { preferences ->
            preferences[longPreferencesKey(key)] = value
        }
    }

    private suspend fun saveIntData(key: String, value: Int) {
        dataStore.edit { preferences ->
            preferences[intPreferencesKey(key)] = value
        }
    }

    private suspend fun saveBooleanData(key: String, value: Boolean) {
        dataStore.edit { preferences ->
            preferences[booleanPreferencesKey(key)] = value
        }
    }

    private suspend fun saveFloatData(key: String, value: Float) {
        dataStore.edit { preferences ->
            preferences[floatPreferencesKey(key)] = value
        }
    }

    private suspend fun saveDoubleData(key: String, value: Double) {
        dataStore.edit { preferences ->
            preferences[doublePreferencesKey(key)] = value
        }
    }

    private fun readStringData(key: String, defaultValue: String = ""): String {
        // This initial value is always overwritten inside first before it is returned.
        var value = ""
        runBlocking {
            // The predicate records the value and returns true, so first stops at the first
            // emission, the current stored state. Unlike the flow readers, nothing catches a read
            // error here, so it propagates out of runBlocking to the caller.
            dataStore.data.first {
                val data = it[stringPreferencesKey(key)] ?: defaultValue
                value = data
                true
            }
        }
        return value
    }

    private fun readLongData(key: String, defaultValue: Long = 0L): Long {
        // The same single-snapshot pattern as readStringData, with 0L when the key is absent.
        var value = 0L
        runBlocking {
            dataStore.data.first {
                val data = it[longPreferencesKey(key)] ?: defaultValue
                value = data
                true
            }
        }
        return value
    }

    private fun readIntData(key: String, defaultValue: Int = 0): Int {
        // Falls back to defaultValue, which is 0 unless the caller passes another value.
        var value = 0
        runBlocking {
            dataStore.data.first {
                val data = it[intPreferencesKey(key)] ?: defaultValue
                value = data
                true
            }
        }
        return value
    }

    private fun readBooleanData(key: String, defaultValue: Boolean = false): Boolean {
        // A missing key yields defaultValue, which is false unless the caller passes another
        // value.
        var value = false
        runBlocking {
            dataStore.data.first {
                val data = it[booleanPreferencesKey(key)] ?: defaultValue
                value = data
                true
            }
        }
        return value
    }

    private fun readFloatData(key: String, defaultValue: Float = 0F): Float {
        // The read blocks until DataStore has loaded the file, on the first access as well as
        // later ones.
        var value = 0f
        runBlocking {
            dataStore.data.first {
                val data = it[floatPreferencesKey(key)] ?: defaultValue
                value = data
                true
            }
        }
        return value
    }

    private fun readDoubleData(key: String, defaultValue: Double = 0.0): Double {
        // The same single-snapshot read for doubles, kept under doublePreferencesKey.
        var value = 0.0
        runBlocking {
            dataStore.data.first {
                val data = it[doublePreferencesKey(key)] ?: defaultValue
                value = data
                true
            }
        }
        return value
    }

    /**
     * The expression body returns the result of runBlocking, which is Unit here, and it returns
     * only after the suspend save has finished.
     */
    private fun saveSyncStringData(key: String, value: String) = runBlocking {
        saveStringData(key, value)
    }

    /**
     * A blocking wrapper over saveLongData, called from saveDataSync for Long values.
     */
    private fun saveSyncLongData(key: String, value: Long) = runBlocking {
        saveLongData(key, value)
    }

    /**
     * A blocking wrapper over saveIntData. The value is stored under intPreferencesKey, not
     * longPreferencesKey.
     */
    private fun saveSyncIntData(key: String, value: Int) = runBlocking {
        saveIntData(key, value)
    }

    /**
     * A blocking wrapper over saveBooleanData, used by saveDataSync.
     */
    private fun saveSyncBooleanData(key: String, value: Boolean) = runBlocking {
        saveBooleanData(key, value)
    }

    /**
     * A blocking wrapper over saveFloatData, called from saveDataSync for Float values.
     */
    private fun saveSyncFloatData(key: String, value: Float) = runBlocking {
        saveFloatData(key, value)
    }

    /**
     * A blocking wrapper over saveDoubleData. It keeps the same ordering as the other sync saves:
     * the edit is on disk before the call returns.
     */
    private fun saveSyncDoubleData(key: String, value: Double) = runBlocking {
        saveDoubleData(key, value)
    }

}
