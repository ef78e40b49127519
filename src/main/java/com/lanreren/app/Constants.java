package com.lanreren.app;

import org.jspecify.annotations.NullMarked;

@NullMarked
public final class Constants {
	/** The report name that writes to the project's output file itself. */
	public static final String DEFAULT_REPORT_NAME = "";

	private Constants() {
	}
}
