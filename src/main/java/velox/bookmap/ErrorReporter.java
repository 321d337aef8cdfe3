/*
 * Reports problems left by earlier runs and keeps a live thread dump for the current run.
 * startMonitoring first creates the Error Reports folders, then gathers leftover termination logs
 * whose lock files are no longer held, plus JVM fatal error logs from the working directory, logs
 * them and sends a trimmed, XML-escaped summary through CrashReporter. It then schedules a task
 * that writes all thread stacks and any deadlock details to this run's termination log every five
 * seconds, claiming a free log index by locking a matching lock file. shutdown stops the timer
 * and, unless the process ran out of memory, deletes this run's log and lock. Only a run that
 * skipped that cleanup leaves a log for the next start to report.
 */
package velox.bookmap;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.common.Log;

public class ErrorReporter {

    /**
     * Runs the periodic dump task; shutdown cancels it.
     */
    private static final Timer monitorTimer = TimerFactory.createTimer();
    private static final File errorReportsDir = new File(AppPaths.getDataDir(), "Error Reports");
    private static final String errorReportsPath = errorReportsDir.getPath();
    private static final String threadsPath = errorReportsPath + "/threads";
    private static final String nativePath = errorReportsPath + "/native";
    /**
     * A run's log and lock share one index, so toLogPath can map termination_2.lock to
     * termination_2.log by swapping the extension.
     */
    private static final String terminationLogPattern = threadsPath + "/termination_%d.log";
    private static final String terminationLockPattern = threadsPath + "/termination_%d.lock";
    private static final Gson gson = new Gson();

    /**
     * Set by the dump task on its first write and reused afterwards; shutdown deletes files only
     * when all four are set.
     */
    private static File terminationLogFile;
    private static File terminationLockFile;
    private static FileLock terminationLock;
    private static RandomAccessFile terminationLockAccess;

    /**
     * Guards shutdownInProgress and the termination file fields between shutdown and the dump
     * writer.
     */
    private static final Object stateLock = new Object();
    private static boolean shutdownInProgress = false;

    /**
     * Cancels the timer first so no new dump starts, then under stateLock sets the flag that makes
     * a pending writeDump return before touching the files. When the process is out of memory the
     * log and lock are kept, so the next start reports this run as a termination.
     */
    public static void shutdown() {
        monitorTimer.cancel();
        synchronized (stateLock) {
            shutdownInProgress = true;
            if (terminationLogFile != null && terminationLockFile != null && terminationLock != null  && terminationLockAccess != null && !GlobalExceptionHandler.isOutOfMemory()) {
                terminationLogFile.delete();
                try {
                    terminationLock.release();
                    terminationLockAccess.close();
                    terminationLockFile.delete();
                } catch (IOException e) {
                    Log.error("Some exception occurs during closing of ErrorReporter monitoring session", e);
                }
            }
        }
    }

    /**
     * Folders are created first because reportErrors moves crash logs into the native folder and
     * the dump writes into the threads folder. Returns whether earlier error data was found and
     * reported; the first dump is written five seconds after this call.
     */
    public static boolean startMonitoring() {
        ensureDirectories();
        boolean result = reportErrors();

        monitorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Skips the stack collection early; writeDump checks the flag again under the
                // lock.
                if (shutdownInProgress) {
                    Log.info("Not performing stack dump: shutdown in progress");
                    return;
                }
                // Thread stacks come first, then deadlock details when any threads are deadlocked.
                List<String> data = new ArrayList<>();

                List<String> threadsInfo = collectThreadsInfo();
                List<String> deadlockInfo = collectDeadlockInfo();
                if (threadsInfo != null)
                    data.addAll(threadsInfo);
                if (deadlockInfo != null)
                    data.addAll(deadlockInfo);

                writeDump(data);
            }

            // Writes a temp file next to the log and then moves it over the log atomically, so a
            // crash mid-write leaves the previous complete dump in place.
            private void writeDump(List<String> data) {
                synchronized (stateLock) {
                    if (shutdownInProgress)
                        return;
                    try {
                        File vloxerrorLogFile = currentLogFile();
                        File tmpFile = new File(vloxerrorLogFile.getAbsoluteFile().toString() + ".tmp.log");
                        // A temp file left by an earlier failed write is removed before the new
                        // one is created.
                        if (tmpFile.exists())
                            tmpFile.delete();
                        tmpFile.createNewFile();
                        try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8"))) {
                            for (String s : data) {
                                bufferedWriter.write(s);
                                bufferedWriter.newLine();
                            }
                        } catch (IOException e) {
                            throw e;
                        }
                        Files.move(tmpFile.getAbsoluteFile().toPath(), vloxerrorLogFile.getAbsoluteFile().toPath(),
                                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    } catch (IOException e) {
                        // A failed write is only logged; the next tick tries again.
                        Log.error("Exception during writing tmp error_log file", e);
                    }
                }
            }

