/*
 * Command-line entry point. It rewrites legacy arguments, parses options, initializes application
 * services and the license, and loads a .cover project or a .json manifest. It then runs exactly
 * one command: analysis with reports, deletion of generated reports, or a REST server. Responses,
 * either human-readable or one JSON object, go to the real stdout, while System.out is redirected
 * to stderr so that library output cannot mix into them. Every failure flows into one catch, which
 * maps the root cause to an error code and an exit code. Help and schema output return without
 * System.exit, and the REST path blocks on a latch.
 */
package com.lanreren.cli;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanreren.app.AnalysisManifestDefinition;
import com.lanreren.app.ApplicationStartup;
import com.lanreren.app.Constants;
import com.lanreren.app.ProjectProperties;
import com.lanreren.app.ReqProject;
import com.lanreren.app.command.ExecutionContext;
import com.lanreren.app.command.ProjectExecutionService;
import com.lanreren.app.error.ReqException;
import com.lanreren.app.i18n.I18N;
import com.lanreren.app.license.LicenseManager;
import com.lanreren.app.license.LanrerenFeature;
import com.lanreren.data.OutFactory;
import com.lanreren.data.outapi.OutputMutable;
import com.lanreren.report.common.ReportInterface;
import com.lanreren.rest.RestServer;
import com.lanreren.shared.RuntimeError;
import com.lanreren.util.gui.ProgressCmdline;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Commandline Application/Entry Point
 *
 */
@NullMarked
public final class CliMain {
	/**
	 * Comma-and-space separated because validateReports splits on exactly ", ", so a new format
	 * must keep this separator; the same text is shown in the help.
	 */
	static final String FORMATS = "xml, html, markdown, java-enum, eclipse-content-assist, coverage-xls, "
			+ "verification-xls, verification-xls-update";

