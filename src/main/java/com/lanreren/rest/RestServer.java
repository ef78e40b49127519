/*
 * Runs one shared HTTP server on the loopback address, on a port the system picks, with two routes
 * under /v1. GET requirements returns the current output's requirements as JSON, and POST analysis
 * runs the recompute callback given to start. Each request needs a bearer token from
 * createCommandLineSession that has not expired; tokens and their expiries live in a concurrent
 * map. Other code sets and invalidates output, so start must run before getListenIp or
 * getListenPort, which throw until server is set.
 */
package com.lanreren.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanreren.app.ReqProject;
import com.lanreren.data.outapi.OutputMutable;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The local REST server: the current analysis result and a new analysis, for holders of a session
 * token, on the loopback address.
 */
@NullMarked
public final class RestServer {
	private static final RestServer INSTANCE = new RestServer();
	private static final long SESSION_SECONDS = 3600;
	/**
	 * Maps each token to its expiry in milliseconds since the epoch.
	 */
	private final Map<String, Long> sessionExpiries = new ConcurrentHashMap<>();
	private @Nullable HttpServer server;
	/**
	 * Volatile so that handler threads see the values set by setOutput and invalidateOutput.
	 */
	private volatile @Nullable OutputMutable output;

	/** A session's bearer token and its lifetime. */
	public record RestTokenSessionInfo(String token, long expiresInSeconds) {
	}

	private RestServer() {
	}

	public static RestServer singleton() {
		return INSTANCE;
	}

	/** Starts the server on a free port; POST /v1/analysis runs recompute. */
	public synchronized void start(ReqProject project, Runnable recompute) throws IOException {
		// Port 0 lets the system choose a free port, and backlog 0 selects the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/" + getApiVersion() + "/requirements", exchange -> {
			if (authorized(exchange, "GET")) {
				@Nullable
				OutputMutable current = output;
				List<OutputMutable.Requirement> requirements = current == null ? null : current.getRequirements();
				// A null output or a null list answers 503 with no body; otherwise Jackson writes
				// {"requirements":[...]}.
				respond(exchange, requirements == null ? 503 : 200, requirements == null ? new byte[0]
						: new ObjectMapper().writeValueAsBytes(Map.of("requirements", requirements)));
			}
		});
		http.createContext("/" + getApiVersion() + "/analysis", exchange -> {
			if (authorized(exchange, "POST")) {
				// recompute runs on the handler thread, so the 202 is sent only after it returns.
				recompute.run();
				respond(exchange, 202, new byte[0]);
			}
		});
		http.start();
		server = http;
	}

	/** A new session whose token is valid for one hour. */
	public RestTokenSessionInfo createCommandLineSession() {
		// 32 random bytes give a 64-character hex token.
		byte[] random = new byte[32];
		new SecureRandom().nextBytes(random);
		String token = HexFormat.of().formatHex(random);
		// The expiry is now plus 3,600,000 ms.
		sessionExpiries.put(token, System.currentTimeMillis() + SESSION_SECONDS * 1000);
		return new RestTokenSessionInfo(token, SESSION_SECONDS);
	}

	public String getListenIp() {
		return Objects.requireNonNull(server).getAddress().getAddress().getHostAddress();
	}

	public int getListenPort() {
		return Objects.requireNonNull(server).getAddress().getPort();
	}

	public String getApiVersion() {
		return "v1";
	}

	public void setOutput(OutputMutable output) {
		this.output = output;
	}

	/** Drops the output when it is the current one. */
	public synchronized void invalidateOutput(OutputMutable invalid) {
		// The comparison is by identity, so a newer output set in the meantime is kept.
		if (output == invalid) {
			output = null;
		}
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Answers 401 without a valid session token and 405 for another method. */
	private boolean authorized(HttpExchange exchange, String method) throws IOException {
		String header = Objects.requireNonNullElse(exchange.getRequestHeaders().getFirst("Authorization"), "");
		// substring(7) strips "Bearer ". A missing header becomes "", which, like an unknown token
		// such as "wrong", finds no expiry.
		Long expiry = header.startsWith("Bearer ") ? sessionExpiries.get(header.substring(7)) : null;
		// The token is checked before the method, so an unauthenticated request with the wrong
		// method gets 401, not 405.
		if (expiry == null || expiry < System.currentTimeMillis()) {
			respond(exchange, 401, new byte[0]);
		} else if (!exchange.getRequestMethod().equals(method)) {
			respond(exchange, 405, new byte[0]);
		} else {
			return true;
		}
		return false;
	}

	private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		// A length of -1 tells HttpServer that no body follows; 0 would mean a chunked body.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
