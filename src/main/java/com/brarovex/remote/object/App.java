package com.brarovex.remote.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One app of the server's list. ConnectToServer reads it from the server's JSON with Gson and
 * hands it on in broadcast intents, so it is Parcelable.
 */
public class App implements Parcelable
{
	private String packageName;
	private String appLabel;
	private String iconBase64;
	private String componentNameFlattenToString;

	public String getPackageName()
	{
		return packageName;
	}

	public String getAppLabel()
	{
		return appLabel;
	}

	/** The icon as a PNG in Base64. */
	public String getIconBase64()
	{
		return iconBase64;
	}

	public String getComponentNameFlattenToString()
	{
		return componentNameFlattenToString;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(packageName);
		out.writeString(appLabel);
		out.writeString(iconBase64);
		out.writeString(componentNameFlattenToString);
	}

	public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>()
	{
		public App createFromParcel(Parcel in)
		{
			App app = new App();
			app.packageName = in.readString();
			app.appLabel = in.readString();
			app.iconBase64 = in.readString();
			app.componentNameFlattenToString = in.readString();
			return app;
		}

		public App[] newArray(int size)
		{
			return new App[size];
		}
	};
}
