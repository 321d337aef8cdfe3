/*
 * Static helpers shared across the chart client: converting between prices and tick rows, finding
 * the order nearest a clicked row, recording an order's event history, escaping and trimming
 * strings, reading, writing and hashing files, showing dialogs whose answer SettingsStore can
 * remember, running work on the Swing event dispatch thread, building toolbar buttons, placing
 * price-axis labels and measuring trade-counter deltas from reset events. Most methods keep no
 * state of their own; what they share is the settings keys built from message text, the lock
 * around the system report file and the per-index counter maps carried by CounterContext.
 * findClosestOrder chains collectNearbyOrders into pickLowestOrder. computeDelta measures against
 * the stored counters that updateCounters overwrites, so the order of those two calls decides
 * which baseline a delta uses.
 */
package velox.common;

import com.google.common.base.Supplier;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderType;
import velox.bookmap.AppConfig;
import velox.bookmap.BookMapChart;
import velox.bookmap.BookSampler;
import velox.bookmap.BookmapApi;
import velox.bookmap.BookmapGlPanel;
import velox.bookmap.BidAskPair;
import velox.bookmap.BuildFlags;
import velox.bookmap.ChartSettingsDialog;
import velox.bookmap.ColorManager;
import velox.bookmap.CrossTradeManager;
import velox.bookmap.FeatureFlags;
import velox.bookmap.IconLoader;
import velox.bookmap.InstrumentTracker;
import velox.bookmap.Order;
import velox.bookmap.ResetEvent;
import velox.bookmap.SettingsManager;
import velox.bookmap.SettingsStore;
import velox.bookmap.SharedScheduledExecutor;
import velox.bookmap.TimerFactory;
import velox.bookmap.VersionInfo;
import velox.bookmap.BusEvent;
import velox.config.beans.ColormapSpecificAutoContrastSettings;
import velox.config.beans.ColumnSettings;
import velox.config.beans.TradingSettings;
import velox.gui.laf.newbookmap.enums.Placement;

/**
 * Inherits from TimerFactory, which is where the unqualified createTimer and newThread calls below
 * resolve.
 */
public class Utils extends TimerFactory{

    /**
     * Draws img at the origin of a new ARGB image of exactly width by height without scaling, so a
     * larger source is cropped and a smaller one leaves transparent pixels to the right and
     * bottom; with a null observer, an image that is still loading draws only what is ready.
     */
    public static BufferedImage toBufferedImage(Image img, int width, int height) {
        BufferedImage bimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics g = bimage.getGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return bimage;
    }

    /**
     * Returns null when no active, visible order lies within orderHeight rows of altPrice's row;
     * otherwise one order from the single nearest row.
     */
    public static Order findClosestOrder(Map<Integer, Order> orders, double altPrice, int orderHeight, double tickSize, BookmapApi lib) {
        return pickLowestOrder(collectNearbyOrders(orders, altPrice, orderHeight, tickSize, lib));
    }

    public static Order pickLowestOrder(List<Order> nearbyOrders) {
        // picks the order with the greatest last queue lost time
        Order selOrder = null;
        for (Order order : nearbyOrders) {
            // The strict comparison keeps the earlier order on a tie, so among equal queue-lost
            // times the first in list order wins; an empty list gives null.
            if (selOrder != null && order.getLastQueueLostTime() <= selOrder.getLastQueueLostTime()) continue;
            selOrder = order;
        }
        return selOrder;
    }

    /**
     * Collects the active, visible orders sitting on the one row nearest to altPrice, within
     * orderHeight rows of it. Trace with target row 100 and orderHeight 3: the best row starts at
     * 103; an order on row 101 is nearer than 3, so the best row becomes 101 and the list restarts
     * with it; a later order on row 99 is also 1 away but not nearer and not on row 101, so it is
     * skipped. On a tie between the rows above and below, whichever side is met first in map order
     * wins.
     */
    public static ArrayList<Order> collectNearbyOrders(Map<Integer, Order> orders, double altPrice, int orderHeight, double tickSize, BookmapApi lib) {
        ArrayList<Order> nearbyOrders = new ArrayList<>();
        int targetAltRow = scale(altPrice, tickSize);
        int orderHeightFix = orderHeight;
        // Despite its name this holds a row, not a distance: the best row so far, starting at the
        // upper edge of the window.
        int minDistance = targetAltRow + orderHeightFix;
        for (Order order : orders.values()) {
            // An order counts as visible only when lib.isLevelActive for its id differs from
            // VersionInfo.initialized.
            boolean visible = VersionInfo.initialized != lib.isLevelActive(order.getOrderId());
            int orderRow = scale(order.getEffectivePrice(), tickSize);
            // The window is inclusive, so an order exactly orderHeight rows away still qualifies;
            // only the starting upper-edge row is added without first being nearer.
            if (targetAltRow > orderRow + orderHeightFix
                    || orderRow - orderHeightFix > targetAltRow
                    || !visible
                    || !order.isActive()) continue;
            // Distance of the current best row from the target, orderHeight at the start.
            int distance = Math.abs(minDistance - targetAltRow);
            if (Math.abs(orderRow - targetAltRow) < distance) {
                minDistance = orderRow;
                nearbyOrders.clear();
            }
            if (orderRow != minDistance) continue;
            nearbyOrders.add(order);
        }
        return nearbyOrders;
    }

    /**
     * An empty list counts as one side and returns true; otherwise each order's side is compared
     * with the first one's.
     */
    public static boolean allSameSide(List<Order> deSelected) {
        if (deSelected.size() > 0) {
            boolean isBuy = deSelected.get(0).isBuy();
            for (Order order : deSelected) {
                if (order.isBuy() == isBuy) continue;
                return false;
            }
        }
        return true;
    }

    /**
     * Orders all on one side, or none at all, pass without a dialog; mixed sides ask through
     * confirmRemembered, which may answer from a stored choice without showing anything.
     */
    public static boolean confirmOrderModification(Component parent, List<Order> deSelected) {
        if (!allSameSide(deSelected)) {
            return confirmRemembered(parent, "Orders you are going to modify have both buy and sell type.\nDo you want to proceed?",
                    "Order modification warning");
        }
        return true;
    }

    /**
     * Replaces each control character 0 to 31 and each of " * / : < > ? \ | with an underscore,
     * the set of characters Windows rejects in file names, keeping the string's length unchanged.
     */
    public static class CharEscaper {
        final static int[] escapedChars = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, '\"', '*', '/'
                , ':', '<', '>', '?', '\\', '|'
        };

