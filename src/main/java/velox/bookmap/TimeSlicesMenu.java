/*
 * Offers a fixed list of time slice lengths, in nanoseconds, as radio items shared by a toolbar
 * button's popup and a menu. Picking an item writes the length into the chart settings, saves them
 * and refreshes the host. addSliceItems builds all items once into the components list. addItemsTo
 * places that list into the popup each time the button opens it, and into a JMenu on createMenu.
 * selectSlice marks an item without applying it, using the item listener's enabled flag.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.math3.util.Pair;

import velox.common.Utils;
import velox.config.beans.ChartSettings;
import velox.bookmap.AppConfig.SkinManager;

public class TimeSlicesMenu
{
    static class TimeSlicesControl
    {
        /**
         * Applies its slice on a SELECTED event only while enabled. Any other event, including
         * deselection, re-enables it, so a disable lasts for exactly one event.
         */
        class SliceItemListener implements ItemListener
        {
            private long sliceNanos;
            private boolean enabled = true;

            public SliceItemListener(long sliceNanos)
            {
                this.sliceNanos = sliceNanos;
            }

            @Override
            public void itemStateChanged(ItemEvent e)
            {
                if (e.getStateChange() == ItemEvent.SELECTED && enabled)
                {
                    applySlice(sliceNanos);
                }
                else
                {
                    enable();
                }
            }

            public void disable()
            {
                enabled = false;
            }

            public void enable()
            {
                enabled = true;
            }
        }

        private ButtonGroup group;
        private JToggleButton toggleButton;
        private JPopupMenu popupMenu;
        /**
         * Keyed by nanos so selectSlice can find the listener and item for a length. A length not
         * in the list makes selectSlice throw NullPointerException.
         */
        private TreeMap<Long, SliceItemListener> sliceListeners = new TreeMap<>();
        private TreeMap<Long, JRadioButtonMenuItem> sliceItems = new TreeMap<>();
        /**
         * Items and separators in display order, shared by the popup and the menu.
         */
        private List<Component> components = new ArrayList<>();
        private final ChartSettings settings;
        private final Refreshable host;

        public TimeSlicesControl(ChartSettings settings, Refreshable host)
        {
            this.settings = settings;
            this.host = host;

            popupMenu = new JPopupMenu();
            // A heavyweight popup can be shown above heavyweight components.
            popupMenu.setLightWeightPopupEnabled(false);
            // The icon path depends on whether the default skin is active.
            toggleButton = Utils.createToggleButtonNoName(SkinManager.getSkinCode() == SkinManager.getDefaultSkinCode()
                            ? "resources/icons/newBookmapLAF/toolsbar/timeslices.png"
                            : "resources/icons/clock-icon.png",
                    null, "Time Slices", "Time Slices", host.getDimension(), null);
            addSliceItems(settings.getTimeSlices().getValue());
            addListeners();
        }

        private void addSliceItems(long currentSliceNanos)
        {
            group = new ButtonGroup();
            // The zero item comes first, and resetToDefault relies on that by selecting the
            // group's first element.
            addSliceItem(0, currentSliceNanos);

            components.add(new JPopupMenu.Separator());

            // Lengths below ten seconds appear only when the feature flag is set.
            if (FeatureFlags.extendedSlices)
            {
                addSliceItem(TimeUnit.MICROSECONDS.toNanos(10), currentSliceNanos);
                addSliceItem(TimeUnit.MICROSECONDS.toNanos(100), currentSliceNanos);
                components.add(new JPopupMenu.Separator());
                addSliceItem(TimeUnit.MILLISECONDS.toNanos(1), currentSliceNanos);
                addSliceItem(TimeUnit.MILLISECONDS.toNanos(10), currentSliceNanos);
                addSliceItem(TimeUnit.MILLISECONDS.toNanos(100), currentSliceNanos);
                components.add(new JPopupMenu.Separator());
                addSliceItem(TimeUnit.SECONDS.toNanos(1), currentSliceNanos);
            }
            addSliceItem(TimeUnit.SECONDS.toNanos(10), currentSliceNanos);
            addSliceItem(TimeUnit.SECONDS.toNanos(15), currentSliceNanos);
            addSliceItem(TimeUnit.SECONDS.toNanos(30), currentSliceNanos);
            components.add(new JPopupMenu.Separator());
            addSliceItem(TimeUnit.SECONDS.toNanos(60), currentSliceNanos);
            addSliceItem(TimeUnit.SECONDS.toNanos(2 * 60), currentSliceNanos);
            addSliceItem(TimeUnit.SECONDS.toNanos(3 * 60), currentSliceNanos);
            addSliceItem(TimeUnit.SECONDS.toNanos(4 * 60), currentSliceNanos);
            addSliceItem(TimeUnit.SECONDS.toNanos(5 * 60), currentSliceNanos);
            addSliceItem(TimeUnit.SECONDS.toNanos(10 * 60), currentSliceNanos);
            addSliceItem(TimeUnit.SECONDS.toNanos(15 * 60), currentSliceNanos);
            addSliceItem(TimeUnit.SECONDS.toNanos(20 * 60), currentSliceNanos);
            addSliceItem(TimeUnit.SECONDS.toNanos(30 * 60), currentSliceNanos);
            addSliceItem(TimeUnit.SECONDS.toNanos(60 * 60), currentSliceNanos);
        }

        @SuppressWarnings("unchecked")
        private void addSliceItem(long nanos, long selectedNanos)
        {
            boolean selected = selectedNanos == nanos;
            // Units are listed in ascending order, and the loop keeps the largest unit not above
            // nanos.
            Pair<TimeUnit, String>[] array = new Pair[] { new Pair<>(TimeUnit.NANOSECONDS, "Nanosecond"),
                    new Pair<>(TimeUnit.MICROSECONDS, "Microsecond"), new Pair<>(TimeUnit.MILLISECONDS, "Millisecond"),
                    new Pair<>(TimeUnit.SECONDS, "Second"), new Pair<>(TimeUnit.MINUTES, "Minute") };
            String unit = "None";
            String number = "";
            for (Pair<TimeUnit, String> p : array)
            {
                long l = p.getFirst().toNanos(1);
                // For example, 15 s (15000000000) passes Second but not Minute, giving "15
                // Seconds". 60 s equals one Minute, giving "1 Minute" with no plural. 0 matches no
                // unit, leaving the unit "None" and an empty number.
                if (l <= nanos)
                {
                    unit = p.getSecond() + (l < nanos ? "s" : "");
                    number = Long.toString(nanos / l);
                }
            }
            SliceItemListener listener = new SliceItemListener(nanos);
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(number + " " + unit);
            group.add(item);
            // Passing false leaves the group unchanged, so only the current length's item is
            // marked.
            group.setSelected(item.getModel(), selected);
            item.addItemListener(listener);
            sliceListeners.put(nanos, listener);
            sliceItems.put(nanos, item);
            components.add(item);
            // The current length is applied later on the event thread, through the same listener
            // as a user click, which saves the settings and refreshes the host.
            if (selected)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.itemStateChanged(new ItemEvent(item, 0, item, ItemEvent.SELECTED));
                    }
                });
            }
        }

        private void addListeners()
        {
            toggleButton.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    // Deselecting the button does nothing here; hiding the popup resets it.
                    if (e.getStateChange() == ItemEvent.SELECTED)
                    {
                        // Each opening re-adds the shared items, since a Swing component has one
                        // parent and createMenu may have moved them into a menu.
                        addItemsTo(popupMenu);
                        popupMenu.show(toggleButton, 0, toggleButton.getHeight() + 1);
                    }
                }
            });
            popupMenu.addPopupMenuListener(new PopupMenuListener()
            {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e)
                {
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
                {
                    // Unselects the button so the next click selects it again and reopens the
                    // popup.
                    toggleButton.setSelected(false);
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e)
                {
                }
            });
        }

        private void addItemsTo(JComponent container)
        {
            components.forEach(c -> container.add(c));
        }

        private void applySlice(long nanos)
        {
            // The settings are written and saved before the host refreshes.
            settings.getTimeSlices().setValue(nanos);
            SettingsManager.getInstance().saveChartSettings(settings);
            host.refresh();
        }

        public JToggleButton getButton()
        {
            return toggleButton;
        }

        public JMenu createMenu()
        {
            JMenu menu = new JMenu("Time Slices");
            addItemsTo(menu);
            return menu;
        }

        public void resetToDefault()
        {
            settings.getTimeSlices().loadDefaultSettings();
            SettingsManager.getInstance().saveChartSettings(settings);
            // Selects the first item, the zero length. If that changes its state, its listener,
            // when enabled, applies 0 and saves again.
            group.setSelected(group.getElements().nextElement().getModel(), true);
        }

        public void selectSlice(long timeSliceNanos)
        {
            // the next selection event of this item only re-enables the listener instead of applying the slice
            sliceListeners.get(timeSliceNanos).disable();
            sliceItems.get(timeSliceNanos).setSelected(true);
        }
    }

    private TimeSlicesControl slices;

    public TimeSlicesMenu(ChartSettings settings, Refreshable host)
    {
        slices = new TimeSlicesControl(settings, host);
    }

    public JToggleButton getButton()
    {
        return slices.getButton();
    }

    public JMenu getMenu()
    {
        return slices.createMenu();
    }

    public void resetToDefault()
    {
        slices.resetToDefault();
    }

    /**
     * Marks the item for the given length without applying or saving it.
     */
    public void selectSlice(long timeSliceNanos)
    {
        slices.selectSlice(timeSliceNanos);
    }
}
