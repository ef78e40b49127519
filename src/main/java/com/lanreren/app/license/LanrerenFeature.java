package com.lanreren.app.license;

import org.jspecify.annotations.NullMarked;

/**
 * Features that a licence may grant.
 */
@NullMarked
public enum LanrerenFeature {
	CommandLine;

	public boolean isAllowed() {
		return LicenseManager.instance().isAllowed(this);
	}
}
