package velox.bookmap;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The trading label is added only when BuildFlags.hideTradingStatus is false, but its font is
 * still set.
 */
class StatusBar extends JPanel {
	JLabel dataLabel;
	JLabel tradingLabel;

	StatusBar() {
		super();

		dataLabel = new JLabel("Data: Replayed");
		tradingLabel = new JLabel("Trading: Simulated  ");

		setLayout(new BorderLayout(10, 0));
		add(dataLabel, BorderLayout.WEST);
		if (!BuildFlags.hideTradingStatus) {
			add(tradingLabel, BorderLayout.EAST);
		}

		dataLabel.setFont(dataLabel.getFont().deriveFont(12f));
		tradingLabel.setFont(tradingLabel.getFont().deriveFont(12f));
	}
}
