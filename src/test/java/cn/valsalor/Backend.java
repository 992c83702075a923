/*
 * Runs an in-process HTTP server that tests create, point HttpUtil at through url(), and stop when
 * done. Every request, whatever its path, goes to the single handler, which reads the request,
 * takes a new session number, builds the reply and writes it. The session counter is the only
 * state shared between requests.
 */
package cn.valsalor;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the PHP back end, on a free loopback port. Each reply sets a new PHPSESSID cookie
 * and tells what the request sent: "/error" answers 500, "/text" answers the query or body as
 * plain text, any other path answers "ok" followed by JSON with the method, the query or body
 * ("received"), the Cookie, User-Agent and Content-Type headers, and the session id it set
 * ("sid").
 */
public class Backend {
	private final HttpServer mServer;
	/**
	 * Each reply takes the next number, so session ids run s1, s2, and so on, starting over with
	 * each new Backend.
	 */
	private int mSessions = 0;

	public Backend() throws IOException {
		// Port 0 lets the system pick a free port, and url() reads back the one chosen.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::answer);
		mServer.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * Synchronized so that two requests handled at once can never take the same session number.
	 */
	private synchronized void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Headers headers = exchange.getRequestHeaders();
		// getRawQuery is null for a GET without a query, and org.json leaves a key out when its
		// value is null.
		String received = "GET".equals(method) ? exchange.getRequestURI().getRawQuery()
				: new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String sid = "s" + (++mSessions);
		String reply;
		try {
			reply = "ok" + new JSONObject().put("method", method).put("received", received)
					.put("cookie", headers.getFirst("Cookie")).put("agent", headers.getFirst("User-Agent"))
					.put("type", headers.getFirst("Content-Type")).put("sid", sid);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// The JSON is still built first, so a JSON failure raises IOException on this path too.
		if("/text".equals(path)) {
			reply = "  " + received + "\n";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		// Added before sendResponseHeaders, because the headers go out with that call.
		exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
		// The length counts encoded bytes, not characters, so non-ASCII text still matches the
		// body written.
		exchange.sendResponseHeaders("/error".equals(path) ? 500 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
