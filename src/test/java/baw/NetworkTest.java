/*
 * Starts one model for the whole class against an in-process Bitcoin network listening on
 * loopback, then exercises the model's jobs: syncing, receiving coins, listing transactions, the
 * peer limit, the three ways of storing data, fee types, sending, resending and resetting. Tests
 * share the model, the network and its received list, so each pays the wallet afresh and finds its
 * own transactions by hash rather than by count or position. The model works on its own thread and
 * speaks only through observer notifications and files, so every check that waits goes through
 * waitFor.
 */
package baw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.bitcoin.core.Address;
import com.google.bitcoin.core.AddressFormatException;
import com.google.bitcoin.core.Transaction;
import com.google.bitcoin.core.TransactionOutput;
import com.google.bitcoin.core.Wallet;
import com.google.bitcoin.params.MainNetParams;
import com.google.bitcoin.store.UnreadableWalletException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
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
    /**
     * Counts all notifications since startModel and is never reset, so tests compare it with a
     * value read before acting.
     */
    static final AtomicInteger notifications = new AtomicInteger();

    @BeforeClass
    public static void startModel() throws Exception {
        network = new BitcoinNetwork(BitcoinNetwork.HOSTS);
        // Without the old files the model begins with a new wallet and an empty block store.
        new File("baw.wallet").delete();
        new File("baw.blockchain").delete();
        model = new BAWModel();
        model.addObserver((o, arg) -> notifications.incrementAndGet());
        new Thread(model).start();
        // Four is the model's default peer limit, checked in startsAndSyncsWithFourPeers; setup is
        // done once the model reaches it.
        waitFor(() -> model.getNumConnectedPeers() == 4);
    }

    @AfterClass
    public static void stopNetwork() throws Exception {
        network.close();
    }

    /**
     * Polls every 100 ms and fails the test after 30 seconds instead of hanging; a condition
     * already true returns without sleeping.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /**
     * With one output's worth of data, Try reports PRICE as the data cost and FEE as the fixed
     * fee, which gives COST.
     */
    static final BigInteger PRICE = BigInteger.valueOf(10000);
    static final BigInteger FEE = BigInteger.valueOf(1000);
    static final String COST = "Skutocne chcete ulozit udaje? Celkovo sa na data minie 10000 Satoshi, "
            + "na transakcne poplatky sa minie 1000 Satoshi .";
    /** "BAW" with its length before it, as the data outputs carry it */
    static final byte[] PIECE = {3, 0, 0, 0, 'B', 'A', 'W'};

    static List<String> walletHashes() {
        List<String> hashes = new ArrayList<>();
        for (TransactionBlockHelperClass tx : model.getWalletTransactions()) hashes.add(tx.getTxHash());
        return hashes;
    }

    /**
     * Returns only after the model's wallet lists the payment, so the coins are known before the
     * caller spends them.
     */
    static Transaction pay(long satoshis) throws Exception {
        Transaction tx = network.pay(model.getMainAddress(), satoshis);
        waitFor(() -> walletHashes().contains(tx.getHashAsString()));
        return tx;
    }

    /** The transaction with this txid, once the network has received it. */
    static Transaction receivedByNetwork(String txid) throws Exception {
        // The one-element array lets the lambda keep the first received copy it matched; later
        // repeats of the same txid are ignored.
        Transaction[] tx = new Transaction[1];
        waitFor(() -> (tx[0] = network.received.stream()
                .filter(t -> t.getHashAsString().equals(txid)).findFirst().orElse(null)) != null);
        return tx[0];
    }

    /** The transaction whose txid the model wrote to the file, as the network received it. */
    static Transaction received(String infoFile) throws Exception {
        Transaction tx = receivedByNetwork(new String(Files.readAllBytes(Paths.get(infoFile))).trim());
        List<TransactionOutput> outputs = tx.getOutputs();
        // The last output pays the model's own main address, while the tests read the data from
        // output 0.
        assertEquals(model.getMainAddress(), outputs.get(outputs.size() - 1).getScriptPubKey().getToAddress(tx.getParams()).toString());
        return tx;
    }

    static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    @Test
    public void startsAndSyncsWithFourPeers() throws Exception {
        // The network never mines, so the chain stays at genesis, block #0.
        assertTrue(model.getBlockChainInfo().startsWith("#0 ("));
        assertEquals(4, model.getMaxConnectedPeers());
        assertFalse(model.isConnectedToFTRPnode());
        waitFor(() -> notifications.get() >= 4);
    }

    @Test
    public void receivesCoinsAndSavesTheWallet() throws Exception {
        int heard = notifications.get();
        Transaction tx = pay(100000);
        waitFor(() -> notifications.get() > heard);
        waitFor(() -> {
            try {
                // The wallet file is polled until it holds the payment; an unreadable file counts
                // as not saved yet.
                return Wallet.loadFromFile(new File("baw.wallet")).getTransaction(tx.getHash()) != null;
            } catch (UnreadableWalletException e) {
                return false;
            }
        });
    }

    @Test
    public void listsPaymentsAndDataTransactions() throws Exception {
        pay(100000);
        model.saveDataInAddressExecute("BAW", "list.txt", 0, PRICE, FEE, "fix");
        List<TransactionBlockHelperClass> txs = model.getWalletTransactions();
        assertTrue(txs.size() >= 2);
        for (TransactionBlockHelperClass tx : txs) {
            // Nothing gets mined, so every transaction, payment or data, stays unconfirmed: a
            // 64-hex-digit hash, block number -1 and the state text for not in the chain.
            assertEquals(64, tx.getTxHash().length());
            assertEquals(-1, tx.getBlockNum());
            assertEquals("nie je v blokovej vetve", tx.getConfidenceState());
        }
    }

    @Test
    public void numberOfPeersFollowsTheLimit() throws Exception {
        pay(100000);
        model.setNumberOfPeers(2);
        waitFor(() -> model.getNumConnectedPeers() == 2 && model.getMaxConnectedPeers() == 2);
        try {
            // with two peers the broadcast hands the transaction to the wallet before it returns
            model.saveDataInAddressExecute("BAW", "once.txt", 0, PRICE, FEE, "fix");
            received("once.txt");
        } finally {
            // Restoring four peers in finally keeps the startup assumptions true for later tests
            // even when the check fails.
            model.setNumberOfPeers(4);
            waitFor(() -> model.getNumConnectedPeers() == 4);
        }
    }

    @Test
    public void savesDataInAddresses() throws Exception {
        pay(100000);
        new File("address.txt").delete();
        int walletSize = walletHashes().size();
        assertEquals(COST, model.saveDataInAddressTry("BAW", "address.txt", 0, PRICE, FEE, "fix"));
        // Try only prices the job: it writes no txid file and adds nothing to the wallet.
        assertFalse(new File("address.txt").exists());
        assertEquals(walletSize, walletHashes().size());
        model.saveDataInAddressExecute("BAW", "address.txt", 0, PRICE, FEE, "fix");
        TransactionOutput data = received("address.txt").getOutput(0);
        assertEquals(PRICE, data.getValue());
        // The 20-byte address hash holds PIECE, 7 bytes, then 13 zero bytes of padding.
        assertArrayEquals(concat(PIECE, new byte[13]), data.getScriptPubKey().getToAddress(data.getParams()).getHash160());
    }

    @Test
    public void savesDataInPubKeys() throws Exception {
        pay(100000);
        assertEquals(COST, model.saveDataInPubKeyTry("BAW", "pubkey.txt", 0, PRICE, FEE, "fix"));
        model.saveDataInPubKeyExecute("BAW", "pubkey.txt", 0, PRICE, FEE, "fix");
        byte[] script = received("pubkey.txt").getOutput(0).getScriptBytes();
        // A 65-byte push (65 = 7 bytes of PIECE + 58 zero bytes of padding) followed by
        // OP_CHECKSIG, 0xac.
        assertArrayEquals(concat(new byte[] {65}, PIECE, new byte[58], new byte[] {(byte) 0xac}), script);
    }

    @Test
    public void savesDataInScripts() throws Exception {
        pay(100000);
        String to = "1BoatSLRHtKNngkdXEeobR76b53LETtpyT";
        assertEquals(COST, model.saveDataInScriptTry("BAW", "script.txt", 0, PRICE, to, FEE, "fix"));
        model.saveDataInScriptExecute("BAW", "script.txt", 0, PRICE, to, FEE, "fix");
        // OP_PUSHDATA1 (0x4c) with length 7, PIECE, then OP_DROP (0x75), so the data leaves the
        // stack before the spending part runs.
        byte[] pushAndDrop = concat(new byte[] {0x4c, 7}, PIECE, new byte[] {0x75});
        // The usual pay-to-address part: OP_DUP OP_HASH160, a 20-byte push of the hash,
        // OP_EQUALVERIFY OP_CHECKSIG.
        byte[] toAddress = concat(new byte[] {0x76, (byte) 0xa9, 20}, new Address(MainNetParams.get(), to).getHash160(), new byte[] {(byte) 0x88, (byte) 0xac});
        assertArrayEquals(concat(pushAndDrop, toAddress), received("script.txt").getOutput(0).getScriptBytes());
        // An empty recipient ends the script in OP_TRUE (0x51); the second run rewrites
        // script.txt, so received reads the new txid.
        model.saveDataInScriptExecute("BAW", "script.txt", 0, PRICE, "", FEE, "fix");
        assertArrayEquals(concat(pushAndDrop, new byte[] {0x51}), received("script.txt").getOutput(0).getScriptBytes());
    }

    @Test
    public void feeFollowsItsType() throws Exception {
        pay(100000);
        // 30 bytes and their length fill two address outputs of 34 bytes each
        String data = "abcdefghijklmnopqrstuvwxyz0123";
        String cost = "Skutocne chcete ulozit udaje? Celkovo sa na data minie 20000 Satoshi, na transakcne poplatky sa minie ";
        // Data of 30 bytes plus its 4-byte length is 34 bytes, more than one 20-byte hash holds,
        // so two outputs at PRICE cost 20000; the per-output fee likewise doubles to 2000 while
        // the fixed fee stays 1000.
        assertEquals(cost + "2000 Satoshi .", model.saveDataInAddressTry(data, "fee.txt", 0, PRICE, FEE, "output"));
        assertEquals(cost + "144 Satoshi .", model.saveDataInAddressTry(data, "fee.txt", 0, PRICE, FEE, "kB"));
        assertEquals(cost + "1000 Satoshi .", model.saveDataInAddressTry(data, "fee.txt", 0, PRICE, FEE, "fix"));
        assertEquals(cost + "0 Satoshi .", model.saveDataInAddressTry(data, "fee.txt", 0, PRICE, FEE, "Satoshi"));
    }

    @Test
    public void sendingTheWholeWalletNeedsAvailableCoins() throws Exception {
        pay(100000);
        // The last character differs from the address used below, so its checksum fails and
        // parsing throws before anything is spent.
        assertThrows(AddressFormatException.class, () -> model.sendTheWholeWallet("1BoatSLRHtKNngkdXEeobR76b53LETtpyX"));
        // coins paid to the wallet and not yet in a block are not available
        InsufficientFunds e = assertThrows(InsufficientFunds.class, () -> model.sendTheWholeWallet("1BoatSLRHtKNngkdXEeobR76b53LETtpyT"));
        assertEquals(BigInteger.ZERO, e.getNeeded());
    }

    @Test
    public void resendsPendingTransactions() throws Exception {
        Transaction tx = pay(100000);
        // Resending makes the network receive the payment again, though that payment came from the
        // network itself.
        model.resendAllPendingTransactions();
        receivedByNetwork(tx.getHashAsString());
    }

    @Test
    public void resetDropsEveryTransaction() throws Exception {
        pay(100000);
        model.resetTheWallet();
        assertTrue(model.getWalletTransactions().isEmpty());
        assertTrue(Wallet.loadFromFile(new File("baw.wallet")).getTransactions(true).isEmpty());
    }
}
