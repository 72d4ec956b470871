/*
 * Callback that receives one TypedResult item to handle.
 */
package obvaza.aed.midp;

public interface ItemHandler {
    public void handleItem(TypedResult tr);
}
