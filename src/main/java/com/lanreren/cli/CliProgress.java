/*
 * Command-line progress output that also records each note shown in orange or yellow as a warning,
 * so CliMain can include those warnings in its JSON response.
 */
package com.lanreren.cli;

import com.lanreren.util.gui.ProgressCmdline;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NullMarked;

@NullMarked
final class CliProgress extends ProgressCmdline {
	private final List<String> warnings = new ArrayList<>();

	@Override
	public void note(String text, Color color) {
		if (Color.ORANGE.equals(color) || Color.YELLOW.equals(color)) {
			warnings.add(text);
		}
		super.note(text, color);
	}

	@Override
	public void note(String text, int value, Color color) {
		if (Color.ORANGE.equals(color) || Color.YELLOW.equals(color)) {
			warnings.add(text);
		}
		super.note(text, value, color);
	}

	/**
	 * Returns an unmodifiable snapshot, so later notes do not change it.
	 */
	List<String> warnings() {
		return List.copyOf(warnings);
	}
}
