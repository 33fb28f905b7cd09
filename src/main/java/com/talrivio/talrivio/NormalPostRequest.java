/*
 * Volley request that POSTs a caller-supplied map as form parameters and parses the reply body as
 * a JSONObject. getParams returns the map given to the constructor. parseNetworkResponse turns
 * encoding or JSON failures into a ParseError for the error listener, and deliverResponse passes
 * successful results to the listener.
 */
package com.talrivio.talrivio;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalPostRequest extends Request<JSONObject> {

	private Response.Listener<JSONObject> mListener;
	private Map<String, String> mMap;

	public NormalPostRequest(String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, Map<String, String> map) {

		super(Method.POST, url, errorListener);
		mListener = listener;
		mMap = map;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {

		return mMap;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(
			NetworkResponse response) {

		Response<JSONObject> parsed;
		try {

			Log.e("data", response.toString());
			// The body is decoded with the charset from the response headers, and
			// parseCacheHeaders lets Volley cache the result according to those headers.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			parsed = Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));

		} catch (UnsupportedEncodingException e) {

			parsed = Response.error(new ParseError(e));

		} catch (JSONException je) {

			parsed = Response.error(new ParseError(je));
		}

		return parsed;
	}

	@Override
	protected void deliverResponse(JSONObject response) {

		mListener.onResponse(response);
	}
}
