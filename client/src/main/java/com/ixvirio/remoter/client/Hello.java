package com.ixvirio.remoter.client;

/** The host's stream description, as readHello reads it. */
class Hello {
	int protocolVersion;
	int hostW, hostH;
	int streamW, streamH;
	int fps;
	/** Unsigned 32-bit on the wire. */
	long bitrateKbps;
	int keyint;
	int container;
	int codec;
	int flags;
}
