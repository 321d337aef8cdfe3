/*
 * Formats each log call into one line with a UTC timestamp, level, optional tag, message and stack
 * trace. The line is echoed to stdout or stderr, handed to the registered sinks and appended to
 * either the common or the trading log file. ForwardingLogListener is the entry from Log into the
 * single shared LogWriter. Files are written only after openLogFiles, which setLevel also runs,
 * has created both writers; before that, and after the byte budget runs out, lines still reach the
 * console. After enableUiForwarding, non-trading lines are also recorded as diagnostic events.
 */
package velox.bookmap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.common.Utils;

public class AppLogger {
  public static class ForwardingLogListener implements Log.LogListener {
    @Override
    public void log(Log.LogLevel level, String tag, String msg, Throwable t) {
      logWriter.write(level, tag, msg, t);
    }
  }

  private static boolean fileLoggingEnabled = false;
  private static LogWriter logWriter = new LogWriter();
  private static BufferedWriter commonWriter;

  private static BufferedWriter tradingWriter;
  private static final SimpleDateFormat lineDateFormat = new SimpleDateFormat(
      "yyyyMMdd HH:mm:ss.SSS(zzz)");
  private static String commonFilePath;
  private static String tradingFilePath;

  private static ArrayList<LogLineListener> sinks = new ArrayList<>();
  private static boolean forwardToUi = false;
  private static boolean countBytes = false;

  /**
   * This is a character budget for lines passed on to sinks, files and diagnostics, and it shrinks
   * only after enableByteCounting.
   */
  private static int logBytesRemaining = 2097152;

