/*
 * Holder of two BigInteger sums and an int piece count, set only by the constructor and read
 * through getters, since the class has no setters.
 */
package baw;

import java.math.BigInteger;

public class TransactionDataSaveInfo {
    private BigInteger sumOutputPrice;
    private BigInteger sumFee;
    private int numPieces;

    /**
     * Arguments are stored as given, with no null or range check.
     */
    public TransactionDataSaveInfo(BigInteger sumOutputPrice, BigInteger sumFee, int numPieces) {
        this.sumOutputPrice = sumOutputPrice;
        this.sumFee = sumFee;
        this.numPieces = numPieces;
    }

    public int getNumPieces() {
        return numPieces;
    }

    public BigInteger getSumFee() {
        return sumFee;
    }

    public BigInteger getSumOutputPrice() {
        return sumOutputPrice;
    }

}
