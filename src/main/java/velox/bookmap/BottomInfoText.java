/*
 * Builds the text shown at the bottom of the chart for one moment: a timestamp header, then for
 * chart snapshots a summary and comments, then any extra lines. Both constructors call initHeader
 * first, which resets the buffer content and the lines list, and both end by copying the buffer
 * into text, which toString returns.
 */
package velox.bookmap;

import java.awt.Point;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import velox.opengl.painter.layers.TimeAxisLayer;

public class BottomInfoText {
    public String dateZone;
    public String time;
    public String summary;
    public List<String> lines;
    public String[] notes;
    public String text;
    public Point position;

    private StringBuilder sb = new StringBuilder();

    /**
     * Plain form: header plus the extra lines only, so summary stays empty and notes stays null.
     */
    public BottomInfoText(InfoPanel.TimeInfo time, List<String> additionalInfo) {
        initHeader(time, additionalInfo);
        appendLines(additionalInfo, lines, sb);

        text = sb.toString();
    }

    private void initHeader(InfoPanel.TimeInfo time, List<String> additionalInfo) {
        // The quoted '%s' passes through date formatting as a literal placeholder right after the
        // milliseconds; String.format below fills it with sub-millisecond digits or with nothing.
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS'%s' zzz", Locale.ENGLISH);
        format.setTimeZone(time.zone);
        // startTime is taken as nanoseconds; dividing by 1_000_000 gives the epoch milliseconds
        // the formatter expects.
        String formattedTimestamp = format.format(time.startTime / 1_000_000);

        // sub-millisecond digits are shown only at fine time resolution
        String nanosData = "";
        if (time.endTime <= TimeAxisLayer.millisecondsResolution) {
            // Example: a startTime ending in 456789 gives 456789 / 1000 = 456 and 456789 % 1000 =
            // 789, so ".456.789" follows the milliseconds.
            nanosData = String.format(".%03d.%03d", (time.startTime % 1_000_000) / 1_000, time.startTime % 1_000);
        }

        String completeTimestamp = String.format(formattedTimestamp, nanosData);

        sb.append(completeTimestamp);
        // The indices below take part 0 as the date, part 1 as the time with all its fractions and
        // part 2 as the zone.
        String[] timeParts = completeTimestamp.split(" ");
        dateZone = timeParts[0] + " " + timeParts[2];
        this.time = timeParts[1];
        summary = "";
        lines = new ArrayList<String>();
    }

    public BottomInfoText(InfoPanel.TimeInfo info, double sizeMultiplier, List<String> additionalInfo) {
        initHeader(info, additionalInfo);

        // Only chart snapshots are handled; any other TimeInfo throws, after the header has
        // already been built.
        if (info instanceof BookMapChart.ChartSnapshot) {
            BookMapChart.ChartSnapshot time = (BookMapChart.ChartSnapshot) info;

            StringBuilder sbCenter = new StringBuilder();
            String summary = TimerFactory.formatNumber(time.size / sizeMultiplier);

            sbCenter.append(time.label).append(" ").append(time.approximate ? "~" : "").append(summary)
                    .append(" at ").append(time.price);

            sb.append("     ").append(sbCenter);

            // The volume line appears only when volume is non-zero and no extra lines were passed
            // in, so it never mixes with additionalInfo.
            if (time.volume != 0 && (additionalInfo == null || additionalInfo.isEmpty())) {
                String volume = TimerFactory.formatNumber(time.volume / sizeMultiplier);
                appendLine("Volume: " + volume + " at " + time.volumePrice,
                        lines, sb
                );
            }

            if (time.comments != null && time.comments.length != 0) {
                // Every entry adds five spaces, even a null or empty one; only non-empty entries
                // add their text and two trailing spaces.
                for (String comment : time.comments) {
                    sb.append("     ");
                    if (comment != null && !comment.isEmpty()) {
                        sb.append(comment).append("  ");
                    }
                }
            }

            appendLines(additionalInfo, lines, sb);

            this.summary = sbCenter.toString();
            notes = time.comments;
            text = sb.toString();
        } else {
            throw new IllegalStateException("Unknown bottom info type: " + info.getClass());
        }
    }

    private static void appendLines(List<String> additionalInfo, List<String> lines, StringBuilder sb) {
        if (additionalInfo != null) {
            for (String line : additionalInfo) {
                appendLine(line, lines, sb);
            }
        }
    }

    /**
     * Keeps the list and the flattened buffer in step: each line is stored and also appended after
     * two spaces.
     */
    private static void appendLine(String line, List<String> lines, StringBuilder sb) {
        lines.add(line);
        sb.append("  ").append(line);
    }

    public BottomInfoText setPosition(int x, int y) {
        position = new Point(x, y);
        return this;
    }


    @Override
    public String toString() {
        return text;
    }
}
