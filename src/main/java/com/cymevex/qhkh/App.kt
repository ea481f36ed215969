package com.cymevex.qhkh

import android.app.Application
import com.cymevex.qhkh.provider.KtxActivityManger
import com.cymevex.qhkh.provider.appContext
import com.cymevex.qhkh.supportlib.util.DataStoreUtil

/**
 * Keeps the application context, registers KtxActivityManger and opens the DataStore.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
        // Registered in onCreate, before any activity is created, so KtxActivityManger's list
        // misses none of them.
        registerActivityLifecycleCallbacks(KtxActivityManger)
        DataStoreUtil.init(this)
    }
}
