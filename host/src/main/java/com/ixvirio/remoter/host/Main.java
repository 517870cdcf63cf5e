/*
 * Starts the program by passing its arguments to RemoterHost.launch.
 */
package com.ixvirio.remoter.host;

public class Main {
    public static void main(String[] args) {
        RemoterHost.launch(RemoterHost.class, args);
    }
}
