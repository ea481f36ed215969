package com.cymevex.qhkh.supportlib.livedata

import androidx.lifecycle.v_2

class StringLiveData(value: String = "") : v_2<String>(value) {
    /**
     * A null inherited value reads as "", so isEmpty never sees null.
     */
    override fun getValue() = super.getValue() ?: ""

    val isEmpty get() = value.isEmpty()
}