  static {
    lineDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  public static interface LogLineListener {
    public void onLogLine(String line);
  }

  public static void addSink(LogLineListener sink) {
    sinks.add(sink);
    Log.info("LOG", "Working directory: " + AppPaths.workingDirectory);
    Log.info("LOG", "Log Level: " + Log.getLogLevel());
    // Before openLogFiles the paths are null, so new File(null) throws NullPointerException and
    // only "path problem" is logged.
    try {
      Log.info("LOG", "common filename: "
          + new File(commonFilePath).getAbsolutePath());
      Log.info("LOG", "trading filename: "
          + new File(tradingFilePath).getAbsolutePath());
    } catch (Exception e) {
      Log.debug("path problem");
    }

    Log.info("VERSION", VersionInfo.version);
  }

  public static void setLevel(Log.LogLevel level) {
    Log.setLogLevel(level);
    openLogFiles();
  }

  public static String currentTimestamp() {
    return formatUtcTime(NanoClock.currentTimeNanos());
  }

  private static String formatTime(long nanos, String zone) {
    // A new format is built per call, so concurrent callers share no formatter; the same
    // yyyyMMdd_HHmmss_SSS pattern names the log files.
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
    format.setTimeZone(TimeZone.getTimeZone(zone));
    return format.format(new Date(TimeUnit.NANOSECONDS.toMillis(nanos)));
  }

  /* Has millis */
  public static String formatUtcTime(long nanos) {
    return formatTime(nanos, "UTC");
  }

  public static void openLogFiles() {
    File logDir = new File(AppPaths.getBaseDirectory(), "Logs");
    // Each path calls currentTimestamp on its own, so the two names can differ in their
    // milliseconds part.
    commonFilePath = new File(logDir, "log_" + currentTimestamp() + "-common.txt")
        .getAbsolutePath();
    tradingFilePath = new File(logDir, "log_" + currentTimestamp() + "-trading.txt")
        .getAbsolutePath();
    try {
      // The old writers are closed first. closeLogFiles clears fileLoggingEnabled before closing,
      // so writeLine stops using them.
      closeLogFiles();
      File writeFile = new File(commonFilePath);
      if (!writeFile.getParentFile().isDirectory()) {
        writeFile.getParentFile().mkdirs();
      }
      commonWriter = new BufferedWriter(new FileWriter(writeFile));
      writeFile = new File(tradingFilePath);
      if (!writeFile.getParentFile().isDirectory()) {
        writeFile.getParentFile().mkdirs();
      }
      tradingWriter = new BufferedWriter(new FileWriter(writeFile));
      fileLoggingEnabled = true;
    } catch (Exception e) {
      // Any failure, such as a directory that cannot be created or written, is rethrown unchecked
      // with both paths in the message.
      throw new RuntimeException("Cannot initialize log files " + commonFilePath + " "
          + tradingFilePath, e);
    }
  }

  public static void closeLogFiles() throws Exception {
    fileLoggingEnabled = false;
    if (commonWriter != null) {
      commonWriter.close();
    }
    if (tradingWriter != null) {
      tradingWriter.close();
    }
  }

  static class LogWriter {
    public void write(Log.LogLevel level, final String tag, String line, Throwable error) {
      write(level, tag, line, error, forwardToUi);
    }

    public void write(Log.LogLevel level, final String tag, String line, Throwable error,
                      boolean sendToDiag) {
      StringBuilder text = new StringBuilder(256);
      // SimpleDateFormat keeps mutable state and is not thread-safe, so the shared line formatter
      // is used under its own lock.
      synchronized (lineDateFormat) {
        text.append(lineDateFormat.format(new Date(NanoClock.currentTimeNanos() / 1000000)));
      }
      text.append(" ");
      text.append(level);
      text.append(": ");
      if (tag != null) {
        text.append('[').append(tag).append("] ");
      }
      text.append(line);
      if (error != null) {
        StringWriter stackWriter = new StringWriter(256);
        error.printStackTrace(new PrintWriter(stackWriter));
        text.append('\n').append(stackWriter.toString().trim());
      }
      text.append('\n');
      line = text.toString();
      // Lines with a Throwable go to stderr and all others to stdout, even after the budget is
      // spent.
      if (error == null) {
        System.out.print(line);
      } else {
        System.err.print(line);
      }
      // The budget is checked before it is reduced, so the last line can overshoot: with 10 left,
      // a 50-char line is still written and leaves -40, and nothing more is passed on after that.
      if (logBytesRemaining > 0) {
        if (countBytes) {
          logBytesRemaining -= line.length();
        }
        writeLine(line, level == Log.LogLevel.TRADING);
        // Trading lines are kept out of diagnostics but still reach the sinks and the trading
        // file.
        if (sendToDiag && level != Log.LogLevel.TRADING) {
          sendLogEvent(level.toString(), line);
        }
      }
    }

    private void sendLogEvent(final String level, final String line) {
      DiagnosticsLogs.recordEvent(new StatisticEvent() {
        @Override
        public String getType() {
          return "LOG";
        }

        @Override
        public String getEvent() {
          return line;
        }

        @Override
        public String getEventSource() {
          return null;
        }

        @Override
        public String getExtraData() {
          return level;
        }
      });
    }

    /**
     * Every sink sees every line, trading ones included. The file is flushed after each line so
     * its content is current when read, and an IOException is printed rather than rethrown.
     */
    protected void writeLine(String line, boolean fileWriter) {
      for (LogLineListener sink : sinks) {
        sink.onLogLine(line);
      }
      BufferedWriter writeFile = fileWriter ? tradingWriter : commonWriter;
      if (writeFile != null && fileLoggingEnabled) {
        try {
          writeFile.append(line);
          writeFile.flush();
        } catch (IOException e) {
          e.printStackTrace(System.err);
        }
      }
    }
  }

  public static void enableUiForwarding() {
    forwardToUi = true;
  }

  public static void enableByteCounting() {
    countBytes = true;
  }

  public static void logInfo(String line) {
    if (Log.getLogLevel().allows(Log.LogLevel.INFO)) {
      // This passes sendToDiag as false, so these lines never become diagnostic events, whatever
      // forwardToUi is.
      logWriter.write(Log.LogLevel.INFO, null, line, null, false);
    }
  }

  public static String readLogContent() {
    String logContent;
    try {
      // Reads the whole common file as UTF-8 and returns null on any failure, including before a
      // file has been opened.
      logContent = Utils.readText(new File(commonFilePath),
                            Charset.forName("UTF-8"));
    } catch (Exception e) {
      Log.error("Can't get log file content");
      logContent = null;
    }
    return logContent;
  }
}
