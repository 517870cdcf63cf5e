/*
 * Holds process-wide settings in mutable static fields and stores three of them as key=value lines
 * in a text file under the user's home directory. load changes only the fields whose keys it finds
 * and leaves the rest as they are, while save rewrites the whole file from the current values.
 * Both ignore I/O errors, so a failed read keeps the defaults and a failed write is lost.
 */
package com.ixvirio.remoter.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

public class Settings {
    /**
     * Not read from or written to the settings file.
     */
    public static boolean DEBUG = false;
    public static boolean AUTO_RECONNECT = false;
    public static boolean AUTO_START = false;
    public static ConnectionMode AUTO_START_MODE = ConnectionMode.SERVER;

    private static final Path SETTINGS_PATH = Paths.get(
            System.getProperty("user.home"),
            "remuter",
            "remuter_settings.txt");

    //Load settings from remuter_settings.txt
    public static void load() {
        try {
            if (!Files.exists(SETTINGS_PATH))
                return;

            List<String> lines = Files.readAllLines(SETTINGS_PATH, StandardCharsets.UTF_8);
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;

                // Splits at the first =, so the line a=b=c gives key a and value b=c.
                int eq = line.indexOf('=');
                if (eq < 0)
                    continue;

                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();

                if ("AUTO_RECONNECT".equals(key)) {
                    // Any value other than true, in any case, sets false, so yes becomes false.
                    AUTO_RECONNECT = "true".equalsIgnoreCase(value);
                } else if ("AUTO_START".equals(key)) {
                    AUTO_START = "true".equalsIgnoreCase(value);
                } else if ("AUTO_START_MODE".equals(key)) {
                    AUTO_START_MODE = ConnectionMode.fromString(value);
                }
            }
        } catch (IOException ignored) {
        }
    }

    //Save settings to remuter_settings.txt
    public static void save() {
        try {
            // Creates the remuter folder first, because writing into a missing directory would
            // fail.
            Files.createDirectories(SETTINGS_PATH.getParent());

            String content = "AUTO_RECONNECT=" + AUTO_RECONNECT + "\n" +
                    "AUTO_START=" + AUTO_START + "\n" +
                    "AUTO_START_MODE=" + AUTO_START_MODE.name() + "\n";

            // TRUNCATE_EXISTING clears the old contents first, so no bytes from a longer earlier
            // file remain after the new text.
            Files.writeString(
                    SETTINGS_PATH,
                    content,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ignored) {
        }
    }
}
