package com.lanreren.app.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.jspecify.annotations.NullMarked;

/**
 * Texts of the bundle com/lanreren/app/i18n/messages: console texts in the console language, report
 * labels in the default locale.
 */
@NullMarked
public final class I18N {
	private static volatile Locale consoleLanguage = Locale.ENGLISH;

	private I18N() {
	}

	public static void setConsoleLanguage(Locale language) {
		consoleLanguage = language;
	}

	public static String console(String key, Object... arguments) {
		return format(consoleLanguage, key, arguments);
	}

	public static String label(String key, Object... arguments) {
		return format(Locale.getDefault(), key, arguments);
	}

	private static String format(Locale locale, String key, Object... arguments) {
		// Without the fallback to the default locale, English console texts never come from the
		// report language's bundle.
		ResourceBundle bundle = ResourceBundle.getBundle("com.lanreren.app.i18n.messages", locale,
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
		return new MessageFormat(bundle.getString(key), locale).format(arguments);
	}
}
