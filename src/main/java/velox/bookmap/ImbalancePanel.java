/*
 * Shows a book imbalance row and a volume imbalance row, each with a signed percentage label and a
 * two-colour bar, inside one JPanel that getComponent exposes. setImbalances can be called from
 * any thread. It stores the newest values under a lock and queues at most one delayed EDT task,
 * which redraws only the rows whose rounded value changed. Right-clicking a row opens a popup
 * built from the settings navigator. refreshColors re-applies colour-manager colours to both rows.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import velox.common.Utils;

public class ImbalancePanel {

	private final SettingsNavigator context;
	private JComponent panel = new JPanel();
	private ImbalanceRow bookRow;
	private ImbalanceRow volumeRow;
	/**
	 * Guards the pending values, updatePending and the last-applied values, which are shared
	 * between callers of setImbalances and the delayed EDT task.
	 */
	private final Object lock = new Object();
	private boolean updatePending = false;
	private int bookValue;
	/**
	 * Starting at Integer.MIN_VALUE makes the first scheduled update redraw the row, unless the
	 * new value is exactly that sentinel.
	 */
	private int lastBookValue = Integer.MIN_VALUE;
	private int volumeValue;
	private int lastVolumeValue = Integer.MIN_VALUE;
	private ColorManager colors = ColorManager.getInstance();

	class ImbalanceRow extends JComponent {

		private int value = 0;
		private JLabel titleLabel;
		private JLabel valueLabel;
		private ImbalanceBar bar;

		class ImbalanceBar extends JComponent {

			/**
			 * Holds the incoming value shifted by +100, so inputs from -100 to 100 map to 0 to
			 * 200; paint draws the buyers part as level/200 of the width.
			 */
			int level = 0; //0-200

			public void setLevel(int newLevel) {
				level = newLevel + 100;
				repaint();
			}

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(200, 13);
			}

			@Override
			public Dimension getMinimumSize() {
				Dimension minimumSize = getPreferredSize();
				// Minimum width is a third of the preferred 200, which is 66 pixels; the height
				// stays 13.
				minimumSize.width /= 3;
				return minimumSize;
			}

			@Override
			public void paint(Graphics g) {
				super.paint(g);

				Rectangle clip = g.getClipBounds();
				// (100 + 100) / 50 gives 4 cells. On a 200-pixel bar, cellWidth is 50 and dividers
				// fall at x = 50, 101 and 152, because each step adds 1 to skip the line just
				// drawn.
				int numberOfCells = (Math.abs(100) + Math.abs(-100)) / 50; //bar axis
				int cellWidth = clip.width / numberOfCells;

				Graphics2D g2 = (Graphics2D)g;
				//background
				g2.setColor(colors.getColor("Sellers"));
				// The sellers colour fills the whole bar first. The buyers part is then painted
				// from the left: level 138 on width 200 gives barLength 138. A level of 0 or below
				// leaves the bar entirely in the sellers colour.
				g2.fillRect(0, 0, clip.width, clip.height);
				//foreground
				if (level > 0) {
					int barLength = clip.width * level / 200;
					g2.setColor(colors.getColor("Buyers"));
					g2.fillRect(0, 0, barLength, clip.height);
				}

				g2.setStroke(new BasicStroke(1));
				g2.setColor(Color.BLACK);

				int i = cellWidth;
				while (i < clip.width) {
					g2.drawLine(i, 0, i, clip.height);
					i += cellWidth + 1;
				}

				g2.dispose();
			}
		}

		ImbalanceRow(String title) {

			// Title and value labels get a fixed preferred width of 55 so both rows line up. Their
			// minimum width is 55 / 1.5, which the compound assignment truncates to 36.
			titleLabel = new JLabel(title) {

				@Override
				public Dimension getPreferredSize() {
					int prefH = super.getPreferredSize().height;
					return new Dimension(55, prefH);
				}

				@Override
				public Dimension getMinimumSize() {
					Dimension minimumSize = this.getPreferredSize();
					minimumSize.width /= 1.5;
					return minimumSize;
				}
			};

			valueLabel = new JLabel() {

				@Override
				public Dimension getPreferredSize() {
					int prefH = super.getPreferredSize().height;
					return new Dimension(55, prefH);
				}

				@Override
				public Dimension getMinimumSize() {
					Dimension minimumSize = this.getPreferredSize();
					minimumSize.width /= 1.5;
					return minimumSize;
				}
			};

			bar = new ImbalanceBar();
			bar.setBorder(null);

			layoutComponents();
		}

		/**
		 * One grid row holds the title, the value and then the bar. Only the bar takes extra
		 * horizontal space (weightx 1, horizontal fill).
		 */
		private void layoutComponents() {

			this.setLayout(new GridBagLayout());

			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.insets = new Insets(0, 2, 0, 2);
			this.add(this.titleLabel, constraints);

			constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 0;
			constraints.insets = new Insets(0, 2, 0, 2);
			this.add(this.valueLabel, constraints);

			constraints = new GridBagConstraints();
			constraints.gridx = 2;
			constraints.gridy = 0;
			constraints.weightx = 1;
			constraints.insets = new Insets(0, 2, 0, 2);
			constraints.fill = GridBagConstraints.HORIZONTAL;
			this.add(this.bar, constraints);
		}

		void setContent(Color color, String text, int level) {
			// The level is kept so refreshColor can recompute the value colour later without a new
			// update.
			this.value = level;
			this.valueLabel.setForeground(color);
			this.valueLabel.setText(text);
			this.bar.setLevel(level);

		}

		void refreshColor() {
			Color valueColor = getValueColor(this.value);
			this.valueLabel.setForeground(valueColor);
			this.bar.setBackground(colors.getColor("Sellers"));
		}
	}

	public ImbalancePanel(SettingsNavigator context) {
		this.context = context;

		bookRow = new ImbalanceRow("Book:");
		volumeRow = new ImbalanceRow("Volume:");

		this.buildLayout();
		panel.invalidate();

		this.attachPopupMenu(this.bookRow);
		this.attachPopupMenu(this.volumeRow);
	}

	private void attachPopupMenu(ImbalanceRow row) {
		row.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					ImbalancePanel.this.createPopupMenu().show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
	}

	private JPopupMenu createPopupMenu() {
		JPopupMenu popup = new JPopupMenu();
		popup.add(this.context.createSettingsMenuItem("Orderbook Imbalance"));
		popup.add(this.context.createSettingsMenuItem("Volume Imbalance"));
		return popup;
	}

	/**
	 * Values become whole percentages: 0.375 gives 38 and -0.05 gives -5. Calls made during the
	 * 250 ms delay only overwrite the pending values, so the single queued task applies the newest
	 * ones.
	 */
	public void setImbalances(double book, double volume) {
		synchronized (lock) {
			bookValue = (int)Math.round(100 * book);
			volumeValue = (int)Math.round(100 * volume);

			if (!updatePending) {
				Utils.runOnEdtDelayed(() -> {
					synchronized (lock) {
						// A row is touched only when its rounded value differs from the one last
						// applied.
						if (bookValue != lastBookValue) {
							updateRow(bookRow, bookValue);
							lastBookValue = bookValue;
						}
						if (volumeValue != lastVolumeValue) {
							updateRow(volumeRow, volumeValue);
							lastVolumeValue = volumeValue;
						}
						// Cleared inside the same lock, so a call arriving after this point queues
						// a fresh task.
						updatePending = false;
					}
				}, 250);

				updatePending = true;
			}
		}
	}

	private void updateRow(ImbalanceRow row, int value) {
		// The sign is always explicit and the magnitude is padded to two digits: 38 gives "+38%",
		// -5 gives "-05%", 0 gives "+00%" and 150 gives "+150%".
		String label = String.format("%s%02d%%", value >= 0 ? "+" : "-", Math.abs(value));
		Color valueColor = getValueColor(value);
		row.setContent(valueColor, label, value);
	}

	/**
	 * Values of 10 or more use the buyers colour and -10 or less the sellers colour. Anything in
	 * between takes the default foreground of a fresh JLabel.
	 */
	private Color getValueColor(int value) {
		Color colorToUse;
		if (value >= 10) {
			colorToUse = this.colors.getColor("Buyers");
		} else if (value <= -10) {
			colorToUse = this.colors.getColor("Sellers");
		} else {
			colorToUse = new JLabel().getForeground();
		}
		return colorToUse;
	}

	private void buildLayout() {
		// The book row sits in grid row 0 and the volume row in row 1 of a single column, with a
		// 2-pixel empty border above and below.
		this.panel.setLayout(new GridBagLayout());
		this.panel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));

		GridBagConstraints bookConstraints = new GridBagConstraints();
		bookConstraints.gridx = 0;
		bookConstraints.gridy = 0;
		bookConstraints.fill = GridBagConstraints.HORIZONTAL;
		this.panel.add(bookRow, bookConstraints);

		GridBagConstraints volumeConstraints = new GridBagConstraints();
		volumeConstraints.gridx = 0;
		volumeConstraints.gridy = 1;
		this.panel.add(volumeRow, volumeConstraints);
	}

	public void setBookVisible(boolean isVisible) {
		this.bookRow.setVisible(isVisible);
	}

	public void setVolumeVisible(boolean isVisible) {
		this.volumeRow.setVisible(isVisible);
	}

	/**
	 * Re-reads colour-manager colours for both rows, then repaints the container.
	 */
	public void refreshColors() {
		this.bookRow.refreshColor();
		this.volumeRow.refreshColor();
		this.panel.repaint();
	}

	public JComponent getComponent() {
		return this.panel;
	}
}
