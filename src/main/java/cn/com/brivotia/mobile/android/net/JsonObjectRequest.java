/*
 * A Volley request that decodes the response body into a JSONObject and hands it to a success
 * listener. Form parameters come from the map given at construction. Volley calls
 * parseNetworkResponse on its worker thread and deliverResponse on success. A charset or JSON
 * error becomes a ParseError, which Volley routes to the error listener.
 */
package cn.com.brivotia.mobile.android.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends Request<JSONObject> {

	private Response.Listener<JSONObject> successListener;

	private Map<String,String> params;

	public JsonObjectRequest(int method, String url, Map<String,String> params,
			Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
		super(method,url,errorListener);
		this.successListener = successListener;
		this.params	= params;
	}

	@Override
	public void deliverResponse(JSONObject responseObj) {
		// Reached only after parseNetworkResponse returned a success response.
		successListener.onResponse(responseObj);
	}

	@Override
	public Map<String, String> getParams() {
		// Returned as given; Volley encodes these into the request body for methods that send one.
		return params;
	}

	@Override
	public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// Uses the charset named in the response headers, and the cache headers go into the
			// cache entry of the success response.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			JSONObject jsonObject = new JSONObject(jsonString);
			return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

}
