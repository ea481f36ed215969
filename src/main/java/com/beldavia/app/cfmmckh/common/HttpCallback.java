package com.beldavia.app.cfmmckh.common;

import java.util.Map;

/**
 * ManagerUtil's answer, on the request's own thread.
 */
public interface HttpCallback {

    void fail(String msg);

    void success(Map<String, Object> map);
}
