/*
 * Contract for a hub of working orders. Callers register listeners for provider values, statuses,
 * measures and messages, for order additions and removals, and for positions, order changes and
 * order timestamps. Callers can also add, remove or query orders. OrdersPanel registers as an
 * OrderUpdateListener and sends its click actions back through addOrder and removeOrder.
 */
package velox.bookmap;

import velox.api.layer1.data.ProviderType;

public interface WorkingOrdersHub {
  public void addProviderListener(
                                  ProviderEventListener listener);

  public interface ProviderEventListener {
    /**
     * Along with the provider type, carries a summary row, a format string and a numeric value.
     */
    public void onProviderValue(ProviderType providerType,
                                AccountSummaryPanel.SummaryRow type,
                                String format, double value);

    public void onProviderStatus(ProviderType providerType,
                                 String value);

    public void onProviderMeasure(ProviderType providerType,
                                  String format, double value);

    public void onProviderMessage(ProviderType secondaryProvider,
                                  String message);
  }

  public void addOrderListener(OrderUpdateListener listener);

  public void addPositionListener(PositionListener listener);

  public void
      addOrderChangeListener(OrderChangeListener orderChangeListener);

  public interface OrderUpdateListener {
    public void onOrderAdded(Order order);

    public void onOrderRemoved(Order order);
  }

  public interface PositionListener {
    public void onPositionUpdate(Position position);
  }

  public interface OrderChangeListener {

    void onOrderChange(ScaledValue value, Order order);

  }

  public void addTimeListener(OrderTimeListener orderTimeListener);

  public interface OrderTimeListener {
    public void onOrderTimestamp(Order order, long time);
  }

  public void addOrder(Order order);

  public void removeOrder(Order order);

  /**
   * The explicit abstract modifier changes nothing for an interface method.
   */
  public abstract boolean hasOrder(Order o);
}
