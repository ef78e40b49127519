/*
 * Runs CliMain in a child JVM that has the test's classpath and works in a temporary directory,
 * then checks exit codes and standard output. run collects standard output and writes standard
 * error to a file that is added to failure messages. The tests cover help and schema without a
 * licence, a refused licence, an unknown format, clean, and the requests sent to a licence server.
 * They also cover legacy argument translation, which is called in-process.
 */
package com.lanreren.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line in a child JVM, as a user starts it. */
class CliMainTest {
	@TempDir
	Path dir;

	private String run(int expectedExit, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), CliMain.class.getName()));
		command.addAll(List.of(args));
		// Standard error goes to a file, so the child cannot stall on a full error pipe while
		// standard output is read.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectError(new File(dir + "/err")).start();
		String out = new String(process.getInputStream().readAllBytes());
		// Standard output is read to its end before waitFor, and the error file is read only after
		// the child has exited.
		assertEquals(expectedExit, process.waitFor(), out + Files.readString(dir.resolve("err")));
		return out;
	}

	@Test
	void helpAndSchemaNeedNoLicence() throws Exception {
		assertTrue(run(0, "--help").startsWith("usage: lanreren-cmd --run"));
		assertTrue(run(0, "--manifest-schema", "--json").matches("\\{\"ok\":true,\"data\":\\{\"schema\":.*\"required\":\\[\"requirements\"\\].*\\n"));
	}

	@Test
	void freeLicenceCannotRunAndUnknownFormatIsUsageError() throws Exception {
		Files.writeString(dir.resolve("p.cover"), "requirements=docs\n");
		// A FREE licence exits 1 with E14, and an unknown format such as pdf is a usage error that
		// exits 2 with E05.
		assertTrue(run(1, "--run", "p.cover", "--license", "FREE", "--json").contains("\"code\":\"E14\""));
		assertTrue(run(2, "--run", "p.cover", "--report-format", "pdf", "--json").contains("\"code\":\"E05\""));
	}

	@Test
	void cleanDeletesDefaultReportsButNoUpdate() throws Exception {
		Files.writeString(dir.resolve("p.cover"), "requirements=docs\n");
		// Three default report names plus a verification update file, which clean must keep.
		for (String report : List.of("p.xml", "p.md", "p-coverage.xlsx", "p-verification-update.xlsx")) {
			Files.writeString(dir.resolve(report), "old");
		}
		run(0, "--clean", "p.cover", "--license", "FREE");
		assertFalse(Files.exists(dir.resolve("p.xml")) || Files.exists(dir.resolve("p.md")) || Files.exists(dir.resolve("p-coverage.xlsx")));
		assertTrue(Files.exists(dir.resolve("p-verification-update.xlsx")));
	}

	@Test
	void refusingLicenceServerGivesE25AndStatisticsOnlyWithout_nostat() throws Exception {
		List<String> requests = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Records each request body and refuses with 403 and reason "expired", which the command
		// line reports as E25 with that reason in the message.
		server.createContext("/", exchange -> {
			requests.add(new String(exchange.getRequestBody().readAllBytes()));
			byte[] answer = "{\"granted\":false,\"reason\":\"expired\"}".getBytes();
			exchange.sendResponseHeaders(403, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		Files.writeString(dir.resolve("p.cover"), "requirements=docs\n");
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		assertTrue(run(1, "--run", "p.cover", "--license", url, "--json").contains("\"code\":\"E25\",\"message\":\"The licence server refused the licence: expired\""));
		run(1, "--run", "p.cover", "--license", url, "--nostat");
		server.stop(0);
		// The first request comes from the run without --nostat and carries a statistics object;
		// the second does not.
		assertTrue(requests.get(0).contains("\"statistics\":{"));
		assertFalse(requests.get(1).contains("statistics"));
	}

	@Test
	void legacyArgumentsAreTranslated() {
		// -rxml becomes --report-format xml and -german becomes --report-language de. -rsxlsupdate
		// r.xlsx becomes the update format, whose input is resolved against the project file's
		// directory p and made absolute.
		assertArrayEquals(new String[] { "--run", "p/x.cover", "--report-format", "xml", "--report-language", "de",
				"--report-format", "verification-xls-update", "--report-input", Path.of("p/r.xlsx").toAbsolutePath().toString() },
				CliMain.translateLegacyArguments(new String[] { "-run", "p/x.cover", "-rxml", "-german", "-rsxlsupdate", "r.xlsx" }));
	}
}
