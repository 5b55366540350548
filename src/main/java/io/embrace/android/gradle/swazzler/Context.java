package io.embrace.android.gradle.swazzler;

import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;

import org.gradle.api.Project;

/**
 * What the plugin shares with its tasks for one project.
 */
public class Context {

    private final Project project;
    private final EmbraceExtension embraceExtension;
    private final EmbraceVariantsConfig embraceVariantsConfig = new EmbraceVariantsConfig();
    private final SwazzleManifest swazzleManifest = new SwazzleManifest();

    public Context(Project project, EmbraceExtension embraceExtension) {
        this.project = project;
        this.embraceExtension = embraceExtension;
    }

    public Project getProject() {
        return project;
    }

    public EmbraceExtension getEmbraceExtension() {
        return embraceExtension;
    }

    public EmbraceVariantsConfig getEmbraceVariantsConfig() {
        return embraceVariantsConfig;
    }

    public SwazzleManifest getSwazzleManifest() {
        return swazzleManifest;
    }

} // Context
