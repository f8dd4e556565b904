package com.beldevia.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The installed version is read from the shipped tova-version, not the fallback. */
public class UpdateMonitorTest {
	@Test
	public void installedVersionIsReadFromTheResource() {
		String version = UpdateMonitor.getInstalledVersion();
		assertTrue(version, version.matches("\\d+\\.\\d+\\.\\d+(-.*)?"));
	}
}
