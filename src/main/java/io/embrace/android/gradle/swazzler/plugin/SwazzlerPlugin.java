package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.plugin.task.BuildSwazzlerConfigurationTask;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Applied to an Android app: adds the embrace extension and a configuration task for every
 * application variant that the Android plugin makes.
 */
public class SwazzlerPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        EmbraceExtension extension = project.getExtensions().create("embrace", EmbraceExtension.class);
        Context context = new Context(project, extension);

        project.getPluginManager().withPlugin("com.android.application", androidPlugin -> {
            AppExtension android = project.getExtensions().getByType(AppExtension.class);
            android.getApplicationVariants().all(variant -> GradleTask.registerTaskForVariant(context,
                    BuildSwazzlerConfigurationTask.NAME, BuildSwazzlerConfigurationTask.class, android, variant));
        });
    } // apply

} // SwazzlerPlugin
