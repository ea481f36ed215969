/*
 * Reports success with any number of strings, or failure with a code and message.
 */
package com.cymevex.qhkh.supportlib.listener;

public interface CommonCallBack {

    void onResultSuccess(String... args);

    void onResultFailed(String code, String msg);
}
