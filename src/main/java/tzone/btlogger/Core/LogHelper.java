/*
 * Writes timestamped text lines to a log file on external storage from a background thread. The
 * constructor fails unless storage is mounted, creates the log directory, opens a new UTF-8 file
 * named after the current time and starts a thread that polls the shared queue. Write only
 * enqueues; the thread takes one entry at a time, prefixes the current time, adds CRLF, then
 * writes and flushes. Dispose is meant to be the last call, after which nothing more is written.
 */
package tzone.btlogger.Core;

import android.os.Environment;
import android.util.Log;

import com.OBVANIA.Bluetooth.Utils.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * LogHelper
 */
public class LogHelper {
    /**
     * Ends with a separator so a file name can be appended directly.
     */
    private final String FilePath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator + "Log" + File.separator;

    protected FileOutputStream outStream = null;
    protected OutputStreamWriter writer = null;
    /**
     * Volatile so the writer thread sees the flag that Dispose clears.
     */
    public volatile boolean IsRunning = false;
    /**
     * Shared by callers of Write and the writer thread; the concurrent queue lets both sides use
     * it without locks.
     */
    public Queue<String> Buffer = new ConcurrentLinkedQueue<>();

    /**
     * 构造
     */
    public LogHelper() throws Exception {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new Exception("No storage media found");
        }
        File dir = new File(FilePath);
        if (!dir.exists()) {
            dir.mkdir();
        }

        // Names are precise to the second, so two helpers created in the same second share a file,
        // and append mode keeps the second from truncating it.
        String filename = FilePath + DateUtil.ToString(new Date(), "yyyyMMddHHmmss") + ".log";
        // Both fields are still null during construction, so these checks always pass.
        if (outStream == null) {
            outStream = new FileOutputStream(filename, true);
        }

        if (writer == null) {
            writer = new OutputStreamWriter(outStream, "UTF-8");
        }

        IsRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (IsRunning) {
                    try {
                        if (Buffer.size() > 0) {
                            String content = Buffer.remove();
                            // The time is joined to the text with no separator, so any gap must
                            // come from the content itself.
                            content = DateUtil.ToString(new Date(), "yyyy-MM-dd HH:mm:ss") + content + "\r\n";
                            writer.write(content);
                            writer.flush();
                        } else {
                            // An entry added while the thread sleeps waits up to one second.
                            Thread.sleep(1000);
                        }
                    } catch (Exception ex) {
                        Log.e("LogHelper", "Writer:" + ex.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * 写入
     */
    public boolean Write(String content) {
        try {
            // The concurrent queue rejects only null, which lands in the catch and returns false.
            Buffer.add(content);
            return true;
        } catch (Exception ex) {
            Log.e("LogHelper", "Write:" + ex.toString());
            return false;
        }
    }

    /**
     * 释放
     */
    public void Dispose() {
        try {
            // Lets the writer drain the queue first; clearing the flag then stops its loop, which
            // may still be sleeping while the streams below are flushed and closed.
            while (Buffer.size() > 0) Thread.sleep(100);
            IsRunning = false;
            if (writer != null) {
                writer.flush();
                writer.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        } catch (Exception ex) {
            Log.e("LogHelper", "Dispose:" + ex.toString());
        }
    }
}
