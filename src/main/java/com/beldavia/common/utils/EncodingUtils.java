package com.beldavia.common.utils;

import java.io.UnsupportedEncodingException;

/**
 * 字符串按字符集转字节
 */
public class EncodingUtils {

    public static byte[] getBytes(String data, String charset) {
        try {
            return data.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return data.getBytes();
        }
    }
}
