package com.lanreren.app;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.NullMarked;

/**
 * The regular expressions that find statements (group 1 the id, group 2 the text) and coverage
 * references (group 1 the id).
 */
@NullMarked
public final class RequirementHelper {
	public static final String STATEMENT_TAG = "REQ";
	public static final String COVERAGE_TAG = "covers";

	private RequirementHelper() {
	}

	public static String getStatementSyntax(ReqProject project, List<String> tags) {
		return project.getPropertyContainer().getProperty(ProjectProperties.STATEMENT_SYNTAX,
				"(?m)^[ \\t]*(" + idSyntax(tags) + "):[ \\t]*(.*?)\\s*$");
	}

	public static String getCoverageSyntax(ReqProject project, List<String> tags) {
		return project.getPropertyContainer().getProperty(ProjectProperties.COVERAGE_SYNTAX,
				alternatives(COVERAGE_TAG, tags) + "\\s+(" + idSyntax(project.customStatementTags()) + ")\\b");
	}

	/** An id: one of the statement tags, a dash and a word. */
	private static String idSyntax(List<String> statementTags) {
		return alternatives(STATEMENT_TAG, statementTags) + "-\\w+";
	}

	private static String alternatives(String builtIn, List<String> custom) {
		return Stream.concat(Stream.of(builtIn), custom.stream()).map(Pattern::quote)
				.collect(Collectors.joining("|", "(?:", ")"));
	}
}
