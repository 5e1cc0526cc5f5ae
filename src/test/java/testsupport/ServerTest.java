/*
 * A JUnit base class that starts a fresh PlatformServer before each test, resets GHomeHttp and
 * stops the server afterwards.
 */
package testsupport;

import com.galmera.offline.impl.GHomeHttp;

import org.junit.After;
import org.junit.Before;

import standin.PlatformServer;

/** A test against the platform server stand-in, with a new secure session. */
public abstract class ServerTest {
    protected final PlatformServer server = new PlatformServer();

    @Before
    public void startServer() throws Exception {
        server.start();
        GHomeHttp.reset();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
