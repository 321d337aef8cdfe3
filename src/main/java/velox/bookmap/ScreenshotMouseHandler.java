/*
 * Handles presses on the screenshot button and tells a short click apart from a hold or a right
 * click. On each press it syncs the menu's radios, the dialog options and the preview checkbox
 * with the saved settings. A right press opens the popup at once; any other press starts a 200 ms
 * timer that opens the popup if the button is still held. On release, a click that did not open
 * the popup either shares straight to the saved destination or shows a dialog to choose one. The
 * pressed, performAction and timer fields carry state from one press to its release.
 */
package velox.bookmap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import velox.bookmap.ChartToolbar.ChartNavigator;
import velox.social.light.standards.SocialNetworks;

class ScreenshotMouseHandler extends MouseAdapter {
    /**
     * The Screenshot Menu.
     */
    final ScreenshotMenu screenshotMenu;

    final JComponent component;
    final ChartNavigator navigator;
    final JPopupMenu menu;

    /**
     * The showPreviewWindow setting read on press; non-null means a click skips the choice dialog.
     */
    private SocialNetworks savedNetwork;
    /**
     * The default destination read on press; null means store locally.
     */
    private SocialNetworks selectedNetwork;


    /**
     * Cleared when the popup opens, so the release that ends a hold or right click does nothing
     * more.
     */
    private boolean performAction = true;

    /**
     * @param ts
     *            The Screenshot Menu
     * @param component
     *            The component to take a screenshot of
     * @param navigator
     *            Chart Navigator
     * @param menu
     *            Popup menu
     */
    ScreenshotMouseHandler(ScreenshotMenu ts, JComponent component,
            ChartNavigator navigator, JPopupMenu menu) {
        screenshotMenu = ts;
        this.component = component;
        this.navigator = navigator;
        this.menu = menu;
    }

    /**
     * Ignores a second press before the release, so the setup runs once per click.
     */
    private boolean pressed = false;

    private javax.swing.Timer t;

    @Override
    public void mousePressed(final MouseEvent e) {
        if (!pressed) {
            pressed = true;
            startHoldTimer(e);

            performAction = true;

            // A destination other than the three networks selects no radio and leaves the previous
            // selection in place.
            selectedNetwork = screenshotMenu.socialSettings.getSocialNetwork();
            if (selectedNetwork == null) {
                screenshotMenu.localRadio.setSelected(true);
                screenshotMenu.localOption.setSelected(true);
            } else {
                if (selectedNetwork == SocialNetworks.TWITTER) {
                    screenshotMenu.twitterRadio.setSelected(true);
                    screenshotMenu.twitterOption.setSelected(true);
                } else if (selectedNetwork == SocialNetworks.FACEBOOK) {
                    screenshotMenu.facebookRadio.setSelected(true);
                    screenshotMenu.facebookOption.setSelected(true);
                } else if (selectedNetwork == SocialNetworks.CLIPBOARD) {
                    screenshotMenu.clipboardRadio.setSelected(true);
                    screenshotMenu.clipboardOption.setSelected(true);
                }
            }

            savedNetwork = screenshotMenu.socialSettings.getShowPreviewWindow();
            if (savedNetwork != null) {
                screenshotMenu.previewCheckBox.setSelected(false);
            } else {
                screenshotMenu.previewCheckBox.setSelected(true);
            }

            // A right press opens the popup immediately; any other button waits on the hold timer.
            if (e.getButton() == MouseEvent.BUTTON3) {
                showPopup(e);
                performAction = false;
            } else {
                t.start();
            }

        }
    }

    private void startHoldTimer(final MouseEvent e) {
        // A new timer is made on every press. It fires once after 200 ms: it opens the popup at
        // the press point and marks the press as consumed, so the release takes no action.
        t = new Timer(200, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e2) {
                showPopup(e);
                performAction = false;
                t.stop();
            }
        });

    }

    @Override
    public void mouseReleased(MouseEvent e) {
        pressed = false;
        if (t != null) {
            t.stop();
        }
        // With the dialog disabled, a click shares directly to the saved destination; if that
        // destination is null, the screenshot is only taken. Otherwise the choice dialog takes the
        // screenshot itself.
        if (savedNetwork != null && performAction) {
            File takeScreenshot = ScreenshotMenu.takeScreenshot(component, navigator);
            if (selectedNetwork != null) {
                if(takeScreenshot != null) {
                    screenshotMenu.upload(selectedNetwork, takeScreenshot);
                }
            }
        } else if (performAction) {
            showChoiceDialog();
        }
    }

    private void showPopup(final MouseEvent e) {
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Takes a screenshot and asks the user what to do with it.
     */
    private void showChoiceDialog() {
        String title = "Please choose what to do with the screenshot";

        // The screenshot is taken before the dialog opens, so the file exists even if the user
        // dismisses the dialog.
        File takeScreenshot = ScreenshotMenu.takeScreenshot(component, navigator);

        if (takeScreenshot != null) {
            String filePath = "Saved as " + takeScreenshot.getAbsolutePath();

            JLabel label = ScreenshotMenu.createPreview(takeScreenshot, 400);
            JCheckBox checkBox = new JCheckBox("Remember my choice. Hint: to rechoose hold or right click the button.");
            checkBox.setSelected(false);

            // A fresh group on each dialog makes the four options mutually exclusive.
            ButtonGroup chartGroup = new ButtonGroup();

            chartGroup.add(screenshotMenu.twitterOption);
            chartGroup.add(screenshotMenu.facebookOption);
            chartGroup.add(screenshotMenu.clipboardOption);
            chartGroup.add(screenshotMenu.localOption);

            // JOptionPane stacks the array elements vertically, showing strings as text and
            // components as they are.
            Object[] params = {title, new JSeparator(), label, filePath, new JSeparator(), screenshotMenu.twitterOption,
                    screenshotMenu.facebookOption, screenshotMenu.clipboardOption, screenshotMenu.localOption, new JSeparator(), checkBox };

            // DEFAULT_OPTION shows a single OK button; closing the dialog returns a different
            // value, so nothing is shared.
            if (JOptionPane.showConfirmDialog (SwingUtilities.getRoot(component),
                    params, "", JOptionPane.DEFAULT_OPTION) == JOptionPane.OK_OPTION) {
                SocialNetworks socialNetwork = null;
                if (screenshotMenu.twitterOption.isSelected()) {
                    socialNetwork = SocialNetworks.TWITTER;
                } else if (screenshotMenu.facebookOption.isSelected()) {
                    socialNetwork = SocialNetworks.FACEBOOK;
                } else if (screenshotMenu.clipboardOption.isSelected()) {
                    socialNetwork = SocialNetworks.CLIPBOARD;
                } else if (screenshotMenu.localOption.isSelected()) {
                    socialNetwork = null;
                }
                // Remembering the choice stores the destination and sets DISABLED, so later clicks
                // skip this dialog; the menu checkbox is unchecked to match.
                if (checkBox.isSelected()) {
                    if (socialNetwork == null) {
                        screenshotMenu.socialSettings.setSocialNetwork(null);

                    } else {
                        screenshotMenu.socialSettings.setSocialNetwork(socialNetwork);
                    }
                    screenshotMenu.previewCheckBox.setSelected(false);
                    screenshotMenu.socialSettings.setShowPreviewWindow(SocialNetworks.DISABLED);
                }
                // Storing locally needs no upload, because takeScreenshot has already produced the
                // file.
                if(socialNetwork != null) {
                    screenshotMenu.upload(socialNetwork, takeScreenshot);
                }
            }

        }

    }
}
