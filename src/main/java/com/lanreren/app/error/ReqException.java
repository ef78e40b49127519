package com.lanreren.app.error;

import com.lanreren.app.i18n.I18N;
import com.lanreren.shared.RuntimeError;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * An error with its code; the message is the code's console text formatted with the arguments.
 */
@NullMarked
public class ReqException extends Exception {
	private static final long serialVersionUID = 1L;
	private final RuntimeError code;

	public ReqException(RuntimeError code, String[] arguments) {
		this(code, arguments, null);
	}

	public ReqException(RuntimeError code, String[] arguments, @Nullable Throwable cause) {
		super(I18N.console(code.getCode(), (Object[]) arguments), cause);
		this.code = code;
	}

	public RuntimeError getCode() {
		return code;
	}
}
