package velox.api.layer1.data;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A request to cancel an order. Cancels sent together share a batch id; the last of the batch is
 * marked as its end.
 */
public class OrderCancelParameters extends OrderUpdateParameters {
    private static final AtomicLong nextBatchId = new AtomicLong();

    public final Long batchId;
    public final boolean isBatchEnd;

    public OrderCancelParameters(String orderId) {
        super(orderId);
        this.batchId = null;
        this.isBatchEnd = false;
    }

    /**
     * Starts a new batch with this cancel.
     */
    public OrderCancelParameters(String orderId, boolean isBatchEnd) {
        this(orderId, nextBatchId.incrementAndGet(), isBatchEnd);
    }

    /**
     * Adds this cancel to an existing batch.
     */
    public OrderCancelParameters(String orderId, long batchId, boolean isBatchEnd) {
        super(orderId);
        this.batchId = batchId;
        this.isBatchEnd = isBatchEnd;
    }
}
