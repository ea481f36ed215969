/*
 * Holds the privacy dialog's observable state; its binding watches clickDisagree to swap the
 * button rows.
 */
package com.cymevex.qhkh.model

import com.cymevex.qhkh.supportlib.livedata.BooleanLiveData
import com.cymevex.qhkh.supportlib.livedata.IntLiveData

class PrivacyPolicyViewModel : BaseViewModel() {

    /* 弹窗样式 */
    val showStyle = IntLiveData()

    /* 点击了不同意 */
    val clickDisagree = BooleanLiveData()
}
