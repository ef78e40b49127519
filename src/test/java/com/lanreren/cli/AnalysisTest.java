/*
 * Drives analysis and publishing end to end on a small project that project writes into a
 * temporary directory. publish sends one report request per format to analyzeAndPublish and
 * returns the files recorded in the shared ExecutionContext. The tests check the warnings
 * collected by CliProgress, the content of each report, error codes, rejection of a manifest and
 * the REST routes. JUnit creates a new instance per test, so the fields start fresh each time.
 */
package com.lanreren.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanreren.app.ReqProject;
import com.lanreren.app.command.ExecutionContext;
import com.lanreren.app.command.ProjectExecutionService;
import com.lanreren.app.command.ProjectExecutionService.ReportRequest;
import com.lanreren.app.error.ReqException;
import com.lanreren.data.OutFactory;
import com.lanreren.data.outapi.OutputMutable;
import com.lanreren.rest.RestServer;
import com.lanreren.shared.RuntimeError;

import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Analysis, reports and REST server, called as the command line does behind its licence check. */
class AnalysisTest {
	@TempDir
	Path dir;
	CliProgress progress = new CliProgress();
	/**
	 * Warnings from every run on this context end up in progress.
	 */
	ExecutionContext execution = new ExecutionContext(progress);
	OutputMutable output = OutFactory.getInstance().createOutput();

	private ReqProject project(String extra) throws Exception {
		// Parent directories are created first because writeString does not create them.
		for (String file : List.of("docs/a.txt", "docs/b.txt", "src/A.java", "other/B.java", "p.cover")) {
			Files.createDirectories(dir.resolve(file).getParent());
		}
		Files.writeString(dir.resolve("docs/a.txt"), "Intro\nREQ-1: Reads <x> & y | z\nREQ-2: Writes\nREQ-1: again\n");
		Files.writeString(dir.resolve("docs/b.txt"), "SPEC-3: Unused\n");
		Files.writeString(dir.resolve("src/A.java"), "class A {\n// covers REQ-1\n// implements REQ-2 covers REQ-9\n}\n");
		Files.writeString(dir.resolve("other/B.java"), "// covers SPEC-3\n");
		// extra is appended so that a test can add or override settings.
		Files.writeString(dir.resolve("p.cover"), "requirements=docs\nsources=src,other\nstatementTags=SPEC\n"
				+ "coverageTags=implements\npositionFilters=src/**\n" + extra);
		return ReqProject.create().load(dir.resolve("p.cover").toString());
	}

	private List<Path> publish(ReqProject project, String... formats) {
		ProjectExecutionService.analyzeAndPublish(project, output, Arrays.stream(formats)
				.map(format -> new ReportRequest(format, null, format.endsWith("update") ? dir.resolve("p-verification.xlsx") : null)).toList(), execution);
		// The generated files pile up across publish calls on the same context.
		return execution.getGeneratedFiles();
	}

