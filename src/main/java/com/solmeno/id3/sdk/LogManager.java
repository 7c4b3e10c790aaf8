/*
 * Mirrors every Logger call into a private log file through a LogAdapter added once in init. write
 * appends timestamped lines and rolls the file over, and zipLogFile packs the previous and current
 * files for upload. Both share the instance lock with init, so appends, rollover and zipping do
 * not interleave. Lines logged before init are dropped.
 */
package com.solmeno.id3.sdk;

import android.content.Context;

import com.orhanobut.logger.LogAdapter;
import com.orhanobut.logger.Logger;
import com.solmeno.id3.sdk.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app log that "upload logs" sends: every Logger line is appended to files/logs/app.log
 * (rolled over to app.log.1 past MAX_LOG_SIZE), and zipped to files/logs.zip for the upload.
 */
public class LogManager {

    /**
     * 1 MiB (1,048,576 bytes). The size is checked before each append, so the file can exceed it
     * by one line before it rolls.
     */
    private static final long MAX_LOG_SIZE = 1024 * 1024;
    private static final LogManager INSTANCE = new LogManager();

    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized write.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private File logDir;
    private File zipFile;
    private boolean adapterAdded;

    public static LogManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        logDir = new File(context.getFilesDir(), "logs");
        zipFile = new File(context.getFilesDir(), "logs.zip");
        // The adapter is added only once; a later init only changes the paths it writes to.
        if (!adapterAdded) {
            adapterAdded = true;
            Logger.addLogAdapter(new LogAdapter() {
                @Override
                public boolean isLoggable(int priority, String tag) {
                    // Every priority and tag is written to the file.
                    return true;
                }

                @Override
                public void log(int priority, String tag, String message) {
                    write(priority, tag, message);
                }
            });
        }
    }

    /**
     * The current log file (it may not exist yet).
     */
    public File getLogFile() {
        return new File(logDir, "app.log");
    }

    private File getOldLogFile() {
        return new File(logDir, "app.log.1");
    }

    public File getZipLogFile() {
        return zipFile;
    }

    /**
     * Every file this manager writes: the logs and the zip.
     */
    public List<File> getLogFiles() {
        List<File> files = new ArrayList<>();
        files.add(getOldLogFile());
        files.add(getLogFile());
        files.add(zipFile);
        return files;
    }

    private synchronized void write(int priority, String tag, String message) {
        // Drops the line before init, or when the directory cannot be created.
        if (logDir == null || (!logDir.isDirectory() && !logDir.mkdirs())) {
            return;
        }
        File file = getLogFile();
        // Only one old file is kept: the previous app.log.1 is deleted before the rename.
        if (file.length() > MAX_LOG_SIZE) {
            File old = getOldLogFile();
            old.delete();
            file.renameTo(old);
        }
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(timeFormat.format(new Date()) + " " + Utils.logLevel(priority) + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            // nowhere to report a failed log write
        }
    }

    /**
     * Writes the log files, oldest first, into the zip file (app.log is always there, even empty).
     */
    public synchronized void zipLogFile() throws IOException {
        // Overwrites any earlier zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            if (getOldLogFile().isFile()) {
                addToZip(zip, getOldLogFile());
            }
            addToZip(zip, getLogFile());
        }
    }

    private void addToZip(ZipOutputStream zip, File file) throws IOException {
        // A missing file still gets an empty entry, which is why app.log is in every zip.
        zip.putNextEntry(new ZipEntry(file.getName()));
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    zip.write(buffer, 0, n);
                }
            }
        }
        zip.closeEntry();
    }
}
