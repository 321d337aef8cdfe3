package velox.gui.laf.newbookmap.uicomponents;

import javax.swing.JComponent;

import velox.bookmap.DiagnosticsLogs;

public interface StatisticGatherer {
    /**
     * Registers the component with the diagnostics log only when logging is enabled.
     */
    public static void gather(JComponent c) {
	if (DiagnosticsLogs.isEnabled()) {
	    DiagnosticsLogs.registerComponent(c);
	}
    }
}
