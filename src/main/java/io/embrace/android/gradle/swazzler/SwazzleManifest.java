package io.embrace.android.gradle.swazzler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * What the build wrote about the plugin itself into swazzler.properties: its version.
 */
public class SwazzleManifest {

    private final String version;

    public SwazzleManifest() {
        Properties properties = new Properties();
        try (InputStream in = SwazzleManifest.class.getResourceAsStream("/swazzler.properties")) {
            properties.load(in);
        } catch (IOException ex) {
            throw new SwazzlerException("Could not read swazzler.properties: " + ex.getMessage());
        }
        this.version = properties.getProperty("version");
    } // SwazzleManifest

    public String getVersion() {
        return version;
    }

} // SwazzleManifest
