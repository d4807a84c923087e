/*
 * Stand-in for the single sign-on service that checks the access token of an internal license
 * (LicenseFactory with -Dfocus.ssoauth.host, -Dfocus.ssoauth.port and -Dfocus.password). It
 * answers the check LicenseFactory makes, an HTTP GET carrying the token as a bearer token, and
 * refuses every token (HTTP 401 with the reason as text). It listens on the loopback address only.
 * Run: java standin.SignInServiceStandIn <port>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SignInServiceStandIn {
	public static final String REFUSAL = "The sign-in service refused the access token";

	/** Starts serving on the port of the loopback address; 0 picks a free port. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", SignInServiceStandIn::refuse);
		server.start();
		return server;
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(401, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("sign-in service stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
	}
}
