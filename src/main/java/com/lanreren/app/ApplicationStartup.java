/*
 * Prepares a run: sets the logging level, logs the program, Java version and arguments, then sets
 * the default locale, which report labels use, and activates the licence.
 */
package com.lanreren.app;

import com.lanreren.app.error.ReqException;
import com.lanreren.app.license.LicenseManager;

import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Logging, start information and licence activation at start-up.
 */
@NullMarked
public final class ApplicationStartup {
	private static final Logger LOG = Logger.getLogger(ApplicationStartup.class.getName());

	private ApplicationStartup() {
	}

	public static void configureLog(boolean diagnostics) {
		Level level = diagnostics ? Level.FINE : Level.WARNING;
		Logger root = Logger.getLogger("");
		root.setLevel(level);
		// Handlers filter by their own level too; lowering only the root logger would still drop
		// FINE records at a console handler left at INFO.
		for (Handler handler : root.getHandlers()) {
			handler.setLevel(level);
		}
	}

	public static void logStartInformation(String[] args) {
		ApplicationInfoImpl info = ApplicationInfoImpl.singleton();
		// The supplier builds the text only when INFO is loggable, which after configureLog(false)
		// it is not.
		LOG.info(() -> info.getName() + " " + info.getVersion() + ", Java " + System.getProperty("java.version")
				+ ", arguments " + Arrays.toString(args));
	}

	/**
	 * Sets the default locale and activates the licence; returns false when no licence could be
	 * selected.
	 */
	public static boolean initialize(boolean gui, Locale language, boolean noStatistics, @Nullable String license)
			throws ReqException {
		Locale.setDefault(language);
		return LicenseManager.instance().activate(license, !noStatistics);
	}
}
