/*
 * Each of the three enums describes the columns of one tab, each constant carrying a header, a
 * preferred width and its own getValue override that pulls one cell value from the row object.
 * Position rows are Position objects, execution rows pair a trade with its order, and
 * working-order rows are Order objects read together with a WorkingOrdersHub. In the
 * working-orders enum an actionable flag marks MKT and CXL: they cannot be resized, and their
 * getValue shows a label only when their own canApply allows the action.
 */
package velox.bookmap;

import javax.swing.table.TableCellRenderer;

import velox.api.layer1.data.OrderType;

/**
 * Columns of the Working Orders, Open Positions and Executions tabs. Declaration order is column order.
 */
public class OrderTableColumns {

    /**
     * Values come back as plain objects, so the table's renderer decides how each one is
     * formatted.
     */
    public enum PositionColumn {
        SYMBOL("Symbol", 120) {
            @Override
            Object getValue(Position position) {
                return position.getInstrumentAlias();
            }
        },
        SIDE("Side", 60) {
            @Override
            Object getValue(Position position) {
                // Any position whose isLong returns false is labelled Short.
                return position.isLong() ? "Long" : "Short";
            }
        },
        SIZE("Size", 60) {
            @Override
            Object getValue(Position position) {
                return position.getSize() / position.getTime();
            }
        },
        AVERAGE_PRICE("Avg. Price", 90) {
            @Override
            Object getValue(Position position) {
                return position.getAveragePrice();
            }
        },
        UNREALIZED_PNL("Unrealized P&L", 110) {
            @Override
            Object getValue(Position position) {
                return position.getUnrealizedPnl();
            }
        },
        CURRENCY("Currency", 70) {
            @Override
            Object getValue(Position position) {
                return position.getCurrency();
            }
        };

        private final String title;
        private final Integer preferredWidth;

        PositionColumn(String title, Integer preferredWidth) {
            this.title = title;
            this.preferredWidth = preferredWidth;
        }

        public String getTitle() {
            return title;
        }

        public Integer getPreferredWidth() {
            return preferredWidth;
        }

        /**
         * Abstract and package-private, so every constant must supply a body; a constant added
         * without one will not compile.
         */
        abstract Object getValue(Position position);
    }

    /**
     * Some columns read the trade of the row and others read the order it belongs to.
     */
    public enum ExecutionColumn {
        TIME("Time", 160) {
            @Override
            Object getValue(ExecutionsPanel.ExecutionRow row) {
                return row.getTrade().getDescription();
            }
        },
        SYMBOL("Symbol", 120) {
            @Override
            Object getValue(ExecutionsPanel.ExecutionRow row) {
                return row.getOrder().getInstrument().account;
            }
        },
        SIDE("Side", 50) {
            @Override
            Object getValue(ExecutionsPanel.ExecutionRow row) {
                return row.getOrder().getSide();
            }
        },
        SIZE("Size", 60) {
            @Override
            Object getValue(ExecutionsPanel.ExecutionRow row) {
                return row.getTrade().getRawValue() / row.getTrade().getDivisor();
            }
        },
        PRICE("Price", 80) {
            @Override
            Object getValue(ExecutionsPanel.ExecutionRow row) {
                return row.getTrade().getAmount();
            }
        },
        ORDER_ID("Order ID", 80) {
            @Override
            Object getValue(ExecutionsPanel.ExecutionRow row) {
                return row.getOrder().getChainOrderId();
            }
        },
        EXECUTION_ID("Execution ID", 120) {
            @Override
            Object getValue(ExecutionsPanel.ExecutionRow row) {
                return row.getTrade().getLabel();
            }
        };

        private final String title;
        private final Integer preferredWidth;

        ExecutionColumn(String title, Integer preferredWidth) {
            this.title = title;
            this.preferredWidth = preferredWidth;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Every execution column can be resized, unlike the action columns of the working-orders
         * tab.
         */
        public boolean isResizable() {
            return true;
        }

        public Integer getPreferredWidth() {
            return preferredWidth;
        }

        /**
         * Null keeps the table's default renderer.
         */
        public TableCellRenderer getCellRenderer() {
            return null;
        }

        abstract Object getValue(ExecutionsPanel.ExecutionRow row);
    }

