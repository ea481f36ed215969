package com.beldavia.app.cfmmckh.handle;

import java.io.Serializable;

/**
 * 调用方传入的退出回调（extra "beldaviaCallback"）：code -9 用户退出，0 异常退出
 */
public interface BeldaviaCallback extends Serializable {

    void beldaviaBack(int code, String msg);
}
