package org.zalnovo.grid;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Runs a test on the app as a bundled APK carries it: the same package with grid-data in its assets. */
public class BundledRunner extends RobolectricTestRunner {
    public BundledRunner(Class<?> test) throws InitializationError {
        super(test);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties bundled = new Properties();
        try (InputStream in = BundledRunner.class.getResourceAsStream("/bundled/test_config.properties")) {
            bundled.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bundled;
    }
}
