package com.lanreren.report.common;

import org.jspecify.annotations.NullMarked;

/**
 * A report format offered by the factory.
 */
@NullMarked
public final class ReportDescriptor {
	private final String id;
	private final boolean usesExistingReport;

	ReportDescriptor(String id, boolean usesExistingReport) {
		this.id = id;
		this.usesExistingReport = usesExistingReport;
	}

	public String getId() {
		return id;
	}

	/** True for a report that updates an existing one, so it can't be produced automatically. */
	public boolean usesExistingReport() {
		return usesExistingReport;
	}
}
