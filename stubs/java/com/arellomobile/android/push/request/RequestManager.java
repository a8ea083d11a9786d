/*
 * Stand-in for the push SDK's RequestManager, which can't be had: it posts a request's parameters
 * as JSON to the push service and hands the answer to the request. The push service itself is
 * stubs/service/PushService.java, reached through the JVM's HTTP proxy setting.
 */
package com.arellomobile.android.push.request;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager
{
	private static final String SERVICE_URL = "http://static.pushwoosh.com/json/";

	public static void sendRequestSync(Context context, Map<String, Object> params, GetPageRequest request)
			throws IOException, JSONException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(SERVICE_URL + request.getMethod()).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8));
		}

		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK)
		{
			throw new IOException("The push service answered " + status + " to " + request.getMethod());
		}
		try (InputStream in = connection.getInputStream())
		{
			request.parseResponse(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
	}
}
