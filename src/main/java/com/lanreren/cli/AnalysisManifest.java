/*
 * Reads a JSON analysis manifest from disk. It hands the parsed tree, the manifest path and that
 * path's parent directory to AnalysisManifestDefinition.prepare, which builds the ReqProject.
 */
package com.lanreren.cli;

import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.lanreren.app.AnalysisManifestDefinition;
import com.lanreren.app.ReqProject;
import com.lanreren.app.error.ReqException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.jspecify.annotations.NullMarked;

@NullMarked
final class AnalysisManifest {
    /**
     * Duplicate object keys and any content after the first JSON value are rejected as parse
     * errors instead of being silently accepted.
     */
    private static final JsonMapper JSON = JsonMapper.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .build();

    private AnalysisManifest() {
    }

    static ReqProject load(Path manifestPath) throws IOException, ReqException {
        // try-with-resources closes the reader whether prepare returns or throws.
        try (BufferedReader reader = Files.newBufferedReader(manifestPath, StandardCharsets.UTF_8)) {
            return AnalysisManifestDefinition.prepare(JSON.readTree(reader), manifestPath,
                    Objects.requireNonNull(manifestPath.getParent()));
        }
    }
}
