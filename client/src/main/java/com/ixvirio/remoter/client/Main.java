package com.ixvirio.remoter.client;

public class Main {
	public static void main(String[] args) {
		// JavaFX on the class path needs a launcher that is not the Application subclass.
		RemoterClient.launch(RemoterClient.class, args);
	}
}
