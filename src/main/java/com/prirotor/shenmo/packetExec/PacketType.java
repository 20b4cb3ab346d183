/*
 * Maps each wire type code to the Packet class it stands for, so a reader can turn a short from
 * the stream into a new Packet. getPacket looks codes up in a table indexed by code.
 */
package com.prirotor.shenmo.packetExec;

/**
 * 包类型常量，16进制
 */
public enum PacketType
{
	ServerCommonRequest((short) 0x1111, ServerRequest.class), ServerSendError((short) 0x1113, ServerSendError.class),

	ResponseJsonStr((short) 0x2111, ResponseJsonStr.class);

	private short type;

	private Class<? extends Packet> cla_packet;

	private PacketType(short type, Class<? extends Packet> cla)
	{
		this.type = type;
		this.cla_packet = cla;
	}

	public short getValue()
	{
		return type;
	}

	public Packet getPacketInstance() throws InstantiationException, IllegalAccessException
	{
		return cla_packet.newInstance();
	}

	private static PacketType[] packetTypes;
	static
	{
		int maxtype = 0;
		for (PacketType e : values())
		{
			if (e.getValue() > maxtype)
				maxtype = e.getValue();
		}
		// The table holds the largest code plus one, 0x2111 + 1 = 8466 slots, nearly all of them
		// null.
		packetTypes = new PacketType[maxtype + 1];
		for (PacketType e : values())
		{
			// Codes of 0x3000 and above are left out of the table, so getPacket returns null for
			// them.
			if (e.getValue() < 0x3000)
				packetTypes[e.getValue()] = e;
		}
	}

	/**
	 * Unmapped values, negative and too-large ones included, give null.
	 */
	public static PacketType getPacket(short t)
	{
		return t >= 0 && t < packetTypes.length ? packetTypes[t] : null;
	}
}
