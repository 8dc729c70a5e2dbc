/*
 * Wraps Apache HttpClient requests and Android connectivity queries. getNetworkResponse adds a
 * User-Agent header, runs the request on a shared or supplied client, and packs the status,
 * headers and body stream (gzip-decoded when marked) into a NetworkResponse. The body is consumed
 * by reading it through getContentStream or getContentString. The User-Agent comes from
 * setUserAgent first, then from the "useragent" helper parameter, then from a string built in the
 * constructor; setting "usedefaultuseragent" to true turns off the last two. Other methods check
 * connectivity, roaming and the Wi-Fi MAC, and can route one host over the high-priority mobile
 * network.
 */
package com.obravia.android.core.helper2.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.obravia.android.core.helper2.AbstractHelper;
import com.obravia.android.core.helper2.LogcatHelper;
import com.obravia.android.core.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class NetworkHelper extends AbstractHelper {

	/**
	 * Filled field by field in getNetworkResponse; when the response has no entity, hasContent
	 * stays false, contentLength stays 0 and content stays null.
	 */
	public static class NetworkResponse {

		private Header[] headers;
		private StatusLine statusline;
		private boolean hasContent = false;
		private InputStream content;
		/**
		 * Copied from HttpEntity.getContentLength, which is negative when the length is unknown;
		 * for gzip bodies it counts the encoded bytes, not those read from content.
		 */
		private long contentLength;
		private HttpUriRequest request;

		public Header[] getHeaders() {
			return headers;
		}

		public StatusLine getStatusLine() {
			return statusline;
		}

		/**
		 * Accepts 200 to 299 inclusive, so 204 counts as OK and 304 does not.
		 */
		public boolean isOk() {
			return statusline.getStatusCode() >= 200 && statusline.getStatusCode() < 300;
		}

		public boolean hasContent() {
			return hasContent;
		}

		public long getContentLength() {
			return contentLength;
		}

		public InputStream getContentStream() {
			return getContentStream(false);
		}

		/**
		 * With logging on, the whole body is read into a string, logged with the request line, and
		 * returned as a new in-memory UTF-8 stream; the original reader is closed. Each line comes
		 * back followed by the platform separator, including the last one. With logging off, the
		 * raw stream is returned as it is.
		 */
		public InputStream getContentStream(boolean allowDebugLogging) {
			if (allowDebugLogging)
				try {

					BufferedReader in = new BufferedReader(new InputStreamReader(content));
					StringBuffer sb = new StringBuffer("");
					String line;
					String NL = System.getProperty("line.separator");
					while ((line = in.readLine()) != null) {
						sb.append(line + NL);
					}

					in.close();

					String responseString = sb.toString();

					LogcatHelper.Logcat.d("NetworkHelper", "---");
					LogcatHelper.Logcat.d("NetworkHelper", request.getMethod() + " " + request.getURI());
					LogcatHelper.Logcat.d("NetworkHelper", (responseString != null) ? responseString : "null");
					LogcatHelper.Logcat.d("NetworkHelper", "---");
					LogcatHelper.Logcat.d("NetworkHelper", " ");

					return new ByteArrayInputStream(responseString.getBytes("UTF-8"));
				} catch (Exception e) {

				}

			// Also reached when reading or logging throws inside the try, in which case the stream
			// field is returned instead of a copy.
			return content;

		}

		/**
		 * Reads the body to the end and closes it, so the stream can't be read again afterwards.
		 */
		public String getContentString() throws IOException {
			return readAll(content);
		}

		/**
		 * Lines are joined with the platform separator between them but not after the last one.
		 * For example, a body of "a\r\nb\n" gives "a", the separator, then "b". The finally block
		 * closes the reader and with it the wrapped stream.
		 */
		private String readAll(InputStream stream) throws IOException {
			BufferedReader in = null;
			try {

				in = new BufferedReader(new InputStreamReader(stream));
				StringBuffer sb = new StringBuffer("");
				String line;
				boolean addNewline = false;
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					if (addNewline)
						sb.append(NL);
					else
						addNewline = true;

					sb.append(line);
				}
				return sb.toString();

			} finally {

				if (in != null)
					in.close();

			}
		}

	}

	private static final String TAG = "NetworkHelper";
	/**
	 * Keys of helper parameters read through hasParam and getParam; the usedefaultuseragent value
	 * is cast to Boolean, so it must be stored as one.
	 */
	public static String PARAM_USERAGENT = "useragent";
	public static String PARAM_USEDEFAULTUSERAGENT = "usedefaultuseragent";

	private static NetworkHelper instance = null;
	/**
	 * Built once in the constructor and used only when there is no override and no useragent
	 * parameter.
	 */
	private String mObraviaUserAgent;
	/**
	 * Set through setUserAgent; when non-null it takes priority over both parameters, both in new
	 * clients and in each request header.
	 */
	private String mOverrideUserAgent = null;
	/**
	 * Created on first use by getHttpClient and then used by every request that passes no client
	 * of its own.
	 */
	private DefaultHttpClient mHttpClient = null;
	/**
	 * 15 000 ms; always used for the connect and socket-read timeouts, and also as the default
	 * wait for a pooled connection.
	 */
	private static final int mTimeOutMS = 15 * 1000;

	/**
	 * Shared instance; getNewInstance gives separate instances, each with its own client and
	 * override user agent.
	 */
	public static NetworkHelper get() {
		if (instance == null) {
			instance = new NetworkHelper();
		}
		return instance;
	}

	public static NetworkHelper getNewInstance() {
		NetworkHelper helper = new NetworkHelper();
		return helper;
	}

	private boolean hasToSetUserAgent() {
		// For example, a missing parameter or false gives true, and true gives false.
		return !hasParam(PARAM_USEDEFAULTUSERAGENT) || !(Boolean) getParam(PARAM_USEDEFAULTUSERAGENT);
	}

	private String getUserAgent() {
		// The parameter value is cast to String and wins over the built string whenever it is
		// present.
		return hasParam(NetworkHelper.PARAM_USERAGENT) ? (String) getParam(NetworkHelper.PARAM_USERAGENT) : mObraviaUserAgent;
	}

	/**
	 * Synchronized, so calls racing on first use still end up sharing a single client.
	 */
	public synchronized DefaultHttpClient getHttpClient() {
		if (mHttpClient == null) {
			mHttpClient = getNewHttpClient();
		}
		return mHttpClient;
	}

	public DefaultHttpClient getNewHttpClient() {
		return getNewHttpClient(mTimeOutMS);
	}

	/**
	 * iTimeoutMS only limits how long to wait for a free pooled connection. The connect and read
	 * timeouts always use mTimeOutMS. The pool allows 100 connections in total and 100 per route.
	 */
	public DefaultHttpClient getNewHttpClient(int iTimeoutMS) {

		// Create and initialize HTTP parameters
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, 100);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(100));
		ConnManagerParams.setTimeout(params, iTimeoutMS);

		// This sets the user agent as a client default; getNetworkResponse also adds it as a
		// header on each request.
		if (mOverrideUserAgent != null)
			HttpProtocolParams.setUserAgent(params, mOverrideUserAgent);
		else
			if (hasToSetUserAgent())
				HttpProtocolParams.setUserAgent(params, getUserAgent());

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(params, mTimeOutMS);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(params, mTimeOutMS);

		// Create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Each scheme is mapped to its socket factory and default port; a URL without a port uses
		// 80 or 443.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// HTTPS connections go through ObraviaSSLSocketFactory rather than the default SSL
		// factory.
		schemeRegistry.register(new Scheme("https", new ObraviaSSLSocketFactory(), 443));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		DefaultHttpClient client = new DefaultHttpClient(cm, params);

		return client;
	}

	public NetworkResponse getNetworkResponse(HttpUriRequest request) throws ClientProtocolException, IOException {
		return getNetworkResponse(request, null);
	}

	public NetworkResponse getNetworkResponse(HttpUriRequest request, HttpContext context) throws IOException {
		return getNetworkResponse(request, context, null);
	}

	/**
	 * The request object is changed by adding a User-Agent header on every call, so sending the
	 * same object twice adds the header twice. A null context is passed on to execute as it is,
	 * and a null client falls back to the shared client.
	 */
	public NetworkResponse getNetworkResponse(HttpUriRequest request, HttpContext context, HttpClient httpClient) throws IOException {
		LogcatHelper.Logcat.d(TAG, request.getMethod() + " " + request.getURI());

		if (mOverrideUserAgent != null)
			request.addHeader("User-Agent", mOverrideUserAgent);
		else
			if (hasToSetUserAgent())
				request.addHeader("User-Agent", getUserAgent());

		if (httpClient == null)
			httpClient = this.getHttpClient();

		// Throws IOException on transport failure; HTTP error statuses come back in the status
		// line instead of being thrown.
		HttpResponse response = httpClient.execute(request, context);

		NetworkResponse networkResponse = new NetworkResponse();
		networkResponse.request = request;
		networkResponse.headers = response.getAllHeaders();
		networkResponse.statusline = response.getStatusLine();

		HttpEntity entity = response.getEntity();
		if (entity != null) {
			networkResponse.hasContent = true;
			networkResponse.contentLength = entity.getContentLength();

			// Only the first Content-Encoding header is checked, case-insensitively.
			// GZIPInputStream reads the gzip header as soon as it is built, so a malformed gzip
			// body throws here rather than later.
			Header ceheader = response.getFirstHeader("Content-Encoding");
			if (ceheader != null && ceheader.getValue().equalsIgnoreCase("gzip")) {
				networkResponse.content = new GZIPInputStream(entity.getContent());
			} else {
				networkResponse.content = entity.getContent();
			}
		}

		return networkResponse;
	}

	/**
	 * Gives false when there is no active network, and also when any exception is thrown while
	 * checking.
	 */
	public boolean hasDataConnection() {
		boolean hasConnection = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				if (networkInfo != null) {
					hasConnection = networkInfo.isConnected();
				}
			}
		}
		catch (Exception e) {
			// either the ConnectivityManager, or getActiveNetworkInfo is not
			// available on all platforms
			// however, if there's an exception, then clearly something is going
			// on we don't understand,
			// so return false;
		}

		return hasConnection;
	}

	/**
	 * True only when Wi-Fi info exists and is not connected while some active network is
	 * connected. For example, mobile data with Wi-Fi off gives true, Wi-Fi gives false, and no
	 * network gives false.
	 */
	public boolean isOnMobileDataConnection() {

		ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();

		if (wifiInfo != null && activeNetworkInfo != null && !wifiInfo.isConnected() && activeNetworkInfo.isConnected())
			return true;

		return false;
	}

	/**
	 * Needs getContext to be usable at construction time; if the package info can't be read, the
	 * version part stays "Unknown".
	 */
	private NetworkHelper() {
		String packageAndVersion = "Unknown";
		PackageInfo pi;
		try {
			pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			packageAndVersion = pi.packageName + "|" + pi.versionCode;
		} catch (Exception e1) {
		}

		// Built once per instance, e.g. "ObraviaNetworkHelper/2.1 (Android 4.4/19; brand
		// model)[pkg|12]".
		mObraviaUserAgent = "ObraviaNetworkHelper/2.1 (Android " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "; " + Build.BRAND + " " + Build.MODEL + ")[" + packageAndVersion
				+ "]";

	}

	/**
	 * For example, app "App", version code 12, SDK 19, density 2.0 and a 1920x1080 screen give
	 * "App/12|Android/19|brand - model|2.0|1080x1920". If the package is not found, the version is
	 * left out ("App/|Android/19|...").
	 */
	public static String getUserAgentString(Context context, String app_name) {
		String ret = app_name + "/";

		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ret += pi.versionCode;

		} catch (PackageManager.NameNotFoundException e) {

		}
		ret += "|Android/" + android.os.Build.VERSION.SDK_INT;
		ret += "|" + android.os.Build.BRAND + " - " + android.os.Build.MODEL;

		final DisplayMetrics mm = context.getResources().getDisplayMetrics();
		ret += "|" + mm.density;
		// Putting the smaller side first keeps the string the same in portrait and landscape.
		ret += "|" + Math.min(mm.widthPixels, mm.heightPixels) + "x" + Math.max(mm.widthPixels, mm.heightPixels);
		return ret;
	}

	/**
	 * Returns "" when any step throws; otherwise it returns whatever WifiInfo reports.
	 */
	public String getMacAddress() {
		String macAddress = "";
		try {
			WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
		} catch (Exception e) {

		}
		return macAddress;
	}

	/**
	 * Reports roaming for the active network only, and false when there is none.
	 */
	public Boolean isRoaming() {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			return ni.isRoaming();
		} else {
			return false;
		}

	}

	/**
	 * Reads the global setting on API 17 and above and the secure setting before that. A value of
	 * 1 means enabled, and a missing setting gives false.
	 */
	public Boolean isRoamingEnabled() {
		try {
			Boolean boolRoaming = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		        boolRoaming = Settings.Global.getInt(getContext().getContentResolver(), Settings.Global.DATA_ROAMING) == 1;
		    } else {
		        boolRoaming = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.DATA_ROAMING) == 1;
		    }
			return boolRoaming;
		} catch (Settings.SettingNotFoundException ex) {
			return false;
		}
	}

	public int lookupHost(String hostname) {
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
		return addr;
	}

	/**
	 * Passing null returns to choosing the user agent from the parameters. A non-null value
	 * reaches later requests as a header, even on a client built earlier.
	 */
	public void setUserAgent(String newUserAgent) {
		this.mOverrideUserAgent = newUserAgent;
	}

	/**
	 * Returns true when the high-priority mobile network is already up or coming up, or when
	 * starting the feature needs no extra steps. Otherwise it resolves the destination host, waits
	 * up to about 10 seconds for the high-priority network, and returns the result of requesting a
	 * route to that host.
	 */
	public boolean forceMobileConnectionForAddress(Context context, String destinationAddress, int networkHIPRITypeValue) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean resultBool = false;

		// If we don't have phone we don't need to do anything
		if (connectivityManager == null) {
			LogcatHelper.Logcat.d(TAG, "ConnectivityManager is null, cannot try to force a mobile connection");
			resultBool = false;
		} else {
			// The caller's type value is used for this first state check only; the waiting loop
			// below always uses TYPE_MOBILE_HIPRI.
			NetworkInfo.State mobileHipriState = connectivityManager.getNetworkInfo(networkHIPRITypeValue).getState();
			LogcatHelper.Logcat.d(TAG, "TYPE_MOBILE_HIPRI network state: " + mobileHipriState);

			// Both CONNECTED and CONNECTING count as already active and lead to true without any
			// request.
			if (!(mobileHipriState.compareTo(NetworkInfo.State.CONNECTED) == 0) && !(mobileHipriState.compareTo(NetworkInfo.State.CONNECTING) == 0)) {
				// If network is not connected, ask to start using it.
				int startUsingNetworkFeatureResult = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");

				LogcatHelper.Logcat.d(TAG, "startUsingNetworkFeature for enableHIPRI result: " + startUsingNetworkFeatureResult);

				// -1 means the feature could not be started, 0 means it is already usable, and any
				// other value leads to the host-route steps.
				if (-1 == startUsingNetworkFeatureResult) {
					LogcatHelper.get().d(TAG, "Wrong result of startUsingNetworkFeature, maybe problems");
					resultBool = false;
				} else {
					// If we don't need to perform any additional steps to use HiPri network connection we simply return and use it.
					if (startUsingNetworkFeatureResult == 0) {
						LogcatHelper.Logcat.d(TAG, "No need to perform additional network settings");
						resultBool = true;
					} else {
						// It seems we need a little bit more steps to actually start to use HTTP hi-priority connection
						// to specific server. We will first extract the host from the address
						String destinationHostName = StringUtil.extractAddressFromUrl(destinationAddress);

						LogcatHelper.Logcat.d(TAG, "Source address: " + destinationAddress);
						LogcatHelper.Logcat.d(TAG, "Destination host address to route: " + destinationHostName);

						// When no host can be taken out of the URL, the whole given address is
						// resolved instead.
						if (TextUtils.isEmpty(destinationHostName))
							destinationHostName = destinationAddress;

						// Now we will transform string address into integer representation
						int destinationAddressInt = lookupHost(destinationHostName);
						// Validation of conversion
						if (-1 != destinationAddressInt) {

							// Re-verify that the network is connected
							int counter = 0;
							final int maxSeconds = 10;
							// counter counts one-second sleeps, so the wait ends at CONNECTED or
							// after 10 sleeps.
							while (counter < maxSeconds) {
								try {
									// Polls once a second for up to 10 seconds; route setup
									// goes ahead even if it never reaches CONNECTED.
									NetworkInfo.State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
									if (state.compareTo(NetworkInfo.State.CONNECTED) != 0) {
										Thread.sleep(1000);
										counter++;
									} else {
										break;
									}
								} catch (InterruptedException e) {
									// Interruption ends the waiting early, and the route request
									// still goes ahead.
									break;
								}
							}

							// If everything is ok we perform additional steps - point host route to use HiPri network and return successful result in case everything went successfully
							resultBool = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, destinationAddressInt);

							LogcatHelper.Logcat.d(TAG, "requestRouteToHost result: " + resultBool);

							if (!resultBool) {
								LogcatHelper.Logcat.d(TAG, "Wrong requestRouteToHost result: expected true, but was false");
							}

							// This branch returns here; the other branches fall through to the
							// shared return at the end.
							return resultBool;
						} else {
							LogcatHelper.Logcat.d(TAG, "Wrong host address transformation, result was -1");
							resultBool = false;
						}
					}
				}
			} else {
				// Already on HiPri network.
				resultBool = true;
			}
		}
		// Gives true when the network was already active or needed no extra steps, and false on a
		// null manager, a failed feature start or an unresolvable host.
		return resultBool;
	}

}
