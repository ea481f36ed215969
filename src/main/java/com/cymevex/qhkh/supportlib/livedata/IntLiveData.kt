package com.cymevex.qhkh.supportlib.livedata

import androidx.lifecycle.v_2

class IntLiveData(value: Int = 0) : v_2<Int>(value) {
    /**
     * A null inherited value reads as 0, so callers always get a non-null Int.
     */
    override fun getValue() = super.getValue() ?: 0
}
