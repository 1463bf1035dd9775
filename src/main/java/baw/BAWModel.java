package baw;

import com.google.bitcoin.core.AbstractPeerEventListener;
import com.google.bitcoin.core.AbstractWalletEventListener;
import com.google.bitcoin.core.Address;
import com.google.bitcoin.core.AddressFormatException;
import com.google.bitcoin.core.Block;
import com.google.bitcoin.core.BlockChain;
import com.google.bitcoin.core.ECKey;
import com.google.bitcoin.core.InsufficientMoneyException;
import com.google.bitcoin.core.NetworkParameters;
import com.google.bitcoin.core.Peer;
import com.google.bitcoin.core.PeerGroup;
import com.google.bitcoin.core.ScriptException;
import com.google.bitcoin.core.Transaction;
import com.google.bitcoin.core.TransactionConfidence;
import com.google.bitcoin.core.TransactionOutput;
import com.google.bitcoin.core.VerificationException;
import com.google.bitcoin.core.Wallet;
import com.google.bitcoin.net.discovery.DnsDiscovery;
import com.google.bitcoin.store.BlockStoreException;
import com.google.bitcoin.store.SPVBlockStore;
import com.google.bitcoin.store.UnreadableWalletException;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Set;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * BAWModel sa stara o peerGroup a wallet funkcionalitu
 */
public class BAWModel extends Observable implements Runnable {
    //Network Parameters
    private NetworkParameters params = NetworkParameters.prodNet();

    //Peňaženka a reťazec blokov
    private Wallet wallet;
    private PeerGroup peerGroup;
    private BlockChain blockChain;

    /** V tomto súbore je serializovaná peňaženka */
    private File walletFile;

    /** Indikuje, či je BAW pripojený k FTRP node-u alebo nie */
    private boolean FTRPconnected = false;

    /** Adresa FTRP node-u (nastavenie baw.ftrp) */
    private String FTRPaddress = System.getProperty("baw.ftrp", "203.0.113.53");

