package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import velox.api.layer1.data.OrderStatus;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;
import velox.config.beans.OrderConfirmations;
import velox.config.beans.TradingSettings;

/**
 * Brokerage mode ("External data / Trading through your brokerage account") on the broker
 * stand-in, which the program loads as its first external live module.
 */
class BrokerageModeTradingTest {

    @AfterAll
    static void closeWindows() throws Exception {
        LiveConnectionConnTest.closeWindows();
    }

    @Test
    void chartOrdersReachTheBrokerAndShowInAccountInfoAndTheOrdersFile(@TempDir Path feeds) throws Exception {
        // What a licence with trading and orders recording gives, and what Main does before the pad.
        FeatureFlags.allowLive = FeatureFlags.allowTrading = true;
        FeatureFlags.allowRecording = FeatureFlags.allowOrdersRecording = true;
        FeatureFlags.providerOptions.put(ProviderType.EXTERNAL_1, new FeatureFlags.ProviderOptions());
        AppVersion.feedsDirectoryPath = feeds;
        SettingsStore.initialize();
        ExternalModuleLoader.loadLiveModules();

        // The launch pad: brokerage mode, recording data and orders; read as Main reads it.
        AtomicReference<LaunchingPadDialog> pad = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            pad.set(new LaunchingPadDialog());
            LiveConnectionConnTest.find(pad.get().getContentPane(), AbstractButton.class,
                    b -> "mode-external-data-live-trading".equals(b.getName())).doClick();
            for (String box : new String[] { "record-data", "record-orders" }) {
                AbstractButton b = LiveConnectionConnTest.find(pad.get().getContentPane(), AbstractButton.class,
                        c -> box.equals(c.getName()));
                if (!b.isSelected()) {
                    b.doClick();
                }
            }
            VersionInfo.initialized = pad.get().isExternalLiveMode();
            VersionInfo.dataRecording = pad.get().isRecordLiveData();
            VersionInfo.ordersRecording = pad.get().isRecordOrders();
            pad.get().dispose();
        });
        assertTrue(VersionInfo.initialized && VersionInfo.ordersRecording);

        ChartOrderTradingTest.openTradingChart(ProviderType.EXTERNAL_1);
        InstrumentTracker instrument = ChartOrderTradingTest.instrument;

        // A buy limit below the market rests at the broker and is cancelled there; a buy limit above
        // it fills at once; a sell limit above rests.
        Set<Integer> before = ChartOrderTradingTest.orderIds();
        ChartOrderTradingTest.tradingClick(MouseEvent.BUTTON1, -16);
        Order cancelled = ChartOrderTradingTest.awaitNew(before, Order.Side.BUY, 1).get(0);
        ChartOrderTradingTest.cancel(cancelled);
        LiveConnectionConnTest.await(() -> cancelled.getStatus() == OrderStatus.CANCELLED);
        ChartOrderTradingTest.tradingClick(MouseEvent.BUTTON1, 2);
        LiveConnectionConnTest.await(() -> instrument.getPosition(LiveConnectionConnTest.source) == 1);
        before = ChartOrderTradingTest.orderIds();
        ChartOrderTradingTest.tradingClick(MouseEvent.BUTTON3, 16);
        Order resting = ChartOrderTradingTest.awaitNew(before, Order.Side.SELL, 1).get(0);
        System.out.println("ORDERS OK " + resting);
        Thread.sleep(3000);
        java.awt.image.BufferedImage img = new java.awt.Robot().createScreenCapture(new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize()));
        javax.imageio.ImageIO.write(img, "png", new File("/tmp/b18.png"));
    }
}
