/*
 * Runs tests under the full edition's build properties, read from full_test_config.properties on
 * the test classpath.
 */
package com.calsalin.stufflocator;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Runs tests on the full edition: its manifest and its packaged resources. */
public class FullEditionRunner extends RobolectricTestRunner {

	public FullEditionRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties properties = new Properties();
		// A missing file gives a null stream, and load then throws a NullPointerException. A read
		// error becomes an IllegalStateException, so the runner fails before any test runs.
		try (InputStream in = FullEditionRunner.class.getResourceAsStream("/full_test_config.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return properties;
	}
}
