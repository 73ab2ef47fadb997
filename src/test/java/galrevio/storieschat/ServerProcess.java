package galrevio.storieschat;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Started by Surefire before any test: runs the stand-in server of stubs/server in its own process on
 * a free loopback port and points the app's server setting (storieschat.server) at it, unless that
 * setting is given already. Its log is target/stub-server.log.
 */
public class ServerProcess extends RunListener {

    public static final File LOG = new File("target/stub-server.log");

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (System.getProperty("storieschat.server") != null) {
            return;
        }
        int port;
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "stubserver.StubServer", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                process.destroy();
            }
        });
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !process.isAlive()) {
                    throw new IllegalStateException("the stand-in server did not start, see " + LOG);
                }
                Thread.sleep(100);
            }
        }
        System.setProperty("storieschat.server", "http://127.0.0.1:" + port);
    }
}
