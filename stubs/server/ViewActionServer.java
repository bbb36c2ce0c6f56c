// Stand-in for the Pentaho BI server's ViewAction web service, so that both programs run on this
// machine: it checks Digest authentication (MD5, qop=auth) against the user and password it was
// started with, then answers with the posted form parameters, decoded, one name=value a line.
// Start: java stubs/server/ViewActionServer.java 80 webservice UEFTU1dPUkRfUExBQ0VIT0xERVI=
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ViewActionServer {
	private static final String REALM = "Pentaho";
	private static final Pattern FIELD = Pattern
			.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("ViewAction stand-in listening on 127.0.0.1:" + args[0]);
	}

	public static HttpServer start(int port, String user, String password)
			throws IOException {
		String nonce = UUID.randomUUID().toString();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				port), 0);
		server.createContext("/pentaho/webservices/ViewAction", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.ISO_8859_1);
			if (!authorized(exchange, user, password, nonce)) {
				exchange.getResponseHeaders().add("WWW-Authenticate",
						"Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
								+ nonce + "\"");
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			// Pentaho's ViewAction runs the named xaction and returns its result, but this stub
			// returns only the posted parameters. Empty pairs, such as from a trailing &, are
			// skipped.
			StringBuilder reply = new StringBuilder();
			for (String pair : form.split("&"))
				if (!pair.isEmpty())
					reply.append(URLDecoder.decode(pair,
							StandardCharsets.ISO_8859_1)).append('\n');
			byte[] body = reply.toString().getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static boolean authorized(HttpExchange exchange, String user,
			String password, String nonce) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Digest "))
			return false;
		Map<String, String> fields = new HashMap<>();
		Matcher m = FIELD.matcher(header.substring(7));
		while (m.find())
			fields.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		if (!user.equals(fields.get("username"))
				|| !REALM.equals(fields.get("realm"))
				|| !nonce.equals(fields.get("nonce"))
				|| !"auth".equals(fields.get("qop")))
			return false;
		String ha1 = md5(user + ":" + REALM + ":" + password);
		String ha2 = md5(exchange.getRequestMethod() + ":" + fields.get("uri"));
		return md5(ha1 + ":" + nonce + ":" + fields.get("nc") + ":"
				+ fields.get("cnonce") + ":auth:" + ha2).equals(
				fields.get("response"));
	}

	private static String md5(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(
					text.getBytes(StandardCharsets.ISO_8859_1));
			return String.format("%032x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
