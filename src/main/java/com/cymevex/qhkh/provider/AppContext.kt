package com.cymevex.qhkh.provider

import android.app.Application

/**
 * The application context, set when the app starts (see App).
 */
lateinit var appContext: Application
