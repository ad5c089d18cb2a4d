/*
 * Singleton client whose requests all share one background request thread: an auth request parsed
 * into VersionInfo, an IP-check request parsed into CountryInfo, and a plain GET whose outcome is
 * never reported.
 */
package com.fenmevik.remote.net.http;

import com.fenmevik.remote.data.info.CountryInfo;
import com.fenmevik.remote.data.info.VersionInfo;
import com.fenmevik.remote.data.parser.CountryInfoParser;
import com.fenmevik.remote.data.parser.VersionInfoParser;
import com.fenmevik.remote.net.ResultListener;

public class AuthApi extends ApiThread {

	private static volatile AuthApi instance;

	private AuthApi() {
		super("RemoteAppApi");
	}

	public static AuthApi getInstance() {
		// Double-checked locking, where volatile makes the fully built instance visible to other
		// threads.
		if (instance == null) {
			synchronized (AuthApi.class) {
				if (instance == null) {
					instance = new AuthApi();
				}
			}
		}

		return instance;
	}

	public void requestAuth(ResultListener<VersionInfo> listener) {
		String url = "https://api.vendor.example/auth/auth.gom?" +
                "apptype=3" +
                "&market=playstore" +
                "&ostype=0" +
                "&devicemodel=android";

		enqueue(url, new VersionInfoParser(), listener);
	}
	
	public void requestUrl(String url)
	{
		enqueueGet(url);
	}

    public void requestIpCheck(ResultListener<CountryInfo> listener) {
	    String url = "http://ipcheck.vendor.example/checkip.php";
        enqueue(url, new CountryInfoParser(), listener);
    }

}
