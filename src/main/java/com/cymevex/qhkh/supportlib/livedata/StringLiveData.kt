/*
 * MutableLiveData of String that reads a null value as empty, so isEmpty never sees null.
 */
package com.cymevex.qhkh.supportlib.livedata

import androidx.lifecycle.MutableLiveData

class StringLiveData(value: String = "") : MutableLiveData<String>(value) {
    override fun getValue() = super.getValue() ?: ""

    val isEmpty get() = value.isEmpty()
}
