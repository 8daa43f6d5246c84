package com.pelrivex.testrail.clt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores TestRail credentials in a properties file whose keys mirror the command-line flags
 */
public final class CredentialsFileManager {

    private static final Logger log = LoggerFactory.getLogger(CredentialsFileManager.class);

    /**
     * Resolved against user.home on every call, so changing that property at runtime moves the
     * default file.
     */
    private static final String DEFAULT_FILENAME = ".trc-credentials";

    public static final CredentialsFileManager INSTANCE = new CredentialsFileManager();

    private CredentialsFileManager() {
    }

    /**
     * @return the path of the default credentials file in the user's home directory
     */
    public String getDefaultFilename() {
        return new File(System.getProperty("user.home"), DEFAULT_FILENAME).getPath();
    }

    /**
     * Writes the credentials, leaving out null values
     *
     * @param filename file name to write to, null for the default credentials file
     * @param username user name
     * @param password password
     * @param apiKey   api key
     */
    public void save(final String filename, final String username, final String password, final String apiKey) {
        final Properties props = new Properties();
        // The keys are the flags themselves. Each save starts from an empty Properties, so a value
        // not given now, such as an earlier -pw, is not kept.
        putIfNotNull(props, "-u", username);
        putIfNotNull(props, "-pw", password);
        putIfNotNull(props, "-k", apiKey);
        final File file = getFile(filename);
        // FileOutputStream truncates an existing file, so the previous content is replaced, not
        // merged.
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "TestRail credentials");
        } catch (final IOException ioException) {
            throw new UncheckedIOException("Failed to write credentials file " + file, ioException);
        }
        log.info("Credentials saved to " + file);
    }

    /**
     * Reads the credentials
     *
     * @param filename file name to read from, null for the default credentials file
     * @return the stored credentials, or null when the file doesn't exist
     */
    public Properties load(final String filename) {
        final File file = getFile(filename);
        // A missing file gives null, not empty Properties; callers have to check for it.
        if (!file.exists()) {
            return null;
        }
        final Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (final IOException ioException) {
            throw new UncheckedIOException("Failed to read credentials file " + file, ioException);
        }
        return props;
    }

    private File getFile(final String filename) {
        return new File(filename != null ? filename : getDefaultFilename());
    }

    private static void putIfNotNull(final Properties props, final String key, final String value) {
        if (value != null) {
            props.setProperty(key, value);
        }
    }
}
