package com.ixtazo.twpublishing.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: the stand-in server (started once per run) and waiting for the app's
 * background work.
 */
public final class TestSupport {

    private static Process sServer;
    private static int sPort;

    private TestSupport() {
    }

    /**
     * Starts the stand-in server of stubs/server once, and points this test's app at it.
     */
    public static synchronized void startServer() throws Exception {
        if (sServer == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                sPort = socket.getLocalPort();
            }
            sServer = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(sPort))
                    .inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroy));
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                try (Socket ignored = new Socket("localhost", sPort)) {
                    break;
                } catch (IOException e) {
                    if (System.currentTimeMillis() > end) {
                        throw new IllegalStateException("The stand-in server did not start", e);
                    }
                    Thread.sleep(50);
                }
            }
        }
        setSetting("getApiUrl", "http://localhost:" + sPort + "/");
    }

    /**
     * Changes one of the settings the app reads (for the current test's app only).
     */
    public static void setSetting(String key, String value) {
        TWAppManager.settings(RuntimeEnvironment.getApplication()).setProperty(key, value);
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
