/*
 * Stand-in for the push SDK's WebLayout, which can't be had: a rich page's template layout
 * (compiled, binary XML) downloaded from its address.
 */
package com.arellomobile.android.push.utils.rich;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class WebLayout
{
	private final String mUrl;

	public WebLayout(String url)
	{
		mUrl = url;
	}

	public byte[] getLayout(Context context) throws IOException
	{
		URLConnection connection = new URL(mUrl).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try (InputStream in = connection.getInputStream())
		{
			return in.readAllBytes();
		}
	}
}
