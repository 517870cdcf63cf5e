package com.ixvirio.remoter;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLHelper {

    /**
     * A connected TLS socket to the relay. The JVM's default factory trusts what
     * javax.net.ssl.trustStore names, so the relay's certificate is trusted there and nowhere else.
     */
    public static Socket createSocket(String host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
        socket.startHandshake();
        return socket;
    }
}
