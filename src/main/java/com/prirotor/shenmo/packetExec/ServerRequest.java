/*
 * Outgoing general request that carries a one-byte command and a text content; the Command_
 * constants are the command values. readFromStream consumes nothing, so a reply parsed as this
 * type reads no body.
 */
package com.prirotor.shenmo.packetExec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 服务器通用请求
 */
public class ServerRequest extends Packet
{

	public static final byte Command_RequestPush = 1;

	public static final byte Command_PushLog = 2;

	public static final byte Command_EnterFlag = 3;

	public static final byte Command_CrashPushLog = 6;

	private String content;

	private byte command;

	@Override
	public PacketType getType()
	{
		return PacketType.ServerCommonRequest;
	}

	@Override
	public void readFromStream(DataInputStream dis) throws IOException
	{

	}

	@Override
	public byte[] writeToStream() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// Layout is the short type 0x1111, the command byte, then content through writeUTF with
		// its two-byte length prefix. HttpConn then encodes and frames these bytes.
		dos.writeShort(getType().getValue());
		dos.writeByte(command);
		dos.writeUTF(content);
		return bos.toByteArray();
	}

	public byte getCommand()
	{
		return command;
	}

	public void setCommand(byte command)
	{
		this.command = command;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}
}
