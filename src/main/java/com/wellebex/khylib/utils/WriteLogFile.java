/*
 * Appends time-stamped lines to a daily log file chosen once by initLogFile, and mirrors each
 * message to logcat under the tag khy. Until initLogFile has run, messages go only to logcat.
 */
package com.wellebex.khylib.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志文件：应用专属目录下 log/khy_日期.log
 */
public class WriteLogFile {

    private static File logFile;

    public static void initLogFile(Context context) {
        File dir = new File(FileUtils.getLocalPath(context), "log");
        dir.mkdirs();
        // The date is fixed at init. A process that runs past midnight keeps writing to the file
        // of the day it started.
        logFile = new File(dir, "khy_" + new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()) + ".log");
    }

    public static synchronized void witeLog(String msg) {
        Log.d("khy", msg);
        if (logFile == null) {
            return;
        }
        // The file is reopened in append mode on each call, under the class lock, so lines from
        // different threads stay whole. A write failure is only printed.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA).format(new Date()) + " " + msg + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
