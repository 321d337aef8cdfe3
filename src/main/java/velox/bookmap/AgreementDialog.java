/*
 * Shows an agreement as read-only HTML loaded from a classpath resource and records whether the
 * user accepted it. The constructor builds the whole window. The text pane sits in a scroll pane,
 * and a listener on its vertical scroll bar switches the accept button on only while the view
 * rests at the very bottom. Both buttons set the accepted flag and hide the dialog, so a caller
 * shows the dialog and then reads isAccepted. Links in the text are passed to the system browser.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.io.IOUtils;

import velox.api.layer1.common.Log;

public class AgreementDialog extends BaseDialog {

    private final JPanel panel = new JPanel();

    private JScrollPane scrollPane;
    private JButton acceptButton;
    /**
     * Only the accept button sets this to true. Decline sets it back to false, and any other way
     * of hiding the dialog leaves the last value.
     */
    private boolean accepted = false;

    public AgreementDialog(JFrame frame, String title, String htmlTextFileContainingAgreementInClasspath) {
        super(frame, true, true);

        setName("agreement-dialog");

        // The resource is read before any component is built, so a failed read stops the
        // constructor with the RuntimeException from readResourceText.
        String htmlText = readResourceText(htmlTextFileContainingAgreementInClasspath);
        setTitle(title);
        setBounds(100, 100, 1040, 550);
        getContentPane().setLayout(new BorderLayout());
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(panel, BorderLayout.CENTER);
        GridBagLayout gbl_panel = new GridBagLayout();
        gbl_panel.columnWidths = new int[] { 0, 0 };
        gbl_panel.rowHeights = new int[] { 0, 0 };
        gbl_panel.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
        gbl_panel.rowWeights = new double[] { 1.0, Double.MIN_VALUE };
        panel.setLayout(gbl_panel);

        scrollPane = new JScrollPane();

        {
            GridBagConstraints gbc_radioButtonWhenNotAttached = new GridBagConstraints();
            gbc_radioButtonWhenNotAttached.fill = GridBagConstraints.BOTH;
            gbc_radioButtonWhenNotAttached.gridx = 0;
            gbc_radioButtonWhenNotAttached.gridy = 0;
            panel.add(scrollPane, gbc_radioButtonWhenNotAttached);
        }

        JTextPane textPane = new JTextPane();
        textPane.setEditable(false);
        scrollPane.setViewportView(textPane);
        textPane.setContentType("text/html"); 
        textPane.setText(htmlText);
        // Moves the caret to the start so the view opens at the top of the agreement rather than
        // where setText left it; the accept button stays off until the user scrolls down from
        // there.
        textPane.setCaretPosition(0);

        textPane.addHyperlinkListener(new HyperlinkListener(){
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
                    String url = e.getURL().toString();
                    if (!url.startsWith("http")) {
                        url = "http://" + url;
                    }
                    try {
                        Desktop.getDesktop().browse(URI.create(url));
                    } catch (IOException ex) {
                        Log.error("can't open URL: " + url, ex);
                    }
                }                
            }
        });

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
        getContentPane().add(buttonPane, BorderLayout.SOUTH);

        {
            acceptButton = new JButton("I understand and accept");
            // Starts disabled; the scroll bar listener below is the only code that enables it.
            acceptButton.setEnabled(false);
            acceptButton.setName("accept-button");
            buttonPane.add(acceptButton);
            acceptButton.addActionListener(e -> {
                accepted = true;
                setVisible(false);
            });
        }
        {
            JButton btnDrawGrid = new JButton("Do not connect (you can connect again later)");
            btnDrawGrid.setName("decline-button");
            buttonPane.add(btnDrawGrid);
            // Enter triggers decline, so pressing it cannot accept the agreement.
            getRootPane().setDefaultButton(btnDrawGrid);

            btnDrawGrid.addActionListener(e -> {
                accepted = false;
                setVisible(false);
            });
        }

        // accept becomes available only once the text is scrolled to the end
        scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                int extent = scrollPane.getVerticalScrollBar().getModel().getExtent();
                // Bottom edge of the visible region in scroll bar units. With maximum 2000 and
                // extent 500, a value of 1500 gives 2000 and enables the button, while 1499 keeps
                // it off; scrolling back up disables it again.
                int value = scrollPane.getVerticalScrollBar().getValue() + extent;
                int maximum = scrollPane.getVerticalScrollBar().getMaximum();
                acceptButton.setEnabled(value == maximum);
            }
        });

    }

    public boolean isAccepted() {
        return accepted;
    }

    private String readResourceText(String resourcePathInClassPath) {
        // The path is resolved from the classpath root through the class loader, the text is
        // decoded as UTF-8, and try-with-resources closes the stream.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePathInClassPath)) {
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("failed to load " + resourcePathInClassPath + " to string", e);
        }
    }

}
