/*
 * Shortcuts that hide or show a view, and that read the screen width through the context's
 * screenWidth.
 */
package com.cymevex.qhkh.supportlib.ext

import android.content.Context
import android.view.View

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun getScreenWidth(context: Context): Int = context.screenWidth
