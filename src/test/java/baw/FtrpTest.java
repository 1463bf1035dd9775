/*
 * Checks that connecting to the FTRP node raises the model's FTRP flag, with five peers, and that
 * closing the network lowers it, as observers see it.
 */
package baw;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;

public class FtrpTest {

    @Test
    public void ftrpFlagFollowsTheConnection() throws Exception {
        NetworkTest.startModel();
        BAWModel model = NetworkTest.model;
        // Observers may run on other threads than the test while it reads, hence a concurrent
        // list.
        List<Boolean> heard = new CopyOnWriteArrayList<>();
        model.addObserver((o, arg) -> heard.add(model.isConnectedToFTRPnode()));
        model.connectToFTRPnode();
        NetworkTest.waitFor(() -> heard.contains(true));
        assertEquals(5, model.getNumConnectedPeers());
        assertEquals(5, model.getMaxConnectedPeers());
        NetworkTest.stopNetwork();
        NetworkTest.waitFor(() -> !model.isConnectedToFTRPnode() && heard.get(heard.size() - 1) == false);
    }
}
