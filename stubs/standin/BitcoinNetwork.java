/*
 * Stand-in for the Bitcoin network, not part of BAW: one process that listens on port 8333 of
 * several loopback addresses (by default 127.0.0.1 for the FTRP node and 127.0.0.2 to 127.0.0.6
 * for the DNS seeds of stubs/hosts) and speaks the protocol with bitcoinj's serializer and messages
 * on main-net parameters. It keeps a pool of transactions and never mines: its chain is the genesis
 * block alone. Typing "pay ADDRESS SATOSHIS" pays an address as another user of the network would.
 */
package standin;

import com.google.bitcoin.core.Address;
import com.google.bitcoin.core.BitcoinSerializer;
import com.google.bitcoin.core.Block;
import com.google.bitcoin.core.GetBlocksMessage;
import com.google.bitcoin.core.GetDataMessage;
import com.google.bitcoin.core.GetHeadersMessage;
import com.google.bitcoin.core.HeadersMessage;
import com.google.bitcoin.core.InventoryItem;
import com.google.bitcoin.core.InventoryMessage;
import com.google.bitcoin.core.MemoryPoolMessage;
import com.google.bitcoin.core.Message;
import com.google.bitcoin.core.NetworkParameters;
import com.google.bitcoin.core.NotFoundMessage;
import com.google.bitcoin.core.Ping;
import com.google.bitcoin.core.Pong;
import com.google.bitcoin.core.Sha256Hash;
import com.google.bitcoin.core.Transaction;
import com.google.bitcoin.core.TransactionInput;
import com.google.bitcoin.core.TransactionOutPoint;
import com.google.bitcoin.core.TransactionOutput;
import com.google.bitcoin.core.VersionAck;
import com.google.bitcoin.core.VersionMessage;
import com.google.bitcoin.params.MainNetParams;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BitcoinNetwork {
    public static final String[] HOSTS = {"127.0.0.1", "127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5", "127.0.0.6"};

    private final NetworkParameters params = MainNetParams.get();
    private final BitcoinSerializer serializer = new BitcoinSerializer(params);
    private final List<Block> chain = Collections.singletonList(params.getGenesisBlock());
    private final Map<Sha256Hash, Transaction> pool = Collections.synchronizedMap(new LinkedHashMap<Sha256Hash, Transaction>());
    /** Every transaction received from a connection, in the order received, repeats included. */
    public final List<Transaction> received = new CopyOnWriteArrayList<>();
    private final List<ServerSocket> servers = new ArrayList<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();

    public BitcoinNetwork(String... hosts) throws IOException {
        for (String host : hosts) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName(host), params.getPort()));
            servers.add(server);
            start(() -> {
                while (!server.isClosed()) {
                    Connection connection = new Connection(server.accept());
                    connections.add(connection);
                    start(connection::serve);
                }
            });
        }
    }

    public static void main(String[] args) throws IOException {
        String[] hosts = args.length > 0 ? args : HOSTS;
        BitcoinNetwork network = new BitcoinNetwork(hosts);
        System.out.println("listening on port 8333 of " + String.join(", ", hosts));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words.length == 3 && words[0].equals("pay")) network.pay(words[1], Long.parseLong(words[2]));
                else System.out.println("pay ADDRESS SATOSHIS");
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /** Another user pays the address: a made-up input and one output of the value. */
    public Transaction pay(String address, long satoshis) throws Exception {
        Transaction tx = new Transaction(params);
        byte[] madeUp = new byte[32];
        new SecureRandom().nextBytes(madeUp);
        tx.addInput(new TransactionInput(params, tx, new byte[] {1, 0}, new TransactionOutPoint(params, 0, new Sha256Hash(madeUp))));
        tx.addOutput(BigInteger.valueOf(satoshis), new Address(params, address));
        pool(tx, null);
        return tx;
    }

    public void close() throws IOException {
        for (ServerSocket server : servers) server.close();
        for (Connection connection : connections) connection.socket.close();
    }

    /**
     * Pools, prints and announces any transaction without checking its inputs or whether it is
     * already held; real Bitcoin nodes reject one that spends unknown outputs, like the made-up
     * input of pay, and do not announce a transaction twice.
     */
    private synchronized void pool(Transaction tx, Connection from) {
        pool.put(tx.getHash(), tx);
        System.out.println("tx " + tx.getHashAsString());
        for (TransactionOutput output : tx.getOutputs())
            System.out.println("  " + output.getValue() + " satoshi: " + output.getScriptPubKey());
        for (Connection connection : connections)
            if (connection != from) connection.send(InventoryMessage.with(tx));
    }

    private static void start(Service service) {
        new Thread(() -> {
            try {
                service.run();
            } catch (IOException e) {
                // the socket is closed
            }
        }).start();
    }

    private interface Service {
        void run() throws IOException;
    }

    private class Connection {
        final Socket socket;

        Connection(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(Message message) {
            try {
                OutputStream out = socket.getOutputStream();
                serializer.serialize(message, out);
                out.flush();
            } catch (IOException e) {
                connections.remove(this);
            }
        }

        void serve() throws IOException {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] header = new byte[24];
                    in.readFully(header);
                    int length = ByteBuffer.wrap(header, 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    byte[] packet = Arrays.copyOf(header, 24 + length);
                    in.readFully(packet, 24, length);
                    handle(serializer.deserialize(ByteBuffer.wrap(packet)));
                }
            } finally {
                connections.remove(this);
            }
        }

        /**
         * Messages other than those handled below, such as getaddr, get no reply here, while real
         * nodes answer getaddr with known addresses.
         */
        void handle(Message message) {
            if (message instanceof VersionMessage) {
                VersionMessage version = new VersionMessage(params, chain.size() - 1);
                version.localServices = VersionMessage.NODE_NETWORK;
                send(version);
                send(new VersionAck());
            } else if (message instanceof Ping) {
                send(new Pong(ByteBuffer.wrap(message.bitcoinSerialize()).order(ByteOrder.LITTLE_ENDIAN).getLong()));
            } else if (message instanceof Transaction) {
                received.add((Transaction) message);
                pool((Transaction) message, this);
            } else if (message instanceof GetDataMessage) {
                List<InventoryItem> missing = new ArrayList<>();
                for (InventoryItem item : ((GetDataMessage) message).getItems()) {
                    // Only pooled transactions are served, so a getdata for a block, even the
                    // genesis block, gets notfound, where real nodes send the block.
                    Transaction tx = pool.get(item.hash);
                    if (tx != null) send(tx);
                    else missing.add(item);
                }
                if (!missing.isEmpty()) send(new NotFoundMessage(params, missing));
            } else if (message instanceof MemoryPoolMessage) {
                InventoryMessage inv = new InventoryMessage(params);
                synchronized (pool) {
                    for (Transaction tx : pool.values()) inv.addTransaction(tx);
                }
                send(inv);
            } else if (message instanceof GetBlocksMessage) {
                // the blocks after the last one of the locator that this chain holds
                List<Sha256Hash> locator = ((GetBlocksMessage) message).getLocator();
                int from = chain.size() - 1;
                while (from > 0 && !locator.contains(chain.get(from).getHash())) from--;
                List<Block> after = chain.subList(from + 1, chain.size());
                if (message instanceof GetHeadersMessage) {
                    List<Block> headers = new ArrayList<>();
                    for (Block block : after) headers.add(block.cloneAsHeader());
                    send(new HeadersMessage(params, headers.toArray(new Block[0])));
                } else {
                    InventoryMessage inv = new InventoryMessage(params);
                    for (Block block : after) inv.addBlock(block);
                    send(inv);
                }
            }
        }
    }
}
