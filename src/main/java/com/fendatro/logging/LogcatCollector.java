/*
 * Captures logcat output into a size-capped circular file in app-private storage, and can dump
 * device details and zip the log for sharing. init creates one shared instance from a Context;
 * startLogcat prepares the CircularLogFile, launches a logcat child process filtered to a fixed
 * set of tags, registers a shutdown hook and starts a thread that copies each output line into the
 * file. stopAdbLogging and startAdbLogging only close and reopen the file, so while it is closed
 * the pump keeps reading and drops lines; stopLogcat kills the process, which ends the pump.
 * logSystemInfo and zipLog work independently of the pump.
 */
package com.fendatro.logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dranofen.mobi360.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogcatCollector {
    /**
     * Created once by init; getInstance returns null until init has run.
     */
    private static LogcatCollector instance = null;

    private Context context = null;

    private CircularLogFile logFile = null;

    private Process logcatProcess = null;
    private Process secondaryProcess = null;
    private File logDir = null;

    /**
     * Starts with a separator, yet File(parent, child) still places it inside logDir.
     */
    private static final String LOG_FILE_NAME = File.separator + "mobi360.log";

    private LogcatCollector(final Context context) {
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls create a single instance; later calls ignore their
     * Context.
     */
    public static synchronized void init(Context context) {
        if(instance == null) {
            instance = new LogcatCollector(context);
        }
    }

    public static LogcatCollector getInstance() {
        return instance;
    }

    public String getLogFilePath() {
        return logFile != null ? logFile.getFilePath() : null;
    }

    /**
     * Closes only the file; logcat keeps running and the pump discards lines until startAdbLogging
     * reopens it.
     */
    public void stopAdbLogging() {
        if(logFile != null) {
            Logger.debug("Stop print adb log");
            logFile.close();
        }
    }

    /**
     * Reopening resumes at the file's tracked writePosition, so new lines continue the ring
     * instead of starting over at 0.
     */
    public void startAdbLogging() {
        if(logFile != null) {
            Logger.debug("Start print adb log");
            try {
                logFile.open();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public void startLogcat() {
        try {
            // init log file if needed
            Logger.info("Start logcat overtime.");
            // getDir creates the private logs directory if it does not exist yet.
            logDir = context.getDir("logs", Context.MODE_PRIVATE);
            Logger.info("Internal log file dir: " +  logDir.getAbsolutePath());

            File logFilePath = new File(logDir, LOG_FILE_NAME);

            // A new CircularLogFile is made only when none is open, so a repeated startLogcat
            // keeps the current file and position; the cap is 10 * 1024 KB, i.e. 10 MB.
            if(logFile == null || !logFile.isOpen()) {
                logFile = new CircularLogFile(logFilePath);
                logFile.setMaxSizeKb(10 * 1024);
                startAdbLogging();
            }

            // Existing .log files are only listed in the log, not opened or removed.
            if(logDir.exists()) {
                String[] fileNames = logDir.list();
                if(fileNames != null) {
                    for(String fileName : fileNames) {
                        if(fileName != null && fileName.contains(".log")) {
                            Logger.debug("Found log file: " + fileName);
                        }
                    }
                }
            }

            // The *:s filter silences every tag and each later tag:level pair re-enables one tag
            // at that level or above; merging stderr into stdout lets the one pump thread drain
            // both. Each call starts a new process and overwrites logcatProcess.
            logcatProcess = new ProcessBuilder()
                    .command("logcat", "-v", "time", "*:s", "System.err:v", "ActivityManager:I",
                            "AndroidRuntime:I", "xender-vn:v", "xender:v", "DEBUG:v", "CrashAnrDetector:v",
                            "BluetoothPbapSession:v", "BluetoothPbapClient:v", "BluetoothPbapReceiver:v",
                            "BluetoothPbapService:v","RfcommConnectThread:v")
                    .redirectErrorStream(true).start();

            Logger.debug("start log to file");

            Runnable shutdownHook = new Runnable() {
                @Override
                public void run() {
                    Logger.info("Shutdown hook run.");
                    stopLogcat();
                }
            };
            // The hook destroys logcat and closes the file when the runtime runs shutdown hooks;
            // each startLogcat call adds another hook.
            Runtime.getRuntime().addShutdownHook(new Thread(shutdownHook));

            pumpLogcatOutput();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This runs on its own thread until readLine returns null or throws, which happens when
     * logcat's output closes, for example after destroy().
     */
    private void pumpLogcatOutput() {
        Runnable logcatPumpCmd = new Runnable() {
            @Override
            public void run() {
                String line = null;
                // readLine strips the line break, so each line is re-terminated with \n and
                // encoded as UTF-8 before writing.
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(logcatProcess.getInputStream()), 4096);
                do {
                    try {
                        line = bufferedReader.readLine();

                        if (line != null) {
                            line = line + "\n";
                            byte[] lineBytes = line.getBytes("UTF-8");

                            try {
                                // While the file is closed, lines are still read and simply
                                // dropped, which keeps logcat's output pipe drained.
                                if(logFile.isOpen()) {
                                    logFile.write(lineBytes, 0, lineBytes.length);
                                }
                            } catch (IndexOutOfBoundsException ex) {
                                ex.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The stream is gone (e.g. logcat was destroyed), so the pump ends here too.
                        line = null;
                    }
                } while (line != null);
            }
        };

        Thread logcatPump = new Thread(logcatPumpCmd);
        logcatPump.start();
    }

    public void stopLogcat() {
        // If startLogcat never ran there is no process to destroy; the file is closed in either
        // case.
        if(logcatProcess != null) {
            Logger.debug("Stop logcat process...");
            logcatProcess.destroy();
        }
        stopAdbLogging();
    }

    /**
     * Logs app, CPU, memory and heap details, then every public String field of Build and every
     * public String or int field of Build.VERSION via reflection, then the default display
     * metrics. A reflection error ends the field dump but not the screen part.
     */
    public void logSystemInfo() {
        logDebugInformation();

        try {
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                if (Modifier.isPublic(field.getModifiers())) {
                    if (field.getType() == String.class) {
                        Logger.info(field.getName() + ": " + field.get(null));
                    }
                } else {
                    // Non-public fields are named but not read.
                    Logger.info(field.getName() + " field is not accessible");
                }
            }
            Field[] versionFields = Build.VERSION.class.getDeclaredFields();
            for(Field field : versionFields) {
                if (Modifier.isPublic(field.getModifiers())) {
                    Class<?> type = field.getType();
                    if (type == String.class) {
                        Logger.info(field.getName() + ": " + field.get(null));
                    } else if (type == int.class) {
                        Logger.info(field.getName() + ": " + field.getInt(null));
                    }
                } else {
                    Logger.info(field.getName() + " field is not accessible");
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        Object windowManager = context.getSystemService(Context.WINDOW_SERVICE);
        if(windowManager instanceof WindowManager) {
            WindowManager wm = (WindowManager)windowManager;
            wm.getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;
            Logger.info("Screen DPI: " + metrics.densityDpi);
            Logger.info("Screen resolution " + width + " x " + height + " pixels.");
            // Dividing pixels by density gives density-independent size: 1080 px wide at density
            // 3.0 logs 360.
            Logger.info("Screen resolution " + (width / metrics.density) + " x " + (height / metrics.density) + " dpi.");
        }
    }

    private void logDebugInformation() {
        try {
            Logger.debug("=======================DEBUG INFORMATION=======================");

            // maxMemory is in bytes, so dividing by 1024 gives kilobytes.
            long maxHeapKb = Runtime.getRuntime().maxMemory() / 1024;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appInfo = packageInfo.packageName + " version code " + packageInfo.versionCode + " version name " + packageInfo.versionName;

            Logger.debug(appInfo);
            Logger.debug("Application information: " + appInfo);
            Logger.debug("Device name: " + getDeviceName());
            Logger.debug("CPU Information: \n" + getCpuInfo());
            Logger.debug("Memory Information: \n" + getMemoryInfo());
            Logger.debug("Max heap size for me: " + maxHeapKb + " Kbytes.");

            Logger.debug("=======================END DEBUG INFORMATION=======================");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the model already begins with the manufacturer (case-sensitive) only the model is used;
     * otherwise manufacturer acme and model X1 give Acme_X1.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + "_" + model;
        }
    }

    /**
     * Null or empty gives an empty string; only the first character is upper-cased, so acme
     * becomes Acme and Acme is returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private static String getCpuInfo() {
        String cpuInfo = null;


        try {
            // Runs cat as a child process and reads its standard output; the result is null only
            // when the process cannot be started.
            Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            cpuInfo = readStream(process.getInputStream());
        } catch (IOException ex) {
            Logger.error("------ getCpuInfo " + ex.getMessage());
        }
        return cpuInfo;
    }

    public static String getMemoryInfo() {
        String memoryInfo = null;


        try {
            Process process = Runtime.getRuntime().exec("cat /proc/meminfo");
            memoryInfo = readStream(process.getInputStream());
        } catch (IOException ex) {
            Logger.error("------ getMemoryInfo " + ex.getMessage());
        }

        return memoryInfo;
    }

    /**
     * Reads to end of stream, appending \n after every line, and closes the reader; on a read
     * error it returns whatever was read so far.
     */
    private static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        String line;

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            Logger.error("------ getStringFromInputStream " + e.getMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Logger.error("------ getStringFromInputStream " + e.getMessage());
            }
        }
        return sb.toString();
    }

    /**
     * Copies the log file into a new zip at outputFile as one entry named mobi360.log. If reading
     * the log fails, an empty entry with a fixed name is written instead and true is still
     * returned; false comes only from failures outside that, such as an output file that cannot be
     * created or no logFile yet.
     */
    public boolean zipLog(String outputFile) {
        final int BUFFER = 2048;
        boolean result = false;

        try {
            BufferedInputStream origin = null;
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            String filePath = logFile.getFilePath();
            File file = new File(filePath);
            try {
                byte data[] = new byte[BUFFER];
                Logger.info("FILE PATH: " + filePath);
                FileInputStream fileInputStream = new FileInputStream(file);
                origin = new BufferedInputStream(fileInputStream, BUFFER);

                ZipEntry entry = new ZipEntry("mobi360.log");

                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            } catch (Exception e) {
                e.printStackTrace();
                out.putNextEntry(new ZipEntry("Phone is rooted"));
            }
            out.close();
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
