/*
 * Option names shared by the option table in CliMain, its argument checks and the legacy
 * rewriting: long names, their one-letter short forms, and the legacy report switches that
 * translateLegacyArguments turns into --report-format values.
 */
package com.lanreren.cli;

import org.jspecify.annotations.NullMarked;

/**
 * Constant Options for the CommandLineInterface
 *
 */
@NullMarked
final class CliOptions {

	static final String	RUN						= "run";

	static final String	REPORT_FORMAT			= "report-format";
	static final String	REPORT_DIR				= "report-dir";
	static final String	REPORT_NAME				= "report-name";
	static final String	REPORT_INPUT			= "report-input";
	static final String	REPORT_LANGUAGE			= "report-language";
	static final String	JSON					= "json";
	static final String	MANIFEST_SCHEMA			= "manifest-schema";
	static final String	HELP					= "help";
	static final String	NOSTAT					= "nostat";
	static final String	LOGDEBUG				= "logdebug";
	static final String	LICENSE					= "license";
	static final String	CLEAN					= "clean";
	static final String	RESTSERVER				= "restserver";
	/**
	 * Accepted with one or two dashes and rewritten to --report-language en or de.
	 */
	static final String	LEGACY_ENGLISH			= "english";
	static final String	LEGACY_GERMAN			= "german";
	static final String	RUN_SHORT				= "r";
	static final String	REPORT_FORMAT_SHORT		= "f";
	static final String	REPORT_DIR_SHORT		= "d";
	static final String	REPORT_NAME_SHORT		= "n";
	static final String	REPORT_INPUT_SHORT		= "i";
	static final String	JSON_SHORT				= "j";
	static final String	HELP_SHORT				= "h";

	private CliOptions() {
		// constant class
	}

	/**
	 * Legacy report switches, each written with one dash; rsxlsupdate also consumes the following
	 * argument as the --report-input file.
	 */
	static final String LEGACY_XML = "rxml";
	static final String LEGACY_HTML = "rhtml";
	static final String LEGACY_MARKDOWN = "rmd";
	static final String LEGACY_JAVA_ENUM = "rjava";
	static final String LEGACY_ECLIPSE = "reca";
	static final String LEGACY_COVERAGE_XLS = "rcxls";
	static final String LEGACY_VERIFICATION_XLS = "rsxls";
	static final String LEGACY_VERIFICATION_UPDATE = "rsxlsupdate";
}
