/*
 * Builds a read-only HTML pane with step-by-step setup instructions for connecting to an external
 * trading platform, and opens any clicked link in the system browser.
 */
package velox.bookmap;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import velox.api.layer1.common.Log;

class NinjaTraderHelpPane extends JEditorPane {
    NinjaTraderHelpPane(boolean joinNotPart) {
        // The HTML editor kit and content type are set before setText, so the help string is
        // parsed as HTML rather than shown as plain text.
        setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
        setBorder(null);
        setEditable(false);
        // With no highlighter and no selection color, the text can't be visibly selected.
        setHighlighter(null);
        setSelectionColor(null);
        // Replaces the null border set above with 10 px vertical and 20 px horizontal padding.
        setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        setContentType("text/html");

        String helpText = "<div>For NinjaTrader users, in order to run Depthview in live mode with NinjaTrader please do the following:</div>\n" +
                " <br> - Connect to NinjaTrader platform at Depthview.<br>" +
                " - Import the Depthview indicator DepthviewIndicator.zip to your NinjaTrader platform.<br>" +
                " - By default this file is located in Depthview's installation folder \"C:\\Program Files\\Depthview\\NT\\DepthviewIndicator.zip\".<br>" +
                " - Restart your NinjaTrader platform. When the platform is up again connect to your data provider on your NinjaTrader platform.<br>" +
                " - Open a chart in NinjaTrader.<br>" +
                " - Add Depthview xRay indicator to the chart or to several charts.<br><br>" +
                "<div>For further details, please visit <a href=\"https://www.depthview.example/api/v1/redirect/protraderv/\" style=\"color: #FFFFFF\">Depthview website</a></div>" +
                "<br> Ninja users can connect Depthview to any of the data sources support by Depthview, and use it as a standalone platform alongside their Ninja platform. " +
                "The standalone connection provides significantly higher stability and improved performance as well as a more feature rich experience. " +
                "It is our clear recommendation for Ninja users to use Depthview in the standalone mode. For a list of supported data sources click here " +
                "<a href=\"https://depthview.example/#connectivity\" style=\"color: #FFFFFF\">Depthview connectivity</a>.";

        setText(helpText);
        setFont(getFont().deriveFont(12.6f));

        addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only ACTIVATED events, meaning clicks, open a browser; hover enter and exit
                // events are ignored.
                if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
                    try {
                        // The link URL is converted to a URI for Desktop.browse; an IOException
                        // from launching the browser is logged rather than propagated.
                        Desktop.getDesktop().browse(URI.create(e.getURL().toString()));
                    } catch (IOException ioException) {
                        Log.error("can't open URL: " + e.getURL(), ioException);
                    }
                }
            }
        });
    }
}
