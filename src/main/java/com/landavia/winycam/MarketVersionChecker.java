package com.landavia.winycam;

import android.util.Log;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/*
 * Reads the app's version from its page in the app store. The page's base address is the system
 * property winycam.store, by default the store's public details page, so that runs and tests can
 * point it at a page on this machine.
 */
public class MarketVersionChecker {
	private static final String LOG_TAG = MarketVersionChecker.class.getSimpleName();
	private static final Pattern VERSION = Pattern.compile("Current Version.*?(\\d+\\.\\d+\\.\\d+)", Pattern.DOTALL);

	public static String getUri(String packageName) {
		return System.getProperty("winycam.store", "https://play.google.com/store/apps/details?id=") + packageName;
	}

	/**
	 * The version the page lists as major.minor.build, or null when the page can't be read or
	 * lists none.
	 */
	public static String getMarketVersion(String packageName) {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(new HttpGet(getUri(packageName)));
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			Matcher m = VERSION.matcher(EntityUtils.toString(response.getEntity()));
			return m.find() ? m.group(1) : null;
		} catch (IOException e) {
			Log.d(LOG_TAG, "store page not read: " + e);
			return null;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
