/*
 * MutableLiveData of Boolean whose getValue yields false whenever the stored value is null.
 */
package com.cymevex.qhkh.supportlib.livedata

import androidx.lifecycle.MutableLiveData

class BooleanLiveData(value: Boolean = false) : MutableLiveData<Boolean>(value) {
    override fun getValue() = super.getValue() ?: false
}
