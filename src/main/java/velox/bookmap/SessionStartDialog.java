/*
 * Dialog with one time spinner for the chart's session start. Hiding it through setVisible(false),
 * which the Apply button does, writes the time into the session-start settings, every column's
 * reset settings and the VWAP study settings. It then saves the chart settings, runs onApply and
 * refreshes the chart.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import velox.config.beans.ChartSettings;
import velox.config.beans.ColumnSettings;
import velox.config.beans.SessionStartSettings;

public class SessionStartDialog extends BaseDialog {
	
	private SessionStartSettings sessionStartSettings;
	private JSpinner.DateEditor timeEditor;
	private SpinnerDateModel dateModel;
	private ChartSettings chartSettings;
	private BookMapChart chartWindow;
	private Runnable onApply;
	
	public SessionStartDialog(Frame owner, boolean modal, BookMapChart chartWindow, Runnable onApply) {
		super(owner, modal);	
		this.chartWindow = chartWindow;
		this.onApply = onApply;
		chartSettings = chartWindow.getSettings();
		sessionStartSettings = chartSettings.getSessionStartSettings();		
		setTitle("Session start settings");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		buildUi();
	}

	private void buildUi() {
		JPanel mainPanel = new JPanel(new GridBagLayout());
		JButton applyButton = new JButton("Apply");
		applyButton.addActionListener(e -> {
			// Hiding is what saves: the overridden setVisible performs the write-back.
			setVisible(false);  // Save session start also.
		});
		
		// Starts from the stored time shifted by toDisplayMillis, with no lower or upper limit;
		// arrow clicks step one second.
		dateModel = new SpinnerDateModel(new Date(TimeZoneUtils.toDisplayMillis(sessionStartSettings.getSessionStartTimeMillis())), null, null, Calendar.SECOND);
		JSpinner timeSpinner = new JSpinner(dateModel);
		timeEditor = new JSpinner.DateEditor(timeSpinner, "HH:mm:ss (zzz)");
		// Detaches the editor from its text field's property changes, so field value changes are
		// not forwarded to the spinner by the editor.
		timeEditor.getTextField().removePropertyChangeListener(timeEditor);
		// Formats with the application's time zone rather than the JVM default, matching the shift
		// applied to the start value.
		timeEditor.getFormat().setTimeZone(TimeZoneUtils.getTimeZone());
		timeSpinner.setEditor(timeEditor);
		
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(30, 30, 30, 30);
		mainPanel.add(timeSpinner, c);
		c.gridy++;
		mainPanel.add(applyButton, c);
		add(mainPanel);
		pack();
	}
	
	@Override
	public void setVisible(boolean visible) {
		if (!visible) {
			// The spinner date is taken in milliseconds and stored as nanoseconds. For example,
			// 1,000 ms becomes 1,000,000,000 ns.
			long sessionStartTime = TimeUnit.MILLISECONDS.toNanos(dateModel.getDate().getTime());
			sessionStartSettings.setSessionStartTime(sessionStartTime);		
			for (ColumnSettings columnSettings : chartSettings.getColumns()) {
				// Each column's previous session start is removed before the new one is set.
				columnSettings.getColumnResetSettings().removeSessionStart();
				columnSettings.getColumnResetSettings().setSessionStart(sessionStartTime);
			}
			chartSettings.getStudies().getVwapSettings().setSessionStartTime(sessionStartTime);
			SettingsManager.getInstance().saveChartSettings(chartSettings);
			onApply.run();
			chartWindow.requestUpdate();
			chartWindow.refresh();
		}
		// Reached for both values; setVisible(true) just shows the dialog without saving.
		super.setVisible(visible);
	}

}
