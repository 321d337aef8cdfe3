/*
 * Shows an undecorated frame with a transparent background, sized to a splash image, with a status
 * line drawn at its top left. The image is loaded once when the class loads. setMessage stores the
 * text and repaints, and after the first full paint only a 40-pixel band at the top is redrawn.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import velox.gui.laf.newbookmap.uicomponents.NewBookmapRootPaneUi;

public class SplashScreenFrame extends JFrame {
	
	/**
	 * The image in the application directory wins; if it cannot be read, the bundled resource is
	 * used.
	 */
	public static final File splashImageFile = new File(AppPaths.dir, "splashscreen.png").getAbsoluteFile();

	private static final BufferedImage splashImage;
	
	private String message = "";
	boolean firstPaint = true;
	
	static {
		try {
			BufferedImage image;
			try {
				// A missing file throws IOException and an unreadable format returns null; both
				// lead to the bundled resource.
				image = ImageIO.read(splashImageFile);
			} catch (IOException e) {
				image = null;
			}
			if (image == null) {
				image = ImageIO.read(SplashScreenFrame.class.getResource("/resources/icons/splashscreen.png"));
			}
			splashImage = image;
		}catch (IOException e) {
			// If the bundled resource also fails to read, class initialization fails.
			throw new RuntimeException(e);
		}
	}
	
	public SplashScreenFrame() {
		setUndecorated(true);
		setPreferredSize(new Dimension(splashImage.getWidth(), splashImage.getHeight()));
		NewBookmapRootPaneUi.applyFrameIcon(getRootPane());
	    // A colour with alpha 0 makes the frame's background fully transparent.
	    setBackground(new Color(0, 0, 0, 0));
		
		pack();
		
		// A null argument centres the frame on the screen.
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);	
	}
	
	@Override
	public void paint(Graphics g) {
		if (firstPaint) {
			firstPaint = false;
		} else {
			//After the first paint only the top 40 pixels, where the message is drawn, are repainted
			g.setClip(0, 0, getWidth(), 40);
		}
		
		( (Graphics2D) g ).setBackground( getBackground() );
		g.clearRect(0, 0, getWidth(), getHeight());
		g.drawImage(splashImage, 0, 0, null); 
	

		g.setColor(Color.WHITE);
		// The text baseline at y 20 falls inside the 40-pixel band that later paints are clipped
		// to.
		g.drawString(message, 10, 20);
	}
	
	public void setMessage(String message) {
		this.message = message;
		repaint();
	}
}
