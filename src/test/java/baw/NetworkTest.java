package baw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.BitcoinNetwork;

/** The jobs of a started model against the stand-in network on loopback. */
public class NetworkTest {
    static BitcoinNetwork network;
    static BAWModel model;
    static final AtomicInteger notifications = new AtomicInteger();

    @BeforeClass
    public static void startModel() throws Exception {
        network = new BitcoinNetwork(BitcoinNetwork.HOSTS);
        new File("baw.wallet").delete();
        new File("baw.blockchain").delete();
        model = new BAWModel();
        model.addObserver((o, arg) -> notifications.incrementAndGet());
        new Thread(model).start();
        waitFor(() -> model.getNumConnectedPeers() == 4);
    }

    @AfterClass
    public static void stopNetwork() throws Exception {
        network.close();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void startsAndSyncsWithFourPeers() throws Exception {
        assertTrue(model.getBlockChainInfo().startsWith("#0 ("));
        assertEquals(4, model.getMaxConnectedPeers());
        assertFalse(model.isConnectedToFTRPnode());
        waitFor(() -> notifications.get() >= 4);
    }
}
