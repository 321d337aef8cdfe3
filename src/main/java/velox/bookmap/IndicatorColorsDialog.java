/*
 * Lists color settings items in a non-modal dialog: a fixed widget background entry plus one entry
 * per color that an indicator marks for the color dialog. Items live in an insertion-ordered map,
 * and all access locks on that map. Additions run on the event thread, while removal and restore
 * run on the caller's thread. Each change schedules rebuildItems, which refills the panel from the
 * map on the event thread and repacks the window.
 */
package velox.bookmap;

import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import velox.api.layer1.messages.indicators.IndicatorColorScheme;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.colors.ColorsChangedListener;
import velox.common.Utils;
import velox.gui.colors.ColorsConfigItem;

public class IndicatorColorsDialog extends BaseDialog {

    /**
     * Insertion order here is the display order, top to bottom.
     */
    private Map<String, ColorsConfigItem> colorItems = new LinkedHashMap<>();
    private JPanel itemsPanel;
    
    private ColorsChangedListener colorsListener;
    
    public IndicatorColorsDialog(Dialog owner, ColorsChangedListener colorsListener) {
        super(owner, false, true);
        // Assigned before addDefaultItems so the default item receives this listener rather than
        // null.
        this.colorsListener = colorsListener;
        setTitle("Indicator colors settings");
        
        itemsPanel = new JPanel();
        add(itemsPanel);
        itemsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        addDefaultItems();
        
        pack();
        
        setResizable(false);
        
        // The dialog is hidden rather than disposed, so the same instance and its items survive
        // closing.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        
        addComponentListener(new ComponentAdapter() {
            
            @Override
            public void componentShown(ComponentEvent e) {
                pack(); // repack every time the dialog is shown
            }
        });
        
        rebuildItems();
    }
    
    private void addDefaultItems() {
        synchronized (colorItems) {
            
            colorItems.put("Widget Background", new ColorsConfigItem("Widget Background", ColorManager.getInstance().getColor("bookmap.DEFAULT_COLOR_WIDGET_BACKGROUND"),
                    ColorSettingsDialog.indicatorColors, colorsListener));
        }
    }
    
    public void addIndicatorColors(Layer1ApiUserMessageModifyIndicator message) {
        
        Utils.runOnEdt(() -> {
            
            synchronized (colorItems) {
                
                // An indicator with graph type NONE adds nothing, but the panel is still rebuilt.
                if (message.graphType != Layer1ApiUserMessageModifyIndicator.GraphType.NONE) {
                    
                    for (IndicatorColorScheme.ColorDescription description : message.indicatorColorScheme.getColors()) {
                        
                        if(description.isDisplayedInColorDialog) {
                            // Keyed by the indicator's full name and the color name, which
                            // removeIndicatorColors matches: a repeated name of the same indicator
                            // replaces the earlier item but keeps that item's position in the map's
                            // order.
                            colorItems.put(message.fullName.length() + ":" + message.fullName + description.name, new ColorsConfigItem(description.name, description.name, description.defaultColor,
                                    ColorSettingsDialog.indicatorColors, colorsListener));
                        }
                    }
                }
                
                rebuildItems();
            }
        });
    }
    
    public void removeIndicatorColors(Layer1ApiUserMessageModifyIndicator message) {
        
        // Runs on the caller's thread, unlike addIndicatorColors. It removes every key beginning
        // with the length of message.fullName, a colon and message.fullName.
        synchronized (colorItems) {
            
            for (Iterator<Map.Entry<String, ColorsConfigItem>> iterator = colorItems.entrySet().iterator(); iterator.hasNext(); ) {
               
                Map.Entry<String, ColorsConfigItem> item = iterator.next();
                
                // For fullName "RSI" the prefix is "3:RSI". The length part keeps this from
                // matching keys of an indicator named "RSI2", which start with "4:RSI2".
                if(item.getKey().startsWith(message.fullName.length() + ":" + message.fullName)) {
                    iterator.remove();
                }
            }
            
            rebuildItems();
        }
    }
    
    public void restoreColors() {
        
        synchronized (colorItems) {
           
            for (ColorsConfigItem item : colorItems.values()) {
                // Applied to every item, the default widget background entry included.
                item.onRestore(false);
            }
        }
    }
    
    private void rebuildItems() {
        
        // Runs later on the event thread, so callers on other threads only schedule the rebuild;
        // the map is read under its lock when the task runs.
        SwingUtilities.invokeLater(() -> {
            
            itemsPanel.removeAll();
            
            synchronized (colorItems) {
                
                // One row per item in a single column, with 10 pixels between rows.
                itemsPanel.setLayout(new GridLayout(colorItems.size(), 1, 5, 10));
                
                for (ColorsConfigItem item : colorItems.values()) {
                    itemsPanel.add(item);
                }
            }
            
            pack();
        });
    }
}