            // The log file is chosen once, on the first dump, and kept for the rest of the run.
            private File currentLogFile() {
                if (terminationLogFile == null) {
                    terminationLogFile = findLogFile(0);
                }

                return terminationLogFile;
            }

            // Walks indices from zero; an index is taken when its log is absent and tryLockFile
            // finds no existing lock file. E.g. with termination_0.log present and
            // termination_1.lock present but no termination_1.log, index 0 fails on the log, index
            // 1 on the lock, and index 2 is chosen if both of its files are absent.
            private File findLogFile(int index) {
                File file = new File(String.format(terminationLogPattern, index)).getAbsoluteFile();
                if (!file.exists()) {
                    boolean lockPresent = tryLockFile(index);
                    if (!lockPresent)
                        return file;
                }

                return findLogFile(index + 1);
            }

            // Returns true when the index is unavailable. It overwrites terminationLockFile for
            // every index checked, so the field ends on the chosen index. Opening the file in rw
            // mode creates it, and tryLock takes the lock that isLockHeld in a later process uses
            // to tell this run is still alive.
            private boolean tryLockFile(int index) {
                terminationLockFile = new File(String.format(terminationLockPattern, index)).getAbsoluteFile();
                if (terminationLockFile.exists())
                    return true;

                try {
                    terminationLockAccess = new RandomAccessFile(terminationLockFile, "rw");
                    terminationLock = terminationLockAccess.getChannel().tryLock();
                    return false;
                } catch (IOException e) {
                    Log.error("Should not happen", e);
                    return true;
                }
            }

        }, 5000L, 5000L);

        return result;
    }

    /**
     * Returns null when the JVM finds no deadlocked threads, since findDeadlockedThreads gives
     * null then. Otherwise it returns a header followed by each deadlocked thread's info and full
     * stack, and also logs that list as JSON.
     */
    public static List<String> collectDeadlockInfo() {
        ThreadMXBean threadMXBeanmxBean = ManagementFactory.getThreadMXBean();

        long threadIds[] = threadMXBeanmxBean.findDeadlockedThreads();
        if (threadIds == null)
            return null;

        List<String> result = new ArrayList<>();

        result.add("\n");
        result.add("DeadlocksInfo");
        result.add("\n");

        // Integer.MAX_VALUE requests the full stack depth of each thread.
        ThreadInfo[] threadInfos = threadMXBeanmxBean.getThreadInfo(threadIds, Integer.MAX_VALUE);

        for (ThreadInfo threadInfo : threadInfos) {
            result.add(threadInfo.toString());
            for (StackTraceElement element : threadInfo.getStackTrace()) {
                result.add("\tat " + element.toString());
            }
        }
        String jsonResult = gson.toJson(result);
        Log.error(jsonResult);
        return result;
    }

    /**
     * Snapshot of every live thread's stack, ordered by the thread's toString text so successive
     * dumps list threads in the same order.
     */
    public static List<String> collectThreadsInfo() {
        Map<Thread, StackTraceElement[]> threadMap = Thread.getAllStackTraces();

        List<String> result = new ArrayList<>();

        result.add("\n");
        result.add("ThreadsInfo");
        result.add("\n");

        // Threads whose toString texts are equal compare as the same element, so the TreeSet keeps
        // only the first of them.
        TreeSet<Thread> sortedThreadSet = new TreeSet<>(new Comparator<Thread>() {
            // Simple alphabetic comparator
            public int compareThreads(Thread t1, Thread t2) {
                return t1.toString().compareTo(t2.toString());
            }

            @Override
            public int compare(Thread o1, Thread o2) {
                return compareThreads(o1, o2);
            }
        });
        sortedThreadSet.addAll(threadMap.keySet());

        for (Thread thread : sortedThreadSet) {
            result.add(thread.toString());
            // Stacks come from the single snapshot taken above, not from a fresh call per thread.
            StackTraceElement[] stackTraceElements = threadMap.get(thread);
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                result.add("\tat " + stackTraceElement.toString());
            }
        }

        return result;
    }

    /**
     * Put all appropriate data from error_log dir into exception thrown to CrashReport
     * @return true if there were error files presented
     */
    private static boolean reportErrors(){
        // errorReportContent gets the full text for the local log. terminationPart and nativePart
        // get the termination and native parts, each cut to limitLen before sending.
        StringBuilder errorLogBuilder = new StringBuilder();
        StringBuilder terminationPart = new StringBuilder();
        StringBuilder nativePart = new StringBuilder();
        StringBuilder errorReportContent = new StringBuilder();

        // Both collectors consume their inputs: collectTerminationFiles deletes the files it
        // reports and collectNativeErrors moves crash logs into the native folder, so a second
        // call finds nothing.
        String terminationData = collectTerminationFiles();
        Object[] nativeErrors = collectNativeErrors();

        if (terminationData != null) {
            errorReportContent.append(terminationData);
            terminationPart.append(terminationData);
        }

        if (nativeErrors != null) {
            // Index 0 holds the combined crash log text and index 1 the File array, as
            // collectNativeErrors builds them.
            errorReportContent.append(nativeErrors[0].toString());
            File[] nativeFiles = (File[]) nativeErrors[1];
            // Content of all files in dir
            nativePart.append("NativeErrors files:");
            nativePart.append("\n");
            for (File f : nativeFiles) {
                nativePart.append(f.getName());
                nativePart.append("\n");
            }
            nativePart.append("NativeErrors content:\n");
            nativePart.append(nativeErrors[0].toString());
        }

        // Each part gets 4000 characters, or 2000 when both parts are present. E.g. a
        // 5000-character termination part on its own is cut to 4000 and followed by the dotted
        // marker, while a 1500-character part is appended whole.
        int limitLen = 4000;
        if (terminationData != null && nativeErrors != null)
            limitLen = 2000;

        // The sent message is framed as exception text; the full untrimmed content goes only to
        // the local log.
        errorLogBuilder.append("velox.errors.SpecialErrorReporterException: ");
        if (terminationPart.length() >= limitLen) {
            errorLogBuilder.append(terminationPart.substring(0, limitLen));
            errorLogBuilder.append("\n.............................\n");
        } else {
            errorLogBuilder.append(terminationPart);
        }

        if (nativePart.length() >= limitLen) {
            errorLogBuilder.append(nativePart.substring(0, limitLen));
            errorLogBuilder.append("\n.............................\n");
        } else {
            errorLogBuilder.append(nativePart);
        }

        String errorLog = errorReportContent.toString();
        // Escaping happens after trimming, so the escaped message can run past the limits above.
        String errorMsg = StringEscapeUtils.escapeXml11(errorLogBuilder.toString());
        // Nothing is logged or sent when neither collector returned data, including when settings
        // suppressed both.
        if (!errorLog.equals("")) {
            Log.error(errorLog);
            logPreviousLog();
            try {
            	// The report is sent only when VersionInfo.version is set; a send failure is
            	// logged and the method still returns true.
            	if(VersionInfo.version != null)
            		CrashReporter.sendErrorReport(errorMsg, "", false);
            } catch (Exception e) {
                Log.error("Error while collecting stability data", e);
            }
            return true;
        }
        return false;
    }

    /**
     * Copies the previous run's common log into the current log next to the error report, so the
     * report has the earlier run's context.
     */
    private static void logPreviousLog() {
        // writes the content of the preceding log file into the current log
        File logDir = new File(AppPaths.getDataDir(), "Logs");
        // Sorted by name, which starts with the run's UTC start time, the second-to-last matching
        // file is the previous run's log.
        File[] files = logDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return name.startsWith("log_") && name.endsWith("-common.txt");
            }
        });
        // With fewer than two matching files there is no earlier run's log and nothing is copied;
        // e.g. with three files sorted by name, files[1] is read.
        if (files.length > 1) {
            Arrays.sort(files, Comparator.comparing(File::getName));
            File previousLog = files[files.length - 2];
            if (previousLog != null) {
                try {
                    Log.error("PreviousLog start");
                    long previousLogLength = previousLog.length();
                    //limiting file size to 30 MB
                    if (previousLogLength > 30 * 1024 * 1024) {
                        Log.error("Previous Log File is too large. Path = " + previousLog.getAbsolutePath() + " | size = " + previousLogLength);
                    } else {
                        // Read with the platform default charset, while termination files are
                        // decoded as UTF-8.
                        Log.error(new String(Files.readAllBytes(previousLog.toPath())));
                    }
                    Log.error("PreviousLog fin");
                } catch (IOException e) {
                    throw new RuntimeException("Should not happen", e);
                }
            }
        }
    }

    /**
     * Builds one text from every termination log whose lock is not held, each escaped for XML 1.0
     * and prefixed with its number and original length. The files are deleted even when the
     * ignore-process-termination setting suppresses the result, so they are not reported again at
     * the next start.
     */
    private static String collectTerminationFiles() {
        File terminationFiles = new File(threadsPath).getAbsoluteFile();
        if (!terminationFiles.exists() || terminationFiles.listFiles().length <= 0)
            return null;

        try {
            Map<String, List<String>> keyFiles = groupTerminationFiles();

            List<String> unlockedTerminationFiles = keyFiles.get(TERMINATION_FILE_KEY);
            // Every log still belongs to a running process, so nothing is reported and nothing is
            // deleted.
            if (unlockedTerminationFiles.isEmpty())
                return null;

            StringBuilder errorLogBuilder = new StringBuilder();
            errorLogBuilder.append("num of unlockedTerminationFiles = " + unlockedTerminationFiles.size());
            errorLogBuilder.append('\n');
            int fileCount = 0;
            for (String unlockedTerminationFile : unlockedTerminationFiles) {
                File file = new File(unlockedTerminationFile).getAbsoluteFile();
                if (file.exists()) {
                    errorLogBuilder.append("termination file number " + fileCount);
                    errorLogBuilder.append('\n');
                    String data = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                    errorLogBuilder.append("original size: ").append(data.length()).append("\n");
                    String escaped = StringEscapeUtils.escapeXml10(data);
                    // An empty file is written as the word empty instead of a blank line.
                    errorLogBuilder.append(StringUtils.isEmpty(data) ? "empty" : escaped);
                    errorLogBuilder.append('\n');
                } else {
                    errorLogBuilder.append("File " + unlockedTerminationFile + "( " + fileCount + ") doesn't exist");
                }
                fileCount++;
            }

            String result = errorLogBuilder.toString();

            // Deletes only the collected paths, the unlocked logs and the lock files that were not
            // held; files of running processes remain.
            deleteFiles(keyFiles);
            if (isNotIgnored("ignore-process-termination")) {
                return result;
            }
        } catch (IOException e) {
            throw new RuntimeException("Should not happen", e);
        }

        return null;
    }

    private static void deleteFiles(Map<String, List<String>> keyFiles) {
        for (Map.Entry<String, List<String>> keyFile : keyFiles.entrySet()) {
            for (String filePath : keyFile.getValue()) {
                File file = new File(filePath).getAbsoluteFile();
                file.delete();
            }
        }
    }

    /**
     * Keys of the map that groupTerminationFiles returns.
     */
    private static final String TERMINATION_FILE_KEY = "TERMINATION_FILE_KEY";
    private static final String LOCK_FILE_KEY = "LOCK_FILE_KEY";

    /**
     * Go through all files in threads dir, find all pairs of termination, lock files
     * and if their lock is not held, collect info about them
     *
     * @return map of paths of all unlocked termination files and of all lock files that are not held
     */
    private static Map<String, List<String>> groupTerminationFiles() {
        Map<String, List<String>> result = new TreeMap<>();

        List<String> terminationsList = new ArrayList<>();
        List<String> fileLocksList = new ArrayList<>();

        // Sorts the threads folder into lock files and log files by extension; other files are
        // ignored.
        File[] filesInThreadDir = new File(threadsPath).getAbsoluteFile().listFiles();
        for (File file : filesInThreadDir) {
            if (file.getName().endsWith(".lock")) {
                fileLocksList.add(file.getAbsolutePath());
            } else if (file.getName().endsWith(".log")) {
                terminationsList.add(file.getAbsolutePath());
            }
        }

        List<String> fileLockListToDelete = new ArrayList<>();
        // A held lock marks a process still running: its path is set aside and later removed from
        // the lock list, and its log is removed from the termination list, so neither is reported
        // nor deleted.
        for (String filePath : fileLocksList) {
            File terminationLockFile = new File(filePath).getAbsoluteFile();
            if (isLockHeld(terminationLockFile)) {
                fileLockListToDelete.add(filePath);
                terminationsList.remove(toLogPath(filePath));
            }
        }

        fileLocksList.removeAll(fileLockListToDelete);

        result.put(TERMINATION_FILE_KEY, terminationsList);
        result.put(LOCK_FILE_KEY, fileLocksList);

        return result;
    }

    /**
     * Replaces every .lock occurrence in the path, not only the extension.
     */
    private static String toLogPath(String path) {
        return path.replace(".lock", ".log");
    }

    /**
     * Tests by trying to take the lock and releasing it at once. A missing file counts as not
     * held. A null lock counts as held, whether tryLock returned null, this JVM already holds it
     * and OverlappingFileLockException was thrown, or an IOException occurred.
     */
    private static boolean isLockHeld(File file)
    {
        boolean result = false;

        if (!file.exists())
            return false;

        FileLock lock = null;
        RandomAccessFile randomAccessFile = null;
        try
        {
            randomAccessFile = new RandomAccessFile(file,"rw");
            lock = randomAccessFile.getChannel().tryLock();
        } catch (OverlappingFileLockException | IOException ignored) { }

        try
        {
            if (lock != null && lock.isValid())
            {
                lock.release();
            }
            if (randomAccessFile != null)
                randomAccessFile.close();
        } catch (IOException e)
        {
            throw new RuntimeException("Should not happen", e);
        }

        if (lock == null)
        {
            result = true;
        }

        return result;
    }

    /**
     * Collect all files with errors in process working dir
     * @return Object[] : first (0) element is string with file content
     * second (1) is array of Files in error dir
     */
    private static Object[] collectNativeErrors() {
        // The JVM's working directory is searched, not the data folder; names containing
        // hs_err_pid match the JVM's fatal error logs.
        File workingDir = new File("").getAbsoluteFile();
        File[] errorReports = workingDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.contains("hs_err_pid");
            }
        });
        if (errorReports == null || errorReports.length == 0)
            return null;

        StringBuilder errorLog = new StringBuilder();
        errorLog.append('\n');
        errorLog.append("NativeErrors");
        // Each file is framed with start and end markers and its modification time in epoch
        // milliseconds, then moved into the native folder, replacing any file of the same name, so
        // it is reported only once. A read or move failure ends reporting with a RuntimeException.
        for (File errorFile : errorReports) {
            try {
                errorLog.append('\n');
                errorLog.append("file ");
                errorLog.append(errorFile.getName());
                errorLog.append(" start ");
                errorLog.append('\n');

                errorLog.append("lastModified ");
                errorLog.append(errorFile.lastModified());
                errorLog.append('\n');

                long fileSize = errorFile.length();
                // Logs over 30 MB are named by path and size instead of being read into memory.
                if (fileSize > 30 * 1024 * 1024) {
                    errorLog.append("Previous Native Log File is too large. Path = " + errorFile.getAbsolutePath() + " | size = " + fileSize);
                } else {
                    errorLog.append(new String(Files.readAllBytes(errorFile.toPath())));
                }

                errorLog.append('\n');

                errorLog.append("file ");
                errorLog.append(errorFile.getName());
                errorLog.append(" end ");
                errorLog.append('\n');

                // Move errFile in native directory
                Files.move(errorFile.toPath(), new File(nativePath + "/" + errorFile.getName()).getAbsoluteFile().toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new RuntimeException("Should not happen", e);
            }
        }

        // Files have already been moved even when the ignore-native-crash-report setting
        // suppresses the result.
        if (isNotIgnored("ignore-native-crash-report"))
            return new Object[] {errorLog.toString(), errorReports};
        else
            return null;
    }

    /**
     * Only the exact value 1 suppresses reporting; a missing setting or any other value leaves it
     * on.
     */
    private static boolean isNotIgnored(String blockStatusJvmSetting) {
        String ignoreNativeCrashSettingVal = SettingsStore.getSetting(blockStatusJvmSetting);
        return !(ignoreNativeCrashSettingVal != null && ignoreNativeCrashSettingVal.equals("1"));
    }

    /**
     * Each folder is made with mkdir, which creates no parents, so Error Reports must come before
     * its threads and native subfolders.
     */
    private static void ensureDirectories() {
        File terminationFiles = new File(threadsPath).getAbsoluteFile();
        File nativeDir = new File(nativePath).getAbsoluteFile();

        if (!errorReportsDir.exists()) {
            errorReportsDir.mkdir();
        }

        if (!terminationFiles.exists()) {
            terminationFiles.mkdir();
        }

        if (!nativeDir.exists()) {
            nativeDir.mkdir();
        }
    }

}
