/*
 * Stand-in for the push SDK's RichPushUtils, which can't be had: it reads a downloaded template
 * layout and fills the inflated template from the page's description.
 */
package com.arellomobile.android.push.utils.rich;

import android.app.Activity;
import android.content.res.XmlBlock;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RichPushUtils
{
	public static XmlResourceParser getParser(byte[] layout)
	{
		return new XmlBlock(layout).newParser();
	}

	/** Each field of the description goes into the template's view tagged with the field's name. */
	public static void setRichPush(Activity activity, View view, String description)
	{
		try
		{
			JSONObject fields = new JSONObject(description);
			for (Iterator<String> names = fields.keys(); names.hasNext();)
			{
				String name = names.next();
				View field = view.findViewWithTag(name);
				if (field instanceof TextView)
				{
					((TextView) field).setText(fields.getString(name));
				}
			}
		}
		catch (JSONException e)
		{
			Log.e("RichPushUtils", "Bad rich page description: " + e.getMessage());
		}
	}
}
