package com.ixvirio.remoter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DeviceStatusChecker {

    /** Whether a host with this ID is registered with the relay; false on any failure. */
    public static boolean isOnline(String hostId) {
        try (Socket socket = SSLHelper.createSocket(Statics.relayIP, Statics.relayScreenPort)) {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write(("STATUS " + hostId + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            return "ONLINE".equals(in.readLine());
        } catch (Exception e) {
            return false;
        }
    }
}
