/*
 * Checked exception carrying a BigInteger amount, stored as given and returned by getNeeded.
 */
package baw;

import java.math.BigInteger;

public class InsufficientFunds extends Exception {

    private BigInteger needed;

    public InsufficientFunds(BigInteger needed) {
        this.needed = needed;
    }

    public BigInteger getNeeded() {
        return this.needed;
    }
}
