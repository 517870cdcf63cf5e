package com.ixvirio.remoter.host;

public enum ConnectionMode {
    SERVER,
    LAN;

    /** The client's names for the modes; Settings stores name(). */
    @Override
    public String toString() {
        return this == LAN ? "LAN" : "Server";
    }

    /** Matches a name in any case; anything else falls back to SERVER. */
    public static ConnectionMode fromString(String s) {
        for (ConnectionMode m : values()) {
            if (m.name().equalsIgnoreCase(s == null ? "" : s.trim()))
                return m;
        }
        return SERVER;
    }
}
