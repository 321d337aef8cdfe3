package velox.bookmap;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;

import velox.config.beans.studies.ClusterableSettings;
import velox.config.beans.studies.ClusteringType;

/**
 * The clustering controls shared by the volume dots and volume bars settings: the time interval
 * choice and the volume choice, which remembers the volumes used before.
 */
public interface ClusteringWidgets {

    TimeClusteringItem[] TIME_CLUSTERING_ITEMS = {
            new TimeClusteringItem(1, "1 sec"),
            new TimeClusteringItem(5, "5 sec"),
            new TimeClusteringItem(10, "10 sec"),
            new TimeClusteringItem(30, "30 sec"),
            new TimeClusteringItem(60, "1 min"),
            new TimeClusteringItem(300, "5 min"),
            new TimeClusteringItem(900, "15 min"),
            new TimeClusteringItem(3600, "1 hour")};

    TimeClusteringItem DEFAULT = TIME_CLUSTERING_ITEMS[0];

    TimeClusteringItem ONE_MINUTE = TIME_CLUSTERING_ITEMS[4];

    /**
     * The listed interval of that many seconds, or a new one when none is listed.
     */
    static TimeClusteringItem forSeconds(int seconds) {
        for (TimeClusteringItem item : TIME_CLUSTERING_ITEMS) {
            if (item.timeParamSeconds == seconds) {
                return item;
            }
        }
        return new TimeClusteringItem(seconds, seconds + " sec");
    }

    /**
     * The intervals a chart of this feed can use: a nanobars feed allows none below its bars.
     */
    static List<TimeClusteringItem> intervalsFor(IntervalFilter filter) {
        Integer min = filter == null ? null : filter.getMinIntervalSeconds();
        List<TimeClusteringItem> items = new ArrayList<>();
        for (TimeClusteringItem item : TIME_CLUSTERING_ITEMS) {
            if (min == null || item.timeParamSeconds >= min) {
                items.add(item);
            }
        }
        return items;
    }

    default JComboBox<TimeClusteringItem> createIntervalBox(ActionListener listener, IntervalFilter filter) {
        JComboBox<TimeClusteringItem> box = new JComboBox<>(intervalsFor(filter).toArray(new TimeClusteringItem[0]));
        box.addActionListener(listener);
        return box;
    }

    /**
     * Index of the interval among those of the feed; the first one when it is not among them.
     */
    default int indexOfInterval(TimeClusteringItem item, IntervalFilter filter) {
        return Math.max(0, intervalsFor(filter).indexOf(item));
    }

    /**
     * An editable choice of volumes, listing the ones used before.
     */
    default JComboBox<Integer> createVolumeBox(ActionListener listener, ClusterableSettings settings) {
        JComboBox<Integer> box = new JComboBox<>();
        box.setEditable(true);
        selectVolumeParam(box, settings);
        box.addActionListener(listener);
        return box;
    }

    /**
     * Lists the volumes used before and shows the current one.
     */
    default void selectVolumeParam(JComboBox<Integer> box, ClusterableSettings settings) {
        ActionListener[] listeners = box.getActionListeners();
        for (ActionListener l : listeners) {
            box.removeActionListener(l);
        }
        box.removeAllItems();
        for (Integer volume : settings.getClusteringVolumeHistory()) {
            box.addItem(volume);
        }
        box.setSelectedItem(settings.getClusteringVolumeParam());
        for (ActionListener l : listeners) {
            box.addActionListener(l);
        }
    }

    /**
     * The clustering type on top with the inherit and apply buttons, and below it the parameter
     * controls, of which {@link #showClusteringControl} shows those of the chosen type.
     */
    default JPanel buildControlPanel(JComboBox<ClusteringType> typeBox, JButton inheritButton, JButton applyButton,
            JSlider smartSlider, JComboBox<TimeClusteringItem> intervalBox, JComboBox<Integer> volumeBox,
            JCheckBox smartOnTopBox) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JPanel typeRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        typeRow.add(typeBox);
        typeRow.add(inheritButton);
        typeRow.add(applyButton);
        panel.add(typeRow);
        panel.add(smartSlider);
        panel.add(intervalBox);
        panel.add(volumeBox);
        panel.add(smartOnTopBox);
        return panel;
    }

    /**
     * Smart clustering is set by the slider, time clustering by the interval, volume clustering by
     * the volume; every type but none and smart can have smart clustering on top.
     */
    default void showClusteringControl(ClusteringType type, JPanel panel, JSlider smartSlider,
            JComboBox<TimeClusteringItem> intervalBox, JComboBox<Integer> volumeBox, JCheckBox smartOnTopBox) {
        smartSlider.setVisible(type == ClusteringType.SMART);
        intervalBox.setVisible(type == ClusteringType.BY_TIME);
        volumeBox.setVisible(type == ClusteringType.BY_VOLUME);
        smartOnTopBox.setVisible(type != ClusteringType.SMART && type != ClusteringType.NONE);
        panel.revalidate();
        panel.repaint();
    }
}
