/*
 * Maps rectangular hot spots on the chart to actions. The owner supplies the areas with setAreas,
 * getHitIndex tests the mouse against them and remembers the matching action, and a later left
 * click runs that action. Activation and deactivation are passed to a listener, together with the
 * Y position at which the hit was found.
 */
package velox.bookmap;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class ClickableAreas extends ChartMouseModule {

    public static class ClickArea {
        public int x;
        public int y;
        public int height;
        public int width;
        public Runnable action;

        public ClickArea(int x, int y, int height, int width, Runnable action) {
            this.x = x;
            this.y = y;
            this.height = height;
            this.width = width;
            this.action = action;
        }
    }

    public interface ClickAreaListener {
        void onScroll(int position);
        void onChanged();
    }

    private final ClickAreaListener listener;
    private List<ClickArea> areas=new ArrayList<>();
    private Runnable activeAction;
    private int dragStartY;
    private final PixelRange coordinates;

    public ClickableAreas(SettingsNavigator chartMenuManager, PixelRange coordinates, ClickAreaListener listener) {
        super(chartMenuManager);
        this.coordinates = coordinates;
        this.listener = listener;
    }

    @Override
    public int getHitIndex(MouseEvent e) {
        // Only X is made local to the range; Y is compared as it comes, so each area's y and
        // height are in the event's own vertical space.
        int x=coordinates.toLocal(e.getX());

        activeAction=null;
        // Locks on the list itself, as setAreas does, so replacing the areas cannot interleave
        // with this scan. Every area is checked and a later match overwrites an earlier one, so
        // where areas overlap the last one in the list wins.
        synchronized (areas) {
            for (ClickArea area : areas) {
                if (x >= area.x && x < area.x + area.width && e.getY() >= area.y && e.getY() < area.y + area.height) {
                    activeAction = area.action;
                    dragStartY = e.getY();
                }
            }
        }
        // Returns Integer.MAX_VALUE when any area holds the point and 0 when none does.
        return activeAction == null ? 0 : Integer.MAX_VALUE;
    }

    public void setAreas(List<ClickArea> positions) {
        synchronized (areas) {
            areas.clear();
            areas.addAll(positions);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            // Runs the action found by the most recent getHitIndex, so a click depends on that hit
            // test having run for this position.
            if (activeAction != null) {
                activeAction.run();
            }
        }
        super.mouseClicked(e);
    }

    @Override
    public boolean isTooltipEnabled() {
        return true;
    }

    @Override
    public void onActivated() {
        // Passes the Y recorded by the last successful hit test, which is 0 if no hit has happened
        // yet.
        listener.onScroll(dragStartY);
    }

    @Override
    public void onDeactivated() {
        listener.onChanged();
    }

}
