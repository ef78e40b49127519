package com.lanreren.shared;

import org.jspecify.annotations.NullMarked;

/**
 * Error codes reported by the application; the console text of each is in the i18n bundle.
 */
@NullMarked
public enum RuntimeError {
	E03, E05, E06, E10, E11, E12, E13, E14, E15, E22, E23, E25, E34, E35, E37, E42;

	public String getCode() {
		return name();
	}
}
