/*
 * Shows hover text in an always-on-top window with white text on a black panel. show() passes a
 * BottomInfoText to the base class through setData, then joins the inherited lines into one HTML
 * label and repacks; showAt() places the window above the stored anchor or else above the mouse
 * pointer.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A class that display tooltip with text.
 */
public class TooltipWindow extends BaseOverlayWindow
{
    private JLabel messageLabel = new JLabel();

    public TooltipWindow() {
        super();

        content = new JPanel();
        this.setAlwaysOnTop(true);

        content.setBorder(new EmptyBorder(5, 5, 5, 5));
        content.setLayout(new BorderLayout(0, 0));
        content.add(messageLabel, BorderLayout.CENTER);
        content.setBackground(Color.BLACK);
        messageLabel.setForeground(Color.WHITE);
        setContentPane(content);
        this.pack();
    }


    @Override
    public void show(BottomInfoText result)
    {
        if(result == null)
        {
            reset();
            return;
        }

        setData(result);

        StringBuilder sb = new StringBuilder();
        // JLabel renders text starting with <html> as HTML, so lines a, b, c become a<br>b<br>c on
        // three rows.
        sb.append("<html>");
        for (int i = 0; i < lines.size(); ++i) {
            sb.append(lines.get(i));
            if (i != lines.size() - 1) {
                sb.append("<br>");
            }
        }
        sb.append("</html>");

        messageLabel.setText(sb.toString());
        // Repacking sizes the window to the new text; showAt relies on that getHeight.
        this.pack();
    }

    @Override
    public void showAt(Point anchor)
    {
        PointerInfo pointerInfo = MouseInfo.getPointerInfo();
        // With no pointer information the window is not moved, even when an anchor is set.
        if(pointerInfo == null || pointerInfo.getLocation() == null) {
            return;
        }
        int x = pointerInfo.getLocation().x;
        int y = pointerInfo.getLocation().y;
        // The stored anchor point takes precedence over the mouse position
        if(this.anchor != null) {
            // Anchor (100, 300) with height 40 gives (120, 240); the pointer case offsets by 10
            // instead of 20.
            super.setLocation(new Point(this.anchor.x + 20, this.anchor.y - 20 - getHeight()));
        } else {
            setLocation(x + 10, y - this.getHeight() - 10);
        }
    }
}
