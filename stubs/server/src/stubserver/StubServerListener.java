package stubserver;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Stands in for the shop's server (a small replacement written for this project): starts the stub
 * server (HTTP, HTTPS, socket.io) when the test run starts and stops it when the run ends. Named
 * in the listener property of maven-surefire-plugin.
 */
public class StubServerListener extends RunListener {
    private StubServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (server == null) {
            server = new StubServer();
            server.start();
        }
    }

    @Override
    public void testRunFinished(Result result) {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
