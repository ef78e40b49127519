package com.lanreren.app;

import org.jspecify.annotations.NullMarked;

/**
 * Property keys of a .cover project, also the keys of an analysis manifest. List values are
 * comma-separated.
 */
@NullMarked
public final class ProjectProperties {
	public static final String OUTPUTFILE = "outputFile";
	public static final String REQUIREMENTS = "requirements";
	public static final String SOURCES = "sources";
	public static final String STATEMENT_TAGS = "statementTags";
	public static final String COVERAGE_TAGS = "coverageTags";
	public static final String STATEMENT_SYNTAX = "statementSyntax";
	public static final String COVERAGE_SYNTAX = "coverageSyntax";
	public static final String POSITION_FILTERS = "positionFilters";

	private ProjectProperties() {
	}
}
