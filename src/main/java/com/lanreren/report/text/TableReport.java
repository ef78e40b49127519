/*
 * Writes the analysis result as one table, with the html flag choosing the suffix, the page frame,
 * the cell markup and the escaping. requireNonNull rejects an output whose requirements were never
 * set; with an empty list only the header row is written.
 */
package com.lanreren.report.text;

import com.lanreren.app.i18n.I18N;
import com.lanreren.data.outapi.OutputMutable;
import com.lanreren.data.outapi.OutputMutable.Requirement;
import com.lanreren.report.common.ReportContext;
import com.lanreren.report.common.ReportInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A title, the number of covered requirements and a table of requirement, text and coverage, as
 * HTML or Markdown.
 */
@NullMarked
public record TableReport(ReportContext context, boolean html) implements ReportInterface {

	@Override
	public String suffix() {
		return html ? ".html" : ".md";
	}

	@Override
	public void write(OutputMutable output, File file, @Nullable Path existingReport) throws IOException {
		List<Requirement> requirements = Objects.requireNonNull(output.getRequirements());
		String title = escape(I18N.label("report.title"));
		// The summary arguments are the covered count, then the total.
		String summary = escape(I18N.label("report.summary", requirements.stream().filter(Requirement::covered).count(),
				requirements.size()));
		StringBuilder text = new StringBuilder(html ? "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + title
				+ "</title></head><body>\n<h1>" + title + "</h1>\n<p>" + summary + "</p>\n<table>\n"
				: "# " + title + "\n\n" + summary + "\n\n");
		row(text, "th", I18N.label("report.requirement"), I18N.label("report.text"), I18N.label("report.coverage"));
		// Markdown only recognises a table when a separator row follows the header.
		text.append(html ? "" : "| --- | --- | --- |\n");
		for (Requirement requirement : requirements) {
			row(text, "td", requirement.id(), requirement.text(), requirement.positions());
		}
		Files.writeString(file.toPath(), text.append(html ? "</table>\n</body></html>\n" : ""));
	}

	private void row(StringBuilder text, String cell, String... values) {
		text.append(html ? "<tr>" : "|");
		for (String value : values) {
			// Cell values are escaped here, so callers pass raw text; the title and summary are
			// escaped separately above.
			text.append(html ? "<" + cell + ">" + escape(value) + "</" + cell + ">" : " " + escape(value) + " |");
		}
		text.append(html ? "</tr>\n" : "\n");
	}

	private String escape(String text) {
		// Markdown escaping puts a backslash before each character that could end a cell or start
		// formatting, so "a|b" becomes "a\|b".
		return html ? ReportInterface.escapeXml(text) : text.replaceAll("[\\\\|<&*_`\\[\\]]", "\\\\$0");
	}
}
