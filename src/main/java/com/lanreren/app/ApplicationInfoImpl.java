package com.lanreren.app;

import java.util.Objects;

import org.jspecify.annotations.NullMarked;

/**
 * Name of the program and the version that the build writes into the jar's manifest.
 */
@NullMarked
public final class ApplicationInfoImpl {
	private static final ApplicationInfoImpl INSTANCE = new ApplicationInfoImpl();

	private ApplicationInfoImpl() {
	}

	public static ApplicationInfoImpl singleton() {
		return INSTANCE;
	}

	public String getName() {
		return "lanreren-cmd";
	}

	/** The version of the built jar, "development" when run from the compiled classes. */
	public String getVersion() {
		return Objects.requireNonNullElse(getClass().getPackage().getImplementationVersion(), "development");
	}
}
