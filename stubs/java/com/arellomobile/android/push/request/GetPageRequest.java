/*
 * Stand-in for the push SDK's GetPageRequest, which can't be had: the look-up of a rich page
 * (its template id and its description) at the push service, sent by RequestManager.
 */
package com.arellomobile.android.push.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPageRequest
{
	private final String mPageId;

	private String mPageDesc;

	private String mTemplateId;

	public GetPageRequest(String pageId)
	{
		mPageId = pageId;
	}

	String getMethod()
	{
		return "getPage";
	}

	public Map<String, Object> getParams(Context context) throws JSONException
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page_id", mPageId);
		return params;
	}

	void parseResponse(JSONObject response) throws JSONException
	{
		mTemplateId = response.getString("template");
		mPageDesc = response.get("description").toString();
	}

	public String getPageDesc()
	{
		return mPageDesc;
	}

	public String getTemplateId()
	{
		return mTemplateId;
	}
}
