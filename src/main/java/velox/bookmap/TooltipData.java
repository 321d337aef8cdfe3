/*
 * Pairs tooltip lines with a priority number. The single-line constructor builds its own list, but
 * the list constructor keeps the caller's list, so later changes to that list show through
 * getLines.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

public class TooltipData {
    private final int priority;
    private final List<String> lines;

    public TooltipData(int priority, String line) {
        this.priority = priority;
        this.lines = new ArrayList<>();
        lines.add(line);
    }

    public TooltipData(int priority, List<String> lines) {
        this.priority = priority;
        this.lines = lines;
    }

    public int getPriority() {
        return priority;
    }

    public List<String> getLines() {
        return lines;
    }
}
