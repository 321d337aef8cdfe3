/*
 * Static factories for the replay toolbar's buttons and speed label. Most buttons go through one
 * helper that tries to load an icon from a resource path and falls back to text. Most buttons also
 * get a component name that identifies them.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class ReplayButtons extends JPanel {

	private static JButton createToolbarButton(String imgLocation, String tip, String fallbackText) {
		ImageIcon icon = null;
		// A null path skips loading. A failed load leaves the icon null because the IOException is
		// swallowed, so the button shows the fallback text instead.
		if (imgLocation != null) {
			try {
				BufferedImage bi = IconLoader.load(imgLocation, BuildFlags.iconColor);
				icon = new ImageIcon(bi);
			} catch (IOException e) {
			}
		}
		JButton button = new JButton();
		button.setToolTipText(tip);
		button.setBorderPainted(true);
		
		// Icon buttons get a transparent background and BookmapUiDefaults.applyFilteredIcons; the
		// tooltip is set in either case.
		if (icon != null) {
			button.setIcon(icon);
			button.setBackground(BookmapUiDefaults.transparentColor);
			BookmapUiDefaults.applyFilteredIcons(button);
		} else {
			button.setText(fallbackText);
		}
		return button;
	}
	
	public static JButton createLoadFileButton () {
		String text = "OPEN DATA FILE";
		String tip = "Open file for replay";
		// With a null path, this button always shows its text.
		String imgLocation = null;
		JButton button = createToolbarButton(imgLocation, tip, text);
		button.setName("load-feed-file");
		return button;
	}
	
	
	public static JButton createSlowerButton () {
		String imgLocation = "resources/icons/replay/newlf/speed-down-ico.png";
		String tip = "Slower";
		String text = "Slower";
		JButton button = createToolbarButton(imgLocation, tip, text);
		// Unlike the other buttons built by the helper, this one gets no component name.
		return button;
	}
	
	public static JLabel createSpeedLabel(int height) {
		// The label starts at X1 in bold 14 point, centered, 40 pixels wide at the caller's
		// height.
		JLabel label = new JLabel("X1");
		label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 14.0f));
        label.setPreferredSize(new Dimension(40, height));
        label.setAlignmentX(0.5F);
        return label;
    }
	
	public static JButton createFasterButton () {
		String imgLocation = "resources/icons/replay/newlf/speed-up-ico.png";
		String tip = "Faster";
		String text = "Faster";
		JButton button = createToolbarButton(imgLocation, tip, text);
		button.setName("rewind-faster-button");
		return button;
	}
	
	public static JButton createSkipButton () {
		String imgLocation = "resources/icons/replay/newlf/next-event-ico.png";
		String tip = "Skip to next event";
		String text = "Skip";
		JButton button = createToolbarButton(imgLocation, tip, text);
		button.setName("rewind-skip-button");
		return button;
	}
	
	public static JButton createSpeedX1Button () {
		String imgLocation = "resources/icons/replay/newlf/speed-1x-ico.png";
		String tip = "Set speed to x1";
		String text = "x1";
		JButton button = createToolbarButton(imgLocation, tip, text);
		button.setName("rewind-speedX1-button");
		return button;
	}
	
	
	public static JButton createStopButton () {
		String imgLocation = "resources/icons/replay/newlf/stop-ico.png";
		String tip = "Stop";
		String text = "Stop";
		JButton button = createToolbarButton(imgLocation, tip, text);
		button.setName("rewind-stop-button");
		return button;
	}

	public static JButton createPausePlayButton () {
		// Built with no icon or text; only a name and a transparent background are set here.
		JButton button = new JButton();
		button.setName("pause-play-button");
		button.setBackground(BookmapUiDefaults.transparentColor);
		return button;
	}
}
