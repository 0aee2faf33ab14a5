/*
 * Builds one reusable 8-byte input packet that callers change in place. Clear stamps the header,
 * input type and state; MoveMousePosition, TouchPosition or ButtonMessage then fill payload bytes
 * before retByte is read.
 */
package com.brarovex.cdclient;

public class SendMouseData {

	byte LeftButton	= 0x01;
	byte RightButton = 0x02;
	byte ScrollUp = 0x04;
	byte ScrollDown = 0x08;
	byte DoubleRightButton = 0x10;
	byte DoubleLeftButton = 0x20;

	public byte[] retByte = { (byte)0x01,0,0,0,0,0,0,0 };
	
	private static int nretByteLen = 8;

	public static final int INPUT_TYPE_MOUSE = 0;
	public static final int INPUT_TYPE_KEYBOARD = 1;
	public static final int INPUT_TYPE_TOUCH = 2;
	private int m_nInput = 0;
	
	public SendMouseData(int nInputState){
		m_nInput = nInputState;
	}
	
	public void MoveMousePosition( float ShiftX, float ShiftY )
	{
		// The float is narrowed to int and then keeps its low 8 bits, so a shift of 300.7 arrives
		// as 44; only deltas within -128..127 survive unchanged.
		retByte[1] = (byte) ShiftX;
		retByte[2] = (byte) ShiftY;
	}
	
	/**
	 * Splits a value into a high and a low byte; 1000 gives {3, -24}, where -24 is the signed form
	 * of 232.
	 */
	private byte[] convert(int nDec){
		byte bByte[] = {0,0};
		if ( nDec==0 )
		{
			bByte[0] = 0;
			bByte[1] = 0;
		}
		else
		{
			bByte[0] = (byte)(nDec / 256);
			bByte[1] = (byte)(nDec % 256);
		}
		return bByte;
	}
	
	public void TouchPosition( float ShiftX, float ShiftY, int nSyncEvent )
	{
		byte bHex[] = convert((int)ShiftX);	
		retByte[1] = bHex[0];
		retByte[2] = bHex[1];
		
		bHex = convert((int)ShiftY);
		retByte[5] = bHex[0];
		retByte[6] = bHex[1];
		// Layout: X high/low at indices 1-2, sync event at 4, Y high/low at 5-6.
		retByte[4] = (byte)nSyncEvent;
	}
	
	public void ButtonMessage( byte ButtonState )
	{
		// Index 5 is also the high byte of Y in TouchPosition, so the two calls overwrite each
		// other.
		retByte[5] = (byte) ButtonState;
	}
	
	public void Clear(int nState)
	{
		retByte[0] = (byte)0x42;
		retByte[7] = (byte)nState;
		
		// Zeroes indices 1 to 6, leaving the header and state written above.
		for( int i = 1; i < nretByteLen-1; i++ )
		{
			retByte[i] = 0;
		}
		// Written after the loop because the loop has just zeroed index 3.
		retByte[3] = (byte)m_nInput;		
	}
	
	
}
