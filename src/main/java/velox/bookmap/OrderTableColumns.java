package velox.bookmap;

import javax.swing.table.TableCellRenderer;

/**
 * Columns of the Open Positions and Executions tabs. Declaration order is column order.
 */
public class OrderTableColumns {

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

        abstract Object getValue(Position position);
    }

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
}
