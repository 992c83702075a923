/*
 * Runs HttpUtil the way an app would and prints each outcome. FormRequest holds fields in
 * insertion order and turns them into a form string through toString. HttpUtil then hands back the
 * result through setResponse or setResponseString, or reports a failure through setErrorInfo.
 * print reads success() to choose between the data and the error text.
 */
package cn.valsalor;

import cn.valsalor.Model.Request;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with HttpUtil, against the Backend stand-in: two posts in one PHP session, a
 * get, and a post to a port that no longer listens. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Sends its form fields and keeps what HttpUtil hands back.
	 */
	public static class FormRequest implements Request {
		/**
		 * Keeps fields in the order they were added, so toString gives the same string every time
		 * it is called.
		 */
		private final Map<String, String> mFields = new LinkedHashMap<String, String>();
		/**
		 * Starts as failed, so a request that gets no answer never reads as a success.
		 */
		private int mStatus = RequestStatus.FAILED.value();
		private Object mData = null;
		private String mErrorInfo = null;

		public FormRequest(Map<String, String> fields) {
			setContent(fields);
		}

		public void setType(final String type) {
			mFields.put("type", type);
		}

		public void setContent(final Map<String, String> map) {
			mFields.putAll(map);
		}

		/**
		 * Throws if the text is not JSON, in which case the status and data stay as they were.
		 */
		public void setResponse(final String response) throws Exception {
			mData = new JSONObject(response);
			mStatus = RequestStatus.SUCCESS.value();
		}

		public void setResponseString(final String response) {
			mData = response;
			mStatus = RequestStatus.SUCCESS.value();
		}

		public int getStatus() {
			return mStatus;
		}

		public Object getData() {
			return mData;
		}

		/**
		 * URLEncoder turns spaces into plus signs, so a field b with value "x y" comes out as
		 * "b=x+y".
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for(Map.Entry<String, String> field : mFields.entrySet()) {
				sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8))
						.append("=").append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
			}
			return sb.toString();
		}

		public boolean success() {
			return RequestStatus.SUCCESS.is(mStatus);
		}

		public String getErrorInfo() {
			return mErrorInfo;
		}

		/**
		 * Sets the status back to failed even if a response was stored earlier.
		 */
		public void setErrorInfo(String errorInfo) {
			mErrorInfo = errorInfo;
			mStatus = RequestStatus.FAILED.value();
		}
	}

	private static void print(String what, Request request) {
		System.out.println(what + ": " + (request.success() ? request.getData() : "error " + request.getErrorInfo()));
	}

	@Test
	public void run() throws Exception {
		Backend backend = new Backend();
		HttpUtil http = new HttpUtil();
		// Two posts in a row, so the second can carry the session cookie set by the first.
		for(String what : new String[] {"post login", "post again"}) {
			FormRequest request = new FormRequest(Map.of("user", "demo", "step", what));
			http.post(backend.url("/login.php"), request, "example/1.0");
			print(what, request);
		}
		FormRequest get = new FormRequest(Map.of("page", "1"));
		http.get(backend.url("/list.php"), get);
		print("get", get);
		// Once the server stops, the last post has no listener and must end in error info.
		backend.stop();
		FormRequest closed = new FormRequest(Map.of("user", "demo"));
		http.post(backend.url("/login.php"), closed);
		print("post to closed port", closed);
	}
}
