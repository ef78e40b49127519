package com.lanreren.data.outapi;

import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The result of an analysis: the requirements in document order. It is set in one step when the
 * analysis ends, and is null before.
 */
@NullMarked
public final class OutputMutable {
	private volatile @Nullable List<Requirement> requirements;

	public @Nullable List<Requirement> getRequirements() {
		return requirements;
	}

	public void setRequirements(List<Requirement> requirements) {
		this.requirements = List.copyOf(requirements);
	}

	/** A statement found in a requirement document, with the positions that cover it. */
	public record Requirement(String id, String text, String document, int line, List<Position> coverage) {

		public boolean covered() {
			return !coverage.isEmpty();
		}

		/** The coverage positions as "file:line, file:line". */
		public String positions() {
			return coverage.stream().map(Position::toString).collect(Collectors.joining(", "));
		}
	}

	/** A coverage reference in a source file. */
	public record Position(String file, int line) {

		@Override
		public String toString() {
			return file + ":" + line;
		}
	}
}
