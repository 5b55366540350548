/*
 * Base class for per-variant Gradle tasks: static factories either create a task at once or
 * register it lazily, naming it by the base name plus the capitalized variant name. Both paths
 * call init, which stores the context, Android extension and variant before calling the onInit
 * hook. The task action run delegates to the subclass's onRun, reports any exception to Sentry and
 * rethrows it. Tasks built without init have no context or variant when they run.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static org.apache.commons.lang3.Validate.notBlank;
import static org.apache.commons.lang3.Validate.notNull;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.TaskProvider;

public abstract class GradleTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends DefaultTask {

    protected Context context;
    protected AndroidExtension androidExtension;
    protected Variant variant;

    /**
     * Creates the task at once. For base name buildEmbraceConfigurationFor and variant freeDebug,
     * the task is named buildEmbraceConfigurationForFreeDebug. Null or blank arguments fail in
     * Validate before any task exists.
     */
    public static <T extends GradleTask, Variant extends ApplicationVariant, AndroidExtension extends AppExtension> T createTaskForVariant(Context context, String baseName, Class<T> clazz, AndroidExtension androidExtension, Variant variant) {
        notNull(context, "Context is null.");
        notBlank(baseName, "Task name is null or blank.");
        notNull(clazz, "Task class reference is null.");
        notNull(androidExtension, "Android extension is null.");
        notNull(variant, "Variant is null.");

        String taskName = baseName + StringUtils.capitalize(variant.getName());
        T task = context.getProject().getTasks().create(taskName, clazz);
        task.init(context, androidExtension, variant);

        return task;
    } // createTaskForVariant

    /**
     * Registers the task lazily; init, and with it onInit, only runs when Gradle realizes the
     * task, not at registration.
     */
    public static <T extends GradleTask, Variant extends ApplicationVariant, AndroidExtension extends AppExtension> TaskProvider<T> registerTaskForVariant(Context context, String baseName, Class<T> clazz, AndroidExtension androidExtension, Variant variant) {
        notNull(context, "Context is null.");
        notBlank(baseName, "Task name is null or blank.");
        notNull(clazz, "Task class reference is null.");
        notNull(androidExtension, "Android extension is null.");
        notNull(variant, "Variant is null.");

        String taskName = baseName + StringUtils.capitalize(variant.getName());
        TaskProvider<T> taskProvider = context.getProject().getTasks().register(taskName, clazz, new Action<T>() {
            @Override
            public void execute(T task) {
                task.init(context, androidExtension, variant);
            }
        });
        return taskProvider;
    } // registerTaskForVariant

    /**
     * The fields are assigned before onInit, so subclass hooks can read the context and variant.
     * Any hook failure is wrapped in a TaskException that names this task.
     */
    void init(Context context, AndroidExtension androidExtension, Variant variant) throws TaskException {
        notNull(context, "Context is null.");
        notNull(androidExtension, "Android extension is null.");
        notNull(variant, "Variant is null.");

        this.context = context;
        this.androidExtension = androidExtension;
        this.variant = variant;

        try {
            onInit(context, androidExtension, variant);
        } catch (Exception ex) {
            throw new TaskException("An exception was thrown while initializing task: " + getName(), ex);
        }
    } // init

    /**
     * No-op by default; subclasses override it for setup that must happen when the task is built.
     */
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) throws Exception {

    }

    /**
     * Final so every subclass goes through the Sentry reporting; subclasses supply their work
     * through onRun.
     */
    @TaskAction
    public final void run() {
        try {
            onRun();
        } catch (Exception ex) {
            Sentry.newInstance(context)
                    .sendException(ex);
            // Rethrown unchanged after reporting, so Gradle still fails the task with the original
            // exception.
            throw ex;
        }
    }

    /**
     * Runs as the task action; the fields set by init are available here.
     */
    public abstract void onRun();

} // GradleTask
