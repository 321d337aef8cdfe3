/*
 * Button whose icon pulses for four seconds after flash is called. flash records start and end
 * times and starts a 100 ms Swing timer. Each tick either ends the flash once the end time has
 * passed, or sets the icon's alpha from a cosine wave and paints the background green. stopFlash
 * stops the timer and restores full opacity and the background captured at construction.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.Timer;

public class FlashButton extends JButton {
    FadedIcon flashIcon;
    private double period = 600.0D;
    private final long flashDuration = 4000L;
    private Timer timer;
    private long startTime;
    private long endTime = Long.MAX_VALUE;
    private final Color defaultBackground;

    public FlashButton(String iconPath) {
        // If loading fails, the exception is swallowed and flashIcon stays null, so the button has
        // no icon; tick and stopFlash check for null.
        try {
            ImageIcon unselectedFlashIcon = new ImageIcon(IconLoader.load(iconPath, BuildFlags.iconColor));
            ImageIcon scaledIcon = new ImageIcon(unselectedFlashIcon.getImage().getScaledInstance(20, 20, 4));
            this.flashIcon = new FadedIcon(scaledIcon, 1.0F);
        } catch (IOException ignored) {
        }

        this.setIcon(this.flashIcon);
        this.timer = new javax.swing.Timer(100, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FlashButton.this.tick();
            }
        });
        this.defaultBackground = this.getBackground();
    }

    private void startFlash(long durationMs) {
        this.startTime = System.currentTimeMillis();
        this.endTime = this.startTime + durationMs;
        this.timer.start();
    }

    public void flash() {
        this.startFlash(4000L);
    }

    public void stopFlash() {
        if (this.timer.isRunning()) {
            this.timer.stop();
        }

        if (this.flashIcon != null) {
            this.flashIcon.setAlpha(1.0F);
        }
        this.setBackground(this.defaultBackground);
        if (this.isVisible()) {
            this.repaint();
        }

    }

    private void tick() {
        long currentTime = System.currentTimeMillis();
        if (currentTime > this.endTime) {
            this.stopFlash();
        } else {
            // With a 600 ms period, alpha is 0.4999*2 = 0.9998 at 0 ms, 0 at 300 ms where the
            // cosine is -1, and 0.9998 again at 600 ms, staying inside the 0 to 1 range
            // AlphaComposite.derive accepts.
            float alpha = 0.4999F * (1.0F + (float) Math.cos((double) (currentTime - this.startTime) / this.period * 2.0D * Math.PI));
            if (this.flashIcon != null) {
                this.flashIcon.setAlpha(alpha);
            }
            this.setBackground(new Color(0, 255, 0));
            if (this.isVisible()) {
                this.repaint();
            }

        }
    }
}
