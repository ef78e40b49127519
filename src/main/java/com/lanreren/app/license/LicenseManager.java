package com.lanreren.app.license;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanreren.app.ApplicationInfoImpl;
import com.lanreren.app.error.ReqException;
import com.lanreren.shared.RuntimeError;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Selects the licence of this execution. The free licence grants no feature; any other licence is
 * granted by a licence server, given as the licence itself or, for a key, by the system property
 * lanreren.licenseServer.
 */
@NullMarked
public final class LicenseManager {
	private static final LicenseManager INSTANCE = new LicenseManager();
	private static final ObjectMapper JSON = new ObjectMapper();
	private final Set<String> features = new HashSet<>();
	private @Nullable String server;
	private @Nullable String seat;

	private LicenseManager() {
	}

	public static LicenseManager instance() {
		return INSTANCE;
	}

	/**
	 * Activates the licence; returns false when a key is given and no licence server is set.
	 *
	 * @throws ReqException E25 when the server refuses, E42 when it cannot be reached
	 */
	public synchronized boolean activate(@Nullable String license, boolean statistics) throws ReqException {
		features.clear();
		if (license == null || license.equals("FREE")) {
			return true;
		}
		boolean url = license.startsWith("http://") || license.startsWith("https://");
		server = url ? license : System.getProperty("lanreren.licenseServer");
		if (server == null) {
			return false;
		}
		Map<String, Object> request = new LinkedHashMap<>();
		request.put("key", url ? null : license);
		request.put("product", ApplicationInfoImpl.singleton().getName());
		request.put("version", ApplicationInfoImpl.singleton().getVersion());
		if (statistics) {
			request.put("statistics", Map.of("os", System.getProperty("os.name") + " " + System.getProperty("os.version"),
					"java", System.getProperty("java.version")));
		}
		JsonNode answer = post(server, request);
		if (!answer.path("granted").asBoolean()) {
			throw new ReqException(RuntimeError.E25, new String[] { answer.path("reason").asText("no reason given") });
		}
		answer.path("features").forEach(feature -> features.add(feature.asText()));
		seat = answer.path("seat").textValue();
		return true;
	}

	public synchronized boolean isAllowed(LanrerenFeature feature) {
		return features.contains(feature.name());
	}

	/** Gives a granted floating seat back to its server. */
	public synchronized void onExit() {
		if (seat != null && server != null) {
			try {
				post(server, Map.of("release", seat));
			} catch (ReqException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			seat = null;
		}
	}

	private static JsonNode post(String server, Object body) throws ReqException {
		try {
			HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
					.send(HttpRequest.newBuilder(URI.create(server)).timeout(Duration.ofSeconds(30))
							.header("Content-Type", "application/json")
							.POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))).build(),
							HttpResponse.BodyHandlers.ofString());
			try {
				return JSON.readTree(response.body());
			} catch (IOException notJson) {
				return JSON.createObjectNode().put("reason", "HTTP " + response.statusCode());
			}
		} catch (IOException | InterruptedException e) {
			throw new ReqException(RuntimeError.E42, new String[] { server }, e);
		}
	}
}
