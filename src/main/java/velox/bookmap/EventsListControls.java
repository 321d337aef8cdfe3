/*
 * Binds the host's IntervalSelector to a toolbar toggle button, which turns it on or off, and to a
 * menu item that only ever turns it on.
 */
package velox.bookmap;

import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

import velox.common.Utils;

public class EventsListControls {
    private final IntervalSelector eventsList;
    private JToggleButton eventsButton;

    public EventsListControls(EventsListHost eventsListHost) {

        this.eventsList = eventsListHost.getEventsList();

        this.eventsButton = Utils.createToggleButtonNoName("resources/icons/newBookmapLAF/toolsbar/events-list.png",
                null, "Events list", "Events list".toLowerCase(), eventsListHost.getDimension(), null);

        this.eventsList.setToggleButton(eventsButton);
        // After each click, the selector's active state follows the button's selection.
        this.eventsButton.addActionListener(e -> {
            eventsList.setActive(eventsButton.isSelected());
        });
    }

    public JToggleButton getEventsButton() {
        return eventsButton;
    }

    public JMenuItem createEventsMenuItem() {
        JMenuItem eventsItem = new JMenuItem("Events list");
        eventsItem.addActionListener(e -> {
            eventsList.setActive(true);
        });

        return eventsItem;
    }
}
