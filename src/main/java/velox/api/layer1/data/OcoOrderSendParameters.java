package velox.api.layer1.data;

import java.util.List;

/**
 * Orders that cancel one another: when one fills, the others are cancelled.
 */
public class OcoOrderSendParameters extends OrderSendParameters {
    public final List<SimpleOrderSendParameters> orders;

    public OcoOrderSendParameters(List<SimpleOrderSendParameters> orders) {
        this.orders = orders;
    }
}
