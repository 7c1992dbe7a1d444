/*
 * Static helpers for device identity, screen and network type, URL encoding, comma-separated id
 * lists, dates, distances, HTTP connections and stream copying; none of them keeps state.
 */
package es.elralor.android.clicblue.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import es.elralor.android.clicblue.GeneralConstants;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

/**
 * Static helpers shared by the whole app.
 */
public class Toolbox
{
	private static final String TAG = Toolbox.class.getSimpleName();
	
	/**
	 * Compared with the smallest screen width in dp, so orientation doesn't matter: a 360 dp phone
	 * is below it, and a sw600dp tablet meets it.
	 */
	private static final int TABLET_MIN_SMALLEST_WIDTH_DP = 600;
	/**
	 * Characters left as they are by urlEncodeParts: the URL delimiters and '%', so parts that are
	 * already encoded stay the same.
	 */
	private static final String URL_ALLOWED_CHARS = ":/?#[]@!$&'()*+,;=%";
	
	public enum NetworkType
	{
		WIFI, UMTS, GPRS, UNKNOWN
	}
	
	public static String getDeviceId(Context ctx)
	{
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * ISO 639 code of the user's language, e.g. "es".
	 */
	public static String getUserLanguage(Context ctx)
	{
		return ctx.getResources().getConfiguration().locale.getLanguage();
	}
	
	public static boolean isDeviceTablet(Context ctx)
	{
		return ctx.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP;
	}
	
	public static boolean isNetworkAvailable(Context ctx)
	{
		NetworkInfo info = getActiveNetworkInfo(ctx);
		// No active network gives null info and therefore false.
		return (info != null) && info.isConnected();
	}
	
	/**
	 * Mobile networks are GPRS (GPRS or EDGE) or UMTS (any faster one).
	 */
	public static NetworkType getNetworkType(Context ctx)
	{
		NetworkType res = NetworkType.UNKNOWN;
		NetworkInfo info = getActiveNetworkInfo(ctx);
		if (info != null)
		{
			// No active network, or one that is neither Wi-Fi nor mobile (Ethernet, for instance),
			// stays UNKNOWN; a mobile EDGE subtype maps to GPRS and LTE to UMTS.
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
			{
				res = NetworkType.WIFI;
			}
			else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				int subtype = info.getSubtype();
				res = (subtype == TelephonyManager.NETWORK_TYPE_GPRS || subtype == TelephonyManager.NETWORK_TYPE_EDGE)
						? NetworkType.GPRS : NetworkType.UMTS;
			}
		}
		return res;
	}
	
	private static NetworkInfo getActiveNetworkInfo(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
	
	/**
	 * Form-style UTF-8 encoding of one value (a space becomes '+').
	 */
	public static String urlEncode(String value)
	{
		try
		{
			return URLEncoder.encode(value, GeneralConstants.ENCODING_UTF8);
		}
		catch (UnsupportedEncodingException e)
		{
			// The checked exception is rethrown unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Encodes what can't stand in a URL (spaces, non-ASCII...) in a whole URL, leaving its
	 * delimiters and any %-escapes as they are.
	 */
	public static String urlEncodeParts(String url)
	{
		return Uri.encode(url, URL_ALLOWED_CHARS);
	}
	
	public static int boolToInt(boolean b)
	{
		return b ? 1 : 0;
	}
	
	public static String createCommaSeparatedArray(long[] values)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			// The comma goes before every value but the first: {3, 5} gives "3,5", and an empty
			// array gives an empty string.
			if (i > 0)
			{
				sb.append(',');
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}
	
	public static long[] parseCommaSeparatedArray(String str)
	{
		// The empty string from an empty array must be caught here, because "".split(",") yields
		// one empty part that parseLong would reject.
		if (str.isEmpty())
		{
			return new long[0];
		}
		// split drops trailing empty parts, so "3,5," parses to {3, 5}, but an inner empty part,
		// as in "3,,5", throws NumberFormatException.
		String[] parts = str.split(",");
		long[] res = new long[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			res[i] = Long.parseLong(parts[i]);
		}
		return res;
	}
	
	/**
	 * Moves the calendar back to the start of its day and returns it.
	 */
	public static Calendar alignCalendarToMidnight(Calendar cal)
	{
		// The calendar passed in is changed in place, and the returned one is that same instance;
		// the date fields are untouched.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	
	public static float getDistanceInMeters(LocationManager.LocationData from, LatLng to)
	{
		float[] results = new float[1];
		// from's latitude and longitude are unboxed here, so both must be set; readLocation always
		// sets them together.
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
		return results[0];
	}
	
	public static HttpURLConnection createHttpGetConnection(String url) throws IOException
	{
		// Timeouts are given in seconds and converted to milliseconds; the connection is not yet
		// connected, so callers can still change its method and headers.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(GeneralConstants.NET_CONNECTION_TIMEOUT_SECS * 1000);
		conn.setReadTimeout(GeneralConstants.NET_READ_TIMEOUT_SECS * 1000);
		return conn;
	}
	
	/**
	 * A POST connection whose body is written to getOutputStream() as UTF-8 JSON.
	 */
	public static HttpURLConnection createHttpPostConnection(String url) throws IOException
	{
		HttpURLConnection conn = createHttpGetConnection(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json; charset=" + GeneralConstants.ENCODING_UTF8);
		return conn;
	}
	
	/**
	 * As createHttpPostConnection; the URL must be https.
	 */
	public static HttpsURLConnection createHttpsPostConnection(String url) throws IOException
	{
		// An http URL opens a plain HttpURLConnection, and this cast then throws
		// ClassCastException.
		return (HttpsURLConnection) createHttpPostConnection(url);
	}
	
	public static void closeStream(Closeable stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				// Close failures are only logged, so this can run in finally blocks without hiding
				// an earlier exception.
				Log.w(TAG, "Error closing stream", e);
			}
		}
	}
	
	/**
	 * Copies the whole input to the output, flushed, and returns the number of bytes copied: callers
	 * take the file as written once it returns.
	 */
	public static int transferInputToOutput(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[GeneralConstants.IMAGE_IO_BUFFER_SIZE];
		int total = 0;
		int count;
		// read returns -1 only at end of stream; neither stream is closed here, which is left to
		// the caller.
		while ((count = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
			total += count;
		}
		out.flush();
		return total;
	}
	
	public static void openExternalUrl(Context ctx, String url)
	{
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
