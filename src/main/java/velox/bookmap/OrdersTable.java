/*
 * Defines the columns of the cancelled orders table as enum constants. Each constant has a header
 * text, a preferred width and its own valueFor, which reads one property of the row's order. Every
 * column reports itself resizable and returns a null renderer, because no constant overrides those
 * two methods.
 */
package velox.bookmap;

import javax.swing.table.TableCellRenderer;

/**
 * Columns of the cancelled orders table. Declaration order is column order.
 */
public class OrdersTable {

    public enum Column {
        ORDER_ID("Order ID", 80) {
            @Override
            Object valueFor(CancelledOrdersTab.CancelledOrder row) {
                return row.getOrder().getChainOrderId();
            }
        },
        SYMBOL("Symbol", 120) {
            @Override
            Object valueFor(CancelledOrdersTab.CancelledOrder row) {
                // The symbol column shows the instrument's account field.
                return row.getOrder().getInstrument().account;
            }
        },
        SIDE("Side", 50) {
            @Override
            Object valueFor(CancelledOrdersTab.CancelledOrder row) {
                return row.getOrder().getSide();
            }
        },
        TYPE("Type", 60) {
            @Override
            Object valueFor(CancelledOrdersTab.CancelledOrder row) {
                return row.getOrder().getOrderType();
            }
        },
        PRICE("Price", 80) {
            @Override
            Object valueFor(CancelledOrdersTab.CancelledOrder row) {
                return row.getOrder().getEffectivePrice();
            }
        },
        FILLED("Filled", 60) {
            @Override
            Object valueFor(CancelledOrdersTab.CancelledOrder row) {
                return row.getOrder().getFilledFormatted();
            }
        },
        REMAINING("Remaining", 70) {
            @Override
            Object valueFor(CancelledOrdersTab.CancelledOrder row) {
                return row.getOrder().getRemainingFormatted();
            }
        },
        DURATION("Duration", 60) {
            @Override
            Object valueFor(CancelledOrdersTab.CancelledOrder row) {
                return row.getOrder().getDuration();
            }
        },
        STATUS("Status", 80) {
            @Override
            Object valueFor(CancelledOrdersTab.CancelledOrder row) {
                return row.getOrder().getStatus();
            }
        };

        private final String headerValue;
        /**
         * Every constant passes a width, so this is never null.
         */
        private final Integer preferredWidth;

        Column(String headerValue, Integer preferredWidth) {
            this.headerValue = headerValue;
            this.preferredWidth = preferredWidth;
        }

        public String headerValue() {
            return headerValue;
        }

        public boolean isResizable() {
            return true;
        }

        public Integer preferredWidth() {
            return preferredWidth;
        }

        /**
         * Null keeps the table's default renderer.
         */
        public TableCellRenderer renderer() {
            return null;
        }

        /**
         * Package-private and abstract: each constant must supply its own body, and only code in
         * velox.bookmap can read cell values this way.
         */
        abstract Object valueFor(CancelledOrdersTab.CancelledOrder row);
    }
}
