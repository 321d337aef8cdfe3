/*
 * Time helpers compute UTC midnight and the next run time of restart tasks. Layout helpers
 * estimate a panel's height recursively from its visible children and set focusability down a
 * component tree.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.Border;

import velox.config.beans.RestartSettings;
import velox.config.beans.RestartTaskSettings;

public class RestartUtils {

	/**
	 * @param time
	 * @return UTC milliseconds from midnight
	 */
	public static long getTimeOfDayMillis(Date time) {
		// Example: 13:30 UTC yields 48,600,000 ms.
		return time.getTime() - getUtcMidnightMillis(time);
	}

	/**
	 * @param date
	 * @return UTC midnight of the date in milliseconds
	 */
	public static long getUtcMidnightMillis(Date date) {
		long today = date.getTime();

		// The calendar uses UTC, so the result does not depend on the default time zone.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTimeInMillis();
	}

	/**
	 * @param millis
	 * @return UTC midnight DT
	 */
	public static long getUtcMidnightFromMillis(long millis) {
		return getUtcMidnightMillis(new Date(millis));
	}
	public static long getDayLengthMillis() {
		return TimeUnit.DAYS.toMillis(1);
	}
	public static long getSecondLengthMillis() {
		return TimeUnit.SECONDS.toMillis(1);
	}

	/**
	 * The result is today's UTC run time and may already be past; scheduleRestart then adds one
	 * day.
	 */
	public static long getNextRunMillis(RestartSettings rs, RestartTaskSettings task, long now) {
		// round time to day, then add time to midnight
		return getUtcMidnightFromMillis(now) + task.getTime();
	}

	// sums heights of visible children for column layouts, takes the maximum for row layouts
	public static int computePreferredHeight(Container topPanel) {
		int combinedHeight = 0;
		boolean isColumn = false;
		int verticalGap = 0;
		int topPad = 0;

		// Border insets of a JPanel add to the height; other containers add none.
		if (topPanel instanceof JPanel) {
			Border border = ((JPanel) topPanel).getBorder();

			if (border != null) {
				Insets borderInsets = border.getBorderInsets(topPanel);

				if (borderInsets != null) {
					topPad += borderInsets.top + borderInsets.bottom;
				}
			}
		}

		LayoutManager layout = topPanel.getLayout();

		if (layout != null && layout instanceof BoxLayout) {
			BoxLayout bl = (BoxLayout) layout;

			int axis = bl.getAxis();

			// Only a vertical BoxLayout stacks its children; a horizontal one, like any other
			// layout, takes the tallest child.
			if (axis == BoxLayout.PAGE_AXIS || axis == BoxLayout.Y_AXIS) {
				isColumn = true;
			}
		}

		// instanceof is false for null, so the cast below only runs for an actual GridLayout.
		if (layout != null & layout instanceof GridLayout) {
			GridLayout gl = (GridLayout) layout;

			// A single-row grid counts as a row and a single-column grid as a column; any other
			// grid logs and returns a fixed 500.
			if (gl.getRows() == 1) { // row
				isColumn = false;
			} else if (gl.getColumns() == 1) { // column
				isColumn = true;
			} else {
				System.err.println("Layout failed");

				return 500;
			}

			// Zero rows means rows follow the component count; gaps fall between rows, so 3 rows
			// with vgap 5 add 10.
			int rows = gl.getRows() > 0 ? gl.getRows() : topPanel.getComponentCount();
			verticalGap = Math.max(0, rows - 1) * gl.getVgap();
		}

		for (Component c : topPanel.getComponents()) {
			if (!c.isVisible()) {
				continue;
			}

			int h = -1;

			// Nested JPanels recurse, which also fixes their own maximum height.
			if (c instanceof JPanel) {
				h = computePreferredHeight((Container) c);
			} else {
				h = (int) c.getPreferredSize().getHeight();
			}

			if (isColumn) {
				combinedHeight += h;
			} else {
				combinedHeight = Math.max(combinedHeight, h);
			}
		}

		int totalHeight = combinedHeight + verticalGap + topPad;

		// Side effect: the maximum height is set to the computed value, keeping the maximum width.
		topPanel.setMaximumSize(new Dimension(topPanel.getMaximumSize().width, totalHeight));

		return totalHeight;
	}

	/**
	 * Containers are made non-focusable while descending depth first; the first JSpinner met in a
	 * container is made focusable and the rest of that container's children are skipped, while the
	 * parent level carries on.
	 */
	public static void updateFocusability(Container container) {
		for (Component i : container.getComponents()) {
			if (i instanceof JSpinner) {
				i.setFocusable(true);

				return;
			} else if (i instanceof Container) {
				i.setFocusable(false);

				updateFocusability((Container) i);
			}
		}
	}

}
