/*
 * Hands out a new, empty OutputMutable on each call through one shared factory instance.
 */
package com.lanreren.data;

import com.lanreren.data.outapi.OutputMutable;

import org.jspecify.annotations.NullMarked;

@NullMarked
public final class OutFactory {
	private static final OutFactory INSTANCE = new OutFactory();

	private OutFactory() {
	}

	public static OutFactory getInstance() {
		return INSTANCE;
	}

	public OutputMutable createOutput() {
		return new OutputMutable();
	}
}
