/*
 * Builds the popup menu for the screenshot button and runs its actions: take a screenshot of the
 * chart, then hand it to SocialSharer on a new thread unless it is only stored locally. attachMenu
 * must run first, because it loads socialSettings and stores the source button that
 * showUploadDialog later uses to find its parent frame. The radio buttons write the default
 * destination into socialSettings. The option buttons and the preview checkbox are shared with
 * ScreenshotMouseHandler, which selects them from the settings on each press. uploadThread and
 * uploadDialog track the upload in progress, so the cancel button and the window close can
 * interrupt it.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;
import velox.bookmap.ChartToolbar.ChartNavigator;
import velox.common.Utils;
import velox.config.beans.SocialSettings;
import velox.social.light.standards.SocialNetworks;

public class ScreenshotMenu {

    /**
     * Menu radios that only change the default destination: each writes its network into
     * socialSettings when clicked, and the local radio writes null.
     */
    JRadioButton twitterRadio = new JRadioButton("");
    JRadioButton facebookRadio = new JRadioButton("");
    JRadioButton clipboardRadio = new JRadioButton("");

    JRadioButton localRadio = new JRadioButton("");

    /**
     * Checked means the choice dialog is shown on a click, so checking writes null to
     * showPreviewWindow and unchecking writes DISABLED.
     */
    JCheckBox previewCheckBox = new JCheckBox("Show the preview window");

    /**
     * Options shown in the choice dialog of ScreenshotMouseHandler, which reads their selection to
     * pick a destination; they mirror the menu radios one to one.
     */
    JRadioButton twitterOption = new JRadioButton("Post to Twitter");
    JRadioButton facebookOption = new JRadioButton("Post to Facebook");

    JRadioButton clipboardOption = new JRadioButton("Upload and copy URL");

    JRadioButton localOption = new JRadioButton("Store locally");

    /**
     * Set by showUploadDialog; closeUploadDialog dereferences it, so a dialog must have been shown
     * before it is closed.
     */
    private BaseDialog uploadDialog;
    private JButton sourceButton;
    /**
     * Holds the thread from the latest upload call; a newer upload replaces it, so cancel
     * interrupts only the most recent one.
     */
    private Thread uploadThread;

    SocialSettings socialSettings;

    /**
     * Receives cancel() from the upload dialog, together with the thread interrupt.
     */
    private SocialUploader uploader = new SocialUploader();

    /**
     * Fills the popup with a tip, one row per destination and the preview checkbox, and registers
     * the press and hold handler on the button. In each row the radio only changes the default,
     * while the button acts at once: it takes a screenshot, uploads it unless storing locally, and
     * hides the menu.
     */
    public void attachMenu(final JButton pane, final ChartNavigator chartNavigator) {
        socialSettings = SettingsManager.getInstance().getGeneralSettings().getSocialSettings();

        sourceButton = pane;

        ButtonGroup group = new ButtonGroup();

        final JPopupMenu menu = new JPopupMenu();
        attachMenuListener(pane, menu, chartNavigator);

        {
            JLabel tip = new JLabel("   Change the radio to change the default event.   ");
            tip.setOpaque(false);
            menu.add(tip);
        }
        // all buttons take the height of the Twitter button
        JButton twitterButton;
        {
            JPanel panel = new JPanel(new FlowLayout());
            panel.setOpaque(false);
            menu.add(panel);
            twitterRadio.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    socialSettings.setSocialNetwork(SocialNetworks.TWITTER);
                };
            });
            group.add(twitterRadio);
            panel.add(twitterRadio);
            JButton label = new JButton("Post to Twitter");
            twitterButton = label;
            // The fixed width of 260 keeps every row's button equally wide; the height stays this
            // button's own preferred height, which the other rows copy.
            label.setPreferredSize(new Dimension(260, label.getPreferredSize().height));
            panel.add(label);
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {

                    // Runs on mouse release rather than through an action listener. A null file
                    // (no name was returned) skips the upload, but the menu still closes.
                    File takeScreenshot = takeScreenshot(pane, chartNavigator);
                    if(takeScreenshot != null) {
                        upload(SocialNetworks.TWITTER, takeScreenshot);
                    }
                    menu.setVisible(false);
                }
            });
        }
        {
            JPanel panel = new JPanel(new FlowLayout());
            panel.setOpaque(false);
            menu.add(panel);
            facebookRadio.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    socialSettings.setSocialNetwork(SocialNetworks.FACEBOOK);
                }
            });
            group.add(facebookRadio);
            panel.add(facebookRadio);
            JButton label = new JButton("Post to Facebook");
            label.setPreferredSize(new Dimension(260, twitterButton.getPreferredSize().height));
            panel.add(label);
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    File takeScreenshot = takeScreenshot(pane, chartNavigator);
                    if(takeScreenshot != null) {
                        upload(SocialNetworks.FACEBOOK, takeScreenshot);
                    }
                    menu.setVisible(false);
                }
            });
        }
        {
            JPanel panel = new JPanel(new FlowLayout());
            panel.setOpaque(false);
            menu.add(panel);
            clipboardRadio.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    socialSettings.setSocialNetwork(SocialNetworks.CLIPBOARD);
                }
            });
            group.add(clipboardRadio);
            panel.add(clipboardRadio);
            JButton label = new JButton("Upload and copy URL");
            label.setPreferredSize(new Dimension(260, twitterButton.getPreferredSize().height));
            panel.add(label);
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    File takeScreenshot = takeScreenshot(pane, chartNavigator);
                    if(takeScreenshot != null) {
                        upload(SocialNetworks.CLIPBOARD, takeScreenshot);
                    }
                    menu.setVisible(false);
                }
            });
        }

        {
            JPanel panel = new JPanel(new FlowLayout());
            panel.setOpaque(false);
            menu.add(panel);
            localRadio.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Null in settings stands for storing locally; ScreenshotMouseHandler maps
                    // null back to the local radio and option.
                    socialSettings.setSocialNetwork(null);
                }

            });
            group.add(localRadio);
            panel.add(localRadio);
            JButton label = new JButton("Save the Screenshot");
            label.setPreferredSize(new Dimension(260, twitterButton.getPreferredSize().height));
            panel.add(label);
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // Only takes the screenshot; the returned file is not uploaded.
                    takeScreenshot(pane, chartNavigator);
                    menu.setVisible(false);
                }
            });
        }

        previewCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The mouse handler reads a null showPreviewWindow as "show the choice dialog", so
                // checked maps to null and unchecked to DISABLED.
                if (previewCheckBox.isSelected()) {
                    socialSettings.setShowPreviewWindow(null);
                } else {
                    socialSettings.setShowPreviewWindow(SocialNetworks.DISABLED);
                }
            }
        });
        menu.add(previewCheckBox);
        previewCheckBox.setMargin(new Insets(1, 7, 2, 13));

        // A grid with one column and any number of rows stacks the tip, the four rows and the
        // checkbox vertically in cells of equal height.
        menu.setLayout(new GridLayout(0, 1));
    }

    private void attachMenuListener(final JComponent pane, final JPopupMenu menu,
            final ChartNavigator chartNavigator) {
        pane.addMouseListener(new ScreenshotMouseHandler(this, pane, chartNavigator, menu));
    }

    /**
     * Takes a screenshot of the component.
     *
     * @return the saved file, or null if no file name was obtained
     */
    static File takeScreenshot(final JComponent pane, final ChartNavigator chartNavigator) {
        // ScreenshotTaker receives the chart's symbol and current time from the navigator and
        // returns a file name. A null name is logged and becomes a null return, so callers skip
        // the upload.
        String s = ScreenshotTaker.takeScreenshot(pane, null,
                chartNavigator.getSymbol(), chartNavigator.getCurrentTime());
        if (s != null) {
            return new File(s);
        } else {
            Log.warn("Screenshot file name is NULL.");
        }
        return null;
    }

    /**
     * Reads the image. When it is wider than 500 pixels, it is scaled down by an integer factor so
     * the width lands near divisor. Example with divisor 400: a 1920x1080 image gives factor
     * 1920/400 = 4, so the preview is 480x270. Images up to 500 wide are shown at full size.
     */
    public static JLabel createPreview(File takeScreenshot, int divisor) {
        JLabel label = null;
        try {
            Image image = null;
            BufferedImage bimg = ImageIO.read(takeScreenshot);
            if (bimg.getWidth() > 500) {
                int factor = bimg.getWidth() / divisor;
                image = ImageIO.read(takeScreenshot).getScaledInstance(bimg.getWidth() / factor,
                        bimg.getHeight() / factor, Image.SCALE_SMOOTH);
            } else {
                image = ImageIO.read(takeScreenshot);
            }
            label = new JLabel(new ImageIcon(image));

        } catch (IOException e) {
            // Any read failure becomes an unchecked exception, since callers pass a file that
            // takeScreenshot has just returned.
            throw new RuntimeException("This should not happen - we just created the file", e);
        }
        return label;
    }

    public static JLabel createLoadingLabel() {
        // The animated loading icon is loaded from the classpath.
        ImageIcon icon = new ImageIcon(ScreenshotMenu.class.getClassLoader().getResource("resources/icons/loading_animation.gif"));
        JLabel label = new JLabel(icon);
        label.setSize(100, 100);
        return label;
    }

    /**
     * The share runs on its own thread from Utils.newThread, so the network work stays off the
     * mouse handler that calls this. The thread is kept so the upload dialog can interrupt it.
     */
    protected void upload(SocialNetworks socialNetwork, File file) {
        uploadThread = Utils.newThread(() -> SocialSharer.share(this, socialNetwork, file));
        uploadThread.start();
    }

    /**
     * SocialUploader.uploadFile calls this before it reads and sends the file, and calls
     * closeUploadDialog after the reply. The dialog holds a loading animation above a cancel
     * button.
     */
    public void showUploadDialog() {
        JButton cancelButton = new JButton("Cancel the uploading");
        cancelButton.setAlignmentX(Component.CENTER_ALIGNMENT);

        cancelButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // The interrupt makes the share methods of SocialUploader return before they open
                // a browser; the uploader is cancelled as well.
                uploadThread.interrupt();
                uploader.cancel();
                closeUploadDialog();
            }
        });

        JLabel loadingLabel = createLoadingLabel();
        loadingLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.PAGE_AXIS));
        optionsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        optionsPanel.add(loadingLabel);
        optionsPanel.add(cancelButton);

        // The parent is the root of the button stored by attachMenu, cast to JFrame.
        uploadDialog = new BaseDialog((JFrame)SwingUtilities.getRoot(sourceButton), false);
        uploadDialog.add(optionsPanel);
        uploadDialog.setSize(200, 180);

        uploadDialog.setTitle("Uploading"); //$NON-NLS-1$

        // Closing the window with its frame control disposes it, and the close event then
        // interrupts the thread and cancels the uploader, as the cancel button does.
        uploadDialog.addWindowListener(new  WindowAdapter(){
            @Override
            public void windowClosed(WindowEvent e) {
                uploadThread.interrupt();
                uploader.cancel();
            }
        });

        uploadDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        uploadDialog.setVisible(true);

    }

    /**
     * Disposes only while the dialog is visible, so a dialog the user has already closed is left
     * alone.
     */
    public void closeUploadDialog() {
        if (uploadDialog.isVisible()) {
            uploadDialog.dispose();
        }
    }

}
