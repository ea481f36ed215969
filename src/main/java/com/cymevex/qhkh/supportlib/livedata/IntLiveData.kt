/*
 * MutableLiveData of Int whose getValue yields 0 whenever the stored value is null.
 */
package com.cymevex.qhkh.supportlib.livedata

import androidx.lifecycle.MutableLiveData

class IntLiveData(value: Int = 0) : MutableLiveData<Int>(value) {
    override fun getValue() = super.getValue() ?: 0
}