        static {
            // binarySearch in escape needs ascending order; sorting once here keeps that true
            // however the literal is arranged.
            Arrays.sort(escapedChars);
        }

        public static String escape(String result) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < result.length(); i++) {
                // Works on UTF-16 units: everything outside the set, including surrogate halves,
                // is copied as is, so "a:b?.txt" becomes "a_b_.txt". A null argument throws.
                int c = result.charAt(i);
                if (Arrays.binarySearch(escapedChars, c) >= 0)
                    sb.append("_");
                else sb.append((char) c);
            }
            return sb.toString();
        }

    }

    /**
     * Strips only the space character from both ends, not tabs or other whitespace; null comes
     * back as null and an all-space string becomes empty.
     */
    public static String trimSpaces(String result) {
        if (result == null) return result;
        while (result.length() > 0 && result.startsWith(" ")) {
            result = result.substring(1);
        }
        while (result.length() > 0 && result.endsWith(" ")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Picks a name but does not create the file. Tries baseName + extension first, then
     * baseName-000, baseName-001 and so on: "log" and ".txt" give log.txt, then log-000.txt. Past
     * 999 the number grows to four digits.
     */
    public static File createUniqueFile(File logsDir, String baseName, String extension) {
        String fileName = baseName + extension;
        File res = new File(logsDir, fileName);
        // A missing directory is created and the plain name returned without probing, since a
        // fresh directory has no files to clash with.
        if (!logsDir.isDirectory()) {
            logsDir.mkdirs();
            return res;
        }
        int idx = 0;
        while (res.exists()) {
            // Post-increment makes the first suffix 000; String.format pads to three digits and
            // widens past 999.
            fileName = baseName + "-" + String.format("%03d", idx++) + extension;
            res = new File(logsDir, fileName);
        }
        return res;
    }

    /**
     * Mutable bus event describing a click in the trading area; fields start at limit, GTC, NaN
     * price and zero quantity until the sender fills them in.
     */
    public static class OrderClickEvent implements BusEvent {
        public enum MouseButton {LEFT, MIDDLE, RIGHT}

        ;

        public boolean isTradingEnabled = false;
        public String alias = null;
        public String symbol = "";
        public MouseButton button = null;
        public double price = Double.NaN;
        public int quantity = 0;
        public boolean isCtrl = false;
        public OrderType orderType = OrderType.LMT;
        public int stopOrderOffset = 0;
        public OrderDuration duration = OrderDuration.GTC;
        public boolean isBracket = false;
        public int profitOffset = 0;
        public int lossOffset = 0;
        public int trailingStep = 0;
        public int stopLossTrailingStep = 0;
        public boolean isOco = false;
        public boolean isOso = false;
        /**
         * A nested event of the same type, printed recursively by toString.
         */
        public OrderClickEvent order = null;
        public boolean isMarketAndBracketsForTradeStation = false;

        /**
         * True for STP and STP_LMT only; LMT and MKT give false.
         */
        public boolean isStopOrder() {
            return OrderType.STP == this.orderType || OrderType.STP_LMT == this.orderType;
        }

        @Override
        public String toString() {
            // alias and isMarketAndBracketsForTradeStation are not included in this text.
            return "OrderClickEvent{" +
                    "isTradingEnabled=" + isTradingEnabled +
                    ", symbol='" + symbol + '\'' +
                    ", button=" + button +
                    ", price=" + price +
                    ", quantity=" + quantity +
                    ", isCtrl=" + isCtrl +
                    ", orderType=" + orderType +
                    ", stopOrderOffset=" + stopOrderOffset +
                    ", duration=" + duration +
                    ", isBracket=" + isBracket +
                    ", profitOffset=" + profitOffset +
                    ", lossOffset=" + lossOffset +
                    ", trailingStep=" + trailingStep +
                    ", stopLossTrailingStep=" + stopLossTrailingStep +
                    ", isOco=" + isOco +
                    ", isOso=" + isOso +
                    ", order=" + order +
                    '}';
        }
    }

    /**
     * Keeps one order's lifecycle as a list of timestamped events that starts with PLACED;
     * onReplace, onExecution and onCancel append to it while holding the list's own lock and
     * update the current price, size and flags.
     */
    public static class OrderTracker {
        /**
         * One entry of the history; only price can change after construction.
         */
        public static class OrderTrackedEvent {
            long time;
            OrderEventType type;
            double price;
            int size;

            public OrderTrackedEvent(long time, OrderEventType type, double price, int size) {
                this.time = time;
                this.type = type;
                this.price = price;
                this.size = size;
            }

            /**
             * Compares every field exactly, doubles included, so an event with a NaN price is
             * never the same as any event, itself included.
             */
            public boolean isSameAs(OrderTrackedEvent one) {
                return one.time == time && one.type == type && one.price == price && one.size == size;
            }

            public double getPrice() {
                return price;
            }

            public void setPrice(double price) {
                this.price = price;
            }

            public long getTime() {
                return time;
            }

            public OrderEventType getType() {
                return type;
            }

            public int getSize() {
                return size;
            }

            @Override
            public String toString() {
                // Treats time as nanoseconds: dividing by 1,000,000 gives the milliseconds Date
                // expects.
                return "OrderTrackedEvent [time=" + time + "(" + new Date(time / 1000000) + "), type=" + type + ", price=" + price + ", size=" + size + "]";
            }


        }

        public enum OrderEventType {PLACED, REPLACED, EXECUTION, CANCELLED}

        int orderId = -1;
        boolean buy;
        OrderType orderType;
        private boolean live = true;
        private boolean cancelled = false;
        private boolean filled = false;
        double price = Double.NaN;
        int size = 1;
        public int sequence = -1;
        boolean acknowledged;

        public OrderTracker(int orderId, long time, boolean buy, double price, int size, OrderType orderType) {
            this.orderId = orderId;
            this.buy = buy;
            this.orderType = orderType;
            this.price = price;
            this.size = size;
            // events is declared at the end of the class, but field initializers run before the
            // constructor body, so the list already exists here and always holds this PLACED entry
            // afterwards.
            events.add(new OrderTrackedEvent(time, OrderEventType.PLACED, price, size));
        }


        /**
         * Never sees an empty list because of the constructor's PLACED entry; the lock matches the
         * one the mutators take.
         */
        public long getLastTime() {
            synchronized (events) {
                return events.get(events.size() - 1).time;
            }

        }

        public void setLive(boolean live) {
            this.live = live;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public boolean isLive() {
            return live;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isFilled() {
            return filled;
        }

        /**
         * Records a move to the fill price at the current size through onReplace, then the
         * execution with the fill size; filled is set but live is left as it was. The nested lock
         * in onReplace is the same monitor and Java monitors are reentrant.
         */
        public void onExecution(long time, double price, int size) {
            synchronized (events) {
                onReplace(time, price, this.size);
                events.add(new OrderTrackedEvent(time, OrderEventType.EXECUTION,
                        price, size));
                filled = true;
            }
        }

        /**
         * Uses the current price and size, which reflect any earlier replace.
         */
        public void onCancel(long time) {
            synchronized (events) {
                events.add(new OrderTrackedEvent(time, OrderEventType.CANCELLED,
                        price, size));
                setLive(false);
                cancelled = true;
            }
        }

        /**
         * Records both the old and the new state. Placed at 100 size 1 and replaced at t1 to 101
         * size 2, it appends (t1, REPLACED, 100, 1) and then (t1, REPLACED, 101, 2); a second
         * replace at t1 to 102 finds its old-state entry identical to the last one and appends
         * only the new one.
         */
        public void onReplace(long time, double price, int size) {
            synchronized (events) {
                OrderTrackedEvent newOrderTrackedEvent = new OrderTrackedEvent(time, OrderEventType.REPLACED,
                        this.price, this.size);
                if (!newOrderTrackedEvent.isSameAs(events.get(events.size() - 1))) {
                    events.add(newOrderTrackedEvent);
                }

                events.add(new OrderTrackedEvent(time, OrderEventType.REPLACED, price, size));
                // Updated after logging, so the old-state entry above still sees the previous
                // values.
                this.price = price;
                this.size = size;
            }
        }

        public boolean isBuy() {
            return buy;
        }

        public OrderType getOrderType() {
            return orderType;
        }

        public int getSize() {
            return size;
        }

        public double getPrice() {
            return price;
        }

        @Override
        public String toString() {
            return "id " + orderId + " " + events + " " + live;
        }

        public void setAcknowledged(boolean acknowledged) {
            this.acknowledged = acknowledged;
        }

        public boolean isAcknowledged() {
            return acknowledged;
        }

        /**
         * Public and mutable; the methods here guard it by synchronizing on the list itself, while
         * the flag setters take no lock.
         */
        public ArrayList<OrderTrackedEvent> events = new ArrayList<>();
    }

    public interface TimeListener {
        void onTime(long time);
    }

    /**
     * Each run passes the wall-clock time at the moment it runs, not the scheduled time; the timer
     * comes from createTimer under the given name.
     */
    public static void scheduleCallback(TimeListener listener, long timeOffsetMs, long periodMs, String name) {
        createTimer(name).schedule(new TimerTask() {
            @Override
            public void run() {
                listener.onTime(System.currentTimeMillis());
            }
        }, timeOffsetMs, periodMs);
    }

    public static void showInfo(Component parent, String str) {
        showMessage(parent, str, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showMessage(Component parent, String str, int type) {
        showMessageSafely(parent, str, "", type);
    }


    /**
     * The first branch can never run, so every call logs the message and each frame of the
     * caller's stack and then queues the dialog with invokeLater, returning before it appears even
     * on the event dispatch thread.
     */
    public static void showMessageSafely(Component parent, String str, String title, int type) {
        if (false && SwingUtilities.isEventDispatchThread()) {
            showMessageNow(parent, str, title, type);
        } else {
            Log.info("showMsg parent = " + parent + " | str " + str + " | title " + title + " | type " + type);
            for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                Log.info("showMsg stacktrace = " + element.toString());
            }
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showMessageNow(parent, str, title, type);
                }
            });
        }
    }

    public static void showMessageNow(Component parent, String str, String title, int type) {
        JOptionPane.showMessageDialog(parent, str, title, type);
    }

    /**
     * The stored answer is keyed by the full message text, so changing the wording starts afresh.
     * Any answer but Yes, including closing the dialog, counts as no, and with the box ticked "no"
     * is stored and later calls return false without asking.
     */
    public static boolean confirmRemembered(Component parent, String str, String title) {
        String key = "dontask_" + str;
        if ("yes".equals(SettingsStore.getSetting(key))) {
            return true;
        }
        if ("no".equals(SettingsStore.getSetting(key))) {
            return false;
        }
        JCheckBox checkBox = new JCheckBox("Always use this answer");
        int answer = JOptionPane.showConfirmDialog(parent, new Object[]{str, checkBox},
                title, JOptionPane.YES_NO_OPTION);
        boolean selected = checkBox.isSelected();
        boolean yes = answer == JOptionPane.YES_OPTION;
        if (selected) {
            SettingsStore.putSetting(key, yes ? "yes" : "no");
        }
        return yes;
    }

    public static void showMessageOnce(Component parent, String str, String title) {
        String key = "dontask_" + str;
        showMessageOnceKeyed(parent, str, title, key);
    }

    /**
     * Shows the dialog unless the key holds "1", and stores "1" only when the box is ticked; each
     * call blocks until the dialog is dismissed.
     */
    public static void showMessageOnceKeyed(Component parent, String str, String title, String key) {
        if ("1".equals(SettingsStore.getSetting(key))) return;
        JCheckBox checkBox = new JCheckBox("Don't show again");
        JOptionPane.showMessageDialog(parent, new Object[]{str, checkBox},
                title, JOptionPane.INFORMATION_MESSAGE);
        if (checkBox.isSelected()) {
            SettingsStore.putSetting(key, "1");
        }
    }

    /**
     * Tick count to price, for example 4 ticks at 0.25 give 1.0.
     */
    public static double scale(int value, double tickSize) {
        return (double) value * tickSize;
    }

    /**
     * The inverse of scale(int, double): a price back to its whole number of ticks, rounded.
     */
    public static int scale(double price, double tickSize) {
        // Example: 100.37 at tick 0.25 is 401.48 ticks, which rounds to 401; Math.round gives a
        // long that is narrowed to int.
        return (int) Math.round(price / tickSize);
    }

    /**
     * Plain holder whose prices stay NaN and volumes 0 until filled in.
     */
    public static class PriceSnapshot {
        public double bidPrice = Double.NaN;
        public double askPrice = Double.NaN;
        public double lastPrice = Double.NaN;
        public int bidVolume = 0;
        public int askVolume = 0;
        public int lastVolume = 0;
    }

    /**
     * Creates a missing file first and returns false if that fails; true comes back only when the
     * write and the following flush and close all succeed.
     */
    public static boolean writeBytes(File file, byte[] bytes, boolean append) {
        if (!file.exists()) {
            boolean isFileCreated = false;
            try {
                isFileCreated = file.createNewFile();
            } catch (IOException e) {
                Log.warn("Can't create file. " + file.getAbsolutePath());
            } finally {
                // The return in finally also covers the case where createNewFile threw, so the
                // method never continues to open a stream.
                if (!isFileCreated) return false;
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, append);
        } catch (Exception e) {
            Log.warn("Can't open stream to write data into file: " + file.getAbsolutePath());
            return false;
        }
        try {
            if (fos != null) {
                fos.write(bytes, 0, bytes.length);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // A failure here returns false from finally, which overrides the true already
                // returned after the write.
                fos.flush();
                fos.close();
            } catch (Exception e) {
                Log.warn("Error on write data in file.", e);
                return false;
            }
        }
        return false;
    }
    public static String readText(File file, Charset encoding)
            throws Exception
    {
            // Reads the whole file into memory; new String replaces byte sequences that are
            // invalid in the charset with the replacement character instead of failing.
            byte[] encoded = Files.readAllBytes(Paths.get(file.toURI()));
            return new String(encoded, encoding);
    }


    /**
     * Serializes readSystemInfo, since every call writes and reads the same report file.
     */
    private static final Object dxdiagLock = new Object();

    public static String readSystemInfo() throws Exception {
        synchronized (dxdiagLock) {
            String fileName = "sysinfo.txt";
            // Runs the Windows dxdiag tool through cmd.exe to write a text report into
            // sysinfo.txt, relative to the process working directory.
            Process proc = new ProcessBuilder("cmd.exe", "/c", "dxdiag", "/t", fileName).start();
            // The file is read only after dxdiag exits; the exit code is not checked.
            proc.waitFor();
            StringBuilder res = new StringBuilder();
            // FileReader decodes with the platform default charset.
            try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
                String line;
                while((line = reader.readLine()) != null) {
                    res.append(line).append('\n');
                }
            }
            return res.toString();
        }
    }

    public static String computeToken(long time) {
        try {
            // Joins a fixed prefix, FeatureFlags.token and time with single spaces, and passes the
            // UTF-8 bytes to TimerFactory.digestHex.
            return TimerFactory.digestHex(("TOKEN_SALT_PLACEHOLDER" + " " + FeatureFlags.token + " " + time).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            // Every JVM must support UTF-8, so this branch cannot be reached.
            throw new RuntimeException("should never happen", ex);
        }
    }

    /**
     * Streams the file in 1 MiB chunks, so memory use does not grow with file size; the result is
     * 128 lowercase hex characters for the 64-byte digest.
     */
    public static String sha512Hex(File file) throws FileNotFoundException, IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            try (FileInputStream fis = new FileInputStream(file)) {
                int n = 0;
                byte[] buffer = new byte[1024 * 1024];
                while((n = fis.read(buffer)) != -1) {
                    digest.update(buffer, 0, n);
                }
            }
            byte[] hash = digest.digest();
            StringBuilder result = new StringBuilder();
            // Masking with 0xFF stops sign extension: byte -1 becomes 255 and prints as "ff", not
            // as a long run of f's.
            for (int i = 0; i < hash.length; i++) result.append(String.format("%02x", 0xFF & hash[i]));
            return result.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("should never happen", ex);
        }
    }

    /**
     * Hints why a trading click placed no order. If the chart's trading control is visible, it
     * flashes the order size when trading is enabled for the DOM or the chart, else the trading
     * mode. Only otherwise does the toolbar's settings button flash, as for its own trading buttons. orderListener must be a BookMapChart or null, or the cast throws.
     */
    public static void handleEscape(InstrumentTracker tracker, boolean isDom) {
        if (tracker == null) return;
        // The trading-control path is taken only when a chart and its panel exist and the control
        // is visible.
        BookMapChart chart = (BookMapChart) tracker.orderListener;
        if (chart != null) {
            BookmapGlPanel panel = chart.getGlPanel();
            if (panel != null && panel.isTradeControlVisible()) {
                TradingSettings.TradingMode mode = panel.getTradingMode();
                // Reads the DOM flag for a DOM click and the chart flag otherwise.
                if (isDom ? mode.domTradingEnabled : mode.chartTradingEnabled) {
                    panel.resumeTradeControl();
                } else {
                    panel.pauseTradeControl();
                }
                // Returning here means the settings button is not also flashed.
                return;
            }
        }
        if (tracker.fills != null && tracker.fills.settingsButton != null) {
            tracker.fills.settingsButton.flash();
        }
    }

    public static interface Callback {
        public void call();
    }


    /**
     * Wraps invokeAndWait's checked exceptions in RuntimeException; called on the event dispatch
     * thread itself, invokeAndWait throws an Error, which runNowOrWait avoids.
     */
    public static void invokeAndWaitSafe(Runnable runnable) {
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InvocationTargetException | InterruptedException e) {
            throw new RuntimeException(e);
        }

    }

    public interface OrderListener {
        void onOrders(ArrayList<OrderTracker> orderTrackers);

        void onOrder(OrderTracker orderTracker);
    }

    /**
     * Runs inline on the event dispatch thread and otherwise blocks until the queued runnable
     * finishes, so either way the work is done when this returns.
     */
    public static void runNowOrWait(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            invokeAndWaitSafe(runnable);
        }
    }

    /**
     * Inline on the event dispatch thread, ahead of any queued events; from another thread it
     * returns at once and the runnable runs later.
     */
    public static void runOnEdt(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Always queued, even from the event dispatch thread: the shared scheduler waits delayMs and
     * only then posts the runnable, so it runs no sooner than the delay plus any queue backlog.
     */
    public static void runOnEdtDelayed(Runnable runnable, long delayMs) {
        SharedScheduledExecutor.getInstance().getScheduler().schedule(() -> {
            SwingUtilities.invokeLater(runnable);
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * A fixed 30 ms delay.
     */
    public static void runOnEdtSoon(Runnable runnable) {
        runOnEdtDelayed(runnable, 30);
    }

    /**
     * Queues runnable on the event dispatch thread and blocks until it has run, or until isLoop
     * turns false before it starts; returns true only if it ran, and rethrows its failure as
     * InvocationTargetException. Each side sets its own flag before reading the other's, so
     * whichever side goes second sees the first, and the runnable never runs after the caller has
     * returned false. Called on the event dispatch thread, the queued task cannot start while the
     * caller waits, so the call returns false once isLoop turns false and the runnable is skipped.
     */
    public static boolean runOnEdtRetryingDelayed(Runnable runnable, long delayMs, Supplier<Boolean> isLoop)
            throws InvocationTargetException, InterruptedException {
        AtomicBoolean result = new AtomicBoolean();
        AtomicBoolean onEdtSaidDoNotWaitAnymore = new AtomicBoolean();
        AtomicBoolean waitIsActive = new AtomicBoolean();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicReference<Throwable> exceptionThrown = new AtomicReference<>();
        SwingUtilities.invokeLater(() -> {
            try {
                waitIsActive.set(true);
                if (!onEdtSaidDoNotWaitAnymore.get()) {
                    runnable.run();
                    result.set(true);
                }
            } catch (Throwable t) {
                exceptionThrown.set(t);
            } finally {
                countDownLatch.countDown();
            }
        });
        // The reference lets the lambda reschedule itself; the first check runs on the calling
        // thread and later checks on the shared scheduler.
        AtomicReference<Runnable> loop = new AtomicReference<>();
        loop.set(() -> {
            // Stops polling once the queued task has started; from then on the latch waits for the
            // runnable itself.
            if (waitIsActive.get()) {
                return;
            }
            if (isLoop.get()) {
                SharedScheduledExecutor.getInstance().getScheduler().schedule(
                        loop.get(), delayMs, TimeUnit.MILLISECONDS);
            } else {
                onEdtSaidDoNotWaitAnymore.set(true);
                if (!waitIsActive.get()) {
                    countDownLatch.countDown();
                }
            }
        });
        loop.get().run();
        countDownLatch.await();
        if (exceptionThrown.get() != null) {
            throw new InvocationTargetException(exceptionThrown.get());
        }
        return result.get();
    }

    public static boolean runOnEdtRetrying(Runnable runnable, Supplier<Boolean> isLoop)
            throws InvocationTargetException, InterruptedException {
        // Polls isLoop every 10 ms.
        return runOnEdtRetryingDelayed(runnable, 10, isLoop);
    }

    /**
     * The order type follows from which prices are NaN: neither set gives MKT, only stopPrice STP,
     * only price LMT, both STP_LMT. tracker must be non-null because its size multiplier is read.
     */
    public static Order createOrder(String chainOrderId, int orderId, boolean isBuy, double price, double stopPrice, int size, OrderDuration duration, InstrumentTracker tracker) {
        OrderType type;
        if (Double.isNaN(price)) {
            if (Double.isNaN(stopPrice)) {
                type = OrderType.MKT;
            } else {
                type = OrderType.STP;
            }
        } else {
            if (Double.isNaN(stopPrice)) {
                type = OrderType.LMT;
            } else {
                type = OrderType.STP_LMT;
            }
        }
        double sizeMultiplier = tracker.instrumentInfo.sizeMultiplier;
        Order newOrder = new Order(orderId, tracker, isBuy, type, price, stopPrice, size, sizeMultiplier);
        newOrder.setDuration(duration);
        newOrder.setChainOrderId(chainOrderId);
        return newOrder;
    }

    /**
     * "abc" gives "a", "ab" gives "", and a null argument throws.
     */
    public static String removeLastTwoChars(String str) {
        // Return null if string length is less than 2
        if (str.length() >= 2) {
            return str.substring(0, str.length() - 2);
        }
        return null;
    }

    /**
     * Appends the absolute path of every non-directory entry, depth first, into one shared list
     * that each recursive call receives. isDirectory follows symbolic links, so linked directories
     * are walked too. If a directory cannot be read, its stack trace is printed, the rest of that
     * directory is skipped and what was gathered so far is kept.
     */
    public static List<String> listFilesRecursive(List<String> list, Path path) {
        if (list == null) {
            list = new ArrayList<>();
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path entry : stream) {
                if (entry.toFile().isDirectory()) {
                    listFilesRecursive(list, entry);
                } else {
                    list.add(entry.toAbsolutePath().toString());
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return list;

    }

    public static long getTimezoneOffsetNanos(long sessionStartTimestamp) {
        // The timestamp is nanoseconds, so it is turned into milliseconds to look up the zone
        // offset in force at that instant, which follows daylight saving, and the offset is scaled
        // back to nanoseconds. The long multiplier matters: +3,600,000 ms times 1,000,000 is
        // 3.6e12, far past the int range.
        long currentDefaultOffset = SettingsManager.getInstance().getGeneralSettings().getTimeZoneSettings()
                .getDateTimeZone().getOffset(sessionStartTimestamp / 1000000L) * 1000000L;
        return currentDefaultOffset;
    }

    /**
     * Scales the existing alpha rather than replacing it: an opaque color with a = 128 gets 255 *
     * 128 / 255 = 128, while alpha 100 with a = 128 gets 50. Values of a that push the product
     * outside 0 to 255 make Color throw IllegalArgumentException.
     */
    public static Color withAlpha(Color color, int a) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() * a / 255);
    }

    public static class TradeCounters {
        public int quotesCount = 0;
        public int tradesCount = 0;
        public int volume = 0;
    }

    public static enum CounterType {TRADE_VOLUME, TRADE_COUNT, QUOTES_COUNT}

    /**
     * Bundles the bid and ask counter maps, keyed by reset index, with the reset event being
     * handled and its time.
     */
    public static class CounterContext {
        public CounterContext(Map<Integer, TradeCounters> bidCounters, Map<Integer, TradeCounters> askCounters, velox.bookmap.ResetEvent source, long time) {
            this.bidCounters = bidCounters;
            this.askCounters = askCounters;
            this.source = source;
            this.time = time;
        }

        /**
         * Creates a zeroed entry for the event's index on first use, then overwrites all three
         * counts with the event's totals.
         */
        public void updateFrom(Map<Integer, TradeCounters> counters, velox.bookmap.ResetEvent resetEvent) {
            TradeCounters counter = counters.get(resetEvent.resetIndex);
            if (counter == null) {
                counter = new TradeCounters();
                counters.put(resetEvent.resetIndex, counter);
            }
            counter.quotesCount = resetEvent.resetInfo.quantity;
            counter.tradesCount = resetEvent.resetInfo.tradeCount;
            counter.volume = resetEvent.resetInfo.tradeVolume;
        }

        public Map<Integer, TradeCounters> bidCounters;
        public Map<Integer, TradeCounters> askCounters;
        public ResetEvent source;
        public long time;
    }

    public static BidAskPair computeDelta(CounterContext context, CounterType type) {
        // info is velox.bookmap.TradeCounters, a different type from the nested TradeCounters kept
        // in the maps.
        velox.bookmap.TradeCounters info = context.source.resetInfo;
        Map<Integer, TradeCounters> counters;
        counters = info.isBid ? context.bidCounters : context.askCounters;
        TradeCounters ntriple = counters.get(context.source.resetIndex);
        // A missing entry is created as zeros, so the first delta for an index equals the full new
        // value.
        if (ntriple == null) {
            ntriple = new TradeCounters();
            counters.put(context.source.resetIndex, ntriple);
        }
        BidAskPair newValue;
        int oldValue;
        switch (type) {
            case TRADE_COUNT:
                newValue = info.tradeCountPair();
                oldValue = ntriple.tradesCount;
                break;
            case TRADE_VOLUME:
                newValue = info.tradeVolumePair();
                oldValue = ntriple.volume;
                break;
            case QUOTES_COUNT:
                newValue = info.quantityPair();
                oldValue = ntriple.quotesCount;
                break;
            default:
                throw new IllegalStateException("Illegal type " + type);


        }
        BidAskPair delta = new BidAskPair();
        // Only the event's side is filled in; the other side keeps BidAskPair's default. Stored
        // tradesCount 5 and a new bid count of 8 give delta.bid = 3.
        if (info.isBid)
            delta.bid = newValue.bid - oldValue;
        else
            delta.ask = newValue.ask - oldValue;
        return delta;
    }

    public static void updateCounters(CounterContext context) {
        // Chooses the same side map as computeDelta, so a following computeDelta on the same event
        // measures against these new values.
        Map<Integer, TradeCounters> counters = context.source.resetInfo.isBid ? context.bidCounters : context.askCounters;
        context.updateFrom(counters, context.source);
    }

    /**
     * Logs I/O and URI syntax errors; other runtime exceptions from Desktop propagate to the
     * caller.
     */
    public static void openInBrowser(String uri) {
        try {
            Desktop.getDesktop().browse(new URI(uri));
        } catch (IOException | URISyntaxException e) {
            Log.error("Utils.openInBrowser error", e);
        }
    }

    /**
     * Manhattan distance from a point to a rectangle, 0 on or inside it: x range 10 to 20, y range
     * 5 to 15 and point (25, 3) give 5 + 2 = 7.
     */
    public static int sumDistances(int minX, int maxX, int minY, int maxY, int x, int y) {
        int horizontalDistance = distanceToRange(minX, maxX, x);
        int verticalDistance = distanceToRange(minY, maxY, y);
        return horizontalDistance + verticalDistance;
    }

    /**
     * The bounds may come in either order.
     */
    private static int distanceToRange(int a, int b, int p) {
        int max = Math.max(a, b);
        int min = Math.min(a, b);
        if (p > max) {
            return p - max;
        } else if (p < min) {
            return min - p;
        }
        return 0;
    }

    /**
     * Fixed-size toolbar toggle whose action command falls back to the tooltip when actionName is
     * null. An icon that fails to load is logged, and the button then shows the first character of
     * altName, or no text for an empty altName.
     */
    public static JToggleButton createToggleButton(String iconName, String actionName, String tooltip, String altName, String constName, Dimension buttonSize,
                                                   final ActionListener actionListener) {
        ImageIcon iconTmp = null;
        if (iconName != null && !iconName.isEmpty()) {
            try {
                iconTmp = new ImageIcon(IconLoader.load(iconName, BuildFlags.iconColor));
            } catch (IOException ex) {
                Log.warn("", ex);
            }
        }
        final ImageIcon icon = iconTmp;
        final JToggleButton button = new JToggleButton();
        button.setPreferredSize(buttonSize);
        button.setMinimumSize(buttonSize);
        button.setMaximumSize(buttonSize);
        button.setActionCommand(actionName == null ? tooltip : actionName);
        button.setToolTipText(tooltip);
        button.setName(constName);
        BuildFlags.placementBinder.accept(button, Placement.TOOLSBAR);
        if (actionListener != null)
            button.addActionListener(actionListener);
        if (icon != null) {
            // Under any skin but the default, the icon is rescaled to 20 by 20 pixels.
            button.setIcon(AppConfig.SkinManager.getSkinCode() == AppConfig.SkinManager.getDefaultSkinCode() ? icon : new ImageIcon(icon.getImage().getScaledInstance(20, 20, java.awt.Image.SCALE_SMOOTH)));
        } else {
            button.setText(altName.length() > 0 ? "" + altName.charAt(0) : "");
        }
        return button;
    }


    public static JToggleButton createToggleButtonNoName(String iconName, String actionName, String tooltip, String altName, Dimension buttonSize,
                                                         final ActionListener actionListener) {
        return createToggleButton(iconName, actionName, tooltip, altName, null, buttonSize, actionListener);
    }

    public static JButton createButtonNoName(String iconName, String actionName, String tooltip, String altName, Dimension buttonSize,
                                             final ActionListener actionListener) {
        return createButton(iconName, actionName, tooltip, altName, null, buttonSize, actionListener);
    }

    /**
     * Unlike createToggleButton, the name and action command are set only when given, a failed
     * icon load is not logged, and without an icon the whole altName is shown.
     */
    public static JButton createButton(String iconName, String actionName, String tooltip, String altName, String constName, Dimension buttonSize,
                                       final ActionListener actionListener) {
        ImageIcon iconTmp = null;
        if (iconName != null && !iconName.isEmpty()) {
            try {
                iconTmp = new ImageIcon(IconLoader.load(iconName, BuildFlags.iconColor));
            } catch (IOException ex) {
            }
        }
        JButton button = new JButton();
        if (constName != null)
            button.setName(constName);
        if (actionName != null)
            button.setActionCommand(actionName);

        final ImageIcon icon = iconTmp;
        button.setToolTipText(tooltip);
        button.setPreferredSize(buttonSize);
        button.setMinimumSize(buttonSize);
        button.setMaximumSize(buttonSize);
        BuildFlags.placementBinder.accept(button, Placement.TOOLSBAR);
        if (actionListener != null)
            button.addActionListener(actionListener);
        if (icon != null) {
            button.setIcon(AppConfig.SkinManager.getSkinCode() == AppConfig.SkinManager.getDefaultSkinCode() ? icon : new ImageIcon(icon.getImage().getScaledInstance(20, 20, java.awt.Image.SCALE_SMOOTH)));
        } else {
            button.setText(altName);
        }
        return button;
    }

    /**
     * An instrument in cross-instrument trading gets a warning whose default choice is No;
     * otherwise a plain question defaulting to Yes. Only an explicit Yes returns true.
     */
    public static boolean confirmUnsubscribe(InstrumentTracker tracker, Component parent) {
        if (CrossTradeManager.getInstance().isTrading(tracker)) {
            return showOptionDialog(parent, "Unsubscription confirmation", "Instrument " + tracker.account + " is currently participating in cross\ninstrument trading. " +
                    "Are you sure you want to unsubscribe?", JOptionPane.WARNING_MESSAGE, 0, new DialogChoice[]{DialogChoice.YES, DialogChoice.NO}, DialogChoice.NO) == DialogChoice.YES;
        }
        return showOptionDialog(parent, "Unsubscription confirmation", "Are you sure you want to unsubscribe?", JOptionPane.QUESTION_MESSAGE, 0,
                new DialogChoice[]{DialogChoice.YES, DialogChoice.NO}, DialogChoice.YES) == DialogChoice.YES;
    }

    /**
     * "Blue", "Gray" and "Gray linear" get an empty map; any other mode gets four entries, the bid
     * color for buyers and the best bid line and the ask color for sellers and the best ask line,
     * from the edition-specific palette when the edition is EQUIPE. A null modeName throws from
     * the string switch.
     */
    public static Map<String, Integer> getColorMap(String modeName) {
        Map<String, Integer> map = new HashMap<>();
        switch (modeName) {
            case "Blue":
            case "Gray":
            case "Gray linear": {
                break;
            }
            default: {
                if (FeatureFlags.edition == FeatureFlags.EditionKind.EQUIPE) {
                    map.put("Buyers", ColorManager.defaultColors.get("bookmap.EQUIPE_COLOR_BID").getRGB());
                    map.put("Sellers", ColorManager.defaultColors.get("bookmap.EQUIPE_COLOR_ASK").getRGB());
                    map.put("Best bid line", ColorManager.defaultColors.get("bookmap.EQUIPE_COLOR_BID").getRGB());
                    map.put("Best ask line", ColorManager.defaultColors.get("bookmap.EQUIPE_COLOR_ASK").getRGB());
                } else {
                    map.put("Buyers", ColorManager.defaultColors.get("bookmap.DEFAULT_COLOR_BID").getRGB());
                    map.put("Sellers", ColorManager.defaultColors.get("bookmap.DEFAULT_COLOR_ASK").getRGB());
                    map.put("Best bid line", ColorManager.defaultColors.get("bookmap.DEFAULT_COLOR_BID").getRGB());
                    map.put("Best ask line", ColorManager.defaultColors.get("bookmap.DEFAULT_COLOR_ASK").getRGB());
                }

                break;
            }
        }
        return map;
    }

    public static void applyDefaultContrast(String modeName, ColormapSpecificAutoContrastSettings settings) {
        applyDefaultContrastOpt(modeName, settings, false);
    }

    /**
     * The same three modes are left untouched; for any other mode existingOnly limits the change
     * to contrast and the two lookup-table values, leaving both cut-offs as they were.
     */
    public static void applyDefaultContrastOpt(String modeName, ColormapSpecificAutoContrastSettings settings, boolean existingOnly) {
        switch (modeName) {
            case "Blue":
            case "Gray":
            case "Gray linear": {
                break;
            }
            default: {
                settings.setContrast(0);
                settings.setXlut(50);
                settings.setZlut(100);
                if (existingOnly) {
                    break;
                }
                settings.setPercentWhiteCutOff(96);
                settings.setPercentBlackCutOff(15);
                break;
            }
        }
    }

    /**
     * Returns the first depth row whose price index is a multiple of the label step, paired with
     * the step; with referenceIndex 1003 and step 5 the row is 3 (index 1000), and -1 means no
     * such row within depthLevels.
     */
    public static MutablePair<Integer, Integer> computeLabelGrid(int rowHeight, BookSampler sampler, int tickSizeIntex, int labelWidth) {
        int labelStep = computeLabelStep(rowHeight, sampler, tickSizeIntex, labelWidth, false);
        int referenceIndex = -1;
        for (int i = 0; i < sampler.depthLevels; i++) {
            if ((sampler.referenceIndex - i) % labelStep != 0) {
                continue;
            }
            referenceIndex = i;
            break;
        }
        return new MutablePair<>(referenceIndex, labelStep);
    }

    /**
     * Starts from the chosen tick size and grows it through nextTickSize until step times the
     * pixels per level reaches labelWidth, or the sequence stops growing. With rowHeight 600, 100
     * levels and labelWidth 20 each level is 6 px, so the step must reach at least 4. Without the
     * flag, a label narrower than one level returns 1 at once; depthLevels of 0 throws
     * ArithmeticException.
     */
    private static int computeLabelStep(int rowHeight, BookSampler sampler, int tickSizeIntex, int labelWidth, boolean ensureAnyMeaningfulResultAnyway) {
        int labelStep;
        labelStep = ChartSettingsDialog.tickSizes[tickSizeIntex];
        int depthLevels = sampler.depthLevels;
        if (!ensureAnyMeaningfulResultAnyway && labelWidth < rowHeight / depthLevels) {
            return 1;
        }
        // The long cast keeps rowHeight * labelStep from overflowing int.
        while ((long) rowHeight * labelStep / depthLevels < labelWidth) {
            int newLabelStep = ChartSettingsDialog.nextTickSize(labelStep);
            if (labelStep == newLabelStep) {
                break;
            }
            labelStep = newLabelStep;
        }
        return labelStep;
    }

    public static String[] buildLabels(int rowHeight, BookMapChart parent, BookSampler sampler, int tickSizeIntex, int labelWidth) {
        int labelStep = computeLabelStep(rowHeight, sampler, tickSizeIntex, labelWidth, true);
        ArrayList<String> labels = new ArrayList<>();
        int referenceI = -1;
        // Every row gets an entry, null where no label is drawn, so the list has exactly
        // depthLevels items.
        for (int i = 0; i < sampler.depthLevels; i++) {
            int value = sampler.referenceIndex - i;
            if (value % labelStep == 0) {
                labels.add(formatLabel(parent, sampler, value));
            } else if (sampler.bidSide.price != null && value == sampler.bidSide.price) {
                labels.add(formatLabel(parent, sampler, value));
                referenceI = i;
            } else {
                labels.add(null);
            }
        }
        if (parent.getHeatmapRowHeight() < labelWidth + 8 && referenceI != -1) {
            // clear the labels next to the reference label
            int da = (int) ((labelWidth + 2) / ((double) parent.getHeatmapHeight() / parent.getRowCount())) + 1;
            for (int i = 1; i < da; i++) {
                if (referenceI + i >= 0 && referenceI + i < sampler.depthLevels) {
                    // Remove then add at the same index swaps in null without shifting the other
                    // rows.
                    labels.remove(referenceI + i);
                    labels.add(referenceI + i, null);
                }
                if (referenceI - i >= 0 && referenceI - i < sampler.depthLevels) {
                    labels.remove(referenceI - i);
                    labels.add(referenceI - i, null);
                }
            }
        }
        // The array is sized to depthLevels and the list holds exactly that many entries, so this
        // array itself is filled and returned.
        return labels.toArray(new String[sampler.depthLevels]);
    }

    public static String formatLabel(BookMapChart parent, BookSampler sampler, int value) {
        double tickSizeMultiplied = sampler.tickSize;
        // value is a tick index, so value * tickSize is the price the provider formats.
        String str = parent.getProvider().formatPrice(sampler.name, value * tickSizeMultiplied, tickSizeMultiplied);
        // A negative price keeps its minus sign and is wrapped in parentheses, so "-1.5" becomes
        // "(-1.5)".
        return str.startsWith("-") ? "(" + str + ")" : str;
    }

    /**
     * Sets both pending flags, so a false argument clears that side, stamps the sampler's current
     * time only on the sides being reset, then runs consumer, which must be non-null.
     */
    public static void resetColumnPending(boolean bid, boolean ask, ColumnSettings columnSettings, BookSampler sampler, Runnable consumer) {
        columnSettings.getColumnResetSettings().setIsPendingResetNowBid(bid);
        columnSettings.getColumnResetSettings().setIsPendingResetNowAsk(ask);
        long currentTime = sampler.getCurrentTime();
        if (bid) {
            columnSettings.getColumnResetSettings().setLastManualResetTimeBid(currentTime);
        }
        if (ask) {
            columnSettings.getColumnResetSettings().setLastManualResetTimeAsk(currentTime);
        }
        consumer.run();
    }

    public static JTextPane createHtmlPane(String html) {

        JTextPane pane = new JTextPane();
        pane.setContentType("text/html");
        pane.setText("<html><font face='arial' size='3'>" + html + "</font></html>");

        // Copies a fresh panel's background so the pane matches the surrounding look and feel.
        pane.setBackground(new JPanel().getBackground());
        pane.setEditable(false);

        pane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(final HyperlinkEvent e) {
                // Link handling runs on a new thread, so launching the browser does not block the
                // event dispatch thread; only ACTIVATED events open the URL.
                newThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                                Desktop.getDesktop().browse(e.getURL().toURI());
                            }
                        } catch (URISyntaxException | IOException ex) {
                            Log.error("", ex);
                        }
                    }
                }).start();
            }
        });
        return pane;
    }

    public static boolean isDepthLogActive() {
        // Only the exact value "1" turns depth logging on; a missing setting means off.
        return "1".equals(SettingsStore.getSetting("log-active-depth"));
    }

    /**
     * Status text of a history load: how many of the alias's records are merged.
     */
    public static String formatHistoryProgress(String alias, Long done, Long total) {
        // done and total are boxed, so a null prints as "null".
        return "Loading history for " + alias + ": " + done + " of " + total;
    }

    /**
     * Status text of a generator catching up: events processed, and the time of the newest data.
     */
    public static String formatCatchupProgress(long processed, long dataTime) {
        // dataTime is nanoseconds; converting to milliseconds truncates the rest.
        return "Processed " + processed + " events, data up to " + new Date(TimeUnit.NANOSECONDS.toMillis(dataTime));
    }

    public static String randomString(int length) {
        String charSource = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_";
        // Each call uses its own unseeded generator, so calls in the same millisecond still differ.
        // There are 63 possible characters.
        Random random = new Random();
        // java.util.Random is not a cryptographic generator; a zero or negative length gives an
        // empty string.
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < length; i++) {
            res.append(charSource.charAt(random.nextInt(charSource.length())));
        }
        return res.toString();
    }

    public static boolean isSimpleTooltip() {
        // Only the exact lower-case value "true" counts.
        return "true".equals(System.getProperty("bookmap.simpleTooltip"));
    }

    public static ImageIcon loadScaledIcon(String iconName, boolean useDarkColors, int target) throws IOException {
        ImageIcon tmpIcon = new ImageIcon(IconLoader.load(iconName, BuildFlags.iconColor));
        // Scales to a target by target square, ignoring the source's aspect ratio; a load failure
        // propagates as IOException.
        return new ImageIcon(tmpIcon.getImage().getScaledInstance(target, target, java.awt.Image.SCALE_SMOOTH));
    }

    /**
     * A per-instrument value from a license option map: the entry for the instrument's full type
     * ("FUT@DXFEED") first, then the one for its platform ("DXFEED"), else the default.
     */
    public static int getForInstrument(Map<String, Integer> values, int defaultValue, velox.api.layer1.data.InstrumentCoreInfo instrument) {
        Integer value = values.get(instrument.type);
        if (value == null) {
            // lastIndexOf means "A@B@C" falls back to "C"; a type without '@' repeats the first
            // lookup with the same key.
            int separator = instrument.type.lastIndexOf('@');
            value = values.get(separator < 0 ? instrument.type : instrument.type.substring(separator + 1));
        }
        // Unboxes the found value; a null found by both lookups yields defaultValue.
        return value == null ? defaultValue : value;
    }
}
