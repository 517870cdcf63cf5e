package com.ixvirio.remoter;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class VersionChecker {

    /**
     * Returns the relay's latest version when it is newer than current, else null. Null too when
     * the relay can't be reached, so the client still starts.
     */
    public static String checkForNewVersion(String current) {
        try (Socket socket = SSLHelper.createSocket(Statics.relayIP, Statics.relayVersionPort)) {
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            String latest = new String(in.readNBytes(64), StandardCharsets.UTF_8).trim();
            if (!latest.isEmpty() && compare(latest, current) > 0)
                return latest;
        } catch (Exception e) {
            System.err.println("Version check failed: " + e.getMessage());
        }
        return null;
    }

    /** Compares dotted numbers part by part; a missing or non-numeric part counts as 0. */
    static int compare(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int d = Integer.compare(part(pa, i), part(pb, i));
            if (d != 0)
                return d;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
