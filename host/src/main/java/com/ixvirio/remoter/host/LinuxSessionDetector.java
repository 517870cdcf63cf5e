/*
 * Classifies the desktop session from the os.name property and environment variables; on non-Linux
 * systems it always reports UNKNOWN and not GNOME.
 */
package com.ixvirio.remoter.host;

import java.util.Locale;
import java.util.Map;

public final class LinuxSessionDetector {

    public enum SessionType {
        WAYLAND,
        X11,
        UNKNOWN
    }

    public static boolean isLinux() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("linux");
    }

    public static SessionType detectSessionType() {
        if (!isLinux()) return SessionType.UNKNOWN;

        Map<String, String> env = System.getenv();

        // XDG_SESSION_TYPE decides when it says wayland or x11; otherwise WAYLAND_DISPLAY is
        // checked before DISPLAY, so having both set counts as WAYLAND.
        String xdg = safe(env.get("XDG_SESSION_TYPE"));
        if ("wayland".equalsIgnoreCase(xdg)) return SessionType.WAYLAND;
        if ("x11".equalsIgnoreCase(xdg)) return SessionType.X11;

        if (!safe(env.get("WAYLAND_DISPLAY")).isEmpty()) return SessionType.WAYLAND;
        if (!safe(env.get("DISPLAY")).isEmpty()) return SessionType.X11;

        return SessionType.UNKNOWN;
    }

    public static boolean isGnome() {
        if (!isLinux()) return false;
        String desktop = safe(System.getenv("XDG_CURRENT_DESKTOP")).toLowerCase(Locale.ROOT);
        return desktop.contains("gnome");
    }

    private static String safe(String s) {
        // Null becomes empty and whitespace is trimmed, so a blank variable counts as unset.
        return s == null ? "" : s.trim();
    }
}