	public static void main(final String[] args) {
		// Captured before System.out is redirected, so responses still reach the real stdout, with
		// autoflush on and UTF-8 forced.
		PrintStream responseStream = new PrintStream(new FileOutputStream(FileDescriptor.out), true,
				StandardCharsets.UTF_8);
		// Checked on the raw arguments before parsing, so that even a parse failure can be
		// reported as JSON.
		boolean jsonRequested = Arrays.asList(args).contains("--json")
				|| Arrays.asList(args).contains("-j");
		// Any double-dash argument or a new-style short option marks a modern invocation, which
		// keeps the detailed exit codes 1, 2, 3 and 10; other invocations end with only 1 or 2.
		boolean contractCommand = jsonRequested || Arrays.stream(args)
				.anyMatch(
						argument -> argument.startsWith("--") || List.of("-r", "-f", "-d", "-n", "-i").contains(argument));
		// From here on, anything printed to System.out lands on stderr, so stdout carries only
		// what is written through responseStream.
		System.setOut(System.err);
		Locale.setDefault(Locale.ENGLISH);
		System.setProperty("java.awt.headless", "true");

		int exitCode = 0;
		@Nullable
		ExecutionContext execution = null;
		boolean applicationInitialized = false;
		// Set once the REST connection details are printed; after that, errors are not written as
		// JSON, and license shutdown is left to the shutdown hook.
		boolean terminalResponseWritten = false;
		boolean diagnostics = false;
		// Updated before each phase so the diagnostics output can name where a failure happened.
		String operation = "validate command arguments";
		try {
			// DefaultParser(false) turns off partial matching, so abbreviated long options are
			// rejected; legacy forms are rewritten before parsing.
			CommandLine command = new DefaultParser(false).parse(createOptions(),
					translateLegacyArguments(args));
			// Known only after parsing succeeds, so a parse error never prints diagnostics.
			diagnostics = command.hasOption(CliOptions.LOGDEBUG);
			// Help and schema are answered before services or the license are initialized.
			if (command.hasOption(CliOptions.HELP)) {
				StringWriter help = new StringWriter();
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp(new PrintWriter(help), 100,
						"lanreren-cmd --run <analysis.json|project.cover> [options]",
						"Console language: English. Existing outputs are replaced. Formats: " + FORMATS,
						createOptions(), 2, 2,
						"Examples:"
								+ "\n  lanreren-cmd --run analyse.json --json"
								+ "\n  lanreren-cmd --run project.cover --report-format html --report-language fr"
								+ "\n  lanreren-cmd --run project.cover --report-format verification-xls-update --report-input review.xlsx",
						false);
				if (jsonRequested) {
					respond(responseStream, true, Map.of("help", help.toString()), null);
				} else {
					responseStream.print(help);
				}
				return;
			}
			if (command.hasOption(CliOptions.MANIFEST_SCHEMA)) {
				try (java.io.InputStream schema = AnalysisManifestDefinition.openSchema()) {
					JsonNode schemaNode = new ObjectMapper().readTree(schema);
					if (jsonRequested) {
						respond(responseStream, true, Map.of("schema", schemaNode), null);
					} else {
						responseStream.println(new ObjectMapper().writeValueAsString(schemaNode));
					}
				}
				return;
			}

			// Exactly one of --run, --clean or --restserver is allowed; for example, --run a.json
			// --clean b.cover counts 2 and is rejected, as is any leftover positional argument.
			long selectedCommands = List.of(CliOptions.RUN, CliOptions.CLEAN, CliOptions.RESTSERVER).stream()
					.filter(command::hasOption).count();
			if (selectedCommands != 1 || command.getArgs().length != 0) {
				throw new IllegalArgumentException(selectedCommands == 0
						? "No command found. Use --help for help."
						: "Choose exactly one command and remove positional arguments. Use --help for help.");
			}
			// Format checks run before initialization, so usage errors are reported without
			// needing a license.
			validateReports(command);
			String reportLanguage = command.getOptionValue(CliOptions.REPORT_LANGUAGE, "en");
			if (!List.of("en", "fr", "de").contains(reportLanguage)) {
				throw new IllegalArgumentException("--report-language accepts en, fr or de");
			}
			// The report language becomes the JVM default locale, while console messages stay in
			// English.
			Locale.setDefault(Locale.forLanguageTag(reportLanguage));
			I18N.setConsoleLanguage(Locale.ENGLISH);
			operation = "initialize application services";
			ApplicationStartup.configureLog(diagnostics);
			ApplicationStartup.logStartInformation(args);
			// A false return is treated like a licensing failure, E14, which maps to exit code 1.
			if (!ApplicationStartup.initialize(false, Locale.forLanguageTag(reportLanguage),
					command.hasOption(CliOptions.NOSTAT), command.getOptionValue(CliOptions.LICENSE))) {
				throw new ReqException(RuntimeError.E14, new String[] { "" });
			}
			applicationInitialized = true;
			// --clean works without the command-line feature; --run and --restserver require it.
			if (!command.hasOption(CliOptions.CLEAN)
					&& !LanrerenFeature.CommandLine.isAllowed()) {
				throw new ReqException(RuntimeError.E14, new String[] { "" });
			}

			String action = command.hasOption(CliOptions.RUN) ? CliOptions.RUN
					: command.hasOption(CliOptions.CLEAN) ? CliOptions.CLEAN
							: CliOptions.RESTSERVER;
			operation = "resolve input path: " + command.getOptionValue(action);
			// Canonicalizing resolves relative paths; readAttributes then throws
			// NoSuchFileException, mapped below to E06, when the input does not exist.
			Path input = Path.of(command.getOptionValue(action)).toFile().getCanonicalFile()
					.toPath();
			Files.readAttributes(input, BasicFileAttributes.class);
			operation = "load input: " + input;
			String inputName = input.getFileName().toString().toLowerCase(Locale.ROOT);
			ReqProject project;
			// The extension test ignores case, for example PROJECT.COVER; .cover is accepted for
			// every command, .json only for --run.
			if (inputName.endsWith(".cover")) {
				project = ReqProject.create().load(input.toString());
			} else if (inputName.endsWith(".json") && action.equals(CliOptions.RUN)) {
				project = AnalysisManifest.load(input);
			} else {
				throw new IllegalArgumentException("Expected a .cover project or, for --run, a .json manifest");
			}
			if (action.equals(CliOptions.RESTSERVER)) {
				operation = "start REST session";
				RestServer.singleton().start(project, () -> startRestComputation(project));
				RestServer.RestTokenSessionInfo session = RestServer.singleton().createCommandLineSession();
				// The hook stops the server and releases the license on JVM exit, because the
				// finally block skips license shutdown once REST details have been written.
				Runtime.getRuntime().addShutdownHook(new Thread(() -> {
					RestServer.singleton().stop();
					LicenseManager.instance().onExit();
				}));
				String url = String.format("http://%s:%d/%s", RestServer.singleton().getListenIp(),
						RestServer.singleton().getListenPort(), RestServer.singleton().getApiVersion());
				if (jsonRequested) {
					respond(responseStream, true,
							Map.of("url", url, "token", session.token(),
									"expiresInSeconds", session.expiresInSeconds(), "warnings", List.of()),
							null);
				} else {
					responseStream.println("REST_SERVER_URL=" + url);
					responseStream.println("REST_SERVER_TOKEN=" + session.token());
					responseStream.println("REST_SERVER_TOKEN_EXPIRES_IN=" + session.expiresInSeconds());
				}
				terminalResponseWritten = true;
				// The first computation starts only after the token has been printed.
				startRestComputation(project);
				// Nothing counts this latch down, so the main thread waits here; an interrupt
				// raises InterruptedException and goes to the catch below.
				new CountDownLatch(1).await();
				return;
			}

			if (action.equals(CliOptions.RUN)) {
				operation = "resolve report destination";
				// Without --report-dir, reports go next to the input file.
				Path outputDirectory = command.hasOption(CliOptions.REPORT_DIR)
						? Path.of(command.getOptionValue(CliOptions.REPORT_DIR)).toFile()
								.getCanonicalFile().toPath()
						: Objects.requireNonNull(input.getParent());
				if (!Files.readAttributes(outputDirectory, BasicFileAttributes.class).isDirectory()) {
					throw new IOException("Report destination is not a directory: " + outputDirectory);
				}
				// The default name drops only the last extension; for example, project.cover
				// becomes project and a.b.json becomes a.b.
				String fileName = command.getOptionValue(CliOptions.REPORT_NAME,
						input.getFileName().toString().replaceFirst("\\.[^.]+$", ""));
				// Rejecting separators, drive colons, . and .. keeps the output file directly
				// inside outputDirectory.
				if (fileName.isBlank() || fileName.equals(".") || fileName.equals("..")
						|| fileName.contains("/") || fileName.contains("\\") || fileName.contains(":")) {
					throw new IllegalArgumentException("--report-name must be a file basename without a directory");
				}
				project.getPropertyContainer().put(ProjectProperties.OUTPUTFILE,
						outputDirectory.resolve(fileName).toString());
			}

			operation = "prepare reports";
			CliProgress progress = new CliProgress();
			execution = new ExecutionContext(progress);
			// --clean selects no reports; the same list is reused for the JSON summary of produced
			// reports.
			List<ProjectExecutionService.ReportRequest> reports = action.equals(CliOptions.CLEAN) ? List.of()
					: CliReports.select(command);
			if (action.equals(CliOptions.CLEAN)) {
				operation = "clean generated reports";
				// Deletes each report's file under the default report name; files that are already
				// missing are ignored.
				for (ReportInterface report : CliReports.getAllReports(project)) {
					Files.deleteIfExists(report.getReportFile(Constants.DEFAULT_REPORT_NAME).toPath());
				}
			} else {
				operation = "execute analysis and reports";
				ProjectExecutionService.analyzeAndPublish(project, OutFactory.getInstance().createOutput(), reports,
						execution);
				// Errors recorded on the execution context are rethrown here, and any final state
				// other than SUCCEEDED also counts as a failure.
				ReqException executionError = execution.getExecutionError();
				if (executionError != null) {
					throw executionError;
				}
				if (execution.getExecutionState() != ExecutionContext.ExecutionState.SUCCEEDED) {
					throw new IllegalStateException("Analysis did not complete: " + execution.getExecutionState());
				}
			}
			if (jsonRequested) {
				respond(responseStream, true,
						Map.of("input", input.toString(), "reports",
								CliReports.producedReports(reports, execution), "warnings", progress.warnings()),
						null);
			} else {
				responseStream.println("Completed successfully.");
			}
		} catch (Throwable failure) {
			// Diagnostics print only with --logdebug and include process and environment details
			// alongside the stack trace.
			if (diagnostics) {
				System.err.println("CLI failure during " + operation);
				System.err.println("Working directory: "
						+ Path.of("").toAbsolutePath().normalize());
				System.err.println("Java process ID: " + ProcessHandle.current().pid());
				System.err.println("Java user.name: " + System
						.getProperty("user.name"));
				System.err.println("LOCALAPPDATA: " + System
						.getenv("LOCALAPPDATA"));
				failure.printStackTrace(System.err);
			}
			// Walks down the cause chain to the first ReqException or IllegalArgumentException, or
			// to the innermost cause; for example, a RuntimeException wrapping a ReqException
			// yields the ReqException.
			Throwable cause = failure;
			while (cause.getCause() != null && !(cause instanceof ReqException)
					&& !(cause instanceof IllegalArgumentException)) {
				cause = cause.getCause();
			}
			boolean cancelled = execution != null
					&& execution.getExecutionState() == ExecutionContext.ExecutionState.CANCELLED;
			// Only a ReqException supplies its own code; everything else starts as E15 and may be
			// refined below.
			RuntimeError code = cause instanceof ReqException contractError
					? contractError.getCode()
					: RuntimeError.E15;
			// Exit codes: 1 for E14, E25 and E42; 2 for E23, the listed usage codes, and parse,
			// argument and JSON errors; 3 for I/O errors, other ReqExceptions and cancellations;
			// 10 otherwise, including E15.
			int failedExitCode = 10;
			if (code == RuntimeError.E14 || code == RuntimeError.E25
					|| code == RuntimeError.E42) {
				failedExitCode = 1;
			} else if (code == RuntimeError.E23) {
				failedExitCode = 2;
			} else if (cause instanceof ReqException usageError
					&& (List.of(RuntimeError.E03, RuntimeError.E05, RuntimeError.E11, RuntimeError.E12, RuntimeError.E13,
							RuntimeError.E22, RuntimeError.E34, RuntimeError.E35)).contains(usageError.getCode())) {
				failedExitCode = 2;
			} else if (cause instanceof ReqException internal && internal.getCode() == RuntimeError.E15) {
				failedExitCode = 10;
			} else if (cause instanceof ParseException || cause instanceof IllegalArgumentException
					|| cause instanceof JsonProcessingException) {
				failedExitCode = 2;
				// A PatternSyntaxException, either as the cause or one level below it, becomes
				// E11; other parse and argument failures become E05.
				code = cause instanceof PatternSyntaxException
						|| cause.getCause() instanceof PatternSyntaxException ? RuntimeError.E11
								: RuntimeError.E05;
			} else if (cause instanceof IOException || cause instanceof ReqException || cancelled) {
				failedExitCode = 3;
				// Non-ReqException causes are refined by type; a cancellation that is not an
				// IOException keeps E15.
				if (!(cause instanceof ReqException)) {
					if (cause instanceof java.nio.file.NoSuchFileException) {
						code = RuntimeError.E06;
					} else if (cause instanceof java.nio.file.AccessDeniedException) {
						code = RuntimeError.E37;
					} else if (cause instanceof IOException) {
						code = RuntimeError.E10;
					}
				}
			}
			// For a legacy invocation, 3 and 10 both become 1, while 2 stays 2.
			exitCode = contractCommand ? failedExitCode : failedExitCode == 2 ? 2 : 1;
			Map<String, Object> error = new LinkedHashMap<>();
			error.put("code", code.getCode());
			// E23 gets a fixed message; other errors use the cause's message, and a null message
			// appears as the text "null".
			error.put("message", code == RuntimeError.E23
					? "No requirements were detected with the selected sources and syntax."
					: String.valueOf(cause.getMessage()));
			error.put("retryable", false);
			Map<String, Object> details = new LinkedHashMap<>();
			if (cancelled) {
				details.put("status", ExecutionContext.ExecutionState.CANCELLED.name());
			}
			// Lists the files produced before the failure; the list is empty when the failure
			// happened before the execution context was created.
			details.put("generatedFiles", execution == null ? List.of()
					: execution.getGeneratedFiles().stream().map(Object::toString).toList());
			// Reports the pattern offset when the cause or its direct cause is a
			// PatternSyntaxException.
			if ((cause instanceof PatternSyntaxException ? cause : cause.getCause()) instanceof PatternSyntaxException syntaxError) {
				details.put("regexpPosition", syntaxError.getIndex());
			}
			error.put("details", details);
			if (code == RuntimeError.E23) {
				error.put("suggestion", "Check source documents and requirement declaration syntax.");
			}
			// Once the REST details are on stdout, a second JSON object would break the
			// single-response rule, so the error goes to stderr.
			if (jsonRequested && !terminalResponseWritten) {
				respond(responseStream, false, null, error);
			} else {
				System.err.println(code.getCode() + ": " + error.get("message"));
			}
		} finally {
			// Releases the license only if it was initialized and the REST path did not take over
			// that job; a shutdown error is printed and leaves the exit code unchanged.
			if (applicationInitialized && !terminalResponseWritten) {
				try {
					LicenseManager.instance().onExit();
				} catch (RuntimeException exitError) {
					System.err.println("License shutdown failed: " + exitError.getMessage());
				}
			}
			// Flushed before System.exit so that buffered output is not lost.
			responseStream.flush();
		}
		System.exit(exitCode);
	}

