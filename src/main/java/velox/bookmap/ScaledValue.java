package velox.bookmap;

/**
 * One execution of an order: rawValue whole units at the price amount. divisor is the size
 * multiplier that turns raw units into the displayed size; label is the execution id and
 * description the execution time as text.
 */
public class ScaledValue {
    private final int id;
    private int rawValue;
    private double amount = Double.NaN;
    private double divisor = 1.0;
    private String label;
    private String description;

    public ScaledValue(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getRawValue() {
        return rawValue;
    }

    public void setRawValue(int rawValue) {
        this.rawValue = rawValue;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getDivisor() {
        return divisor;
    }

    public void setDivisor(double divisor) {
        this.divisor = divisor;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "ScaledValue [id=" + id + ", rawValue=" + rawValue + ", amount=" + amount + ", label=" + label + "]";
    }
}
