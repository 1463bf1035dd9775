package baw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.bitcoin.core.Wallet;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import org.junit.Test;

public class WalletTest {

    @Test
    public void createsWalletWithOneKeyThenLoadsIt() throws Exception {
        new File("baw.wallet").delete();
        new File("baw.blockchain").delete();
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
}
