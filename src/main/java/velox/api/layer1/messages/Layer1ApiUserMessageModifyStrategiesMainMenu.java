package velox.api.layer1.messages;

import java.util.Set;

/**
 * Adds (isAdd) or removes the main-menu entry of strategyName with its items.
 */
public class Layer1ApiUserMessageModifyStrategiesMainMenu {

    /**
     * A menu item: its text a() and the message b() that choosing it sends.
     */
    public static class a {
        private final String a;
        private final Object b;

        public a(String text, Object message) {
            this.a = text;
            this.b = message;
        }

        public String a() {
            return a;
        }

        public Object b() {
            return b;
        }
    }

    public final String strategyName;
    public final boolean isAdd;
    public final Set<a> menuDescriptionSet;

    public Layer1ApiUserMessageModifyStrategiesMainMenu(String strategyName, boolean isAdd, Set<a> menuDescriptionSet) {
        this.strategyName = strategyName;
        this.isAdd = isAdd;
        this.menuDescriptionSet = menuDescriptionSet;
    }
}
