/*
 * Stand-in for a purchase record of the store's billing service (Google Play in-app billing),
 * which can't be had here. State 0 means purchased.
 */
package tw.com.teltenix.lubanruler.billing;

public class Purchase {

    private final int purchaseState;

    public Purchase(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
