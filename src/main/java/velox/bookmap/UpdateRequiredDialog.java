/*
 * Modal dialog without an owner that tells the user the running version is out of date. It offers
 * one download button, production or beta depending on the beta flag, plus an Exit button. Every
 * button ends the process with System.exit(0), and the download buttons first try to open the
 * matching page in the system browser. The window's close button does nothing, so these buttons
 * are the only way out.
 */
package velox.bookmap;

import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

import velox.api.layer1.common.Log;

public class UpdateRequiredDialog extends JDialog {

    /**
     * When true, both download addresses get an extra s5 path segment.
     */
    private final boolean useS5Path;
    private final boolean beta;
    private final String currentVersion;

    public UpdateRequiredDialog(String currentVersion, boolean useS5Path, boolean beta) {
        // Passes a null owner and modal true, so setVisible blocks the caller until the dialog is
        // hidden.
        super((JDialog)null/*aOwner*/, true/*aModal*/);

        this.useS5Path = useS5Path;
        this.currentVersion = currentVersion;
        this.beta = beta;

        this.setTitle("Please update TradeApp");

        layoutComponents();

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setLocationRelativeTo(null);
        pack();

        this.setResizable(false);
    }

    private void layoutComponents() {
        JButton productionButton = new JButton("Download production version");
        productionButton.addActionListener(l -> {
            openUrl(getProductionUrl());
            // openUrl only logs an IOException and returns, so the exit still follows.
            System.exit(0);
        });

        JButton betaButton = new JButton("Download beta version");
        betaButton.addActionListener(l -> {
            openUrl(getBetaUrl());
            System.exit(0);
        });

        JButton exitButton = new JButton("Exit");
        exitButton.addActionListener(l -> System.exit(0));

        setLayout(new GridBagLayout());

        Insets spacesInsets = new Insets(5, 5, 5, 5);

        // Row counter: each component takes the next row, which gives four rows in all.
        int verticalPosition = 0;

        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = verticalPosition;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = spacesInsets;
        add(new JLabel("Current TradeApp version (" + this.currentVersion + ") is obsolete"), gc);

        verticalPosition++;
        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = verticalPosition;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = spacesInsets;
        add(new JLabel("Please downloaded new version of TradeApp using button below:"), gc);

        verticalPosition++;
        // Exactly one of the two download buttons is added, chosen by beta.
        if (!beta) {
            gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = verticalPosition;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.insets = spacesInsets;
            add(productionButton, gc);
            verticalPosition++;
        }

        if (beta) {
            gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = verticalPosition;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.insets = new Insets(5, 5, 5, 5);
            add(betaButton, gc);
            verticalPosition++;
        }

        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = verticalPosition;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(5, 5, 5, 5);
        add(exitButton, gc);
        verticalPosition++;
    }


    private String getBetaUrl() {
        return "https://vendor.example/current/beta" + (useS5Path ? "/s5" : "");
    }

    private String getProductionUrl() {
        return "https://vendor.example/current/production" + (useS5Path ? "/s5" : "");
    }

    private void openUrl(String url) {

        // Without Desktop support nothing is opened, and the caller exits anyway.
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (IOException e) {
                Log.error("When opening url " + url, e);
            } catch (URISyntaxException e) {
                // Unlike an IOException, a malformed address is rethrown unchecked. The listener's
                // System.exit is then not reached.
                throw new RuntimeException(e);
            }
        }
    }
}
