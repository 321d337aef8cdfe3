/*
 * Shows a fixed HTML welcome text that asks for a license key, with a link that opens a fixed
 * profile page in the desktop browser. After setup, it strips the pane's mouse, motion and wheel
 * listeners down to one of each kind.
 */
package velox.bookmap;

import java.awt.Desktop;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.net.URI;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import velox.api.layer1.common.Log;

class LicenseWelcomePane extends JEditorPane {

        LicenseWelcomePane() {
            super();

            this.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
            // The content type is HTML, so the font tags and link in the text are rendered rather
            // than shown as markup.
            this.setContentType("text/html");
            this.setText("<font color=black size='4' style='font-family:Courier;'><b>Welcome to Chartdesk!</b></font>"
                    + "<font color=black style='font-family:Courier;'><br><br>Please enter your license key below. "
                    + "<br><br>If you do not remember your license key or want to manage your subscriptions, "
                    + "please visit your personal area on the <a href='" + "\" + url_subscribe + \""
                    + "'><font color=blue>Chartdesk website</font></a>."
                    + "</font>");
            // Not opaque, so the parent's background shows through behind the text.
            this.setOpaque(false);
            this.addHyperlinkListener(new HyperlinkListener() {

                @Override
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    // Reacts only to clicks (ACTIVATED), not to hover enter or exit. The browsed
                    // address is fixed and does not depend on the clicked link.
                    if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
                        try {
                            URI uri = URI.create("https://www.chartdesk.example/api/v1/redirect/members/profile/");
                            Desktop d = Desktop.getDesktop();
                            d.browse(uri);
                        } catch (IOException e1) {
                            Log.error("can't open URL: " + "https://www.chartdesk.example/api/v1/redirect/members/profile/", e1);
                        }
                    }
                };
            });

	         // Remove all but the last registered listener of each mouse listener kind
            MouseListener[] myMouseListeners = this.getMouseListeners();
            MouseMotionListener[] myMouseMotionListeners = this.getMouseMotionListeners();
            MouseWheelListener[] myMouseWheelListeners = this.getMouseWheelListeners();
            // Each loop stops before the last array element, so that listener stays. An empty
            // array gives a bound of -1, and nothing is removed.
            for (int i = 0; i < myMouseListeners.length - 1; ++i) {
                this.removeMouseListener(myMouseListeners[i]);
            }
            for (int i = 0; i < myMouseMotionListeners.length - 1; ++i) {
                this.removeMouseMotionListener(myMouseMotionListeners[i]);
            }
            for (int i = 0; i < myMouseWheelListeners.length - 1; ++i) {
                this.removeMouseWheelListener(myMouseWheelListeners[i]);
            }
        }

}
