/*
 * Stand-in for the Pandorabots talk server (it can't be reached from here): a small HTTP server on
 * 127.0.0.1 that answers a POST to /pandora/talk with a page holding "<b>A.L.I.C.E.:</b> " + its
 * answer + "<br/>". A session's first question gets one session cookie; the answer repeats the
 * question and counts the questions of that session.
 */
package com.pandorabots.pandora;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TalkServer {

	private static final String COOKIE = "session";

	private final HttpServer server;
	private final Map<String, Integer> questionsBySession = new ConcurrentHashMap<String, Integer>();

	private TalkServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pandora/talk", this::talk);
		server.start();
	}

	/** Starts a server on a free port of 127.0.0.1. */
	public static TalkServer start() throws IOException {
		return new TalkServer();
	}

	/** The talk address, ending where the form-encoded question is appended. */
	public String talkAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/pandora/talk?";
	}

	public void stop() {
		server.stop(0);
	}

	private void talk(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		String session = sessionOf(exchange.getRequestHeaders().getFirst("Cookie"));
		if (session == null) {
			session = UUID.randomUUID().toString().replace("-", "");
			exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
		}
		int asked = questionsBySession.merge(session, 1, Integer::sum);
		String question = parameter(exchange.getRequestURI().getRawQuery(), "input");
		String page = "<html><body><b>A.L.I.C.E.:</b> You said: " + question + ". Questions in this session: "
				+ asked + "<br/></body></html>";
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The session that a known session cookie names, else null. */
	private String sessionOf(String cookieHeader) {
		if (cookieHeader != null) {
			for (String cookie : cookieHeader.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(COOKIE) && questionsBySession.containsKey(pair[1])) {
					return pair[1];
				}
			}
		}
		return null;
	}

	private static String parameter(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] nameValue = pair.split("=", 2);
				if (nameValue[0].equals(name)) {
					return nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
				}
			}
		}
		return "";
	}
}
