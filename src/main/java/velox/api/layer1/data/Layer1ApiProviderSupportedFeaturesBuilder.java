/*
 * Collects provider capability settings in mutable package-visible fields, then hands itself to
 * the Layer1ApiProviderSupportedFeatures constructor in build, which reads the fields from the
 * builder. A builder made from existing features copies every field first, so callers change only
 * what differs. Each setter returns the builder, so calls can be chained. The two list fields are
 * held as the builder's own ArrayList copies. The instrument list, lookup object and the two
 * functions are shared by reference with the features they came from.
 */
package velox.api.layer1.data;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Builds {@link Layer1ApiProviderSupportedFeatures}. A new builder supports nothing; one made by
 * toBuilder starts from the features it was made from.
 */
public class Layer1ApiProviderSupportedFeaturesBuilder {
    boolean trading;
    boolean oco;
    boolean oso;
    boolean brackets;
    boolean trailingStopsAsIndependentOrders;
    boolean trailingStopsAsBracketChildren;
    /**
     * Both lists start empty rather than null, so a fresh builder lists no order durations and no
     * stop order types.
     */
    List<OrderDuration> supportedOrderDurations = new ArrayList<>();
    List<OrderType> supportedStopOrders = new ArrayList<>();
    boolean negativeStopLimitOffset;
    /**
     * The fields from here to the end have no setter in this builder; they change only through the
     * copying constructor or by direct assignment from code in this package.
     */
    boolean marketMode;
    boolean convertOrderToMkt;
    boolean isBalanceSupported;
    boolean tradingStartKnown;
    boolean typeUsedForSubscription;
    boolean exchangeUsedForSubscription;
    List<SubscribeInfo> knownInstruments;
    Object lookupInfo;
    Function<SubscribeInfo, DefaultAndList<Double>> pipsFunction;
    Function<SubscribeInfo, DefaultAndList<Double>> sizeMultiplierFunction;
    boolean delayed;

    public Layer1ApiProviderSupportedFeaturesBuilder() {
    }

    /**
     * The two lists are copied into new ArrayLists, so adding to or removing from this builder's
     * lists leaves the source's lists as they were; every other reference field points at the same
     * object as the source.
     */
    Layer1ApiProviderSupportedFeaturesBuilder(Layer1ApiProviderSupportedFeatures features) {
        trading = features.trading;
        oco = features.oco;
        oso = features.oso;
        brackets = features.brackets;
        trailingStopsAsIndependentOrders = features.trailingStopsAsIndependentOrders;
        trailingStopsAsBracketChildren = features.trailingStopsAsBracketChildren;
        supportedOrderDurations = new ArrayList<>(features.supportedOrderDurations);
        supportedStopOrders = new ArrayList<>(features.supportedStopOrders);
        negativeStopLimitOffset = features.negativeStopLimitOffset;
        marketMode = features.marketMode;
        convertOrderToMkt = features.convertOrderToMkt;
        isBalanceSupported = features.isBalanceSupported;
        tradingStartKnown = features.tradingStartKnown;
        typeUsedForSubscription = features.typeUsedForSubscription;
        exchangeUsedForSubscription = features.exchangeUsedForSubscription;
        knownInstruments = features.knownInstruments;
        lookupInfo = features.lookupInfo;
        pipsFunction = features.pipsFunction;
        sizeMultiplierFunction = features.sizeMultiplierFunction;
        delayed = features.isDelayed();
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setTrading(boolean trading) {
        this.trading = trading;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setOco(boolean oco) {
        this.oco = oco;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setOso(boolean oso) {
        this.oso = oso;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setBrackets(boolean brackets) {
        this.brackets = brackets;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setTrailingStopsAsIndependentOrders(boolean supported) {
        this.trailingStopsAsIndependentOrders = supported;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setTrailingStopsAsBracketChildren(boolean supported) {
        this.trailingStopsAsBracketChildren = supported;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setSupportedOrderDurations(List<OrderDuration> durations) {
        // Copies the argument, so later edits to the caller's list don't reach the builder; a null
        // list throws NullPointerException from the ArrayList constructor.
        this.supportedOrderDurations = new ArrayList<>(durations);
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setSupportedStopOrders(List<OrderType> types) {
        this.supportedStopOrders = new ArrayList<>(types);
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setNegativeStopLimitOffset(boolean supported) {
        this.negativeStopLimitOffset = supported;
        return this;
    }

    /**
     * Each call passes the builder's current state to a new features object, so the same builder
     * can be changed and built again to give another variant.
     */
    public Layer1ApiProviderSupportedFeatures build() {
        return new Layer1ApiProviderSupportedFeatures(this);
    }
}
