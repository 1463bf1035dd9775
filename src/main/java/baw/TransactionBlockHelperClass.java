/*
 * Mutable holder pairing a transaction hash string with an int block number and a confidence state
 * string; each field has a getter and a setter, and none of them validates its input.
 */
package baw;

public class TransactionBlockHelperClass {

    private String txHash;
    /**
     * Plain int, so any value, negative ones included, is stored as given.
     */
    private int blockNum;
    private String confidenceState;

    public TransactionBlockHelperClass(String txHash, int blockNum, String confidenceState) {
        this.txHash = txHash;
        this.blockNum = blockNum;
        this.confidenceState = confidenceState;
    }

    public int getBlockNum() {
        return blockNum;
    }

    public void setBlockNum(int blockNum) {
        this.blockNum = blockNum;
    }

    public String getTxHash() {
        return txHash;
    }

    public void setTxHash(String txHash) {
        this.txHash = txHash;
    }

    public String getConfidenceState() {
        return confidenceState;
    }

    public void setConfidenceState(String confidenceState) {
        this.confidenceState = confidenceState;
    }
}
