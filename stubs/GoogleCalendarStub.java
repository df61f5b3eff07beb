/*
 * Stand-in for Google's ClientLogin sign-in and Calendar feed, for running the notifier here, where
 * neither server can be had. Not part of the program: it is started by stubs/start and by the tests.
 *
 * Usage: java stubs/GoogleCalendarStub.java PORT KEYSTORE STOREPASS ACCOUNT PASSWORD EVENTS_FILE
 * (port 0 takes a free port; the first line printed names it). A missing KEYSTORE is made with
 * keytool, holding a self-signed certificate for www.google.com, which the client trusts as its
 * javax.net.ssl.trustStore.
 *
 * It listens on loopback only and is reached as the JVM's HTTP and HTTPS proxy. The sign-in arrives
 * as CONNECT www.google.com:443 and is answered over TLS with the keystore's certificate. It accepts
 * only ACCOUNT and PASSWORD. The feed answers, for the signed-in account only, the events of
 * EVENTS_FILE (one a line: "2026-12-18T09:30 Dentist"), read at each request, whose start lies
 * within start-min..start-max.
 */

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class GoogleCalendarStub {
	private static final String FEED_PREFIX = "/calendar/feeds/";
	private static final String FEED_SUFFIX = "/private/full";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

	private static String account;
	private static String password;
	private static Path eventsFile;
	private static SSLSocketFactory tls;
	private static final Map<String, String> tokens = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		account = args[3];
		password = args[4];
		eventsFile = Path.of(args[5]);

		char[] storePass = args[2].toCharArray();
		if (!Files.exists(Path.of(args[1]))) {
			String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "www.google.com", "-keyalg", "RSA", "-validity", "3650",
					"-dname", "CN=www.google.com", "-ext", "SAN=dns:www.google.com", "-storetype", "PKCS12",
					"-keystore", args[1], "-storepass", args[2], "-keypass", args[2]).inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			ks.load(in, storePass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, storePass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		tls = ctx.getSocketFactory();

		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("GoogleCalendarStub listening on port " + server.getLocalPort());
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	private static void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = readHeaders(in);
			if (request[0].equals("CONNECT")) {
				socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				serve(tls.createSocket(socket, null, true));
			} else {
				answer(socket.getOutputStream(), request, headers, in);
			}
		} catch (Exception ex) {
			System.out.println("GoogleCalendarStub: " + ex);
		}
	}

	private static void answer(OutputStream out, String[] request, Map<String, String> headers, InputStream in) throws IOException {
		URI uri = URI.create(request[1]);
		String path = uri.getRawPath();
		if (request[0].equals("POST") && path.equals("/accounts/ClientLogin")) {
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			Map<String, String> form = parseQuery(new String(body, StandardCharsets.ISO_8859_1));
			// Only Email and Passwd are checked, and a refusal is always Error=BadAuthentication;
			// Google's ClientLogin can also answer Error=CaptchaRequired, which never happens
			// here.
			if (!account.equals(form.get("Email")) || !password.equals(form.get("Passwd"))) {
				System.out.println("sign-in refused: " + form.get("Email"));
				send(out, 403, "text/plain", "Error=BadAuthentication\n");
				return;
			}
			// SID, LSID and Auth all carry one random token, so any of them passes the feed check;
			// Google's ClientLogin gives three distinct values.
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, account);
			System.out.println("sign-in: " + account);
			send(out, 200, "text/plain", "SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n");
		} else if (request[0].equals("GET") && path.startsWith(FEED_PREFIX) && path.endsWith(FEED_SUFFIX)) {
			String auth = headers.getOrDefault("authorization", "");
			String owner = tokens.get(auth.replaceFirst("^GoogleLogin auth=", ""));
			String feedAccount = URLDecoder.decode(path.substring(FEED_PREFIX.length(), path.length() - FEED_SUFFIX.length()), StandardCharsets.UTF_8);
			if (owner == null) {
				send(out, 401, "text/plain", "Token invalid\n");
			} else if (!owner.equals(feedAccount)) {
				send(out, 403, "text/plain", "Forbidden\n");
			} else {
				// Only start-min and start-max are read, as date-times without a zone offset, and
				// all matching entries come in one response; Google's Calendar data feed also
				// honours max-results and pages its entries.
				Map<String, String> query = parseQuery(uri.getRawQuery());
				send(out, 200, "application/atom+xml; charset=UTF-8", feed(feedAccount,
						LocalDateTime.parse(query.get("start-min")), LocalDateTime.parse(query.get("start-max"))));
			}
		} else {
			send(out, 404, "text/plain", "Not found\n");
		}
	}

	private static String feed(String owner, LocalDateTime min, LocalDateTime max) throws IOException {
		String now = TIME.format(LocalDateTime.now()) + "Z";
		String id = "http://www.google.com" + FEED_PREFIX + escape(owner) + FEED_SUFFIX;
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version='1.0' encoding='UTF-8'?>\n");
		sb.append("<feed xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005'>");
		sb.append("<id>").append(id).append("</id>");
		sb.append("<updated>").append(now).append("</updated>");
		sb.append("<title type='text'>").append(escape(owner)).append("</title>");
		int n = 0;
		for (String line : Files.readAllLines(eventsFile, StandardCharsets.UTF_8)) {
			String[] parts = line.trim().split("\\s+", 2);
			if (parts[0].isEmpty()) {
				continue;
			}
			LocalDateTime start = LocalDateTime.parse(parts[0]);
			if (start.isBefore(min) || start.isAfter(max)) {
				continue;
			}
			sb.append("<entry><id>").append(id).append("/event").append(++n).append("</id>");
			sb.append("<updated>").append(now).append("</updated>");
			sb.append("<title type='text'>").append(escape(parts.length > 1 ? parts[1] : "")).append("</title>");
			sb.append("<gd:when startTime='").append(TIME.format(start)).append("' endTime='").append(TIME.format(start.plusHours(1))).append("'/></entry>");
		}
		sb.append("</feed>\n");
		return sb.toString();
	}

	private static void send(OutputStream out, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new HashMap<>();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<>();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		return headers;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}
}