	/**
	 * Writes one JSON object with the keys ok, data and error in that order, with the unused one
	 * set to null; LinkedHashMap keeps that key order.
	 */
	private static void respond(PrintStream stream, boolean ok, @Nullable Object data,
			@Nullable Object error) {
		Map<String, Object> response = new LinkedHashMap<>();
		response.put("ok", ok);
		response.put("data", data);
		response.put("error", error);
		try {
			stream.println(new ObjectMapper().writeValueAsString(response));
		} catch (IOException exception) {
			// A serialization failure surfaces as an IllegalStateException, which the catch in
			// main maps like other unexpected errors.
			throw new IllegalStateException("Cannot serialize command response", exception);
		}
	}

	/**
	 * The same table drives parsing and the help text; --clean, --restserver, --license,
	 * --report-language, --manifest-schema, --nostat and --logdebug have no short form.
	 */
	private static Options createOptions() {
		Options options = new Options();
		options.addOption(Option.builder(CliOptions.RUN_SHORT).longOpt(CliOptions.RUN).hasArg()
				.argName("file").desc("Analyze a .cover or .json input").build());
		options.addOption(Option.builder(CliOptions.REPORT_FORMAT_SHORT).longOpt(CliOptions.REPORT_FORMAT).hasArg()
				.argName("format").desc("Report format; repeatable; default xml").build());
		options.addOption(Option.builder(CliOptions.REPORT_DIR_SHORT).longOpt(CliOptions.REPORT_DIR).hasArg()
				.argName("directory").desc("Existing output directory; default input directory")
				.build());
		options.addOption(Option.builder(CliOptions.REPORT_NAME_SHORT).longOpt(CliOptions.REPORT_NAME).hasArg()
				.argName("name").desc("Output basename; default input basename").build());
		options.addOption(Option.builder(CliOptions.REPORT_INPUT_SHORT).longOpt(CliOptions.REPORT_INPUT).hasArg()
				.argName("file").desc("Read-only input for verification-xls-update").build());
		options.addOption(Option.builder().longOpt(CliOptions.REPORT_LANGUAGE).hasArg()
				.argName("en|fr|de").desc("Report language; default en").build());
		options.addOption(Option.builder(CliOptions.JSON_SHORT).longOpt(CliOptions.JSON)
				.desc("One JSON response on stdout; diagnostics on stderr").build());
		options.addOption(Option.builder().longOpt(CliOptions.MANIFEST_SCHEMA)
				.desc("Print manifest schema without a license").build());
		options.addOption(Option.builder(CliOptions.HELP_SHORT).longOpt(CliOptions.HELP)
				.desc("Show help without a license").build());
		options.addOption(Option.builder().longOpt(CliOptions.NOSTAT)
				.desc("Never send statistics").build());
		options.addOption(Option.builder().longOpt(CliOptions.LOGDEBUG)
				.desc("Enable detailed diagnostics").build());
		options.addOption(Option.builder().longOpt(CliOptions.LICENSE).hasArg()
				.argName("key|url|FREE").desc("Select a license for this execution").build());
		options.addOption(
				Option.builder().longOpt(CliOptions.CLEAN).hasArg().argName("project.cover")
						.desc("Delete generated reports").build());
		options.addOption(Option.builder().longOpt(CliOptions.RESTSERVER).hasArg()
				.argName("project.cover").desc("Start the local REST server").build());
		return options;
	}

