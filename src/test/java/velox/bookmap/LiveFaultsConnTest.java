package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;

/**
 * The live main window built as Main builds it, with a chart of the RANDOM platform running. Main
 * shows every exception no thread caught in an error dialog; here they are collected instead.
 */
class LiveFaultsConnTest {

    static final List<Throwable> thrown = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void buildLiveWindow() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        LiveConnectionConnTest.buildLiveWindow();
    }

    @AfterAll
    static void closeWindows() throws Exception {
        LiveConnectionConnTest.closeWindows();
    }

    @Test
    void randomChartRunsPastCandleBoundariesWithoutErrors() throws Exception {
        MultiplatformLiveChart source = LiveConnectionConnTest.source;
        LiveConnectionConnTest.configureAndConnect(ProviderType.RANDOM, null);
        LiveConnectionConnTest.await(() -> source.getConnectionStatuses().containsKey(ProviderType.RANDOM)
                && source.getConnectionStatuses().get(ProviderType.RANDOM).state == MultiplatformLiveChart.ConnectionState.CONNECTED);
        SwingUtilities.invokeAndWait(() -> source.subscribe(new SubscribeInfo("NQZ6", "", "FUT@RANDOM")));
        LiveConnectionConnTest.await(() -> source.getInstrument("NQZ6") != null
                && source.getInstrument("NQZ6").pnlData.lastVolume > 0);

        // Candles close on whole seconds of the data clock: two closes pass, and the time ticks
        // that confirm the second one.
        long second = TimeUnit.SECONDS.toNanos(1);
        long end = (source.getCurrentTime() / second + 2) * second + TimeUnit.MILLISECONDS.toNanos(200);
        LiveConnectionConnTest.await(() -> source.getCurrentTime() > end);
        assertEquals(List.of(), thrown);
    }
}
