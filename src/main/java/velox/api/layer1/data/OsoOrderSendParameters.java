package velox.api.layer1.data;

import java.util.List;

/**
 * Orders sent one after another: the first order's fill sends the rest.
 */
public class OsoOrderSendParameters extends OrderSendParameters {
    public final List<SimpleOrderSendParameters> orders;

    public OsoOrderSendParameters(List<SimpleOrderSendParameters> orders) {
        this.orders = orders;
    }
}