	/**
	 * Converts historical command arguments to the public POSIX options.
	 */
	static String[] translateLegacyArguments(String[] args) {
		// Each legacy switch becomes --report-format plus a value; for example, -rhtml turns into
		// --report-format html.
		Map<String, String> legacyFormats = Map.of(
				"-" + CliOptions.LEGACY_XML, "xml",
				"-" + CliOptions.LEGACY_HTML, "html",
				"-" + CliOptions.LEGACY_MARKDOWN, "markdown",
				"-" + CliOptions.LEGACY_JAVA_ENUM, "java-enum",
				"-" + CliOptions.LEGACY_ECLIPSE, "eclipse-content-assist",
				"-" + CliOptions.LEGACY_COVERAGE_XLS, "coverage-xls",
				"-" + CliOptions.LEGACY_VERIFICATION_XLS, "verification-xls",
				"-" + CliOptions.LEGACY_VERIFICATION_UPDATE, "verification-xls-update");
		List<String> translated = new ArrayList<>();
		for (int index = 0; index < args.length; index++) {
			String argument = args[index];
			if (legacyFormats.containsKey(argument)) {
				translated.add("--" + CliOptions.REPORT_FORMAT);
				translated.add(legacyFormats.get(argument));
				// Also takes the next argument as the review file; a relative path is resolved
				// against the directory of the argument after -run, so -run /p/x.cover
				// -rsxlsupdate r.xlsx gives /p/r.xlsx.
				if (argument.equals("-" + CliOptions.LEGACY_VERIFICATION_UPDATE)) {
					translated.add("--" + CliOptions.REPORT_INPUT);
					if (index + 1 < args.length) {
						Path input = Path.of(args[++index]);
						int runIndex = Arrays.asList(args)
								.indexOf("-" + CliOptions.RUN);
						if (!input.isAbsolute() && runIndex >= 0
								&& runIndex + 1 < args.length) {
							input = Objects.requireNonNull(
											Path.of(args[runIndex + 1]).toAbsolutePath().getParent())
									.resolve(input);
						}
						translated.add(input.toString());
					}
				}
			} else if (List.of("-" + CliOptions.LEGACY_ENGLISH, "--" + CliOptions.LEGACY_ENGLISH,
					"-" + CliOptions.LEGACY_GERMAN, "--" + CliOptions.LEGACY_GERMAN).contains(argument)) {
				translated.add("--" + CliOptions.REPORT_LANGUAGE);
				translated.add(argument.endsWith(CliOptions.LEGACY_ENGLISH) ? "en" : "de");
			} else {
				// Single-dash long forms such as -run gain a second dash; every other argument
				// passes through unchanged.
				String option = List.of("-run", "-clean", "-restserver", "-nostat", "-logdebug", "-help").contains(argument)
						? "-" + argument
						: argument;
				translated.add(option);
				// For an option that takes a value, the next argument is copied verbatim, so a
				// value that looks like a legacy switch, such as a file named -rhtml, is not
				// rewritten.
				if ((option.equals("--" + CliOptions.RUN) || option.equals("-" + CliOptions.RUN_SHORT)
						|| option.equals("--" + CliOptions.CLEAN) || option.equals("--" + CliOptions.RESTSERVER)
						|| option.equals("--" + CliOptions.REPORT_FORMAT)
						|| option.equals("-" + CliOptions.REPORT_FORMAT_SHORT)
						|| option.equals("--" + CliOptions.REPORT_DIR)
						|| option.equals("-" + CliOptions.REPORT_DIR_SHORT)
						|| option.equals("--" + CliOptions.REPORT_NAME)
						|| option.equals("-" + CliOptions.REPORT_NAME_SHORT)
						|| option.equals("--" + CliOptions.REPORT_INPUT)
						|| option.equals("-" + CliOptions.REPORT_INPUT_SHORT)
						|| option.equals("--" + CliOptions.REPORT_LANGUAGE))
						&& index + 1 < args.length) {
					translated.add(args[++index]);
				}
			}
		}
		return translated.toArray(String[]::new);
	}

