package baw;

import java.util.Observable;
import java.util.Observer;

/** Spustenie BAW: vytvori model, pri kazdej zmene vypise jeho stav a spusti ho vo vlastnom vlakne */
public class BAW {
    public static void main(String[] args) throws Exception {
        final BAWModel model = new BAWModel();
        model.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                System.out.println("Blockchain " + model.getBlockChainInfo() + ", peers " + model.getNumConnectedPeers()
                        + "/" + model.getMaxConnectedPeers() + ", FTRP " + model.isConnectedToFTRPnode()
                        + ", zostatok " + model.getWalletBalance());
            }
        });
        new Thread(model).start();
    }
}
