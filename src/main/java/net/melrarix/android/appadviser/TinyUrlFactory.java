package net.melrarix.android.appadviser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Short URLs from a TinyURL-style service: a GET of the service address followed by the encoded
 * URL answers the short URL as its body. The system property tinyurl.api sets the address.
 */
public final class TinyUrlFactory {
	/**
	 * @return the short URL, or url itself when the service fails
	 */
	static public String CreateShortUrl(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(
					System.getProperty("tinyurl.api", "https://tinyurl.com/api-create.php?url=") + URLEncoder.encode(url, "UTF-8")).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String shortUrl = reader.readLine();
				reader.close();
				return (shortUrl == null || shortUrl.trim().length() == 0) ? url : shortUrl.trim();
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return url;
		}
	}
}
