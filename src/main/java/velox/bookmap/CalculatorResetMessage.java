package velox.bookmap;

/**
 * Asks the replay to clear the aggregation calculators of all instruments.
 */
public class CalculatorResetMessage {
}