	/**
	 * Checks each format against FORMATS and makes --report-input and verification-xls-update
	 * require each other; giving no format at all is allowed.
	 */
	private static void validateReports(CommandLine command) {
		String[] formats = command.getOptionValues(CliOptions.REPORT_FORMAT);
		if (formats != null) {
			for (String format : formats) {
				if (!Arrays.asList(FORMATS.split(", ")).contains(format)) {
					throw new IllegalArgumentException(
							"Unknown report format: " + format + ". Accepted formats: " + FORMATS);
				}
			}
		}
		if (formats != null && Arrays.asList(formats).contains("verification-xls-update")
				&& !command.hasOption(CliOptions.REPORT_INPUT)) {
			throw new IllegalArgumentException("--report-input is required for verification-xls-update");
		}
		if (command.hasOption(CliOptions.REPORT_INPUT)
				&& (formats == null || !Arrays.asList(formats).contains("verification-xls-update"))) {
			throw new IllegalArgumentException("--report-input requires --report-format verification-xls-update");
		}
	}

	/**
	 * start the first computation for the rest server
	 */
	private static void startRestComputation(ReqProject reqProject) {
		// Runs one analysis on a new thread so the caller returns at once; the fresh output is
		// registered with the server before analysis starts.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				OutputMutable output = OutFactory.getInstance().createOutput();
				RestServer.singleton().setOutput(output);
				ExecutionContext execution = new ExecutionContext(new ProgressCmdline());
				execution.setResultInvalidationListener(failedOutput -> RestServer.singleton().invalidateOutput(failedOutput));
				try {
					ProjectExecutionService.analyze(reqProject, output, execution);
				} catch (RuntimeException e) {
					System.err.println(e.getMessage());
				} finally {
					if (execution.getExecutionState() != ExecutionContext.ExecutionState.SUCCEEDED) {
						RestServer.singleton().invalidateOutput(output);
					}
				}
			}
		}, "Lanreren REST computation");
		thread.start();
	}

}
