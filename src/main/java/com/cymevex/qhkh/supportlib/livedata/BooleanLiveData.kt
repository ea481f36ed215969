package com.cymevex.qhkh.supportlib.livedata

import androidx.lifecycle.v_2

class BooleanLiveData(value: Boolean = false) : v_2<Boolean>(value) {
    /**
     * A null inherited value reads as false, so callers always get a non-null Boolean.
     */
    override fun getValue() = super.getValue() ?: false
}
