/*
 * Order types, each paired with a display alias; only STP_LMT's alias differs, using a slash.
 */
package velox.config.beans;

public enum OrderConfirmations {
    LMT("LMT"),
    STP("STP"),
    STP_LMT("STP/LMT"),
    OCO("OCO"),
    BRACKET("BRACKET");

    public final String alias;

    OrderConfirmations(String alias) {
        this.alias = alias;
    }

}
