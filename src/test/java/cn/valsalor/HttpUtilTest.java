/*
 * Checks HttpUtil against a fresh Backend in each test. The tests cover four things: posts send
 * the form as a body and gets send it as a query, "ok" replies arrive as JSON and other replies
 * arrive as text, failures set error info, and only posts send the session cookie back. Each check
 * compares what Backend reports receiving with the request's own toString.
 */
package cn.valsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.valsalor.Example.FormRequest;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric so Android classes resolve on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
	private Backend mBackend;

	/**
	 * A new server per test restarts session ids at s1, and a server stopped in one test does not
	 * affect the next.
	 */
	@Before
	public void start() throws IOException {
		mBackend = new Backend();
	}

	@After
	public void stop() {
		mBackend.stop();
	}

	/**
	 * The space in "x y" makes the tests cover form encoding.
	 */
	private static FormRequest form() {
		return new FormRequest(Map.of("a", "1", "b", "x y"));
	}

	@Test
	public void postSendsFormBodyAndRoutesReplies() throws Exception {
		FormRequest request = form();
		new HttpUtil().post(mBackend.url("/"), request, "agent/1");
		JSONObject reply = (JSONObject) request.getData();
		assertEquals("POST", reply.getString("method"));
		// The body must match the encoded fields exactly, with nothing added or reordered.
		assertEquals(request.toString(), reply.getString("received"));
		assertEquals("application/x-www-form-urlencoded", reply.getString("type"));
		assertEquals("agent/1", reply.getString("agent"));
		assertTrue(request.success());

		FormRequest text = form();
		new HttpUtil().post(mBackend.url("/text"), text);
		// Passes only if the two leading spaces and trailing newline that Backend adds are gone
		// from the data.
		assertEquals(text.toString(), text.getData());
	}

	@Test
	public void postReportsErrorStatusAndClosedPort() {
		FormRequest failed = form();
		new HttpUtil().post(mBackend.url("/error"), failed);
		// The error text must end with the status code, here 500.
		assertTrue(failed.getErrorInfo().endsWith("500"));
		assertFalse(failed.success());

		// The same port is used after the stop, so the connection is refused.
		mBackend.stop();
		FormRequest refused = form();
		new HttpUtil().post(mBackend.url("/"), refused);
		assertNotNull(refused.getErrorInfo());
	}

	@Test
	public void sessionCookieGoesBackWithPostsOnly() throws Exception {
		FormRequest first = form();
		FormRequest second = form();
		FormRequest get = form();
		new HttpUtil().post(mBackend.url("/"), first);
		new HttpUtil().post(mBackend.url("/"), second);
		new HttpUtil().get(mBackend.url("/"), get);
		String sid = ((JSONObject) first.getData()).getString("sid");
		// Each call uses a new HttpUtil, so the test needs the cookie to be kept beyond a single
		// instance.
		assertEquals("PHPSESSID=" + sid, ((JSONObject) second.getData()).getString("cookie"));
		// optString gives "" when the key is absent, and Backend leaves the key out when no Cookie
		// header arrived.
		assertEquals("", ((JSONObject) get.getData()).optString("cookie"));
	}

	@Test
	public void getSendsQueryAndRoutesReplies() throws Exception {
		FormRequest request = form();
		new HttpUtil().get(mBackend.url("/"), request, "agent/1");
		JSONObject reply = (JSONObject) request.getData();
		assertEquals("GET", reply.getString("method"));
		assertEquals(request.toString(), reply.getString("received"));
		assertEquals("agent/1", reply.getString("agent"));

		FormRequest text = form();
		new HttpUtil().get(mBackend.url("/text"), text);
		assertEquals(text.toString(), text.getData());

		mBackend.stop();
		FormRequest refused = form();
		new HttpUtil().get(mBackend.url("/"), refused);
		// The data stays null because no response was ever stored.
		assertNull(refused.getData());
		assertNotNull(refused.getErrorInfo());
	}
}
