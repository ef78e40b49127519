/*
 * Builds an Eclipse templates file in memory, one template per requirement, and writes it in a
 * single call. Each template is named after the escaped id, is described by the escaped text, and
 * has a body of the coverage tag followed by the id; the tests expect "covers REQ-1".
 */
package com.lanreren.report.xml;

import static com.lanreren.report.common.ReportInterface.escapeXml;

import com.lanreren.app.RequirementHelper;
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
 * An Eclipse templates file: one template per requirement that inserts a coverage reference to it.
 */
@NullMarked
public record EclipseTemplatesReport(ReportContext context) implements ReportInterface {

	@Override
	public String suffix() {
		return "-templates.xml";
	}

	@Override
	public void write(OutputMutable output, File file, @Nullable Path existingReport) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<templates>\n");
		for (OutputMutable.Requirement requirement : Objects.requireNonNull(output.getRequirements())) {
			String id = escapeXml(requirement.id());
			// Eclipse template bodies treat "$" as the start of a variable, so the body doubles
			// each dollar in the id; the name attribute keeps it single.
			xml.append("<template autoinsert=\"true\" context=\"java\" deleted=\"false\" description=\"")
					.append(escapeXml(requirement.text())).append("\" enabled=\"true\" name=\"").append(id).append("\">")
					.append(RequirementHelper.COVERAGE_TAG).append(' ').append(id.replace("$", "$$")).append("</template>\n");
		}
		// Files.writeString encodes in UTF-8, which matches the encoding given in the declaration.
		Files.writeString(file.toPath(), xml.append("</templates>\n"));
	}
}
