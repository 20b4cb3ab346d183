/*
 * Holds one JSON reply text. readFromStream fills it from a reply and getResponse hands it on,
 * while writeToStream emits the same layout: a two-byte type, then the text.
 */
package com.prirotor.shenmo.packetExec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 服务器返回的JSON字符串
 */
public class ResponseJsonStr extends Packet
{

	/**
	 * Starts empty, so getResponse never returns null before a read.
	 */
	private String response = "";

	@Override
	public PacketType getType()
	{
		return PacketType.ResponseJsonStr;
	}

	/**
	 * The reply carries the JSON text in writeUTF form after the type.
	 */
	@Override
	public void readFromStream(DataInputStream dis) throws IOException
	{
		response = dis.readUTF();
	}

	@Override
	public byte[] writeToStream() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// The type goes first, matching readFromStream, which expects only the fields after the
		// type.
		dos.writeShort(getType().getValue());
		dos.writeUTF(response);
		return bos.toByteArray();
	}

	public String getResponse()
	{
		return response;
	}
}
