/*
 * Outgoing error report whose body is the error text; it reads nothing back from a stream.
 */
package com.prirotor.shenmo.packetExec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 服务器发送出错
 */
public class ServerSendError extends Packet
{

	private String errorContent;

	public PacketType getType()
	{
		return PacketType.ServerSendError;
	}

	public void readFromStream(DataInputStream dis) throws IOException
	{
		
	}

	@Override
	public byte[] writeToStream() throws IOException
	{
		// No content means no packet: null makes HttpConn.sendRequest skip the request.
		if(errorContent == null)
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeShort(getType().getValue());
		// The length is an int count of bytes in the platform default charset, not the two-byte
		// prefix that writeUTF uses.
		dos.writeInt(errorContent.getBytes().length);
		dos.write(errorContent.getBytes());
		return bos.toByteArray();
	}

	public String getErrorContent()
	{
		return errorContent;
	}

	public void setErrorContent(String errorContent)
	{
		this.errorContent = errorContent;
	}

}
