/*
 * Integer command ids, 0 to 2 sent by clients and 200 to 207 by the server, plus a string decoder.
 */
package ender;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class NetworkCommand {
	// Client
	public final static int JOIN_GAME = 0;
	public final static int PLAYER_UPDATE = 1;
	public final static int WEAPON_FIRE = 2;
	// Server
	public final static int ACKNOWLEDGE = 200;
	public final static int MAP_RESET = 201;
	public final static int PLAYER_LIST = 202;
	public final static int PLAYER_LIST_UPDATE = 203;
	public final static int CLEAR_CIRCLE = 204;
	public final static int COLOR_CIRCLE = 205;
	public final static int ADD_ENTITY = 206;
	public final static int ENTITY_EVENT = 207;
	
	/**
	 * Reads a 4-byte length, then that many bytes in the platform charset; a negative or too-large
	 * length throws before allocating.
	 */
	public static String readString(ByteBuffer buffer) {
		int strLen = buffer.getInt();
		if (strLen < 0 || strLen > buffer.remaining())
			throw new BufferUnderflowException();
		byte[] strBytes = new byte[strLen];
		buffer.get(strBytes);
		return new String(strBytes);
	}
}
