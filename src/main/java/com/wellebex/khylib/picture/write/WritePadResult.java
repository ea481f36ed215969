/*
 * Receives the confirmed signature as base64 JPEG text; WritePadDialog never passes null.
 */
package com.wellebex.khylib.picture.write;

/**
 * 手写签名结果
 */
public interface WritePadResult {

    void result(String data);
}
