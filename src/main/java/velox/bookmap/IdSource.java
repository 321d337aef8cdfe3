package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out local order numbers and maps the provider's order ids to them and back.
 */
public class IdSource {

    private int lastId = 0;
    private final Map<String, Integer> numbersByOrderId = new HashMap<>();
    private final Map<Integer, String> orderIdsByNumber = new HashMap<>();

    public synchronized int nextId() {
        return ++lastId;
    }

    /** The number of an order id, or null if it has none yet. */
    public synchronized Integer findOrderNumber(String orderId) {
        return numbersByOrderId.get(orderId);
    }

    /** Gives the order id a new number, or the number it names when it is a broker simulator's id. */
    public synchronized Integer assignOrderNumber(String orderId) {
        Integer internalId = getInternalId(orderId);
        int number = internalId != null ? internalId : nextId();
        numbersByOrderId.put(orderId, number);
        orderIdsByNumber.put(number, orderId);
        return number;
    }

    /** The number of an order id, given a new one when it has none. */
    public synchronized int orderNumberFor(String orderId) {
        Integer number = findOrderNumber(orderId);
        return number != null ? number : assignOrderNumber(orderId);
    }

    /**
     * The number an order id names when the id is one of the numbers handed out here, as the
     * broker simulator's order ids are; null for any other id.
     */
    public synchronized Integer getInternalId(String orderId) {
        try {
            int number = Integer.parseInt(orderId);
            return number > 0 && number <= lastId ? number : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The order id of a number, or null if the number was never assigned. */
    public synchronized String getOrderString(int number) {
        return orderIdsByNumber.get(number);
    }
}
