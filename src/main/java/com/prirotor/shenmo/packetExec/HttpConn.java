/*
 * Sends one Packet per call as an HTTP POST and keeps the decoded reply for getResponsePacket. The
 * request body is a 174 byte, the length of the HttpConnGame.encode output, that output, and a 175
 * byte. The reply is read back through PacketType to build the matching Packet subclass. Streams,
 * connection and last reply are instance fields, so concurrent calls on one instance would share
 * them.
 */
package com.prirotor.shenmo.packetExec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConn
{
	private DataOutputStream dos;

	private DataInputStream dis;

	private HttpURLConnection httpConn;

	private String url;

	private Packet packet;

	/**
	 * Set just before the connection is made and cleared by close(), which the finally block of
	 * sendRequest calls.
	 */
	public boolean isUsed;

	public HttpConn(String url)
	{
		this.url = url;
	}
	
	public boolean isLoacl()
	{
		return url.indexOf("localhost") != -1;
	}

	public void setAddr(String addr)
	{
		this.url = "http://" + addr + url.substring(url.lastIndexOf(":"));
	}

	public void sendRequest(Packet packet)
	{
		// A failed request leaves no reply, not an earlier one.
		this.packet = null;
		try
		{
			byte[] datas = packet.writeToStream();
			// A packet with nothing to send, such as ServerSendError without content, returns
			// before a connection is opened; the finally block still runs close().
			if (datas == null)
				return;
			isUsed = true;
			URL u = new URL(url);

			httpConn = (HttpURLConnection) u.openConnection();

			httpConn.setDoOutput(true);

			httpConn.setDoInput(true);

			httpConn.setUseCaches(false);

			httpConn.setRequestMethod("POST");

			httpConn.setReadTimeout(30000);
			httpConn.setConnectTimeout(30000);
			dos = new DataOutputStream(httpConn.getOutputStream());
			dos.writeByte(174);
			// encode changes datas in place, so the length written equals the length of the
			// original bytes.
			datas = HttpConnGame.encode(datas);
			dos.writeInt(datas.length);
			dos.write(datas);
			dos.writeByte(175);
			dos.flush();
			dos.close();

			getResponse();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (dos != null)
			{
				try
				{
					dos.close();
					dos = null;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (dis != null)
			{
				try
				{
					dis.close();
					dis = null;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			close();
		}
	}

	private void getResponse() throws IOException, IllegalAccessException,
			InstantiationException
	{
		// Any non-200 reply leaves packet null.
		if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
		{
			// The reply frame is a leading byte, an int length, one more byte, then the short
			// type. The length is read but not used to limit the body.
			dis = new DataInputStream(httpConn.getInputStream());
			// 开始
			dis.readByte();
			// 数据长度
			dis.readInt();
			dis.readByte();
			// 包类型
			short type = dis.readShort();
			PacketType packetType = PacketType.getPacket(type);
			if (packetType == null)
			{
				throw new IOException("unknown packet type " + type);
			}
			// newInstance builds the Packet subclass registered for the type, which then parses
			// its own body from the same stream.
			packet = packetType.getPacketInstance();
			packet.readFromStream(dis);
			// 结束
			dis.readByte();
			dis.close();
		}
	}

	public Packet getResponsePacket()
	{
		return packet;
	}

	public void close()
	{
		if (httpConn != null)
			httpConn.disconnect();
		isUsed = false;
	}

}
