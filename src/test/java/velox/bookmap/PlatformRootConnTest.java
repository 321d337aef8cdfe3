/*
 * Tests AliasProviderMessage as the root of the chain, with a Recorder attached as its listener
 * through ListenableHelper. The Recorder logs selector, login and instrument events in arrival
 * order. It also rebuilds both sides of the book from depth updates and keeps the last rule a
 * depth or trade broke in violation, where null means none. Events arrive on provider threads, so
 * the tests poll with await instead of asserting at once.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import velox.api.layer1.Layer1ApiAdapter;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.data.UserPasswordDemoLoginData;
import velox.api.layer1.providers.data.ProviderSelectorMessage;

/**
 * The root of the multiplatform chain: the RANDOM platform makes its data locally, a platform
 * outside the program fails its login, each event about a platform comes after the message that
 * names it.
 */
class PlatformRootConnTest {

    /**
     * What the chain above the root sees, in order, and the book it builds from the depth.
     */
    static class Recorder extends Layer1ApiAdapter {
        /**
         * A copy-on-write list, because provider threads append while the test thread reads and
         * compares the whole list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * The TreeMaps keep prices sorted, so lastKey of bids is the best bid and firstKey of asks
         * is the best ask. They are touched only inside the synchronized depth and trade
         * callbacks.
         */
        final Map<Integer, Integer> bids = new TreeMap<>();
        final Map<Integer, Integer> asks = new TreeMap<>();
        /**
         * Holds only the most recent broken rule, so an earlier message is overwritten by a later
         * one.
         */
        volatile String violation;
        /**
         * Incremented under the monitor but read without it by the test thread, hence volatile.
         */
        volatile int trades;

        @Override
        public void onUserMessage(Object data) {
            if (data instanceof ProviderSelectorMessage) {
                events.add("selector " + ((ProviderSelectorMessage) data).sourceProviderType.name());
            }
        }

        @Override
        public void onLoginSuccessful() {
            events.add("login ok");
        }

        @Override
        public void onLoginFailed(LoginFailedReason reason, String message) {
            events.add("login failed " + reason);
        }

        @Override
        public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
            events.add("added " + alias + " " + instrumentInfo.type);
        }

        @Override
        public void onInstrumentRemoved(String alias) {
            events.add("removed " + alias);
        }

        @Override
        public synchronized void onDepth(String alias, boolean isBid, int price, int size) {
            Map<Integer, Integer> side = isBid ? bids : asks;
            // A size of 0 deletes the level. For example, a bid at 100 with size 0 removes key 100
            // from bids.
            if (size == 0) {
                side.remove(price);
            } else {
                side.put(price, size);
            }
            checkBook();
        }

        @Override
        public synchronized void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
            trades++;
            // A bid aggressor trades against the best ask, otherwise against the best bid. That
            // side must hold a level, since firstKey and lastKey throw on an empty map.
            int best = tradeInfo.isBidAggressor ? ((TreeMap<Integer, Integer>) asks).firstKey()
                    : ((TreeMap<Integer, Integer>) bids).lastKey();
            // The int best is widened to double for the comparison, so a price of 101.0 equals a
            // best of 101.
            if (price != best || size <= 0) {
                violation = "trade " + price + "x" + size + " not at best " + best;
            }
        }

        private void checkBook() {
            // The book is crossed when the best bid reaches the best ask. For example, bids {99,
            // 100} with asks {100, 101} give 100 >= 100.
            if (!bids.isEmpty() && !asks.isEmpty()
                    && ((TreeMap<Integer, Integer>) bids).lastKey() >= ((TreeMap<Integer, Integer>) asks).firstKey()) {
                violation = "crossed book " + bids + " " + asks;
            }
            if (bids.size() > GeneratedDataProvider.DEPTH || asks.size() > GeneratedDataProvider.DEPTH) {
                violation = "book deeper than generated " + bids.size() + "/" + asks.size();
            }
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 20 ms for up to 10 seconds. A final check after that turns
        // a timeout into a test failure.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void randomPlatformServesAnySymbolUntilLogout() throws Exception {
        AliasProviderMessage root = new AliasProviderMessage();
        Recorder recorder = new Recorder();
        ListenableHelper.addListeners(root, recorder);

        // Logs in to RANDOM with empty credentials and the demo flag set.
        root.login(new AliasProviderMessage.LoginRequest(new UserPasswordDemoLoginData("", "", true, false), ProviderType.RANDOM));
        await(() -> recorder.events.contains("login ok"));
        // The selector naming RANDOM must arrive before the login result.
        assertEquals(List.of("selector RANDOM", "login ok"), recorder.events);

        root.subscribe(new SubscribeInfo("XYZ", "", "FUT@RANDOM"));
        // Waiting for more than 100 trades means the book checks have run many times before
        // violation is read.
        await(() -> recorder.trades > 100);
        // Index 2 follows the selector and the login.
        assertEquals("added XYZ FUT@RANDOM", recorder.events.get(2));
        assertNull(recorder.violation);
        // Requests about the alias reach the platform that serves it.
        assertEquals(ProviderType.RANDOM, root.sendUserMessage(new AliasProviderMessage.ProviderTypeRequest("XYZ")));

        root.subscribe(new SubscribeInfo("XYZ", "", "FUT@RANDOM"));
        root.unsubscribe("XYZ");
        await(() -> recorder.events.contains("removed XYZ"));
        // The count is taken after the removal, and an unchanged count 200 ms later shows that
        // trading stopped.
        int trades = recorder.trades;
        Thread.sleep(200);
        assertEquals(trades, recorder.trades);

        // Logged out, the platform no longer answers for itself.
        root.login(new AliasProviderMessage.LoginRequest(null, ProviderType.RANDOM));
        assertNull(root.sendUserMessage(new AliasProviderMessage.FeaturesByType(ProviderType.RANDOM)));
    }

    @Test
    void platformOutsideTheProgramFailsItsLogin() throws Exception {
        AliasProviderMessage root = new AliasProviderMessage();
        Recorder recorder = new Recorder() {
            @Override
            public void onUserMessage(Object data) {
                super.onUserMessage(data);
                // RANDOM logs in, on a thread of its own, between the failure's selector and the failure.
                if (events.equals(List.of("selector RITHMIC"))) {
                    root.login(new AliasProviderMessage.LoginRequest(new UserPasswordDemoLoginData("", "", true, false), ProviderType.RANDOM));
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
        ListenableHelper.addListeners(root, recorder);

        root.login(new AliasProviderMessage.LoginRequest(new RithmicLoginData("u", "p", "", "app"), ProviderType.RITHMIC));
        // Subscribes ES on the platform whose login is failing.
        root.subscribe(new SubscribeInfo("ES", "", "FUT@RITHMIC"));

        await(() -> recorder.events.contains("login ok"));
        // The exact order shows that each platform's selector comes before its own login result.
        assertEquals(List.of("selector RITHMIC", "login failed FATAL", "selector RANDOM", "login ok"), recorder.events);
        // ES belongs to no logged-in platform, so the root answers UNKNOWN.
        assertEquals(ProviderType.UNKNOWN, root.sendUserMessage(new AliasProviderMessage.ProviderTypeRequest("ES")));
    }
}