	@Test
	void analysisWritesEveryFormat() throws Exception {
		// FORMATS is split on ", ", and the update format is removed because its input workbook
		// does not exist yet.
		List<Path> files = publish(project(""), CliMain.FORMATS.replace(", verification-xls-update", "").split(", "));
		assertEquals(List.of("Requirement REQ-1 is declared again in " + dir.resolve("docs/a.txt") + ", line 4",
				"Unknown requirement REQ-9 referenced in " + dir.resolve("src/A.java") + ", line 3"), progress.warnings());
		// Files appear in the order of the formats.
		assertEquals("[p.xml, p.html, p.md, p.java, p-templates.xml, p-coverage.xlsx, p-verification.xlsx]",
				files.stream().map(Path::getFileName).toList().toString());
		assertTrue(Files.readString(files.get(0)).contains("<requirement id=\"REQ-1\" document=\"docs/a.txt\" line=\"2\" covered=\"true\">\n"
				+ "    <text>Reads &lt;x&gt; &amp; y | z</text>\n    <coverage file=\"src/A.java\" line=\"2\"/>"));
		assertTrue(Files.readString(files.get(1)).contains("<p>2 of 3 requirements covered</p>\n<table>\n<tr><th>Requirement</th>"
				+ "<th>Text</th><th>Coverage</th></tr>\n<tr><td>REQ-1</td><td>Reads &lt;x&gt; &amp; y | z</td><td>src/A.java:2</td></tr>"));
		assertTrue(Files.readString(files.get(2)).contains("| REQ-1 | Reads \\<x> \\& y \\| z | src/A.java:2 |\n| REQ-2 | Writes | src/A.java:3 |"));
		// The generated enum must compile, and the system compiler returns 0 on success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), files.get(3).toString()));
		assertTrue(Files.readString(files.get(3)).contains("enum p {\n\t/** Reads <x> & y | z */\n\tREQ_1,"));
		var templates = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files.get(4).toFile()).getElementsByTagName("template");
		// The first body joined with the count: three templates, one per requirement.
		assertEquals("covers REQ-1 3", templates.item(0).getTextContent() + " " + templates.getLength());
		// Counts are numeric cells shown as 1 and 0, and SPEC-3 has no positions.
		assertEquals("[Requirement|Text|Document|Positions|Coverage, REQ-1|Reads <x> & y | z|docs/a.txt|1|src/A.java:2, "
				+ "REQ-2|Writes|docs/a.txt|1|src/A.java:3, SPEC-3|Unused|docs/b.txt|0|]", rows(files.get(5)).toString());
		// A reviewer fills status and comment of REQ-1 and keeps OLD-1, which no longer exists.
		try (Workbook book = new XSSFWorkbook(Files.newInputStream(files.get(6)))) {
			Sheet sheet = book.getSheetAt(0);
			sheet.getRow(1).createCell(3).setCellValue("ok");
			sheet.getRow(1).createCell(4).setCellValue("checked");
			// Row 4 lies past the header and the three requirement rows.
			sheet.createRow(4).createCell(0).setCellValue("OLD-1");
			try (OutputStream out = Files.newOutputStream(files.get(6))) {
				book.write(out);
			}
		}
		// Keeps the reviewed bytes to show that the update only reads that workbook.
		byte[] reviewed = Files.readAllBytes(files.get(6));
		files = publish(project(""), "verification-xls-update");
		// REQ-1 keeps its status and comment, OLD-1 is gone, and the other requirements have empty
		// review cells.
		assertEquals("[Requirement|Text|Coverage|Status|Comment, REQ-1|Reads <x> & y | z|src/A.java:2|ok|checked, "
				+ "REQ-2|Writes|src/A.java:3||, SPEC-3|Unused|||]", rows(files.get(files.size() - 1)).toString());
		assertArrayEquals(reviewed, Files.readAllBytes(files.get(6)));
	}

	@Test
	void failuresAreRecordedWithTheirCode() throws Exception {
		publish(project("statementSyntax=(REQ\n"), "xml");
		// An unbalanced parenthesis gives E11, with the regex exception as the cause.
		assertEquals(RuntimeError.E11, execution.getExecutionError().getCode());
		assertInstanceOf(PatternSyntaxException.class, execution.getExecutionError().getCause());
		// A fresh context, so the E11 from the first run is not read back.
		execution = new ExecutionContext(progress);
		// A valid pattern that matches nothing gives E23 and writes no report.
		publish(project("statementSyntax=NOTHING-(\\\\d+)\n"), "xml");
		assertEquals(RuntimeError.E23, execution.getExecutionError().getCode());
		assertEquals(List.of(), execution.getGeneratedFiles());
	}

	@Test
	void manifestWithUnknownKeyBreaksTheSchema() throws Exception {
		Files.writeString(dir.resolve("m.json"), "{\"requirements\":[\"docs\"],\"source\":[\"src\"]}");
		// "source" is not a key the schema knows, so load throws with E03.
		assertEquals(RuntimeError.E03, assertThrows(ReqException.class, () -> AnalysisManifest.load(dir.resolve("m.json"))).getCode());
	}

	@Test
	void restServerAnswersHoldersOfTheToken() throws Exception {
		AtomicInteger recomputed = new AtomicInteger();
		RestServer server = RestServer.singleton();
		server.start(project(""), recomputed::incrementAndGet);
		try {
			String token = "Bearer " + server.createCommandLineSession().token();
			String url = "http://" + server.getListenIp() + ":" + server.getListenPort() + "/v1/";
			// The server reads the same mutable output that analyze fills in next.
			server.setOutput(output);
			ProjectExecutionService.analyze(project(""), output, execution);
			assertEquals(401, send(url + "requirements", "Bearer wrong", false).statusCode());
			assertTrue(send(url + "requirements", token, false).body().contains("{\"id\":\"REQ-2\",\"text\":\"Writes\","
					+ "\"document\":\"docs/a.txt\",\"line\":3,\"coverage\":[{\"file\":\"src/A.java\",\"line\":3}]}"));
			assertEquals(202, send(url + "analysis", token, true).statusCode());
			assertEquals(1, recomputed.get());
			// Once the output is invalidated, GET answers 503.
			server.invalidateOutput(output);
			assertEquals(503, send(url + "requirements", token, false).statusCode());
		} finally {
			// stop runs in finally because the singleton is shared with other tests.
			server.stop();
		}
	}

	private static HttpResponse<String> send(String url, String authorization, boolean post) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Authorization", authorization);
		// Without POST the builder sends a GET.
		return HttpClient.newHttpClient().send((post ? request.POST(HttpRequest.BodyPublishers.noBody()) : request).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	private static List<String> rows(Path workbook) throws Exception {
		try (Workbook book = new XSSFWorkbook(Files.newInputStream(workbook))) {
			// Each row becomes its cells' shown text joined with "|".
			return StreamSupport.stream(book.getSheetAt(0).spliterator(), false).map(row -> StreamSupport.stream(row.spliterator(), false)
					.map(new DataFormatter()::formatCellValue).collect(Collectors.joining("|"))).toList();
		}
	}
}
