/*
 * Describes what a provider can do and is filled only from a builder: the package-private
 * constructor copies each builder field, and toBuilder goes the other way so a derived set can
 * start from these values. The two order lists are wrapped read-only, while knownInstruments,
 * lookupInfo and the function fields are kept as given.
 */
package velox.api.layer1.data;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * What a provider supports. Built with {@link Layer1ApiProviderSupportedFeaturesBuilder}; a
 * feature not set is not supported.
 */
public class Layer1ApiProviderSupportedFeatures {
    public final boolean trading;
    public final boolean oco;
    public final boolean oso;
    public final boolean brackets;
    public final boolean trailingStopsAsIndependentOrders;
    public final boolean trailingStopsAsBracketChildren;
    public final List<OrderDuration> supportedOrderDurations;
    public final List<OrderType> supportedStopOrders;
    public final boolean negativeStopLimitOffset;
    public final boolean marketMode;
    public final boolean convertOrderToMkt;
    public final boolean isBalanceSupported;
    public final boolean tradingStartKnown;
    public final boolean typeUsedForSubscription;
    public final boolean exchangeUsedForSubscription;
    public final List<SubscribeInfo> knownInstruments;
    /**
     * Instrument lookup, a {@link SimpleLookupInfo} when the provider offers one.
     */
    public final Object lookupInfo;
    /**
     * Given a subscription, answers the default tick size and the choices offered;
     * sizeMultiplierFunction below does the same for size multipliers.
     */
    public final Function<SubscribeInfo, DefaultAndList<Double>> pipsFunction;
    public final Function<SubscribeInfo, DefaultAndList<Double>> sizeMultiplierFunction;
    private final boolean delayed;

    /**
     * Package-private, so instances come only from Layer1ApiProviderSupportedFeaturesBuilder in
     * this package; both builder order lists must be non-null, since Collections.unmodifiableList
     * throws NullPointerException on null.
     */
    Layer1ApiProviderSupportedFeatures(Layer1ApiProviderSupportedFeaturesBuilder builder) {
        this.trading = builder.trading;
        this.oco = builder.oco;
        this.oso = builder.oso;
        this.brackets = builder.brackets;
        this.trailingStopsAsIndependentOrders = builder.trailingStopsAsIndependentOrders;
        this.trailingStopsAsBracketChildren = builder.trailingStopsAsBracketChildren;
        // A read-only view over the builder's list, not a copy: later changes to that list show
        // through here, but callers cannot change it through this field.
        this.supportedOrderDurations = Collections.unmodifiableList(builder.supportedOrderDurations);
        this.supportedStopOrders = Collections.unmodifiableList(builder.supportedStopOrders);
        this.negativeStopLimitOffset = builder.negativeStopLimitOffset;
        this.marketMode = builder.marketMode;
        this.convertOrderToMkt = builder.convertOrderToMkt;
        this.isBalanceSupported = builder.isBalanceSupported;
        this.tradingStartKnown = builder.tradingStartKnown;
        this.typeUsedForSubscription = builder.typeUsedForSubscription;
        this.exchangeUsedForSubscription = builder.exchangeUsedForSubscription;
        this.knownInstruments = builder.knownInstruments;
        this.lookupInfo = builder.lookupInfo;
        this.pipsFunction = builder.pipsFunction;
        this.sizeMultiplierFunction = builder.sizeMultiplierFunction;
        this.delayed = builder.delayed;
    }

    /**
     * True when the provider's data comes with a delay.
     */
    public boolean isDelayed() {
        return delayed;
    }

    /**
     * Hands this object to the builder, so a changed copy starts from every value set here rather
     * than from an empty builder.
     */
    public Layer1ApiProviderSupportedFeaturesBuilder toBuilder() {
        return new Layer1ApiProviderSupportedFeaturesBuilder(this);
    }
}
