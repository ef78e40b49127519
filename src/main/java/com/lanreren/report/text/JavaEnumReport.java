package com.lanreren.report.text;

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
 * A Java enum named after the report file, one constant per requirement with its text as comment.
 */
@NullMarked
public record JavaEnumReport(ReportContext context) implements ReportInterface {

	@Override
	public String suffix() {
		return ".java";
	}

	@Override
	public void write(OutputMutable output, File file, @Nullable Path existingReport) throws IOException {
		StringBuilder java = new StringBuilder("enum " + identifier(file.getName().replaceFirst("\\.java$", "")) + " {\n");
		for (OutputMutable.Requirement requirement : Objects.requireNonNull(output.getRequirements())) {
			// A comment must not end early or hold a unicode escape.
			java.append("\t/** ").append(requirement.text().replace("*/", "*&#47;").replace("\\u", "\\\\u"))
					.append(" */\n\t").append(identifier(requirement.id())).append(",\n");
		}
		Files.writeString(file.toPath(), java.append("}\n"));
	}

	private static String identifier(String name) {
		String identifier = name.replaceAll("\\W", "_");
		return Character.isJavaIdentifierStart(identifier.charAt(0)) ? identifier : "_" + identifier;
	}
}
