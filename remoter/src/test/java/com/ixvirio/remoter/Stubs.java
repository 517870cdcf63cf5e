package com.ixvirio.remoter;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/** Starts the stand-ins of stubs/ as the README does, once per test JVM, with a test keystore. */
public final class Stubs {
    static final Path ROOT = findRoot();
    private static final Path KEYSTORE = ROOT.resolve("target/relay-test.p12");
    private static Process relay, accounts;
    private static String relayVersion;

    static {
        try {
            if (!Files.exists(KEYSTORE)) {
                Files.createDirectories(KEYSTORE.getParent());
                run(false, "keytool", "-genkeypair", "-alias", "relay", "-keyalg", "RSA",
                        "-dname", "CN=localhost", "-validity", "30", "-storetype", "PKCS12",
                        "-keystore", KEYSTORE.toString(), "-storepass", "changeit", "-noprompt")
                        .waitFor();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        Runtime.getRuntime().addShutdownHook(new Thread(Stubs::stopAll));
    }

    /** The relay, serving the given latest version; restarted when the version differs. */
    public static synchronized void relay(String version) throws Exception {
        if (relay != null && relay.isAlive() && version.equals(relayVersion))
            return;
        stopRelay();
        relay = run(true, "java", "-Djavax.net.ssl.keyStore=" + KEYSTORE,
                "-Djavax.net.ssl.keyStorePassword=changeit", "stubs/RelayStub.java", version);
        relayVersion = version;
        waitForPort(Statics.relayVersionPort);
    }

    public static synchronized void stopRelay() throws Exception {
        if (relay != null) {
            relay.destroy();
            relay.waitFor();
            relay = null;
        }
    }

    public static synchronized void accounts() throws Exception {
        if (accounts == null || !accounts.isAlive()) {
            accounts = run(true, "java", "stubs/AccountStub.java", "11240", "stubs/accounts.txt");
            waitForPort(11240);
        }
    }

    private static void stopAll() {
        for (Process p : new Process[] {relay, accounts})
            if (p != null)
                p.destroy();
    }

    private static Process run(boolean inheritIO, String... cmd) throws Exception {
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", cmd[0]).toString();
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(ROOT.toFile());
        return (inheritIO ? pb.inheritIO() : pb.redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)).start();
    }

    private static void waitForPort(int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("stand-in did not open port " + port);
    }

    private static Path findRoot() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (!new File(dir, "stubs/RelayStub.java").exists())
            dir = dir.getParentFile();
        return dir.toPath();
    }
}
