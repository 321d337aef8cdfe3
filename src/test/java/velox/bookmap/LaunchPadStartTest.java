package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The license gate without a license, and the launch pad Main opens behind it. Only the flags a
 * license would give are set here, by the test.
 */
class LaunchPadStartTest {

    @Test
    void gateRefusesWithoutALicense() throws Exception {
        LicenseActivation.activateLicense(false, false, null);

        assertFalse(FeatureFlags.activated);
        assertFalse(LicenseFacade.isLicensed());
        assertTrue(FeatureFlags.providerOptions.isEmpty());
        // No key is stored, so licensing is off and no server is asked.
        assertEquals(LoginStatus.INVALID, LicenseFacade.checkLicense(false, false, null));
    }

    @Test
    void launchPadOpensWithTheLicensedModesAndItsReplayEntryGetsADataSource() throws Exception {
        FeatureFlags.allowReplay = true;
        FeatureFlags.allowTrading = false;
        SettingsStore.initialize();
        AtomicReference<LaunchingPadDialog> pad = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            pad.set(new LaunchingPadDialog());
            pad.get().setLocationRelativeTo(null);
        });
        // Modal, as in Main: shown from a queued task so this thread can look at it.
        SwingUtilities.invokeLater(() -> pad.get().setVisible(true));
        try {
            long deadline = System.currentTimeMillis() + 20_000;
            while (!pad.get().isShowing() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertTrue(pad.get().isShowing());

            AbstractButton replay = (AbstractButton) find(pad.get(), "mode-replay");
            AbstractButton realTrading = (AbstractButton) find(pad.get(), "mode-external-data-live-trading");
            assertTrue(replay.isEnabled());
            assertFalse(realTrading.isEnabled());

            SwingUtilities.invokeAndWait(replay::doClick);
            assertTrue(pad.get().isReplayMode());
            // Main hands the chosen entry to the replay data source, which accepts only its own
            // recording kind.
            new BookmapReplayProvider(pad.get().getSelectedReplayFile());
        } finally {
            SwingUtilities.invokeAndWait(() -> pad.get().dispose());
        }
    }

    private static Component find(Container container, String name) {
        for (Component c : container.getComponents()) {
            if (name.equals(c.getName())) {
                return c;
            }
            if (c instanceof Container) {
                Component found = find((Container) c, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
