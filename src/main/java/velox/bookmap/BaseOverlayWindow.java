/*
 * Holds the text lines and anchor point for an undecorated overlay window. Subclasses fill these
 * fields with setData from a BottomInfoText, or clear them with reset, and then paint the lines
 * and place the window through showAt.
 */
package velox.bookmap;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JWindow;

public abstract class BaseOverlayWindow extends JWindow {
    protected JPanel content;
    protected List<String> lines;
    protected boolean hasContent;
    protected Point anchor;

    public abstract void show(BottomInfoText fh);

    protected void reset() {
        lines = null;
        hasContent = false;
        anchor = null;
    }

    /**
     * Rebuilds the list from scratch in a fixed order: date zone, time, summary, the extra lines,
     * then notes. Empty strings and empty lists are skipped and notes may be null, but the other
     * fields are read without a null check.
     */
    protected void setData(BottomInfoText fh) {
        lines = new ArrayList<>();
        if (!fh.dateZone.isEmpty()) {
            lines.add(fh.dateZone);
        }
        if (!fh.time.isEmpty()) {
            lines.add(fh.time);
        }
        if (!fh.summary.isEmpty()) {
            lines.add(fh.summary);
        }
        if (!fh.lines.isEmpty()) {
            lines.addAll(fh.lines);
        }
        if (fh.notes != null) {
            for (String note : fh.notes) {
                lines.add(note);
            }
        }
        hasContent = true;
        anchor = fh.position;
    }

    public abstract void showAt(Point position);

    @Override
    public int getHeight() {
        // Once a content panel exists, its height is reported instead of the frame's, so placing
        // the window above an anchor uses the drawn content's size.
        return content == null ? super.getHeight() : content.getHeight();
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
    }

}
