/*
 * Checks the model without starting its thread: a first construction creates and saves a wallet
 * with one key and prints that key's address, a second one loads the same address from the file,
 * and saving data fails on an empty wallet, on pieces too small for the data and on a byte limit
 * with no room.
 */
package baw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.bitcoin.core.Wallet;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import org.junit.Test;
import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class WalletTest {

    @Test
    public void createsWalletWithOneKeyThenLoadsIt() throws Exception {
        new File("baw.wallet").delete();
        new File("baw.blockchain").delete();
        // Output is captured only around the constructor and restored in finally, so a failure
        // cannot leave System.out redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        String address;
        try {
            address = new BAWModel().getMainAddress();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("Send to: " + address));
        Wallet saved = Wallet.loadFromFile(new File("baw.wallet"));
        assertEquals(1, saved.getKeys().size());
        // the first model keeps its block store locked
        new File("baw.blockchain").delete();
        assertEquals(address, new BAWModel().getMainAddress());
    }

    @Test
    public void dataNeedsFundsAndOnePiece() throws Exception {
        // an empty wallet of its own; the block store of another model stays locked
        new File("baw.wallet").delete();
        new File("baw.blockchain").delete();
        // Built straight after deleting the wallet, so it has no coins.
        BAWModel model = new BAWModel();
        BigInteger price = BigInteger.valueOf(10000);
        InsufficientFunds e = assertThrows(InsufficientFunds.class,
                () -> model.saveDataInAddressTry("BAW", "data.txt", 0, price, BigInteger.valueOf(1000), "fix"));
        // The needed amount is PRICE 10000 plus the 1000 fixed fee for the single output of "BAW".
        assertEquals(BigInteger.valueOf(11000), e.getNeeded());
        // a 100-byte limit leaves pieces of 18 bytes
        assertThrows(NotImplementedException.class,
                () -> model.saveDataInPubKeyTry("nineteen bytes long", "data.txt", 100, price, BigInteger.ZERO, "fix"));
        // an 80-byte limit leaves no room for data
        assertThrows(IllegalArgumentException.class,
                () -> model.saveDataInAddressTry("BAW", "data.txt", 80, price, BigInteger.ZERO, "fix"));
    }
}
