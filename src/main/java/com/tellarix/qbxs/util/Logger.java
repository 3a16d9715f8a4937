/*
 * Wraps android.util.Log: the public error and debug helpers drop null messages and pass the rest
 * to log. log filters by the logLevel character, prefixes the message with the calling thread and
 * source line and, when fileLogging is on, also appends a plain line to a per-day file. All
 * settings are static fields, so they apply to every caller at once.
 */
package com.tellarix.qbxs.util;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志工具类. <br>
 *
 * 该类会把对应的数据添加默认的标签, 输出当前调用的文件名称以及所在的行数. <br>
 */
public class Logger {

    private static String LOG_TAG = "IReader";
    /**
     * 'v' lets every level through, 'e' and 'w' pass only their own level, and 'd' passes both
     * debug and info.
     */
    private static char logLevel = 'v'; // 控制输出日志的范围
    private static int levelFilter = Log.ERROR | Log.DEBUG | Log.INFO;

    private static Boolean enabled = true; // 日志输出总开关
    private static Boolean fileLogging = false; // 输出日志至本地的控制开关
    private static String logDir;

    private static String logFilePrefix;

    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static void errorWithDefaultTag(Object msg) {
        Logger.errorWithTag(Logger.LOG_TAG, msg);
    }

    public static void errorWithTag(String tag, Object msg) {
        Logger.error(tag, msg, null);
    }

    public static void error(String tag, Object msg, Throwable tr) {
        if (msg == null) {
            return;
        }
        Logger.log(tag, msg.toString(), tr, 'e');
    }

    public static void debugWithTag(String tag, Object msg) {
        Logger.debug(tag, msg, null);
    }

    public static void debug(String tag, Object msg, Throwable tr) {
        if (msg == null) {
            return;
        }
        Logger.log(tag, msg.toString(), tr, 'd');
    }

    /**
     * A level that fails its filter is not dropped but falls to the last branch: with logLevel
     * 'e', a debug call ends up in Log.v.
     */
    private static void log(String tag, String msg, Throwable tr, char level) {
        if (tag == null || msg == null) {
            return;
        }

        if (enabled) {
            if ('e' == level && ('e' == Logger.logLevel || 'v' == Logger.logLevel)) {
                Log.e(tag, Logger.formatWithCaller(msg), tr);
            } else if ('w' == level
                    && ('w' == Logger.logLevel || 'v' == Logger.logLevel)) {
                Log.w(tag, Logger.formatWithCaller(msg), tr);
            } else if ('d' == level
                    && ('d' == Logger.logLevel || 'v' == Logger.logLevel)) {
                Log.d(tag, Logger.formatWithCaller(msg), tr);
            } else if ('i' == level
                    && ('d' == Logger.logLevel || 'v' == Logger.logLevel)) {
                Log.i(tag, Logger.formatWithCaller(msg), tr);
            } else {
                Log.v(tag, Logger.formatWithCaller(msg), tr);
            }
            // 控制日志至本地
            if (Logger.fileLogging) {
                // The file copy gets the raw message without the caller prefix, with any stack
                // trace appended after a newline.
                Logger.writeToFile(String.valueOf(level), tag, msg + (tr == null ? "" : "\n" + Log.getStackTraceString(tr)));
            }
        }

    }

    /**
     * 当前方法内部使用
     *
     * @return 当前方法的调用者的所在信息
     */
    private static String getCallerLocation() {
        // Frames come innermost first, so the first frame that passes the filter below is the code
        // that called into Logger.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();

        if (trace == null) {
            return null;
        }

        for (StackTraceElement temp: trace) {
            // 1. 必须不是 native 方法
            // 2. 排除 Thread 类
            // 3. 排除 Logger.java 文件
            if (!temp.isNativeMethod()
                    && !temp.getClassName().equals(Thread.class.getName())
                    && !"Logger.java".equals(temp.getFileName())) {
                return "[" + Thread.currentThread().getName() + "(" + Thread.currentThread().getId()
                        + "): " + temp.getFileName() + ":" + temp.getLineNumber() + "]";
            }
        }

        return null;
    }

    private static String formatWithCaller(String msg) {
        String caller = Logger.getCallerLocation();
        return caller != null ? caller + " - " + msg : msg;
    }

    /**
     * Synchronized because the two shared SimpleDateFormat instances are not thread-safe and
     * concurrent appends could interleave.
     */
    private static synchronized void writeToFile(String level, String tag, String msg) {
        Date now = new Date();

        String date = Logger.dateFormat.format(now);
        // Each line holds the date-time, level letter, tag and message, joined by colons.
        String text = Logger.dateTimeFormat.format(now) + ":" + level + ":" + tag + ":" + msg;

        // 以当前日期作为日志文件名的后缀
        FileWriter fileWriter = null;
        BufferedWriter writer = null;

        File dir = new File(Logger.logDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name is logFilePrefix followed by the yyyy-MM-dd date, so each day gets its own
        // file and the FileWriter in append mode adds to it.
        File logFile = new File(Logger.logDir, Logger.logFilePrefix + date);
        try {
            fileWriter = new FileWriter(logFile, true);
            writer = new BufferedWriter(fileWriter);
            writer.write(text);
            writer.newLine();

            writer.close();
            fileWriter.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }

    }

}
