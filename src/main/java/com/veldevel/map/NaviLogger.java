/*
 * Appends timestamped text lines to a per-identity log file on a dedicated background looper
 * thread. It also keeps the file bounded by periodically cutting it down to its newer half. init
 * sets the shared static logPath and handler, and it must run before writeLog or scheduleTrim,
 * which both post to that handler. Writes and trims go to the same single-threaded looper, so a
 * trim never runs while a line is being appended. scheduleTrim starts a task that reposts itself
 * every hour.
 */
package com.veldevel.map;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NaviLogger {

    /**
     * SimpleDateFormat and the shared Date below are not thread-safe, which is why writeLog, their
     * only user, is synchronized.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    public static String logPath;
    private static Date now = new Date();
    private static Handler handler;
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; trimming happens only once the file is larger than
     * this.
     */
    private static int maxSize = 10 * 1024 * 1024;
    /**
     * Works in two passes: the first counts lines, and the second copies the later half into a
     * .temp file. That file then replaces the original through delete and rename.
     */
    private static Runnable trimLog = new Runnable() {
        public void run() {
            File file = new File(logPath);
            File tmpFile = new File(logPath + ".temp");
            if (file.length() > maxSize){
                FileInputStream fis = null;
                InputStreamReader isr = null;
                BufferedReader br = null;
                FileOutputStream fos = null;
                try {
                    fis = new FileInputStream(file);
                    isr = new InputStreamReader(fis);
                    br = new BufferedReader(isr);
                    long line = 0;
                    while (br.readLine() != null) {
                        line++;
                    }
                    fis.close();
                    isr.close();
                    br.close();
                    fis = new FileInputStream(file);
                    isr = new InputStreamReader(fis);
                    br = new BufferedReader(isr);
                    fos = new FileOutputStream(tmpFile);
                    String str;
                    long current = 0;
                    //只保留后一半的日志
                    while ((str = br.readLine()) != null) {
                        current++;
                        if (current >= line / 2) {
                            // Lines are rewritten with \r\n endings in the default charset, the
                            // same way writeLog encodes them.
                            fos.write((str + "\r\n").getBytes());
                        }
                    }
                    fis.close();
                    isr.close();
                    br.close();
                    fos.close();
                    file.delete();
                    tmpFile.renameTo(file);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                        if (isr != null) {
                            isr.close();
                        }
                        if (br != null) {
                            br.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {

                    }
                }
            }
            // Reposted after 3,600,000 ms (one hour) whether or not a trim happened. The handler
            // field is read at run time, so after a re-init the next round goes to the new thread.
            handler.postDelayed(trimLog, 1000 * 60 * 60);
        }
    };

    /**
     * 确保父目录存在
     *
     * @param file 文件
     */
    private static void ensureParentDir(File file) {
        // Directories are created only when the file itself is missing, and mkdirs also creates
        // any absent ancestors.
        if (!file.exists() && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
    }

    /**
     * 初始化日志工具
     *
     * @param identity 客户端身份标识
     */
    public static void init(String identity) {
        // Each init replaces logPath and handler. The earlier thread is quit once its pending lines
        // are written.
        logPath = "/sdcard/map/DC1D71BBB5C4D2A5E936DB79EF10C19F/" + identity + "/navigation_sdk.log";
        HandlerThread thread = new HandlerThread("navi-sdk-" + identity);
        thread.start();
        // The new thread is started before the old looper is asked to quit. quitSafely drops
        // messages scheduled for later, such as a pending hourly trim.
        if (handler != null) handler.getLooper().quitSafely();
        handler = new Handler(thread.getLooper());
    }

    /**
     * 写日志
     *
     * @param content 日志内容
     */
    public static synchronized void writeLog(final String content) {
        now.setTime(System.currentTimeMillis());
        // The timestamp is taken on the calling thread, so it records when writeLog was called
        // rather than when the line reaches the file.
        final String timestamp = format.format(now);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(logPath);
                    ensureParentDir(file);
                    // Opening in rw mode creates the file if it is absent, and seeking to its
                    // length makes each write an append.
                    try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                        out.seek(file.length());
                        out.write(("time:"+timestamp + "   " + content + "\r\n").getBytes());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void scheduleTrim() {
        // Runs the first size check right away, and each further call starts another independent
        // hourly chain.
        handler.post(trimLog);
    }
}
