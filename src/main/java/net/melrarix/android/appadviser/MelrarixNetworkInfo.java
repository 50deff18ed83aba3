/*
 * Reports whether Wi-Fi, mobile, or either network is both available and connected by asking
 * ConnectivityManager for the NetworkInfo of one network type. Every public check funnels into the
 * private helper, and any failure there reads as not connected.
 */
package net.melrarix.android.appadviser;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// AndroidManifest.xml
//
//     <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />
//
//  を追加してください。
//
// ------------------------------------------------------------
//  使い方
// ------------------------------------------------------------
// MelrarixNetworkInfo.IsAnyAvailable(context)
// MelrarixNetworkInfo.IsWifiAvailable(context)
// MelrarixNetworkInfo.Is3GAvailable(context)

public class MelrarixNetworkInfo
{

	public static boolean IsWifiAvailable(Context context)
	{
		return IsNetworkAvailable(context, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean Is3GAvailable(Context context)
	{
		return IsNetworkAvailable(context, ConnectivityManager.TYPE_MOBILE);
	}

	public static boolean IsAnyAvailable(Context context)
	{
		// Wi-Fi is checked first, and mobile is queried only when Wi-Fi reports false.
		return IsWifiAvailable(context)
				|| Is3GAvailable(context);
	}

	private static boolean IsNetworkAvailable(Context context,
			int networkType)
	{
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null)
		{
			return false;
		}
		else
		{
			try
			{
				NetworkInfo netInfo = connMgr.getNetworkInfo(networkType);
				// A type the device does not support gives a null NetworkInfo, and the exception
				// that follows is swallowed below, so the result is false.
				return (netInfo.isAvailable() && netInfo.isConnected());
			}
			catch (Exception e)
			{
			}
			return false;
		}
	}
}
