package com.lanreren.app;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.jspecify.annotations.NullMarked;

/**
 * A project: its properties and the base directory that relative paths resolve against.
 */
@NullMarked
public final class ReqProject {
	private final Properties properties = new Properties();
	private Path baseDirectory = Path.of("").toAbsolutePath();

	private ReqProject() {
	}

	public static ReqProject create() {
		return new ReqProject();
	}

	/** Reads a .cover file; its folder becomes the base directory. */
	public ReqProject load(String file) throws IOException {
		Path path = Path.of(file).toAbsolutePath();
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return init(path, path.getParent());
	}

	/** Sets the base directory and the default output file: the project file without its extension. */
	ReqProject init(Path projectFile, Path baseDirectory) {
		this.baseDirectory = baseDirectory;
		properties.putIfAbsent(ProjectProperties.OUTPUTFILE,
				projectFile.toString().replaceFirst("\\.[^.\\\\/]+$", ""));
		return this;
	}

	public Properties getPropertyContainer() {
		return properties;
	}

	public Path getBaseDirectory() {
		return baseDirectory;
	}

	/** The output file, resolved against the base directory. */
	public Path getOutputFile() {
		return baseDirectory.resolve(properties.getProperty(ProjectProperties.OUTPUTFILE));
	}

	public List<String> getList(String key) {
		return Arrays.stream(properties.getProperty(key, "").split(",")).map(String::trim)
				.filter(value -> !value.isEmpty()).toList();
	}

	public List<String> customStatementTags() {
		return getList(ProjectProperties.STATEMENT_TAGS);
	}

	public List<String> customCoverageTags() {
		return getList(ProjectProperties.COVERAGE_TAGS);
	}

	public List<String> getPositionFilters() {
		return getList(ProjectProperties.POSITION_FILTERS);
	}
}
