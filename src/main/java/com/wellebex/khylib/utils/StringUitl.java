package com.wellebex.khylib.utils;

/**
 * 字符串工具
 */
public class StringUitl {

    public static boolean isBlank(String str) {
        // Whitespace-only strings count as blank, because trim strips them before the length
        // check.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * 是否为file域地址
     */
    public static boolean isFileProtocol(String url) {
        return isNotBlank(url) && url.trim().toLowerCase().startsWith("file:");
    }
}
