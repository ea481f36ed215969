package com.cymevex.qhkh.provider

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.cymevex.qhkh.supportlib.util.DataStoreUtil

/**
 * The application context, set when the app starts (see Ktx).
 */
lateinit var appContext: Application

/**
 * Started by the system before any activity: keeps the application context, registers
 * KtxActivityManger and opens the DataStore.
 */
class Ktx : ContentProvider() {

    override fun onCreate(): Boolean {
        val application = context!!.applicationContext as Application
        appContext = application
        application.registerActivityLifecycleCallbacks(KtxActivityManger)
        DataStoreUtil.init(application)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
