/*
 * Runs the requirement analysis of a project, then its reports. analyze compiles the statement and
 * coverage patterns, scans the requirement files to collect statements by id, then scans the
 * sources that pass the position filters and attaches each coverage reference to its statement. A
 * complete analysis is stored in the output and marks the execution succeeded; a ReqException or
 * IOException marks it failed instead. analyzeAndPublish writes reports only after that success.
 */
package com.lanreren.app.command;

import com.lanreren.app.Constants;
import com.lanreren.app.ProjectProperties;
import com.lanreren.app.ReqProject;
import com.lanreren.app.RequirementHelper;
import com.lanreren.app.error.ReqException;
import com.lanreren.app.i18n.I18N;
import com.lanreren.data.outapi.OutputMutable;
import com.lanreren.data.outapi.OutputMutable.Position;
import com.lanreren.data.outapi.OutputMutable.Requirement;
import com.lanreren.report.common.ReportContext;
import com.lanreren.report.common.ReportFactory;
import com.lanreren.report.common.ReportInterface;
import com.lanreren.shared.RuntimeError;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Runs the analysis of a project and writes its reports. Failures are recorded in the execution
 * context, not thrown.
 */
@NullMarked
public final class ProjectExecutionService {

	/** A report to write; a null name means {@link Constants#DEFAULT_REPORT_NAME}. */
	public record ReportRequest(String reportId, @Nullable String reportName, @Nullable Path existingReport) {
	}

	private ProjectExecutionService() {
	}

	/**
	 * Finds the statements in the requirement documents and the coverage references in the sources,
	 * and sets the result in the output.
	 */
	public static void analyze(ReqProject project, OutputMutable output, ExecutionContext execution) {
		try {
			Pattern statementSyntax = compile(RequirementHelper.getStatementSyntax(project, project.customStatementTags()));
			Pattern coverageSyntax = compile(RequirementHelper.getCoverageSyntax(project, project.customCoverageTags()));
			Map<String, Requirement> requirements = new LinkedHashMap<>();
			// Requirements are scanned before sources so every coverage reference can be looked up
			// by id; the LinkedHashMap keeps the order of first occurrence.
			for (Path document : files(project, ProjectProperties.REQUIREMENTS)) {
				scan(document, statementSyntax, (id, match, line) -> {
					// The first statement with an id wins; later duplicates only produce a yellow
					// note.
					if (requirements.containsKey(id)) {
						execution.getProgress().note(I18N.console("note.duplicate", id, document, line), Color.YELLOW);
					} else {
						// A custom statement syntax may have a single group, and group 2 is null
						// when it took no part in the match; both give empty text.
						requirements.put(id, new Requirement(id, match.groupCount() < 2 ? "" : Objects.toString(match.group(2), ""),
								project.getBaseDirectory().relativize(document).toString(), line, new ArrayList<>()));
					}
				});
			}
			if (requirements.isEmpty()) {
				throw new ReqException(RuntimeError.E23, new String[] { project.getList(ProjectProperties.REQUIREMENTS).toString() });
			}
			List<PathMatcher> filters = project.getPositionFilters().stream()
					.map(filter -> FileSystems.getDefault().getPathMatcher("glob:" + filter)).toList();
			for (Path source : files(project, ProjectProperties.SOURCES)) {
				Path path = project.getBaseDirectory().relativize(source);
				if (filters.isEmpty() || filters.stream().anyMatch(filter -> filter.matches(path))) {
					scan(source, coverageSyntax, (id, match, line) -> {
						Requirement requirement = requirements.get(id);
						// A reference to an id that no document states is noted in orange and
						// otherwise ignored.
						if (requirement == null) {
							execution.getProgress().note(I18N.console("note.unknown", id, source, line), Color.ORANGE);
						} else {
							requirement.coverage().add(new Position(path.toString(), line));
						}
					});
				}
			}
			// Set only here, so a failed analysis leaves the output as it was.
			output.setRequirements(List.copyOf(requirements.values()));
			execution.getProgress().note(I18N.console("note.done", requirements.size()),
					(int) requirements.values().stream().filter(Requirement::covered).count(), Color.GREEN);
			execution.succeed();
		} catch (ReqException e) {
			execution.fail(e, output);
		} catch (IOException e) {
			execution.fail(ioError(e), output);
		}
	}

	/**
	 * Analyzes the project and, when that succeeded, writes each requested report in order.
	 */
	public static void analyzeAndPublish(ReqProject project, OutputMutable output, List<ReportRequest> reports,
			ExecutionContext execution) {
		analyze(project, output, execution);
		if (execution.getExecutionState() != ExecutionContext.ExecutionState.SUCCEEDED) {
			return;
		}
		ReportContext context = ReportContext.of(project);
		try {
			// Reports are written in request order; an IOException stops the rest and marks the
			// run failed, while files already written stay in the generated list. An id the
			// factory does not know makes create throw IllegalArgumentException, which reaches the
			// caller.
			for (ReportRequest request : reports) {
				ReportInterface report = ReportFactory.instance().create(request.reportId(), context);
				File file = report.getReportFile(Objects.requireNonNullElse(request.reportName(), Constants.DEFAULT_REPORT_NAME));
				report.write(output, file, request.existingReport());
				execution.addGeneratedFile(file.toPath());
			}
		} catch (IOException e) {
			execution.fail(ioError(e), output);
		}
	}

	private interface MatchHandler {
		void found(String id, Matcher match, int line);
	}

	private static Pattern compile(String syntax) throws ReqException {
		try {
			return Pattern.compile(syntax);
		} catch (PatternSyntaxException e) {
			// A bad statementSyntax or coverageSyntax property surfaces as E11 carrying the regex
			// error text.
			throw new ReqException(RuntimeError.E11, new String[] { e.getMessage() }, e);
		}
	}

	/** The files of a list property: folders are walked in sorted order. */
	private static List<Path> files(ReqProject project, String key) throws IOException {
		List<Path> files = new ArrayList<>();
		for (String entry : project.getList(key)) {
			Path path = project.getBaseDirectory().resolve(entry);
			// A folder contributes every regular file below it, sorted; any other entry is added
			// as given, so a missing file fails later in scan with NoSuchFileException, which
			// becomes E06.
			if (Files.isDirectory(path)) {
				try (Stream<Path> walk = Files.walk(path)) {
					walk.filter(Files::isRegularFile).sorted().forEach(files::add);
				}
			} else {
				files.add(path);
			}
		}
		return files;
	}

	/** Calls the handler for each match in the file, with group 1 and the match's line. */
	private static void scan(Path file, Pattern syntax, MatchHandler handler) throws IOException {
		// The String constructor replaces bytes that are not UTF-8 instead of failing.
		String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		Matcher match = syntax.matcher(content);
		int line = 1;
		int counted = 0;
		while (match.find()) {
			for (; counted < match.start(); counted++) {
				line += content.charAt(counted) == '\n' ? 1 : 0;
			}
			handler.found(match.group(1), match, line);
		}
	}

	private static ReqException ioError(IOException e) {
		// E06 names the missing file; any other failure becomes E10 with its message, which may be
		// null, hence String.valueOf.
		return e instanceof NoSuchFileException missing
				? new ReqException(RuntimeError.E06, new String[] { missing.getFile() }, e)
				: new ReqException(RuntimeError.E10, new String[] { String.valueOf(e.getMessage()) }, e);
	}
}
