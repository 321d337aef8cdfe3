/*
 * Toggle button that pulses its background in BookmapUiDefaults.blinkingColor for four seconds
 * after flash. flash schedules startFlash on the event thread, which starts a 40 ms timer. Each
 * tick sets a translucent background whose alpha follows a 600 ms cosine wave until the end time
 * passes; then stopFlash restores defaultBackground.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import velox.common.Utils;

public class FlashToggleButton extends JToggleButton {
    private String text;

    private double period = 600.0;
    private final long flashDuration = 4000L;
    private Timer timer;
    private long startTime;
    private long endTime = Long.MAX_VALUE;
    private Color defaultBackground;

    public FlashToggleButton(String iconPath, String text) {
        this.text = text;

        this.timer = new javax.swing.Timer(40, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FlashToggleButton.this.tick();
            }
        });
        this.defaultBackground = this.getBackground();

        this.setIconPath(iconPath);
    }

    public void setIconPath(String iconPath) {
        // Any running flash is stopped first, so the default background is back before the icon
        // changes.
        this.stopFlash();

        ImageIcon icon = null;
        try {
            icon = Utils.loadScaledIcon(iconPath, BuildFlags.iconColor, 20);
        } catch (IOException ignored) {
            // On a load failure the stored text is shown instead and icon stays null, so setIcon
            // clears any previous icon.
            this.setText(this.text);
        }

        this.setIcon(icon);
    }

    private void startFlash(long durationMs) {
        this.startTime = System.currentTimeMillis();
        this.endTime = this.startTime + durationMs;
        this.timer.start();
    }

    public void flash() {
        SwingUtilities.invokeLater(() -> this.startFlash(this.flashDuration));
    }

    public void stopFlash() {
        if (this.timer.isRunning()) {
            this.timer.stop();
        }
        super.setBackground(this.defaultBackground);

        if (this.isVisible()) {
            this.repaint();
        }
    }

    private void tick() {
        long currentTime = System.currentTimeMillis();

        if (currentTime > this.endTime) {
            this.stopFlash();
            return;
        }
        double x = 0.4999F * (1 + Math.cos((double) (currentTime - this.startTime) / this.period * 2 * Math.PI));

        x = Utils.clamp(x, 0D, 1D);

        Color c = BookmapUiDefaults.blinkingColor;
        // Alpha example: 0.9998 * 255 truncates to 254 at the start of each cycle and to 0 at its
        // midpoint. super.setBackground bypasses the override below, so the pulse colour is not
        // recorded as the default.
        super.setBackground(new Color(c.getRed(), c.getGreen(), c.getBlue(), (int)(x * 255)));
        if (this.isVisible()) {
            this.repaint();
        }
    }

    /**
     * Any outside change of background also changes the colour that stopFlash restores.
     */
    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        this.defaultBackground = bg;
    }
}
