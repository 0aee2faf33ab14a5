package com.brarovex.cdclient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class Tools
{
	/**
	 * Decodes an image sent in Base64, such as an app icon from the server's list.
	 */
	public static Bitmap base64ToBitmap(String base64)
	{
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
