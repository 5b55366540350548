package io.embrace.android.gradle.swazzler;

import java.io.File;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.project.ProjectStateInternal;
import org.gradle.api.logging.LogLevel;
import org.gradle.internal.logging.events.LogEvent;
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext;
import org.gradle.testfixtures.ProjectBuilder;
import org.slf4j.LoggerFactory;

/**
 * The host's part, for the tests and the start command: does in-process what
 * `gradle --info <task>` does for an app folder, through Gradle's ProjectBuilder. There is no
 * Gradle distribution and no Android SDK here.
 */
public final class GradleHost {

    private GradleHost() {
    }

    /**
     * Arguments: the app folder and the task to run.
     */
    public static void main(String[] args) {
        OutputEventListenerBackedLoggerContext logging = (OutputEventListenerBackedLoggerContext) LoggerFactory.getILoggerFactory();
        logging.setLevel(LogLevel.INFO);
        logging.setOutputEventListener(event -> {
            if (event instanceof LogEvent) {
                System.out.println(event.getLogLevel() + " " + ((LogEvent) event).getMessage());
            }
        });
        try {
            run(load(new File(args[0])), args[1]);
            System.out.println("BUILD SUCCESSFUL");
            // Gradle leaves worker threads behind, as its daemon would.
            System.exit(0);
        } catch (Exception ex) {
            System.out.println("BUILD FAILED");
            for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
                System.out.println("> " + cause.getMessage());
            }
            System.exit(1);
        }
    } // main

    /**
     * Runs the app's build.gradle, then evaluates the project, so the Android plugin makes its
     * variants.
     */
    public static Project load(File appDir) {
        Project project = ProjectBuilder.builder()
                .withProjectDir(appDir)
                // Outside the app folder, where ProjectBuilder would put it by default.
                .withGradleUserHomeDir(new File(System.getProperty("java.io.tmpdir"), "swazzler-gradle-home"))
                .build();
        project.apply(Map.of("from", "build.gradle"));
        ProjectStateInternal state = ((ProjectInternal) project).getState();
        state.toBeforeEvaluate();
        state.toEvaluate();
        state.toAfterEvaluate();
        ((ProjectInternal) project).getProjectEvaluationBroadcaster().afterEvaluate(project, state);
        return project;
    } // load

    /**
     * Realizes the task and runs its actions, as Gradle runs a task alone.
     */
    public static Task run(Project project, String taskName) {
        Task task = project.getTasks().getByName(taskName);
        for (Action<? super Task> action : task.getActions()) {
            action.execute(task);
        }
        return task;
    } // run

} // GradleHost