    /**
     * Columns of the Working Orders tab. MKT and CXL are action cells: a click moves the order to
     * market or cancels it.
     */
    public enum Column {
        /**
         * The hub argument is used only by MKT; the other columns read the order alone.
         */
        SYMBOL("Symbol", 120, false) {
            @Override
            public Object getValue(Order order, WorkingOrdersHub hub) {
                return order.getInstrument().account;
            }
        },
        SIDE("Side", 50, false) {
            @Override
            public Object getValue(Order order, WorkingOrdersHub hub) {
                return order.getSide();
            }
        },
        TYPE("Type", 60, false) {
            @Override
            public Object getValue(Order order, WorkingOrdersHub hub) {
                return order.getOrderType();
            }
        },
        PRICE("Price", 80, false) {
            @Override
            public Object getValue(Order order, WorkingOrdersHub hub) {
                return order.getEffectivePrice();
            }
        },
        SIZE("Size", 60, false) {
            @Override
            public Object getValue(Order order, WorkingOrdersHub hub) {
                // Shows the remaining size as already formatted by the order, not the original
                // total.
                return order.getRemainingFormatted();
            }
        },
        FILLED("Filled", 60, false) {
            @Override
            public Object getValue(Order order, WorkingOrdersHub hub) {
                return order.getFilledFormatted();
            }
        },
        DURATION("Duration", 60, false) {
            @Override
            public Object getValue(Order order, WorkingOrdersHub hub) {
                return order.getDuration();
            }
        },
        STATUS("Status", 80, false) {
            @Override
            public Object getValue(Order order, WorkingOrdersHub hub) {
                return order.getStatus();
            }
        },
        ORDER_ID("Order ID", 80, false) {
            @Override
            public Object getValue(Order order, WorkingOrdersHub hub) {
                return order.getChainOrderId();
            }
        },
        /**
         * Shown only where the provider can turn the order into a market order.
         */
        MKT("", 40, true) {
            @Override
            public Object getValue(Order order, WorkingOrdersHub hub) {
                // Both checks must pass: an active limit order the hub does not hold still gets an
                // empty cell, so a click there finds no label.
                return canApply(order) && hub.hasOrder(order) ? "MKT" : "";
            }

            @Override
            public boolean canApply(Order order) {
                // An inactive order gets no action, and neither does an active order that is
                // already a market order.
                return order.isActive() && order.getOrderType() != OrderType.MKT;
            }
        },
        CXL("", 40, true) {
            @Override
            public Object getValue(Order order, WorkingOrdersHub hub) {
                return canApply(order) ? "CXL" : "";
            }

            @Override
            public boolean canApply(Order order) {
                // Unlike MKT, any active order qualifies whatever its type, so an active market
                // order shows CXL but no MKT.
                return order.isActive();
            }
        };

        private final String header;
        private final Integer preferredWidth;
        /**
         * This one flag sets both isActionable and whether the column can be resized.
         */
        private final boolean actionable;

        Column(String header, Integer preferredWidth, boolean actionable) {
            this.header = header;
            this.preferredWidth = preferredWidth;
            this.actionable = actionable;
        }

        public String getHeader() {
            return header;
        }

        public boolean isResizable() {
            // Action columns keep their fixed width of 40.
            return !actionable;
        }

        public Integer getPreferredWidth() {
            return preferredWidth;
        }

        /**
         * Null keeps the table's default renderer.
         */
        public TableCellRenderer getRenderer() {
            return null;
        }

        public boolean isActionable() {
            return actionable;
        }

        /**
         * Whether a click on this column may act on the order; only action columns act.
         */
        public boolean canApply(Order order) {
            // The nine data columns inherit this false; MKT and CXL override it, and their
            // getValue reuses the same rule to decide whether to show a label.
            return false;
        }

        /**
         * MKT calls hub.hasOrder only when canApply holds, so the hub is dereferenced only for
         * active orders that are not market orders.
         */
        public abstract Object getValue(Order order, WorkingOrdersHub hub);
    }
}
