/*
 * Checks a JSON analysis manifest against the schema bundled next to this class (JSON Schema draft
 * 2020-12), then copies its top-level fields into the properties of a new project. Array values
 * are joined with commas, the list format that ReqProject.getList splits again. Last, init sets
 * the base directory and, unless the manifest gives one, the output file.
 */
package com.lanreren.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanreren.app.error.ReqException;
import com.lanreren.shared.RuntimeError;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.NullMarked;

/**
 * The JSON analysis manifest: its schema, and the project it describes.
 */
@NullMarked
public final class AnalysisManifestDefinition {
	private static final String SCHEMA = "analysis-manifest.schema.json";

	private AnalysisManifestDefinition() {
	}

	public static InputStream openSchema() {
		return Objects.requireNonNull(AnalysisManifestDefinition.class.getResourceAsStream(SCHEMA), SCHEMA);
	}

	/**
	 * Validates the manifest against the schema (E03) and builds the project it describes.
	 */
	public static ReqProject prepare(JsonNode manifest, Path manifestPath, Path baseDirectory)
			throws ReqException, IOException {
		String errors;
		try (InputStream schema = openSchema()) {
			// Messages are sorted and joined with "; " so the E03 text does not depend on
			// validation order; an empty string means the manifest is valid.
			errors = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V202012).getSchema(schema)
					.validate(manifest).stream().map(ValidationMessage::getMessage).sorted()
					.collect(Collectors.joining("; "));
		}
		if (!errors.isEmpty()) {
			throw new ReqException(RuntimeError.E03, new String[] { errors });
		}
		ReqProject project = ReqProject.create();
		// For example "sources": ["src", "lib"] becomes the property sources=src,lib.
		manifest.fields().forEachRemaining(field -> project.getPropertyContainer().put(field.getKey(),
				field.getValue().isArray()
						? StreamSupport.stream(field.getValue().spliterator(), false).map(JsonNode::asText)
								.collect(Collectors.joining(","))
						: field.getValue().asText()));
		return project.init(manifestPath, baseDirectory);
	}
}
