/*
 * Turns an exception or a plain message into an ErrorPanel. The panel is either returned as a
 * Layer1CustomPanelsGetter to embed elsewhere, or shown at once in a blocking error dialog.
 * Exceptions are first rendered to stack-trace text and get the enhanced view: an explanatory
 * paragraph and a copy-to-clipboard button. Plain messages through createPanelForMessage show only
 * the text. The text is displayed as HTML, with '<' escaped and newlines turned into line breaks.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.gui.StrategyPanel;

public class ErrorPanel extends StrategyPanel {

    private JLabel stackTraceLabel;

    public ErrorPanel(String stackTrace, boolean showEnhanced) {
        super("Error information");

        GridBagLayout gridBagLayout = new GridBagLayout();
        // One column with weight 1.0, so the labels take the full width; the three rows have zero
        // weight and keep their preferred heights.
        gridBagLayout.columnWidths = new int[] { 0, 0 };
        gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0 };
        gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
        gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
        this.setLayout(gridBagLayout);

        JLabel descriptionLabel = new JLabel("<html>\r\n" +
                "<p>\r\n" +
                "Module thrown an exception and was disabled to prevent bookmap crash. You have to reload this module (or restart bookmap) in order to continue using it.</p>\r\n" +
                "<p>\r\n" +
                "Depending on the type of the error this could have lead to data corruption. Bookmap restart is recommended.\r\n" +
                "</p>\r\n" +
                "<p>\r\n" +
                        "Please contact module developer and include the stack trace below. If you are the developer and believe that module wasn't responsible for this error - please contact bookmap team.\r\n" +
                "</p>\r\n" +
                "</html>");
        // GridBagLayout gives no space to invisible components, so a non-enhanced panel collapses
        // to just the text row.
        descriptionLabel.setVisible(showEnhanced);

        GridBagConstraints gbc_descLabel = new GridBagConstraints();
        gbc_descLabel.insets = new Insets(5, 5, 5, 5);
        gbc_descLabel.fill = GridBagConstraints.HORIZONTAL;
        gbc_descLabel.gridx = 0;
        gbc_descLabel.gridy = 0;
        add(descriptionLabel, gbc_descLabel);

        JButton copyCbBtn = new JButton("Copy stack trace to clipboard");
        copyCbBtn.setVisible(showEnhanced);
        // The clipboard gets the raw text passed to the constructor, not the HTML-escaped form
        // shown in the label.
        copyCbBtn.addActionListener(e -> {
            Toolkit.getDefaultToolkit()
                .getSystemClipboard()
                .setContents(new StringSelection(stackTrace),
                    null);

            // invokeLater lets the button handler return before the blocking confirmation dialog
            // opens.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(copyCbBtn,
                "Stack trace copied to clipboard",
                "Stack trace copied to clipboard",
                JOptionPane.PLAIN_MESSAGE));
        });
        GridBagConstraints gbc_copyCbBtn = new GridBagConstraints();
        gbc_copyCbBtn.insets = new Insets(5, 5, 5, 5);
        gbc_copyCbBtn.anchor = GridBagConstraints.EAST;
        gbc_copyCbBtn.gridx = 0;
        gbc_copyCbBtn.gridy = 1;
        add(copyCbBtn, gbc_copyCbBtn);

        // Escaping '<' keeps frames such as "Foo.<init>(Foo.java:3)" from being read as tags, so
        // they show as written. Each "\n" becomes a break, so "a\nb" displays as two lines.
        stackTraceLabel = new JLabel("<html>" + stackTrace.replaceAll("<", "&lt;")
            .replaceAll("\n", "<br/>") + "</html>");
        GridBagConstraints gbc_stackTraceLabel = new GridBagConstraints();
        gbc_stackTraceLabel.insets = new Insets(5, 5, 5, 5);
        gbc_stackTraceLabel.anchor = GridBagConstraints.WEST;
        gbc_stackTraceLabel.fill = GridBagConstraints.HORIZONTAL;
        gbc_stackTraceLabel.gridx = 0;
        gbc_stackTraceLabel.gridy = 2;
        add(stackTraceLabel, gbc_stackTraceLabel);
    }

    /**
     * Prints the full stack trace, causes included, into an in-memory UTF-8 stream and decodes it
     * with the same charset, so non-ASCII messages survive the round trip. UTF-8 support is
     * guaranteed on every Java platform, so the catch branch does not fire in practice.
     */
    private static String stackTraceToString(Throwable throwable) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (PrintStream ps = new PrintStream(baos, true, StandardCharsets.UTF_8.name())) {
            throwable.printStackTrace(ps);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }

    public static Layer1CustomPanelsGetter createPanelForException(Throwable error) {
        return createMessagePanel(stackTraceToString(error), true);
    }

    public static void showException(Throwable error) {
        showMessage(stackTraceToString(error), true);
    }

    public static Layer1CustomPanelsGetter createPanelForMessage(String message) {
        return createMessagePanel(message, false);
    }

    /**
     * Wraps the panel in a vertical PanelContainer inside a FittedScrollPane whose maximum size is
     * 700x800. It then shows it in a modal "Module unloaded" error dialog, which blocks the caller
     * until it is dismissed.
     */
    public static void showMessage(String message, boolean showEnhanced) {
        ErrorPanel errorPanel = new ErrorPanel(message, showEnhanced);

        JPanel panel = new PanelContainer();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(errorPanel);

        JScrollPane scrollPane = new FittedScrollPane(panel);
        scrollPane.setMaximumSize(new Dimension(700, 800));

        JOptionPane.showMessageDialog(null, scrollPane, "Module unloaded",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The ErrorPanel is built once, eagerly; the returned getter ignores its two arguments and
     * hands back that same instance on every call.
     */
    public static Layer1CustomPanelsGetter createMessagePanel(String stackTrace, boolean showEnhanced) {
        ErrorPanel errorPanel = new ErrorPanel(stackTrace, showEnhanced);
        return (alias, name) -> new StrategyPanel[] { errorPanel };
    }
}
