/*
 * Writes the analysis result as XML built in a StringBuilder. The root element carries the program
 * name and version and the statement, coverage and position-filter settings from the context.
 * Below it there is one requirement element per requirement, with a text child and one coverage
 * element per position. Every string passes through escapeXml; line numbers and the covered flag
 * are appended unescaped.
 */
package com.lanreren.report.xml;

import static com.lanreren.report.common.ReportInterface.escapeXml;

import com.lanreren.data.outapi.OutputMutable;
import com.lanreren.report.common.ReportContext;
import com.lanreren.report.common.ReportInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Every requirement with its text, document, line and coverage positions, as XML.
 */
@NullMarked
public record XmlReport(ReportContext context) implements ReportInterface {

	@Override
	public String suffix() {
		return ".xml";
	}

	@Override
	public void write(OutputMutable output, File file, @Nullable Path existingReport) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<requirements program=\"")
				.append(escapeXml(context.info().getName())).append("\" version=\"")
				.append(escapeXml(context.info().getVersion())).append("\" statementSyntax=\"")
				.append(escapeXml(context.statementSyntax())).append("\" coverageSyntax=\"")
				.append(escapeXml(context.coverageSyntax())).append("\" positionFilters=\"")
				.append(escapeXml(context.positionFilters())).append("\">\n");
		for (OutputMutable.Requirement requirement : Objects.requireNonNull(output.getRequirements())) {
			xml.append("  <requirement id=\"").append(escapeXml(requirement.id())).append("\" document=\"")
					.append(escapeXml(requirement.document())).append("\" line=\"").append(requirement.line())
					.append("\" covered=\"").append(requirement.covered()).append("\">\n    <text>")
					.append(escapeXml(requirement.text())).append("</text>\n");
			// A requirement with no positions gets only its text child.
			for (OutputMutable.Position position : requirement.coverage()) {
				xml.append("    <coverage file=\"").append(escapeXml(position.file())).append("\" line=\"")
						.append(position.line()).append("\"/>\n");
			}
			xml.append("  </requirement>\n");
		}
		Files.writeString(file.toPath(), xml.append("</requirements>\n"));
	}
}
