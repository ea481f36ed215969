/*
 * Routes log messages to WriteLogFile and prefixes each one with the phone number once writeMobile
 * has set it. init must run first for messages to reach the file. log, write and d all behave the
 * same.
 */
package support;

import android.content.Context;

import com.wellebex.khylib.utils.WriteLogFile;

/**
 * 开户日志：写入 WriteLogFile 的日志文件；记下手机号后每行带上手机号
 */
public class AppLog {

    private static String mobile = "";

    public static void init(Context context) {
        WriteLogFile.initLogFile(context);
    }

    public static void log(String msg) {
        WriteLogFile.witeLog(mobile + msg);
    }

    public static void write(String msg) {
        log(msg);
    }

    public static void d(String msg) {
        log(msg);
    }

    public static void writeMobile(String mobile) {
        // Null or empty clears the prefix; a number N gives "[N] ". The prefix is set before
        // logging, so this line already carries it.
        AppLog.mobile = mobile == null || "".equals(mobile) ? "" : "[" + mobile + "] ";
        log("手机号：" + mobile);
    }
}
