/*
 * Shows an error window built from a severity, an HTML message, a details text and a free-text
 * comment box, and records the user's choices in public fields for the caller to read after it
 * closes. The constructor passes straight to showError, which must run initComponents first
 * because every component field is null until then; it then fills the message, details and icon,
 * collapses the details pane and wires the buttons. Exit and Continue both copy the two checkboxes
 * into reportError and ignoreMinorErrors through saveOptions before disposing; only Exit also sets
 * exitRequested. Closing the window by its frame control disposes it without saveOptions, so all
 * three flags keep their false defaults.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import velox.api.layer1.common.Log;

public class ErrorDialog extends JDialog {

    /**
     * When true, the next toggleDetails call hides the details pane. It starts true while the pane
     * is still visible from initComponents, so the call in showError collapses it and leaves the
     * flag false, ready for the first click on View Details to expand it.
     */
    private boolean detailsCollapsed = true;

    /**
     * Result flags, written only by saveOptions when Exit or Continue is pressed; callers read
     * them after the dialog is dismissed.
     */
    public boolean reportError = false;

    /**
     * Set only by the Exit button; Continue leaves it false.
     */
    public boolean exitRequested = false;

    /**
     * Mirrors the ignore checkbox at the moment Exit or Continue was pressed, even when that
     * checkbox is hidden.
     */
    public boolean ignoreMinorErrors = false;

    protected javax.swing.JButton detailsButton;

    protected javax.swing.JButton exitButton;

    protected javax.swing.JButton continueButton;

    protected javax.swing.JCheckBox reportErrorCheckBox;

    protected javax.swing.JCheckBox ignoreMinorCheckBox;

    protected javax.swing.JLabel iconLabel;

    protected javax.swing.JEditorPane messageEditorPane;

    private javax.swing.JPanel topPanel;

    private javax.swing.JPanel buttonPanel;

    /**
     * Laid out top to bottom and placed between the button row and the details pane; nothing is
     * added to it here, so at its preferred size it takes no height until components are added.
     */
    protected javax.swing.JPanel sectionPanel;

    private javax.swing.JScrollPane detailsScrollPane;

    protected javax.swing.JScrollPane commentScrollPane;

    private javax.swing.JTextArea detailsTextArea;

    protected javax.swing.JTextArea commentTextArea;

    public ErrorDialog(final java.awt.Frame parent, final boolean modal, final String details,
            final DialogOptions.ErrorSeverity severity, final String description, final boolean showIgnore,
            final boolean ignoreSelected) {
        super(parent, modal);
        showError(details, severity, description, showIgnore, ignoreSelected);
    }

    public void showError(final String details, final DialogOptions.ErrorSeverity severity, final String description,
            final boolean showIgnore, final boolean ignoreSelected) {
        initComponents();
        setTitle("Orderscope error");

        // buildMessage returns an HTML string, which the pane renders because initComponents set
        // its content type to text/html.
        messageEditorPane.setText(buildMessage(severity, description));
        detailsTextArea.append(details);
        // Moving the caret to offset 0 after appending makes the scroll pane show the start of a
        // long details text rather than its end.
        detailsTextArea.setCaretPosition(0);

        // MINOR maps to the look-and-feel warning icon, every other severity to the error icon.
        iconLabel.setIcon(UIManager.getIcon(getIconKey(severity)));

        // When showIgnore is false the checkbox is hidden but still takes ignoreSelected, and
        // saveOptions reads it either way, so ignoreMinorErrors then reports the value passed in.
        ignoreMinorCheckBox.setVisible(showIgnore);
        ignoreMinorCheckBox.setSelected(ignoreSelected);

        // Null centers the dialog on the screen, using the size from the pack in initComponents,
        // taken while the details pane is still showing.
        setLocationRelativeTo(null);
        // This first toggle collapses the details pane (see detailsCollapsed) and repacks the
        // dialog to the smaller height.
        toggleDetails();

        detailsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                toggleDetails();
            }
        });

        exitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                // Set before saveOptions and dismiss, so the flag is already in place when a modal
                // caller's setVisible(true) returns.
                exitRequested = true;
                saveOptions();
                dismiss();
            }
        });

        continueButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                saveOptions();
                dismiss();
            }
        });
    }

    /**
     * Copies the checkbox states into the public fields; it runs only from the Exit and Continue
     * handlers, never on window close.
     */
    private void saveOptions() {
        reportError = reportErrorCheckBox.isSelected();
        ignoreMinorErrors = ignoreMinorCheckBox.isSelected();
    }

    private String getIconKey(final DialogOptions.ErrorSeverity severity) {
        switch (severity) {
        case MINOR:
            return "OptionPane.warningIcon";
        default:
            return "OptionPane.errorIcon";
        }
    }

    /**
     * Assembles the HTML body: the severity paragraph, then the description with each newline
     * turned into <br>, then the version notice. For example, severity MINOR, description "a\nb",
     * neither beta nor outdated gives <html>Minor error…<br><br>a<br>b<br><br></html>; a null
     * description drops the middle part entirely.
     */
    private String buildMessage(final DialogOptions.ErrorSeverity severity, final String description) {
        boolean betaVersion = VersionInfo.isBeta();
        boolean outdated = VersionInfo.isOutdated();
        // The notice appears only when the build is beta or outdated. It says beta when beta and
        // development otherwise, so an outdated non-beta build is called a development version;
        // its link is handled by the hyperlink listener in initComponents.
        String newVersion =
                betaVersion || outdated
                        ? "Please note that you are running a " + (betaVersion ? "beta" : "development") + " version."
                                + "<br>To switch to production download it from <a href=\"https://vendor.example/portal\" style=\"color: #FFFFFF\">https://vendor.example/portal</a>"
                        : "";
        String message;
        switch (severity) {
        case MINOR:
            message =
                    "Minor error has occurred. It isn't expected to have major side effects.<br>However, it's still recommended to restart, especially if you are trading with orderscope.";
            break;
        // Any severity other than MINOR takes the critical text.
        default:
            message =
                    "A critical error has occurred.<br>Restarting Orderscope is recommended, since potential effects can't be predicted.<br>However, you can try to continue at your own risk<br/>(not recommended if orderscope is connected to any live trading accounts).";
            break;
        }
        if (description != null) {
            message += "<br><br>" + description.replace("\n", "<br>");
        }
        // The trailing <br><br> is added even when the version notice is empty.
        return "<html>" + message + "<br><br>" + newVersion + "</html>";
    }

    /**
     * Hiding first releases a caller blocked in a modal setVisible(true); dispose then frees the
     * native window.
     */
    protected void dismiss() {
        setVisible(false);
        dispose();
    }

    /**
     * Hides or shows the details pane and repacks, so the dialog height shrinks or grows by that
     * pane, then flips the flag for the next call.
     */
    private void toggleDetails() {
        if (detailsCollapsed) {
            detailsScrollPane.setVisible(false);
            pack();
            detailsButton.setText("View Details >>");
        } else {
            detailsScrollPane.setVisible(true);
            detailsButton.setText("Hide >>");
            pack();
        }
        detailsCollapsed = !detailsCollapsed;
    }

    /**
     * Returns the user's free-text comment, logging it first. An empty string means nothing was
     * typed, because the hint is only painted and never stored as text.
     */
    public String getDescription() {
        Log.info("Description from customer : " + commentTextArea.getText());
        return commentTextArea.getText();
    }

    private void initComponents() {
        topPanel = new javax.swing.JPanel();
        buttonPanel = new javax.swing.JPanel();
        sectionPanel = new javax.swing.JPanel();
        detailsButton = new javax.swing.JButton();
        continueButton = new javax.swing.JButton();
        exitButton = new javax.swing.JButton();
        detailsScrollPane = new javax.swing.JScrollPane();
        detailsTextArea = new javax.swing.JTextArea();
        commentScrollPane = new javax.swing.JScrollPane();
        String tooltipText =
                "<html>Please describe the actions that have led to this problem or how we can reproduce it. <br>Those details will help us to provide a quicker solution or a bug fix. <br>Please help us to keep making Orderscope better. <br> </html>";

        // Text area that paints three hint lines over itself while it holds no text.
        commentTextArea = new javax.swing.JTextArea() {

            // Draws hint text while the area is still empty
            @Override
            protected void paintComponent(final java.awt.Graphics g) {
                super.paintComponent(g);
                // Only an empty document gets the hint; once any character is present the hint is
                // skipped.
                if (getText().length() > 0) {
                    return;
                }

                final java.awt.Graphics2D g2 = (java.awt.Graphics2D)g;
                g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                        java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                // The disabled text color draws the hint greyed out, so it looks different from
                // real input.
                g2.setColor(getDisabledTextColor());

                int x = getInsets().left;
                // The first baseline sits the font's max ascent below the top inset; each further
                // line moves down by the font height.
                int y = g.getFontMetrics().getMaxAscent() + getInsets().top;
                g2.drawString("Please describe the actions that have led to this problem or how we can reproduce it.",
                        x, y);

                y += g.getFontMetrics().getHeight();
                g2.drawString("Those details will help us to provide a quicker solution or a bug fix.", x, y);

                y += g.getFontMetrics().getHeight();
                g2.drawString("Please help us to keep making Orderscope better.", x, y);
            }
        };

        // Requests a repaint on each typed key so paintComponent re-checks whether the hint should
        // show.
        commentTextArea.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(final KeyEvent e) {
                commentTextArea.repaint();
            }

            @Override
            public void keyReleased(final KeyEvent e) {
            }

            @Override
            public void keyPressed(final KeyEvent e) {
            }
        });

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        javax.swing.JPanel headerPanel = new javax.swing.JPanel();
        // Minimum column widths are 10, 1 and 20 before a stretchy column. Only column 3 and rows
        // 0 and 2 take weight, so extra width goes to the right of the message and extra height is
        // split above and below, keeping icon and message left-aligned and vertically centered.
        // The trailing Double.MIN_VALUE entries are the usual GridBag filler for the extra column
        // and row.
        java.awt.GridBagLayout headerPanelLayout = new java.awt.GridBagLayout();
        headerPanelLayout.columnWidths = new int[]{10, 1, 20, 0, 0};
        headerPanelLayout.rowHeights = new int[]{10, 20, 10, 0};
        headerPanelLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
        headerPanelLayout.rowWeights = new double[]{1.0, 0.0, 1.0, Double.MIN_VALUE};
        headerPanel.setLayout(headerPanelLayout);

        iconLabel = new javax.swing.JLabel();
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        // The icon goes in cell (1,1), left of the message at (2,1), separated by the 20-wide
        // column.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        headerPanel.add(iconLabel, gridBagConstraints);

        javax.swing.GroupLayout topPanelLayout = new javax.swing.GroupLayout(topPanel);
        topPanel.setLayout(topPanelLayout);
        // headerPanel fills topPanel with a preferred size of 625 by 121 and can grow without
        // limit in both directions.
        topPanelLayout.setHorizontalGroup(topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(
                        topPanelLayout.createSequentialGroup().addComponent(headerPanel,
                                javax.swing.GroupLayout.DEFAULT_SIZE, 625, Short.MAX_VALUE).addContainerGap()));
        topPanelLayout
                .setVerticalGroup(topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
                        headerPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 121, Short.MAX_VALUE));

        messageEditorPane = new javax.swing.JEditorPane();
        messageEditorPane.setEditorKit(javax.swing.JEditorPane.createEditorKitForContentType("text/html"));
        messageEditorPane.setBorder(null);
        messageEditorPane.setEditable(false);
        // Non-editable with no highlighter, the message acts as read-only text that shows no
        // selection highlight.
        messageEditorPane.setHighlighter(null);
        messageEditorPane.setSelectionColor(null);
        messageEditorPane.setContentType("text/html");
        // Replaces the null border set above with 10 pixels of padding on each side.
        messageEditorPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        messageEditorPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(final HyperlinkEvent e) {
                // Only clicks (ACTIVATED) open the browser; hover events are ignored. The same
                // fixed address opens whichever link fires, and the only link in the message is
                // the one in the version notice.
                if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
                    try {
                        Desktop.getDesktop().browse(URI.create("https://vendor.example/portal"));
                    } catch (IOException e1) {
                        // A browse failure is only logged; the dialog stays open.
                        Log.error("can't open URL: https://vendor.example/portal", e1);
                    }
                }
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        headerPanel.add(messageEditorPane, gridBagConstraints);

        detailsButton.setText("View Details >>");

        continueButton.setText("Continue");

        exitButton.setText("Exit");

        reportErrorCheckBox = new javax.swing.JCheckBox("Report error");
        reportErrorCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        // Reporting is preselected unless the version is unknown.
        reportErrorCheckBox.setSelected(!VersionInfo.isVersionUnknown());
        ignoreMinorCheckBox = new javax.swing.JCheckBox("Ignore further minor errors");

        javax.swing.GroupLayout buttonPanelLayout = new javax.swing.GroupLayout(buttonPanel);
        // Horizontally the order is: details button, ignore checkbox, a gap of at least 21 that
        // absorbs extra width, then the report checkbox, Continue and Exit. Continue and Exit are
        // fixed at 105 wide with 26-pixel gaps, so that right-hand group stays pinned to the right
        // edge.
        buttonPanelLayout
                .setHorizontalGroup(buttonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                        .addGroup(buttonPanelLayout.createSequentialGroup().addContainerGap()
                                .addComponent(detailsButton, javax.swing.GroupLayout.PREFERRED_SIZE, 175,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(
                                        ignoreMinorCheckBox)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 21, Short.MAX_VALUE)
                                .addComponent(reportErrorCheckBox).addGap(26).addComponent(continueButton,
                                        javax.swing.GroupLayout.PREFERRED_SIZE, 105,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(26).addComponent(exitButton, javax.swing.GroupLayout.PREFERRED_SIZE, 105,
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap()));
        // All five controls share a baseline, and the growable top gap pushes the row to the
        // bottom of the panel.
        buttonPanelLayout.setVerticalGroup(buttonPanelLayout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.TRAILING).addGroup(buttonPanelLayout.createSequentialGroup()
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(
                                buttonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(
                                        detailsButton)
                                        .addComponent(exitButton).addComponent(continueButton).addComponent(
                                                reportErrorCheckBox)
                                        .addComponent(ignoreMinorCheckBox))
                        .addContainerGap()));
        buttonPanel.setLayout(buttonPanelLayout);

        // The details area starts at 10 rows by 20 columns; its scroll pane can grow beyond that
        // in the main layout.
        detailsTextArea.setBackground(ColorManager.getInstance().getColor("Button.background"));
        detailsTextArea.setColumns(20);
        detailsTextArea.setRows(10);
        detailsTextArea.setEditable(false);
        detailsScrollPane.setViewportView(detailsTextArea);

        commentTextArea.setBackground(ColorManager.getInstance().getColor("Button.background"));
        commentTextArea.setBorder(javax.swing.BorderFactory.createLineBorder(Color.GRAY, 2));
        commentScrollPane.setViewportView(commentTextArea);
        commentTextArea.setToolTipText(tooltipText);

        sectionPanel.setLayout(new javax.swing.BoxLayout(sectionPanel, javax.swing.BoxLayout.Y_AXIS));

        // Stacks topPanel, buttonPanel, sectionPanel, the details pane and the comment pane top to
        // bottom, each spanning the full width. buttonPanel and sectionPanel stay at preferred
        // height, while the top panel, details (124 preferred) and comment (180 preferred) can
        // stretch.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(topPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 662, Short.MAX_VALUE)
                .addComponent(buttonPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                        Short.MAX_VALUE)
                .addComponent(sectionPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 662, Short.MAX_VALUE)
                .addComponent(detailsScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 662, Short.MAX_VALUE)
                .addComponent(commentScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 662, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout
                .createSequentialGroup()
                .addComponent(topPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                        Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                        javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sectionPanel, javax.swing.GroupLayout.PREFERRED_SIZE,
                        javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(detailsScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 124, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(commentScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)));

        getContentPane().setLayout(layout);

        // Sizes the dialog to all components, details pane included; showError then repacks after
        // collapsing it.
        pack();
    }

}
