/*
 * Serializable record of one fill, with a builder that copies a fill while changing only its order
 * id and execution id. Size, price, time and the simulated flag always come from the source, so a
 * layer that renames ids keeps the fill's figures unchanged.
 */
package velox.api.layer1.data;

import java.io.Serializable;

/**
 * A fill of an order: size at an absolute price, at a time in nanoseconds. A simulated execution
 * comes from the broker simulator.
 */
public class ExecutionInfo implements Serializable {
    public final String orderId;
    public final int size;
    public final double price;
    public final String executionId;
    public final long time;
    public final boolean isSimulated;

    public ExecutionInfo(String orderId, int size, double price, String executionId, long time,
            boolean isSimulated) {
        this.orderId = orderId;
        this.size = size;
        this.price = price;
        this.executionId = executionId;
        this.time = time;
        this.isSimulated = isSimulated;
    }

    /**
     * For real fills: isSimulated is set to false.
     */
    public ExecutionInfo(String orderId, int size, double price, String executionId, long time) {
        this(orderId, size, price, executionId, time, false);
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return "[order=" + orderId + " execution=" + executionId + " " + size + "@" + price + " t=" + time
                + (isSimulated ? " simulated" : "") + "]";
    }

    /**
     * Copies an execution with its ids replaced.
     */
    public static class Builder {
        private final ExecutionInfo source;
        private String orderId;
        private String executionId;

        /**
         * Starts from the source's ids, so a setter left uncalled keeps the original id.
         */
        private Builder(ExecutionInfo source) {
            this.source = source;
            this.orderId = source.orderId;
            this.executionId = source.executionId;
        }

        public Builder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Builder setExecutionId(String executionId) {
            this.executionId = executionId;
            return this;
        }

        /**
         * Each call makes a new ExecutionInfo, so the builder can be called again after changing
         * an id.
         */
        public ExecutionInfo build() {
            return new ExecutionInfo(orderId, source.size, source.price, executionId, source.time,
                    source.isSimulated);
        }
    }
}
