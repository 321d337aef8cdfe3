/*
 * Checks HistoricalDepthSettings lookups and HistoricalDepthSetting durations directly, then runs
 * one connected case. In that case a HistoricalDataDepthHolder over a RANDOM login answers a
 * HistoricalWidthRequest with a lookup of how much history each subscribed alias has left to load.
 * Events the holder emits are recorded by PlatformRootConnTest's Recorder, and the test waits on
 * those.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.UserPasswordDemoLoginData;
import velox.bookmap.HistoricalDataDepthHolder.HistoricalDepthSetting;
import velox.bookmap.HistoricalDataDepthHolder.HistoricalDepthSetting.HistoryInterval;
import velox.bookmap.HistoricalDataDepthHolder.HistoricalDepthSettings;
import velox.common.MutablePair;

/**
 * How much history a subscription starts with, as saved from the subscribe dialog, and how much
 * more the historical data dialog may still load.
 */
class HistoricalDepthConnTest {

    @Test
    void newestChoiceReplacesTheSavedOneAndIsTheLastOfItsType() {
        HistoricalDepthSettings settings = new HistoricalDepthSettings();
        HistoricalDepthSetting es = new HistoricalDepthSetting("ES", "", "FUT@RANDOM", HistoryInterval.INTERVAL_1H, -1);
        HistoricalDepthSetting nq = new HistoricalDepthSetting("NQ", "", "FUT@RANDOM", HistoryInterval.INTERVAL_4H, -1);
        HistoricalDepthSetting esAgain = new HistoricalDepthSetting("ES", "", "FUT@RANDOM", HistoryInterval.NONE, -1);
        // ES is set twice, with NQ in between. The later ES entry replaces the first, and
        // getLastEntry for the type returns the most recently set entry rather than NQ.
        settings.setEntry(es);
        settings.setEntry(nq);
        settings.setEntry(esAgain);

        assertSame(esAgain, settings.findEntry("ES", "", "FUT@RANDOM"));
        assertSame(esAgain, settings.getLastEntry("FUT@RANDOM"));
        // findEntry matches on all three fields, so the same alias under another type gives null;
        // a type with no entries has no last entry either.
        assertNull(settings.findEntry("ES", "", "FUT@DXFEED"));
        assertNull(settings.getLastEntry("STK@RANDOM"));
    }

    @Test
    void localTimeChoiceCountsBackToThatTimeOfDay() {
        // 9 * 60 minutes after midnight is nine o'clock.
        HistoricalDepthSetting fromNine = new HistoricalDepthSetting("", "", "", HistoryInterval.FROM_LOCAL_TIME, 9 * 60);
        // Given ten o'clock, counting back to nine gives one hour.
        assertEquals(TimeUnit.HOURS.toNanos(1), fromNine.getDuration(TimeUnit.HOURS.toNanos(10)));
        // Nine o'clock not reached yet today: from nine yesterday.
        assertEquals(TimeUnit.HOURS.toNanos(23), fromNine.getDuration(TimeUnit.HOURS.toNanos(8)));
        assertEquals("From 09:00", fromNine.toString());
    }

    @Test
    void loadedHistoryCountsAgainstTheAllowedDepth() throws Exception {
        HistoricalDepthSettings settings = new HistoricalDepthSettings();
        settings.setEntry(new HistoricalDepthSetting("ES", "", "FUT@RANDOM", HistoryInterval.INTERVAL_2H, -1));
        AliasProviderMessage root = new AliasProviderMessage();
        HistoricalDataDepthHolder holder = new HistoricalDataDepthHolder(root, new DxFeedConfig(), false,
                settings::findEntry, 1, 8);
        PlatformRootConnTest.Recorder recorder = new PlatformRootConnTest.Recorder();
        velox.api.layer1.common.ListenableHelper.addListeners(holder, recorder);
        AtomicReference<HistoricalDataDepthHolder.HistoricalWidthLookup> lookup = new AtomicReference<>();
        // Sent before login; the callback stores the lookup so the checks below can read it.
        holder.sendUserMessage(new HistoricalWidthRequest(lookup::set));

        root.login(new AliasProviderMessage.LoginRequest(new UserPasswordDemoLoginData("", "", true, false), ProviderType.RANDOM));
        holder.subscribe(new SubscribeInfo("ES", "", "FUT@RANDOM"));
        holder.subscribe(new SubscribeInfo("NQ", "", "FUT@RANDOM"));
        // NQ is subscribed last, so waiting for its added event covers ES as well.
        PlatformRootConnTest.await(() -> recorder.events.contains("added NQ FUT@RANDOM"));

        long hour = TimeUnit.HOURS.toNanos(1);
        // ES started with its saved two hours, NQ with the default hour, of the eight allowed.
        assertEquals(6 * hour, lookup.get().lookup("ES").first);
        assertEquals(7 * hour, lookup.get().lookup("NQ").second);

        // Two four-hour additions against ES's six remaining hours leave 2 in both fields. This
        // matches 6 - 4 for the first, with the second, larger than the 2 left, not taken.
        holder.sendUserMessage(new HistoricalDataAddMessage("ES", 4 * hour));
        holder.sendUserMessage(new HistoricalDataAddMessage("ES", 4 * hour));
        MutablePair<Long, Long> left = lookup.get().lookup("ES");
        assertEquals(2 * hour, left.first);
        assertEquals(2 * hour, left.second);
        root.close();
    }
}
