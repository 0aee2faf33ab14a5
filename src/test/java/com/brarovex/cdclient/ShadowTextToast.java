package com.brarovex.cdclient;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's gap, not the app's: for an app targeting SDK 17, Android's Toast.makeText gives the
 * toast its text view (a LinearLayout holding a TextView), which RemoteActivity enlarges.
 * Robolectric's makeText leaves the view out; this puts it back.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast
{
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration)
	{
		Toast toast = ShadowToast.makeText(context, text, duration);
		LinearLayout layout = new LinearLayout(context);
		TextView message = new TextView(context);
		message.setId(android.R.id.message);
		message.setText(text);
		layout.addView(message);
		toast.setView(layout);
		return toast;
	}

	@Implementation
	protected static Toast makeText(Context context, int resId, int duration)
	{
		return makeText(context, context.getText(resId), duration);
	}
}
