/*
 * Sends Request objects over HTTP with Apache HttpClient and writes the outcome back into them.
 * Both post and get use request.toString() as the payload. A body containing '{' goes, from that
 * brace onward, to setResponse; any other body goes to setResponseString; failures go to
 * setErrorInfo. GET runs through a retrying helper that uses a fresh client with 30-second
 * timeouts on each attempt. POST saves the server's PHPSESSID cookie in a static field shared by
 * every instance and resends it on later posts; GET never sends it.
 */
package cn.valsalor;

import android.text.TextUtils;
import android.util.Log;

import cn.valsalor.Model.Request;
import cn.valsalor.Model.Request.RequestStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class HttpUtil {
	/**
	 * Holds "PHPSESSID=value", or null until some post receives that cookie; it is static, so all
	 * HttpUtil instances share one session.
	 */
	private static String HTTP_COOKIE = null;

	/**
	 * Milliseconds, applied to connect and read only in executeHttpGet; posts keep the client's
	 * default timeouts.
	 */
	private static final int TIME_OUT = 30000;
	/**
	 * Counts total attempts, not extra ones: 3 means up to three calls to executeHttpGet.
	 */
	private final static int RETRY_COUNT = 3;
	private final static String COOKIE_KEY = "Cookie";

	public void post(String baseUri, Request request) {
		post(baseUri, request, null);
	}
	
	/**
	 * The body is request.toString() sent as UTF-8 form data. Only IOException (protocol errors
	 * included) and non-200 codes reach request.setErrorInfo; other exceptions are just printed and
	 * leave the request untouched.
	 */
	public void post(String baseUri, Request request, String user_agent) {
		HttpPost post = new HttpPost(baseUri);
		StringEntity entity = null;
		HttpEntity httpEntity = null;
		CookieStore cookieStore;
		String responseStr = null;
		
		// A new client per call starts with an empty cookie store, so the loop below sees only
		// cookies set during this exchange.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		try {
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			
			if(!TextUtils.isEmpty(user_agent)) {
				post.setHeader("User-Agent", user_agent);
			}
			
			String s = request.toString();
			entity = new StringEntity(s, "UTF-8");
			post.setEntity(entity);
			
			// 保持session
			if(HTTP_COOKIE != null) {
				// The first post in the process goes out without a session cookie.
				post.setHeader(COOKIE_KEY, HTTP_COOKIE);
			}

			// The log joins the body to the URL for readability; the request itself carries the
			// parameters in the entity, not in the URL.
			Log.i("Http Post", "Post to: " + baseUri + "?" + s);
			
			HttpResponse httpResponse = httpClient.execute(post);
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			
			cookieStore = httpClient.getCookieStore();
			List<Cookie> cookies = cookieStore.getCookies();// 获取插入的cookie
    		
    		// The first PHPSESSID wins; if the response sets none, HTTP_COOKIE keeps its previous
    		// value, so the session survives responses that don't renew it.
    		for(int i=0; i < cookies.size(); i++) {
    			if("PHPSESSID".equals(cookies.get(i).getName())) {
    				HTTP_COOKIE = cookies.get(i).getName() + "=" + cookies.get(i).getValue();
    				break;
    			}
    		}
			
			// is() compares exactly, so another 2xx such as 204 is reported as an error with the
			// code appended.
			if (RequestStatus.SUCCESS.is(responseCode)) {
				httpEntity = httpResponse.getEntity();
				responseStr = EntityUtils.toString(httpEntity, "UTF-8");
				
				responseStr = responseStr.trim();
				// Example: the trimmed body "ok {\"a\":1}" has '{' at index 3, so "{\"a\":1}" is
				// passed on. A brace anywhere, even mid-text, routes the body to setResponse.
				if(responseStr.indexOf("{") >= 0) {
					responseStr = responseStr.substring(responseStr
							.indexOf("{"));
					request.setResponse(responseStr);
				} else {
					request.setResponseString(responseStr);
				}
			} else {
				request.setErrorInfo("\u7f03\u6220\u7cb6\u5bee\u509a\u7236\u951b\u4f8a\u7d12" + responseCode);
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			request.setErrorInfo("\u7f03\u6220\u7cb6\u5bee\u509a\u7236\u951b\u4f8a\u7d12");
			e.printStackTrace();
		} catch (IOException e) {
			request.setErrorInfo("\u7f03\u6220\u7cb6\u5bee\u509a\u7236\u951b\u4f8a\u7d12");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(post != null){
				// Runs on success too, after EntityUtils has fully read the body; it releases the
				// request's connection.
				post.abort();
			}
		}
	}

	public void get(String baseUri, Request request) {
		get(baseUri, request, null);
	}
	
	/**
	 * request.toString() becomes the query string. As in post, IOException and non-200 codes reach
	 * request.setErrorInfo; other failures are only printed, leaving the request unchanged.
	 */
	public void get(String baseUri, Request request, String user_agent) {
		String requestStr = request.toString();
		String responseStr = null;
		String url = baseUri + "?" + requestStr;

		Logger.d("Http get", "Get :" + url);

		try {
			responseStr = executeHttpGetWithRetry(url, user_agent);
			// Strips the line separator that executeHttpGet appends after every line, including
			// the last.
			responseStr = responseStr.trim();

			if(responseStr.indexOf("{") >= 0) {
				responseStr = responseStr.substring(responseStr.indexOf("{"));
				request.setResponse(responseStr);
			} else {
				request.setResponseString(responseStr);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (HttpResponseException e) {
			// The code carried by the exception that executeHttpGet throws for a non-200 response.
			request.setErrorInfo("\u7f03\u6220\u7cb6\u5bee\u509a\u7236\u951b\u4f8a\u7d12" + e.getStatusCode());
			e.printStackTrace();
		} catch (IOException e) {
			request.setErrorInfo("\u7f03\u6220\u7cb6\u5bee\u509a\u7236\u951b\u4f8a\u7d12");
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * At most RETRY_COUNT attempts; the last failure is rethrown. A non-200 code is rethrown at once,
	 * as the server did answer. The final return is reached only if RETRY_COUNT is 0 or less.
	 */
	private String executeHttpGetWithRetry(String url, String user_agent) throws Exception {
		int retry = 0;
		while (retry < RETRY_COUNT) {
			try {
				// Incremented before the call so the catch sees attempts made: with 3, failures on
				// attempts 1 and 2 are printed and looped, and a failure on attempt 3 is rethrown.
				retry++;
				return executeHttpGet(url, user_agent);
			}catch (HttpResponseException e) {
				throw e;
			}catch (Exception e) {
				if(retry < RETRY_COUNT) {
					System.out.println(e.getMessage());
				} else {
					System.out.println("could not succeed with retry...");
					throw e;
				}
			}
		}

		return null;
	}

	/**
	 * A non-200 code is thrown as HttpResponseException; the client is shut down after each attempt.
	 */
	private String executeHttpGet(String url, String user_agent) throws Exception {
		BufferedReader in = null;
		HttpClient client = new DefaultHttpClient();

		try {
			HttpGet request = new HttpGet();

            // Parameters set on the request apply just to it: HTTP/1.1, UTF-8 content charset, and
            // 30-second connect and socket timeouts.
            HttpParams httpParameters = new BasicHttpParams(); 
            HttpProtocolParams.setVersion(httpParameters,HttpVersion.HTTP_1_1);  
            HttpProtocolParams.setContentCharset(httpParameters,"UTF-8");  
       	 
            // Set the timeout in milliseconds until a connection is established.  
            HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT);  
            // Set the default socket timeout (SO_TIMEOUT)   
            // in milliseconds which is the timeout for waiting for data.  
            HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT);  
            request.setParams(httpParameters);
            
            request.setURI(new URI(url));
            // add header
			if(!TextUtils.isEmpty(user_agent)) {
				request.addHeader("User-Agent", user_agent);
			}
            
			HttpResponse response = client.execute(request);
			int responseCode = response.getStatusLine().getStatusCode();
			if (!RequestStatus.SUCCESS.is(responseCode)) {
				throw new HttpResponseException(responseCode, url);
			}
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				// Line endings are normalized to the platform separator.
				sb.append(line + NL);
			}
			in.close();

			return sb.toString();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Closes this attempt's connections on success or failure, so each retry opens a new
			// connection.
			client.getConnectionManager().shutdown();
		}
	}
}
