/*
 * Read-only text area that mirrors application log lines and keeps about the last 1000. Lines from
 * any thread are split on a shared single-thread executor into a bounded queue, and at most one
 * flush to the EDT is pending at a time, scheduled about 100 ms after the first queued line. A
 * flush drains the queue, appends the text and trims the oldest lines.
 */
package velox.bookmap;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import velox.common.Utils;

class LogTextArea extends JTextArea implements AppLogger.LogLineListener {
    /**
     * Static and single-threaded, so lines from every instance are queued in arrival order.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();
    private AtomicBoolean flushScheduled = new AtomicBoolean();
    private ArrayDeque<String> pendingLines = new ArrayDeque<>(1001);

    LogTextArea() {
        super(10, 50);
        setEditable(false);
        AppLogger.addSink(this);
    }

    @Override
    public void onLogLine(String line) {
        executor.execute(() -> {
            String[] lines = line.split("\n");
            for (String utilizedLine : lines) {
                enqueue(utilizedLine);
            }
        });
    }

    private void enqueue(String line) {
        synchronized (pendingLines) {
            pendingLines.add(line);
            // The queue holds at most 1000 lines; the oldest is dropped first.
            if (pendingLines.size() > 1000) {
                pendingLines.pollFirst();
            }
        }

        // Only the first line after a flush schedules the next one; later lines ride on it.
        if (!flushScheduled.getAndSet(true)) {
            try {
                Utils.runOnEdtDelayed(this::flushToArea, 100L);
            } catch (RejectedExecutionException e) {
                // If the delayed run is rejected, the flush is posted to the EDT without delay.
                SwingUtilities.invokeLater(this::flushToArea);
            }
        }
    }

    private void flushToArea() {
        Utils.checkEdt();
        // Cleared before draining, so a line queued during the drain schedules a new flush instead
        // of waiting.
        flushScheduled.set(false);
        StringBuilder sb = new StringBuilder();
        synchronized (pendingLines) {
            while (!pendingLines.isEmpty()) {
                sb.append(pendingLines.pollFirst()).append("\n");
            }
        }

        append(sb.toString());
        try {
            int totalLines = getLineCount();
            if (totalLines > 1000) {
                replaceRange("", 0, getLineEndOffset(totalLines - 1000 - 1));
            }
        } catch (BadLocationException e) {
            throw new RuntimeException("Should not happen", e);
        }
    }
}
