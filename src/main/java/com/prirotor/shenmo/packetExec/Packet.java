/*
 * Abstract base for protocol packets: a subclass names its type, builds its outgoing bytes with
 * writeToStream, and parses reply fields with readFromStream once the type has been read.
 */
package com.prirotor.shenmo.packetExec;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A packet of the push and log protocol: its type, how it writes itself and how it reads a reply.
 */
public abstract class Packet
{
	public abstract PacketType getType();

	/**
	 * Reads the fields that follow the type in a reply.
	 */
	public abstract void readFromStream(DataInputStream dis) throws IOException;

	/**
	 * The packet as sent, before framing and encoding; null when there is nothing to send.
	 */
	public abstract byte[] writeToStream() throws IOException;
}
