package com.ixvirio.remoter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Statics {

    // The "remuter.relay" system property points the relay elsewhere, e.g. at this machine.
    public static final String relayIP = System.getProperty("remuter.relay", "203.0.113.10");
    public static final String DOWNLOAD_URL = "https://download.example";


    public static final int relayScreenPort = 11223;
    public static final int relayCtrlPort = 11224;
    public static final int relaySpeedPort = 11225;
    public static final int relayVersionPort = 11226;

    public static final int p2pScreenPort = 11230;
    public static final int p2pCtrlPort = 11231;

    public static final String APP_VERSION;
    static {
        String version = "Unknown";
        try (InputStream in = Statics.class.getResourceAsStream("/version.txt")) {
            if (in != null) {
                version = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays "Unknown" when version.txt is missing from the classpath or reading it throws;
        // trim drops a trailing newline from the file.
        APP_VERSION = version;
    }

    public static class ServerSettings {
        // Adaptive bitrate kontrolü için minimum ve maksimum değerler
        public static final int bitrateMinKbps = 300;
        public static final int bitrateMaxKbps = 2000;
        /**
         * Must stay within bitrateMinKbps and bitrateMaxKbps, 300 to 2000.
         */
        public static final int bitrateFallbackKbps = 700;  // Başlangıç/fallback değeri

        // Sabit FPS
        public static final int fps = 15;
    }
    public static class LanSettings {
        // Yerel ağda yüksek bitrate ve sabit FPS
        public static final int bitrateKbps = 4000;
        public static final int fps = 30;
    }

    /**
     * Kullanıcı kalite tercihi.
     * highQuality = true  → CBR (sabit bitrate), çarpan 1.0.
     * highQuality = false → VBR, bitrate çarpanı 0.7.
     */
    public static class QualityPreset {
        /**
         * Mutable and shared by the whole process; isCBR and bitrateMultiplier read it on each
         * call. With false, a 700 kbps bitrate scales to 490 kbps.
         */
        public static boolean highQuality = false;

        public static boolean isCBR() { return highQuality; }
        /** VBR için bitrate'e uygulanacak çarpan. */
        public static double bitrateMultiplier() { return highQuality ? 1.0 : 0.7; }
    }
}
