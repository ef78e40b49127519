package com.lanreren.util.gui;

import java.awt.Color;

import org.jspecify.annotations.NullMarked;

/**
 * Console progress: every note goes to stderr; orange and yellow notes are warnings.
 */
@NullMarked
public class ProgressCmdline {

	public void note(String text, Color color) {
		System.err.println(text);
	}

	public void note(String text, int value, Color color) {
		System.err.println(text + ": " + value);
	}
}