    /** Initialyze model/wallet/peergroup */
    public BAWModel() throws IOException, BlockStoreException {
        boolean freshWallet = false;
        walletFile = new File("baw.wallet");
        try {
            wallet = Wallet.loadFromFile(walletFile);
        }catch(UnreadableWalletException e) {
            wallet = new Wallet(params);
            wallet.addKey(new ECKey());
            wallet.saveToFile(walletFile);
            freshWallet = true;
        }
        System.out.println("Send to: " + wallet.getKeys().get(0).toAddress(params));
        System.out.println(wallet);

        File blockChainFile = new File("baw.blockchain");
        // Clear transactions if we're not doing a full scan if we're loading an old wallet.
        if (!blockChainFile.exists() && !freshWallet) {
            wallet.clearTransactions(0);
        }

        blockChain = new BlockChain(params, wallet, new SPVBlockStore(params, blockChainFile));
        peerGroup = new PeerGroup(params, blockChain);
        peerGroup.setUserAgent("BAW", "1.0");
        peerGroup.addPeerDiscovery(new DnsDiscovery(params));
        peerGroup.addWallet(wallet);
        // Blocks older than the earliest key creation time are not needed for this wallet's
        // transactions, so catch-up can skip their contents.
        peerGroup.setFastCatchupTimeSecs(wallet.getEarliestKeyCreationTime());

        peerGroup.addEventListener(new AbstractPeerEventListener() {
            @Override
            public void onBlocksDownloaded(Peer peer, Block block, int blocksLeft) {
                super.onBlocksDownloaded(peer, block, blocksLeft);
                setChanged();
                notifyObservers();
            }

            @Override
            public void onPeerConnected(Peer peer, int peerCount) {
                super.onPeerConnected(peer, peerCount);
                System.out.println("Connected to: "+ peer);
                // The FTRP node is recognised by its address text inside peer.toString(). Both
                // branches notify observers exactly once.
                if (peer.toString().indexOf("[" + FTRPaddress + "]:8333") > -1) FTRPnodeConnected();
                else {
                    setChanged();
                    notifyObservers();
                }
            }

            @Override
            public void onPeerDisconnected(Peer peer, int peerCount) {
                super.onPeerDisconnected(peer, peerCount);
                System.out.println("Disconnected from: "+ peer);
                if (peer.toString().indexOf("[" + FTRPaddress + "]:8333") > -1) FTRPnodeDisconnected();
                else {
                    setChanged();
                    notifyObservers();
                }
            }
        });

        wallet.addEventListener(new AbstractWalletEventListener() {
            // The wallet is written to disk on every change. A write failure becomes a
            // RuntimeException inside the listener, and observers are then not notified.
            public void onChange() {
                try {
                    System.out.println("Wallet changed");
                    wallet.saveToFile(walletFile);
                    System.out.println("Wallet saved");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                setChanged();
                notifyObservers();
            }

            @Override
            public void onCoinsReceived(Wallet wallet, Transaction tx, BigInteger prevBalance, BigInteger newBalance) {
                super.onCoinsReceived(wallet, tx, prevBalance, newBalance);
                setChanged();
                notifyObservers();
            }

            @Override
            public void onCoinsSent(Wallet wallet, Transaction tx, BigInteger prevBalance, BigInteger newBalance) {
                super.onCoinsSent(wallet, tx, prevBalance, newBalance);
                setChanged();
                notifyObservers();
            }

            @Override
            public void onReorganize(Wallet wallet) {
                super.onReorganize(wallet);
                setChanged();
                notifyObservers();
            }

            @Override
            public void onTransactionConfidenceChanged(Wallet wallet, Transaction tx) {
                super.onTransactionConfidenceChanged(wallet, tx);
                setChanged();
                notifyObservers();
            }
        });

        //spoj sa s štyrmi peermi
        peerGroup.setMaxConnections(4);
    }

    /** Funkcia, ktora startuje peerGroup s aktualnou peňaženkou a blockchainom */
    public void start() {
        System.out.println("startuje");
        peerGroup.start();
        System.out.println("nacitavame blockchain");
        peerGroup.downloadBlockChain();
    }

    /*
     * Práca s pripojením na FTRP node
     */

    /** Tato funkcia sa zavola ak uzivatel odpoji svoj pocitac od FTRP node */
    private void FTRPnodeDisconnected() {
        FTRPconnected = false;
        setChanged();
        notifyObservers();
    }

    /** Tato funkcia sa zavola ak uzivatel pripoji svoj pocitac na FTRP node */
    private void FTRPnodeConnected() {
        FTRPconnected = true;
        setChanged();
        notifyObservers();
    }

    /*
     * Informácie o peňaženke
     */

    /** Hlavna bitcoinova adresa peňaženky */
    public String getMainAddress() {
        // Key 0 is the main address. The constructor guarantees at least one key only for a wallet
        // it creates itself.
        return wallet.getKeys().get(0).toAddress(params).toString();
    }

    /** Zostatok v peňaženke */
    public BigInteger getWalletBalance() {
        return wallet.getBalance();
    }
    
    /** Informacie o bockchain-e */
    public String getBlockChainInfo() {
        return "#" + blockChain.getChainHead().getHeight() + " (" +
                blockChain.getChainHead().getHeader().getTime().toString() + ")";
    }

    /** Informácie o aktuálnom stave pripojenia */
    public int getNumConnectedPeers() {
        return peerGroup.numConnectedPeers();
    }

    public int getMaxConnectedPeers() {
        return peerGroup.getMaxConnections();
    }

    public boolean isConnectedToFTRPnode() {
        return FTRPconnected;
    }

    /*
     * Implementácia Runnable
     */

    /** Startovanie peerGroup v Runnable */
    @Override
    public void run() {
        start();
    }

    /*
     * Implementácia metód pre spojovanie s peers
     */

    /** Funkcia zmeni na koľko uzloch sa ma spojit aplikacia */
    public void setNumberOfPeers(int number) {
        peerGroup.setMaxConnections(number);
    }

    /** Funkcia pre pripojenie na FTRP node. */
    public void connectToFTRPnode() {
        try {
            // When the group is at its limit, the limit is raised by one so the added peer fits.
            // setNumberOfPeers can later lower it again.
            int maxConnections = peerGroup.getMaxConnections();
            boolean full = peerGroup.numConnectedPeers() == maxConnections;
            // connectTo zvysi limit o jedna sam, ak skupina nie je plna, limit sa vrati
            peerGroup.connectTo(new InetSocketAddress(InetAddress.getByName(FTRPaddress), 8333));
            if (!full) peerGroup.setMaxConnections(maxConnections);
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Práca s wallet transakciami
     */

    public ArrayList<TransactionBlockHelperClass> getWalletTransactions() {
        ArrayList<TransactionBlockHelperClass> data = new ArrayList<TransactionBlockHelperClass>();
        Set<Transaction> walletTransactions = wallet.getTransactions(true);
        for (Transaction tx : walletTransactions) {
            // Stays -1 when the transaction has no confidence or the appearance height is not
            // available.
            int appearedAtBlock = -1;
            // Stays empty when the transaction has no confidence or its type is not listed below.
            String confidenceString = "";

            if (tx.hasConfidence()) {
                try {
                    appearedAtBlock = tx.getConfidence().getAppearedAtChainHeight();
                } catch (IllegalStateException ex) {
                }

                TransactionConfidence.ConfidenceType confidenceType = tx.getConfidence().getConfidenceType();
                switch(confidenceType) {
                    case BUILDING: confidenceString = "v blokovej vetve";break;
                    case PENDING: confidenceString = "nie je v blokovej vetve";break;
                    case DEAD: confidenceString = "obet double spendingu";break;
                    case UNKNOWN: confidenceString = "neznamy";break;
                    default: break;
                }
            }

            data.add(new TransactionBlockHelperClass(
                    tx.getHashAsString(),
                    appearedAtBlock,
                    confidenceString));
        }
        return data;
    }

    public void sendTheWholeWallet(String addressStr) throws AddressFormatException, IOException, InsufficientFunds {
        Address targetAddress = new Address(params, addressStr);
        // The whole available balance is sent, less the fee. When nothing can be sent, that is
        // reported as InsufficientFunds with a zero amount.
        try {
            wallet.sendCoins(peerGroup, Wallet.SendRequest.emptyWallet(targetAddress));
        } catch (InsufficientMoneyException e) {
            throw new InsufficientFunds(BigInteger.ZERO);
        }
    }

    
    /*
     *  Implementaces metod pre namatanie info
     */

    /** Fukcia pre namatavanie do adries (iba test)
     * @return informacia v Stringu o tom, kolko transakcnych poplatkov a outputs sa miusi odolit */
    public String saveDataInAddressTry(String transactionData, String infoSaveLocation, int transactionMaxSize,
                                BigInteger outputPrice, BigInteger transactionFee, String transactionFeeType) 
            throws InsufficientFunds, NotImplementedException, IOException {
        TransactionDataSaveInfo dataSaveInfo = saveDataInAddress(transactionData, infoSaveLocation,
                transactionMaxSize, outputPrice, transactionFee, transactionFeeType, false);
        return "Skutocne chcete ulozit udaje? Celkovo sa na data minie " + dataSaveInfo.getSumOutputPrice() + 
                            " Satoshi, na transakcne poplatky sa minie " + dataSaveInfo.getSumFee() + " Satoshi .";        
    }
    
    /** Fukcia pre namatavanie do adries */
    public void saveDataInAddressExecute(String transactionData, String infoSaveLocation, int transactionMaxSize,
                                BigInteger outputPrice, BigInteger transactionFee, String transactionFeeType) 
            throws InsufficientFunds, NotImplementedException, IOException {
        saveDataInAddress(transactionData, infoSaveLocation,
                transactionMaxSize, outputPrice, transactionFee, transactionFeeType, true);
    }

    private TransactionDataSaveInfo saveDataInAddress(String transactionData, String infoSaveLocation, int transactionMaxSize,
                                BigInteger outputPrice, BigInteger transactionFee, String transactionFeeType, boolean execute) 
            throws InsufficientFunds, NotImplementedException, IOException {
        BigInteger sumOutputPrice = BigInteger.ZERO;
        BigInteger sumFee = BigInteger.ZERO;
        int numPieces = 0;
        
        //pre-konverzia
        byte[] messageBytes = convertToMessageBytes(transactionData);
        //rozdelenie na kusy
        List<byte[]> pieces = divideIntoPieces(messageBytes, transactionMaxSize, "address");
        numPieces = pieces.size();
        //podpisovanie kusov a zhromazdovanie transakcii
        List<Transaction> txs = new ArrayList<>();
        //viac kusov zatial nie je podporovanych
        if (pieces.size() > 1) throw new NotImplementedException();
        for (byte[] piece : pieces)  {
            //predpis vlozenie dlzky kusu pred kus
            byte[] pieceWithSize = prependPieceSize(piece);
            //vytvor transkaciu
            Transaction tx = new Transaction(params);
            //vloz data do transkacie a zarataj ich vyradnost
            BigInteger txOutputPrice = addDataAddressOutputs(tx, pieceWithSize, outputPrice);
            sumOutputPrice = sumOutputPrice.add(txOutputPrice);
            //vypocitaj transakcny poplatok
            BigInteger fee = calculateNeededFee(tx, transactionFee, transactionFeeType);
            sumFee = sumFee.add(fee);
            //dochardkuj tx a podpis ju
            // A false result from completeTxWithFee ends the whole call with a null return, and
            // nothing is written or broadcast.
            if (completeTxWithFee(tx, fee)) {
                System.out.println(tx);
                //test ci sa dobre serializovala
                for (TransactionOutput to : tx.getOutputs()) {
                    try {
                        byte[] hash = to.getScriptPubKey().getToAddress(params).getHash160();
                        for (int i=0;i< hash.length; i++) {
                            int actByte = hash[i] & 0xff;
                            System.out.print(actByte + " ");
                        }
                        System.out.println(" " + new String(hash));
                        byte[] scriptBytes = to.getScriptBytes();
                        for (int i=0;i< scriptBytes.length; i++) {
                            int actByte = scriptBytes[i] & 0xff;
                            System.out.print(actByte + " ");
                        }
                        System.out.println();
                    } catch (ScriptException ex) {
                        ex.printStackTrace();
                    }
                }
                txs.add(tx);
            } else return null;
        }

        //ulozenie txid do suboru
        if (execute) {
            // The file is overwritten, and it gets the space-separated txids before any broadcast.
            BufferedWriter out = new BufferedWriter(new FileWriter(infoSaveLocation));
            //zapis vsetkych transakcii do suboru
            for(Transaction transaction : txs) {
                out.write(transaction.getHashAsString() + " ");
            }
            out.close();

            //odoslanie vsetkych transkacii do peers
            for(Transaction transaction : txs) {
                // The wallet records the transaction before the broadcast, which may hand it to the
                // wallet at once. A VerificationException from commitTx is logged and passed on, and
                // the transaction is not broadcast.
                //zaznamenaj transakciu v penazenke
                try {
                    wallet.commitTx(transaction);
                } catch (VerificationException ex) {
                    System.out.println("POZOR!!!! VerificationException");
                    ex.printStackTrace();
                    throw ex;
                }
                peerGroup.broadcastTransaction(transaction);
            }
        }

        //Ak to doslo az sem
        return new TransactionDataSaveInfo(sumOutputPrice, sumFee, numPieces);
    }

    /** Fukcia pre namatavanie do pubkey (iba test)
     * @return informacia v Stringu o tom, kolko transakcnych poplatkov a outputs sa miusi odolit */
    public String saveDataInPubKeyTry(String transactionData, String infoSaveLocation, int transactionMaxSize,
                                BigInteger outputPrice, BigInteger transactionFee, String transactionFeeType) 
            throws InsufficientFunds, NotImplementedException, IOException {
        TransactionDataSaveInfo dataSaveInfo = saveDataInPubKey(transactionData, infoSaveLocation,
                transactionMaxSize, outputPrice, transactionFee, transactionFeeType, false);
        return "Skutocne chcete ulozit udaje? Celkovo sa na data minie " + dataSaveInfo.getSumOutputPrice() + 
                            " Satoshi, na transakcne poplatky sa minie " + dataSaveInfo.getSumFee() + " Satoshi .";        
    }

    /** Fukcia pre namatavanie do pubkey */
    public void saveDataInPubKeyExecute(String transactionData, String infoSaveLocation, int transactionMaxSize,
                                BigInteger outputPrice, BigInteger transactionFee, String transactionFeeType) 
            throws InsufficientFunds, NotImplementedException, IOException {
        saveDataInPubKey(transactionData, infoSaveLocation,
                transactionMaxSize, outputPrice, transactionFee, transactionFeeType, true);
    }

    private TransactionDataSaveInfo saveDataInPubKey(String transactionData, String infoSaveLocation, int transactionMaxSize,
                                BigInteger outputPrice, BigInteger transactionFee, String transactionFeeType, boolean execute) 
            throws InsufficientFunds, NotImplementedException, IOException {
        BigInteger sumOutputPrice = BigInteger.ZERO;
        BigInteger sumFee = BigInteger.ZERO;
        int numPieces = 0;

        //pre-konverzia
        byte[] messageBytes = convertToMessageBytes(transactionData);
        //rozdelenie na kusy
        List<byte[]> pieces = divideIntoPieces(messageBytes, transactionMaxSize, "pubkey");
        numPieces = pieces.size();
        //podpisovanie kusov a zhromazdovanie transakcii
        List<Transaction> txs = new ArrayList<>();
        //viac kusov zatial nie je podporovanych
        if (pieces.size() > 1) throw new NotImplementedException();
        for (byte[] piece : pieces)  {
            //predpis vlozenie dlzky kusu pred kus
            byte[] pieceWithSize = prependPieceSize(piece);
            //vytvor transkaciu
            Transaction tx = new Transaction(params);
            //vloz data do transkacie a zarataj ich vyradnost
            BigInteger txOutputPrice = addDataPubKeyOutputs(tx, pieceWithSize, outputPrice);
            sumOutputPrice = sumOutputPrice.add(txOutputPrice);
            //vypocitaj transakcny poplatok
            BigInteger fee = calculateNeededFee(tx, transactionFee, transactionFeeType);
            sumFee = sumFee.add(fee);
            //dochardkuj tx a podpis ju
            if (completeTxWithFee(tx, fee)) {
                System.out.println(tx);
                //test ci sa dobre serializovala
                for (TransactionOutput to : tx.getOutputs()) {
                    byte[] scriptBytes = to.getScriptBytes();
                    for (int i=0;i< scriptBytes.length; i++) {
                        int actByte = scriptBytes[i] & 0xff;
                        System.out.print(actByte + " ");
                    }
                    System.out.println(" " + new String(scriptBytes));
                }
                txs.add(tx);
            } else return null;
        }

        //ulozenie txid do suboru
        if (execute) {
            BufferedWriter out = new BufferedWriter(new FileWriter(infoSaveLocation));
            //zapis vsetkych transakcii do suboru
            for(Transaction transaction : txs) {
                out.write(transaction.getHashAsString() + " ");
            }
            out.close();

            //odoslanie vsetkych transkacii do peers
            for(Transaction transaction : txs) {
                //zaznamenaj transakciu v penazenke
                try {
                    wallet.commitTx(transaction);
                } catch (VerificationException ex) {
                    System.out.println("POZOR!!!! VerificationException");
                    ex.printStackTrace();
                    throw ex;
                }
                peerGroup.broadcastTransaction(transaction);
            }
        }

        //Ak to doslo az sem
        return new TransactionDataSaveInfo(sumOutputPrice, sumFee, numPieces);
    }

    /** Fukcia pre namatavanie do scriptu (iba test)
     * @return informacia v Stringu o tom, kolko transakcnych poplatkov a outputs sa miusi odolit */
    public String saveDataInScriptTry(String transactionData, String infoSaveLocation, int transactionMaxSize,
                                BigInteger outputPrice, String outputAddress, BigInteger transactionFee, String transactionFeeType) 
            throws InsufficientFunds, NotImplementedException, IOException, AddressFormatException {
        TransactionDataSaveInfo dataSaveInfo = saveDataInScript(transactionData, infoSaveLocation,
                transactionMaxSize, outputPrice, outputAddress, transactionFee, transactionFeeType, false);
        return "Skutocne chcete ulozit udaje? Celkovo sa na data minie " + dataSaveInfo.getSumOutputPrice() + 
                            " Satoshi, na transakcne poplatky sa minie " + dataSaveInfo.getSumFee() + " Satoshi .";        
    }

    /** Fukcia pre namatavanie do scriptu */
    public void saveDataInScriptExecute(String transactionData, String infoSaveLocation, int transactionMaxSize,
                                BigInteger outputPrice, String outputAddress, BigInteger transactionFee, String transactionFeeType) 
            throws InsufficientFunds, NotImplementedException, IOException, AddressFormatException {
        saveDataInScript(transactionData, infoSaveLocation,
                transactionMaxSize, outputPrice, outputAddress, transactionFee, transactionFeeType, true);
    }

    private TransactionDataSaveInfo saveDataInScript(String transactionData, String infoSaveLocation, int transactionMaxSize,
                                BigInteger outputPrice, String outputAddress, BigInteger transactionFee, String transactionFeeType, boolean execute)
            throws InsufficientFunds, NotImplementedException, IOException, AddressFormatException {
        BigInteger sumOutputPrice = BigInteger.ZERO;
        BigInteger sumFee = BigInteger.ZERO;
        int numPieces = 0;

        //pre-konverzia
        byte[] messageBytes = convertToMessageBytes(transactionData);
        //rozdelenie na kusy
        List<byte[]> pieces = divideIntoPieces(messageBytes, transactionMaxSize, "script");
        numPieces = pieces.size();
        //podpisovanie kusov a zhromazdovanie transakcii
        List<Transaction> txs = new ArrayList<>();
        //viac kusov zatial nie je podporovanych
        if (pieces.size() > 1) throw new NotImplementedException();
        for (byte[] piece : pieces)  {
            //predpis vlozenie dlzky kusu pred kus
            byte[] pieceWithSize = prependPieceSize(piece);
            //vytvor transkaciu
            Transaction tx = new Transaction(params);
            //vloz data do transkacie a zarataj ich vyradnost
            BigInteger txOutputPrice = addDataScriptOutputs(tx, pieceWithSize, outputPrice, outputAddress);
            sumOutputPrice = sumOutputPrice.add(txOutputPrice);
            //vypocitaj transakcny poplatok
            BigInteger fee = calculateNeededFee(tx, transactionFee, transactionFeeType);
            sumFee = sumFee.add(fee);
            //dochardkuj tx a podpis ju
            if (completeTxWithFee(tx, fee)) {
                System.out.println(tx);
                //test ci sa dobre serializovala
                for (TransactionOutput to : tx.getOutputs()) {
                    byte[] scriptBytes = to.getScriptBytes();
                    for (int i=0;i< scriptBytes.length; i++) {
                        int actByte = scriptBytes[i] & 0xff;
                        System.out.print(actByte + " ");
                    }
                    System.out.println(" " + new String(scriptBytes));
                }
                txs.add(tx);
            } else return null;
        }

        //ulozenie txid do suboru
        if (execute) {
            BufferedWriter out = new BufferedWriter(new FileWriter(infoSaveLocation));

            //zapis vsetkych transakcii do suboru
            for(Transaction transaction : txs) {
                out.write(transaction.getHashAsString() + " ");
            }
            out.close();

            //odoslanie vsetkych transkacii do peers
            for(Transaction transaction : txs) {
                //zaznamenaj transakciu v penazenke
                try {
                    wallet.commitTx(transaction);
                } catch (VerificationException ex) {
                    System.out.println("POZOR!!!! VerificationException");
                    ex.printStackTrace();
                    throw ex;
                }
                peerGroup.broadcastTransaction(transaction);
            }
        }

        //Ak to doslo az sem
        return new TransactionDataSaveInfo(sumOutputPrice, sumFee, numPieces);
    }
    /*
     * Privatne casti na ukladanie
     */

    /** Konverzia transactionData Stringu */
    private byte[] convertToMessageBytes(String transactionData) {
        return transactionData.getBytes();
    }

    /** Divide into pieces */
    private List<byte[]> divideIntoPieces(byte[] messageBytes, int transactionMaxSize, String saveType) {
        // A size of 0 selects the 900000 default. Any other value of 80 or less leaves no room
        // for data, and is refused.
        if (transactionMaxSize == 0) transactionMaxSize = 900000;
        //velkost kusu sa odvodi od poctu vystupov, ktore sa zmestia do transakcie
        int pieceSize = transactionMaxSize;
        if (saveType.equals("address")) {
            // The 80 bytes of fixed overhead are taken off first, and the rest is scaled by how
            // many payload bytes each output carries. Example with transactionMaxSize 1000:
            // maxSize is 920, 920 / 35 = 26.29, and ceil(26.29 * 20) gives a 526-byte piece.
            int maxSize = transactionMaxSize - 13 - 63 - 4;
            double numOutputsInTrans = maxSize / 35d;
            pieceSize = (int) Math.ceil(numOutputsInTrans * 20);
        }
        if (saveType.equals("pubkey")) {
            // Same scaling for 65-byte pubkey outputs. With transactionMaxSize 1000: 920 / 76 =
            // 12.11, and ceil(12.11 * 65) gives a 787-byte piece.
            int maxSize = transactionMaxSize - 13 - 63 - 4;
            double numOutputsInTrans = maxSize / 76d;
            pieceSize = (int) Math.ceil(numOutputsInTrans * 65);
        }
        if (saveType.equals("script")) {
            // With transactionMaxSize 1000: ceil(920 / 9990 * 9880) gives a 910-byte piece.
            int maxSize = transactionMaxSize - 13 - 63 - 4;
            double numOutputsInTrans = maxSize / 9990d;
            pieceSize = (int) Math.ceil(numOutputsInTrans * 9880);
        }
        System.out.println("piece size: " + pieceSize);
        if (pieceSize < 1) throw new IllegalArgumentException("Maximalna velkost transakcie musi byt viac ako 80 bajtov");

        ArrayList<byte[]> pieces = new ArrayList<>();
        // An empty message yields no pieces. The caller then builds no transaction, reports zero
        // cost and, when executing, writes an empty txid file.
        for(int from = 0; from < messageBytes.length; from += pieceSize) {
            int to = from + pieceSize;
            if (to > messageBytes.length) to = messageBytes.length;
            byte[] piece = Arrays.copyOfRange(messageBytes, from, to);
            pieces.add(piece);
        }

        return pieces;
    }

    /** Prida pred kus jeho dlzku (4 bajty, little-endian) */
    private byte[] prependPieceSize(byte[] piece) {
        // The length is written as 4 bytes, low byte first. Example: a 300-byte piece (0x12C)
        // starts with 44, 1, 0, 0.
        int pl = piece.length;
        byte[] pieceWS = new byte[pl + 4];
        pieceWS[0] = (byte) (pl & 0xFF);
        pieceWS[1] = (byte) (pl >> 8 & 0xFF);
        pieceWS[2] = (byte) (pl >> 16 & 0xFF);
        pieceWS[3] = (byte) (pl >> 24 & 0xFF);
        System.arraycopy(piece, 0, pieceWS, 4, pl);
        return pieceWS;
    }

    /** Vlozi data do vystupov transakcie ako 20-bajtove adresy.
     * @return sucet co sme vlastne vyplatili za outputs */
    private BigInteger addDataAddressOutputs(Transaction tx, byte[] piece, BigInteger outputPrice) {
        BigInteger sumOutputPrice = BigInteger.ZERO;
        // Each output carries 20 data bytes. The array starts zeroed, so the last chunk is padded
        // with zeros. Example: a 30-byte piece becomes two outputs, and the second holds 10 data
        // bytes then 10 zeros.
        for(int startByte = 0; startByte < piece.length; startByte += 20) {
            //get 20 bytes:
            byte[] addrBytes = new byte[20];
            int length = Math.min(20, piece.length - startByte);
            System.arraycopy(piece, startByte, addrBytes, 0, length);
            //construct address
            Address addr = new Address(params, addrBytes);
            //send output to that address
            tx.addOutput(outputPrice, addr);
            sumOutputPrice = sumOutputPrice.add(outputPrice);
        }
        return sumOutputPrice;
    }

    /** Vypocita transactionfee na zaklade zvolenych moznosti. */
    private BigInteger calculateNeededFee(Transaction tx, BigInteger transactionFee, String transactionFeeType) {
        BigInteger fee = BigInteger.ZERO;
        // Only "output", "kB" and "fix" are recognised, and any other string gives a fee of zero.
        // Example for "output": 3 outputs at 10000 each give 30000.
        if (transactionFeeType.equals("output")) {
            int numOutputs = tx.getOutputs().size();
            fee = fee.add(transactionFee);
            fee = fee.multiply(new BigInteger(numOutputs + ""));
        }
        if (transactionFeeType.equals("kB")) {
            //first calculate numbytes
            int numBytes = 76;
            List<TransactionOutput> txOuts = tx.getOutputs();
            for (TransactionOutput transactionOutput : txOuts) {
                numBytes += 8;
                int scriptLen = transactionOutput.getScriptBytes().length;
                numBytes += scriptLen;
                int lengthBytes = scriptLen < 256 ? 1 : 4; //pushdata
                numBytes += lengthBytes;
            }
            fee = fee.add(transactionFee);
            fee = fee.multiply(new BigInteger(numBytes + ""));
            fee = fee.divide(new BigInteger("1000"));
        }
        if (transactionFeeType.equals("fix")) {
            fee = fee.add(transactionFee);
        }
        return fee;
    }

    /*
     * Transaction tx -> tx s datovymi vystupmi
     * BigInteger fee -> poplatok pre minera (uz vypocitany)
     */
    /** Zabali transakciu, vydavok ide na hlavnu adresu penazenky. */
    private boolean completeTxWithFee(Transaction tx, BigInteger fee) throws InsufficientFunds {
        return completeTxWithFee(tx, fee, wallet.getKeys().get(0).toAddress(params));
    }

    /** Zabali transakciu: prida vstupy, vydavok a podpise ju. */
    private boolean completeTxWithFee(Transaction tx, BigInteger fee, Address changeAddress) throws InsufficientFunds {
        // The target is the fee plus every output already on tx, so the fee must be computed
        // before this call.
        BigInteger satoshis = BigInteger.ZERO;
        //1. pridaj k tomu aj fee
        satoshis = satoshis.add(fee);
        for(TransactionOutput output : tx.getOutputs()) {
            satoshis = satoshis.add(output.getValue());
        }


        //2. Zhromazdi vsetky minutelne outputs
        BigInteger valueGathered = BigInteger.ZERO;
        List<TransactionOutput> gathered = new LinkedList<TransactionOutput>();
        // Every spendable output of this wallet is gathered, not just enough to cover the target.
        // All of them become inputs, and the surplus comes back as change.
        Set<Transaction> transactions = wallet.getTransactions(false);
        for(Transaction t : transactions) {
            for (TransactionOutput output : t.getOutputs()) {
                try {
                    //isAvailableForSpending nie je verejna, volame ju cez reflexiu
                    Method isAvailableForSpending = TransactionOutput.class.getDeclaredMethod("isAvailableForSpending", null);
                    isAvailableForSpending.setAccessible(true);
                    boolean res = (Boolean) isAvailableForSpending.invoke(output, null);
                    if (!res) continue;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
                if (!output.isMine(wallet)) continue;
 
                gathered.add(output);
                valueGathered = valueGathered.add(output.getValue());
            }
        }

        // The exception carries the shortfall. Example: target 50000 with 30000 gathered reports
        // 20000.
        if (valueGathered.compareTo(satoshis) < 0) {
            // We couldn't find enough value that was spendable
            throw new InsufficientFunds(satoshis.subtract(valueGathered));
        }
        // This holds only while the target is positive. A zero target with no spendable outputs
        // passes the check above with an empty list.
        assert gathered.size() > 0;


        //3.1 nastav stav transakcie
        tx.getConfidence().setConfidenceType(TransactionConfidence.ConfidenceType.PENDING);

        //3.2. over change a vydaj ho do change adresy ak je vacsi ako 0
        BigInteger change = valueGathered.subtract(satoshis);
        // The change output must be on tx before signing, because SigHash.ALL commits to every
        // output. Zero change adds no output.
        if (change.compareTo(BigInteger.ZERO) > 0) {
            tx.addOutput(change, changeAddress);
        }

        //4. add inputs
        for (TransactionOutput output : gathered) {
            tx.addInput(output);
        }

        //5. sign tx
        try {
            tx.signInputs(Transaction.SigHash.ALL, wallet);
            return true;
        } catch (ScriptException e) {
            System.out.println("Velky problem");
            throw new RuntimeException(e);
        }
    }

    /** Vlozi data do vystupov transakcie ako 65-bajtove pubkey.
     * @return sucet co sme vlastne vyplatili za outputs */
    private BigInteger addDataPubKeyOutputs(Transaction tx, byte[] piece, BigInteger outputPrice) {
        BigInteger sumOutputPrice = BigInteger.ZERO;
        int embeddedLength = 65;
        for(int startByte = 0; startByte < piece.length; startByte += embeddedLength) {
            //get 65 bytes:
            byte[] dataBytes = new byte[embeddedLength];
            int length = Math.min(embeddedLength, piece.length - startByte);
            System.arraycopy(piece, startByte, dataBytes, 0, length);

            //<push 65> <data> OP_CHECKSIG
            byte[] scriptBytes = new byte[1 + embeddedLength + 1];
            scriptBytes[0] = (byte)embeddedLength;
            scriptBytes[1 + embeddedLength] = (byte)0xAC;
            System.arraycopy(dataBytes, 0, scriptBytes, 1, embeddedLength);

            tx.addOutput(new TransactionOutput(params, tx, outputPrice, scriptBytes));
            sumOutputPrice = sumOutputPrice.add(outputPrice);
        }
        return sumOutputPrice;
    }


    /** Vlozi data do scriptov vystupov transakcie (push data + OP_DROP).
     * @return sucet co sme vlastne vyplatili za outputs */
    private BigInteger addDataScriptOutputs(Transaction tx, byte[] piece, BigInteger outputPrice, String outputAddress) throws IOException, AddressFormatException {
        //max dlzka scriptu a max 520 bytov na push data
        int maxScriptLen = 9975;
        int maxItemLen = 520;
        //opkody scriptu
        int OP_DROP = 0x75;
        int OP_DUP = 0x76;
        int OP_HASH160 = 0xa9;
        int OP_EQUALVERIFY = 0x88;
        int OP_CHECKSIG = 0xac;
        int OP_PUSHDATA1 = 0x4c;
        int OP_PUSHDATA2 = 0x4d;
        int OP_TRUE = 0x51;

        BigInteger sumOutputPrice = BigInteger.ZERO;
        int startByte = 0;
        while (startByte < piece.length) {
            ByteArrayOutputStream transactionOutputScript = new ByteArrayOutputStream();
            ByteArrayOutputStream subPiece = new ByteArrayOutputStream();
            //naplnaj script kym sa zmesti
            while(startByte < piece.length) {
                subPiece.reset();
                // No single push is longer than maxItemLen (520) bytes, and the last push takes
                // whatever is left.
                int subPieceDataLength = Math.min(maxItemLen, piece.length - startByte);

                byte[] subPieceData = new byte[subPieceDataLength];
                System.arraycopy(piece, startByte, subPieceData, 0, subPieceDataLength);
                //preferuj standardnejsze spasobi
                if (subPieceDataLength < 256) {
                    subPiece.write(OP_PUSHDATA1);
                    subPiece.write(subPieceDataLength);
                } else {
                    subPiece.write(OP_PUSHDATA2);
                    subPiece.write(subPieceDataLength);
                    subPiece.write(subPieceDataLength >> 8);
                }
                subPiece.write(subPieceData);
                subPiece.write(OP_DROP);

                // The size check covers only the data pushes, and the trailer is added after the
                // loop. A full 520-byte push costs 524 bytes, so 19 fit under 9975 (9956 bytes).
                // With the 25-byte address trailer the script then ends at 9981 bytes.
                if (transactionOutputScript.size() + subPiece.size() > maxScriptLen) break;
                else transactionOutputScript.write(subPiece.toByteArray());
                startByte += subPieceDataLength;
            }
            //pridaj overenie adresy alebo OP_TRUE
            if (!outputAddress.equals("")) {
                Address addr = new Address(params, outputAddress);
                transactionOutputScript.write(OP_DUP);
                transactionOutputScript.write(OP_HASH160);
                transactionOutputScript.write(20);
                transactionOutputScript.write(addr.getHash160());
                transactionOutputScript.write(OP_EQUALVERIFY);
                transactionOutputScript.write(OP_CHECKSIG);
            } else transactionOutputScript.write(OP_TRUE);
            //add output script to transaction
            tx.addOutput(new TransactionOutput(params, tx, outputPrice, transactionOutputScript.toByteArray()));
            sumOutputPrice = sumOutputPrice.add(outputPrice);
        }

        return sumOutputPrice;
    }

    /** Metoda pre znovuodoslani vsetkych transakcii v peňaženke, ktorych
     * stav je PENDING */
    public void resendAllPendingTransactions() {
        Set<Transaction> transactions = wallet.getTransactions(false);
        for(Transaction transaction : transactions) {
            // Only transactions still marked PENDING are sent again.
            if(transaction.getConfidence().getConfidenceType() == TransactionConfidence.ConfidenceType.PENDING) {
                System.out.println("rebroadcasting " + transaction.getHashAsString());
                peerGroup.broadcastTransaction(transaction);
            }
        }
    }
 
    /*
     * TESTING
     */

    /** Metoda na vycistenie peňaženky */
    public void resetTheWallet() {
        // Clearing from height 0 drops every transaction, and the cleared wallet is saved at once.
        wallet.clearTransactions(0);
        try {
            wallet.saveToFile(walletFile);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
