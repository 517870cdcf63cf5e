// STAND-IN for the Remuter relay server, which can't be had here. Not the real relay: a small
// working replacement that speaks the protocol of ../shared/JOBS.md over TLS on 11223..11226.
// Run: java -Djavax.net.ssl.keyStore=stubs/relay.p12 -Djavax.net.ssl.keyStorePassword=changeit \
//      stubs/RelayStub.java <latest version>
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLServerSocketFactory;

public class RelayStub {
    static final int SCREEN = 11223, CTRL = 11224, SPEED = 11225, VERSION = 11226;

    /** A host's socket on one port, waiting for a client with its ID, then piped to it. */
    static class HostLink {
        final Socket socket;
        volatile Socket partner;
        HostLink(Socket socket) { this.socket = socket; }
    }

    /** port -> host ID -> the host's registered socket on that port. */
    static final Map<Integer, Map<String, HostLink>> hosts = new ConcurrentHashMap<>();
    static String latestVersion;

    public static void main(String[] args) throws Exception {
        latestVersion = args.length > 0 ? args[0] : "1.0.0";
        String bind = System.getProperty("relay.bind", "127.0.0.1");
        for (int port : new int[] {SCREEN, CTRL, SPEED, VERSION}) {
            hosts.put(port, new ConcurrentHashMap<>());
            ServerSocket server = SSLServerSocketFactory.getDefault()
                    .createServerSocket(port, 50, InetAddress.getByName(bind));
            Thread t = new Thread(() -> acceptLoop(server, port));
            t.start();
        }
        System.out.println("Relay stand-in on " + bind + ":11223-11226, latest version " + latestVersion);
    }

    static void acceptLoop(ServerSocket server, int port) {
        while (true) {
            try {
                Socket s = server.accept();
                new Thread(() -> handle(s, port)).start();
            } catch (IOException e) {
                System.err.println("accept on " + port + ": " + e.getMessage());
            }
        }
    }

    static void handle(Socket s, int port) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            if (port == VERSION) {
                writeLine(out, latestVersion);
                s.close();
                return;
            }
            String line = readLine(in);
            if (line == null) { s.close(); return; }
            String[] parts = line.trim().split("\\s+", 2);
            String cmd = parts[0], arg = parts.length > 1 ? parts[1].trim() : "";
            if (port == SPEED && cmd.equals("SPEED")) {
                long n = Long.parseLong(arg);
                long start = System.nanoTime();
                long left = n;
                byte[] buf = new byte[16384];
                while (left > 0) {
                    int r = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (r < 0) break;
                    left -= r;
                }
                double seconds = Math.max(1e-6, (System.nanoTime() - start) / 1e9);
                writeLine(out, String.valueOf((long) ((n - left) * 8 / 1000.0 / seconds)));
                s.close();
            } else if (cmd.equals("HOST") && !arg.isEmpty() && port != SPEED) {
                hostSession(s, port, arg);
            } else if (cmd.equals("CONNECT") && port != SPEED) {
                clientSession(s, port, arg);
            } else if (cmd.equals("STATUS") && port == SCREEN) {
                writeLine(out, hosts.get(SCREEN).containsKey(arg) ? "ONLINE" : "OFFLINE");
                s.close();
            } else {
                writeLine(out, "ERR unknown command");
                s.close();
            }
        } catch (Exception e) {
            closeQuietly(s);
        }
    }

    /** Registers the host, then carries its bytes to the paired client until one side closes. */
    static void hostSession(Socket s, int port, String id) throws IOException {
        HostLink link = new HostLink(s);
        HostLink old = hosts.get(port).put(id, link);
        if (old != null) closeQuietly(old.socket);
        writeLine(s.getOutputStream(), "OK");
        System.out.println("HOST " + id + " on " + port);
        try {
            InputStream in = s.getInputStream();
            byte[] buf = new byte[65536];
            int r;
            while ((r = in.read(buf)) >= 0) {
                Socket partner = link.partner;
                if (partner != null) partner.getOutputStream().write(buf, 0, r);
            }
        } catch (IOException ignored) {
        } finally {
            hosts.get(port).remove(id, link);
            closeQuietly(s);
            if (link.partner != null) closeQuietly(link.partner);
        }
    }

    static void clientSession(Socket s, int port, String id) throws IOException {
        HostLink link = hosts.get(port).remove(id);
        if (link == null || link.partner != null) {
            writeLine(s.getOutputStream(), "ERR offline");
            s.close();
            return;
        }
        link.partner = s;
        // STATUS keeps answering ONLINE while the host is in a session.
        if (port == SCREEN) hosts.get(SCREEN).putIfAbsent(id, link);
        writeLine(s.getOutputStream(), "OK");
        writeLine(link.socket.getOutputStream(), "PAIRED");
        System.out.println("CONNECT " + id + " on " + port + ": paired");
        try {
            InputStream in = s.getInputStream();
            OutputStream hostOut = link.socket.getOutputStream();
            byte[] buf = new byte[65536];
            int r;
            while ((r = in.read(buf)) >= 0) hostOut.write(buf, 0, r);
        } catch (IOException ignored) {
        } finally {
            closeQuietly(s);
            closeQuietly(link.socket);
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') line.write(b);
            if (line.size() > 256) return null;
        }
        return b < 0 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    static void writeLine(OutputStream out, String s) throws IOException {
        synchronized (out) {
            out.write((s + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    static void closeQuietly(Socket s) {
        try { s.close(); } catch (IOException ignored) { }
    }
}
