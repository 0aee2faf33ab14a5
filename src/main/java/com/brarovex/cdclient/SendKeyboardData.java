/*
 * Holds one reusable 8-byte keyboard packet: header 0x42 at index 0, action at index 1, key code
 * at index 2.
 */
package com.brarovex.cdclient;

public class SendKeyboardData {
	public byte[] retByte = { (byte)0x42,0,0,0,0,0,0,0 };
	
	public void SetKeyboardKey(byte Action, byte KeyCode)
	{
		retByte[1] = Action;
		retByte[2] = KeyCode;
	}
	
	public void Clear()
	{
		retByte[0] = (byte)0x42;
		retByte[1] = 0;
		retByte[2] = 0;
		// Index 3 becomes 1, the value SendMouseData stores there for INPUT_TYPE_KEYBOARD.
		retByte[3] = 1;
		retByte[4] = 0;
		retByte[5] = 0;
		retByte[6] = 0;
		retByte[7] = 0;
	}
}
