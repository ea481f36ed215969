/*
 * Common ViewModel parent; BaseVmCommonDialogFragment bounds its type parameter by it.
 */
package com.cymevex.qhkh.model

import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel()
