package com.lanreren.report.common;

import com.lanreren.data.outapi.OutputMutable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A report format: where its file goes and how it is written.
 */
@NullMarked
public interface ReportInterface {

	ReportContext context();

	/** The suffix appended to the output file and the report name. */
	String suffix();

	/** The project's output file with the name and the format's suffix appended. */
	default File getReportFile(String name) {
		return new File(context().project().getOutputFile() + name + suffix());
	}

	/**
	 * Writes the report of the analysis result to the file; an update reads the existing report.
	 */
	void write(OutputMutable output, File file, @Nullable Path existingReport) throws IOException;

	/** Escapes text for XML content and attribute values. */
	static String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
