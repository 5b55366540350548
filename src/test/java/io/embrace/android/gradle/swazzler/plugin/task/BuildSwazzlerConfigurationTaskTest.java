package io.embrace.android.gradle.swazzler.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.sun.net.httpserver.HttpServer;

import io.embrace.android.gradle.swazzler.GradleHost;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig.VariantConfiguration;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerProjectEvaluationListener;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test writes a small app, has Gradle apply the plugin to it through GradleHost, and runs its
 * tasks as Gradle would.
 */
class BuildSwazzlerConfigurationTaskTest {

    private static final String FLAVORS = "flavorDimensions 'tier'\n productFlavors { free { dimension 'tier' }\n paid { dimension 'tier' } }";

    @TempDir
    Path appDir;

    private Project app(String flavors, String embrace, String... pathsAndContents) throws IOException {
        Files.writeString(appDir.resolve("build.gradle"), "apply plugin: 'com.android.application'\n"
                + "apply plugin: 'io.embrace.swazzler'\n"
                + "android {\n namespace 'io.embrace.test'\n compileSdk 34\n " + flavors + "\n}\n"
                + "embrace {\n" + embrace + "\n}\n");
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            write(pathsAndContents[i], pathsAndContents[i + 1]);
        }
        return GradleHost.load(appDir.toFile());
    }

    private void write(String path, String content) throws IOException {
        Files.createDirectories(appDir.resolve(path).getParent());
        Files.writeString(appDir.resolve(path), content);
    }

    private static BuildSwazzlerConfigurationTask<?, ?> run(Project project, String variant) {
        return (BuildSwazzlerConfigurationTask<?, ?>) GradleHost.run(project, BuildSwazzlerConfigurationTask.NAME + variant);
    }

    private static VariantConfiguration configOf(BuildSwazzlerConfigurationTask<?, ?> task) {
        return task.context.getEmbraceVariantsConfig().getConfiguration(task.variant);
    }

    /**
     * Points the Sentry SDK's DSN at a server on this machine that keeps each event it receives.
     */
    private static HttpServer sentry(List<String> events) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            events.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("sentry.dsn", "http://public:secret@127.0.0.1:" + server.getAddress().getPort() + "/1?compression=false");
        return server;
    }

    private static void stop(HttpServer server) {
        System.clearProperty("sentry.dsn");
        server.stop(0);
    }

    @Test
    void applyingThePluginRegistersATaskForEveryVariant() throws IOException {
        Project project = app(FLAVORS, "");

        assertTrue(project.getExtensions().getByName("embrace") instanceof EmbraceExtension);
        for (String variant : List.of("FreeDebug", "FreeRelease", "PaidDebug", "PaidRelease")) {
            assertTrue(project.getTasks().getNames().contains(BuildSwazzlerConfigurationTask.NAME + variant), variant);
        }
    }

    @Test
    void configFileGivesTheVariantConfiguration() throws IOException {
        Project project = app(FLAVORS, "appId = 'unused'\napiToken = 'unused'",
                "src/paid/embrace-config.json", "{\"app_id\": \"paid1\", \"api_token\": \"tok1\", \"ndk_enabled\": true, \"sdk_config\": {\"a\": 1}}",
                "src/main/embrace-config.json", "{\"app_id\": \"main1\", \"api_token\": \"tok2\"}");

        VariantConfiguration paid = configOf(run(project, "PaidDebug"));
        assertEquals("paid1", paid.getAppId());
        assertEquals("tok1", paid.getApiToken());
        assertTrue(paid.isNdkEnabled());
        assertEquals(1, paid.getSdkConfig().get("a").getAsInt());
        assertEquals(Map.of("api_token", "tok1", "app_id", "paid1", "variant", "paidDebug"), SwazzlerProjectEvaluationListener.getAppSentryTags());

        VariantConfiguration main = configOf(run(project, "FreeDebug"));
        assertEquals("main1", main.getAppId());
        assertEquals(EmbraceVariantsConfig.NDK_ENABLED_DEFAULT, main.isNdkEnabled());
        assertNull(main.getSdkConfig());
    }

    @Test
    void configFileIsSearchedFromVariantToMain() throws IOException {
        List<String> folders = List.of("freeBlueDebug", "freeBlue", "free", "blue", "debug", "main");
        for (String folder : folders) {
            write("src/" + folder + "/embrace-config.json", "{}");
        }
        Project project = app("flavorDimensions 'tier', 'color'\n productFlavors { free { dimension 'tier' }\n blue { dimension 'color' } }", "");

        BuildSwazzlerConfigurationTask<?, ?> task = (BuildSwazzlerConfigurationTask<?, ?>) project.getTasks().getByName(BuildSwazzlerConfigurationTask.NAME + "FreeBlueDebug");
        for (String folder : folders) {
            task.retrieveConfigFile();
            assertEquals(appDir.resolve("src/" + folder + "/embrace-config.json").toFile(), task.getConfigFile());
            Files.delete(appDir.resolve("src/" + folder + "/embrace-config.json"));
        }
    }

    @Test
    void extensionGivesTheConfigurationAndWarnsOfDeprecatedSettings() throws IOException {
        Project project = app(FLAVORS, "appId = 'ext01'\napiToken = 'tok3'\n"
                + "network { defaultCaptureLimit = 5 }\nsession { maxSessionSeconds = 60 }");
        List<String> events = new CopyOnWriteArrayList<>();
        HttpServer server = sentry(events);
        VariantConfiguration config;
        try {
            config = configOf(run(project, "FreeDebug"));
        } finally {
            stop(server);
        }

        assertEquals("ext01", config.getAppId());
        assertEquals("tok3", config.getApiToken());
        assertEquals(EmbraceVariantsConfig.NDK_ENABLED_DEFAULT, config.isNdkEnabled());
        assertNull(config.getSdkConfig());
        assertEquals(2, events.size());
        assertTrue(events.get(0).contains("Using Networking configuration"), events.get(0));
        assertTrue(events.get(1).contains("Using Session configuration"), events.get(1));
        for (String event : events) {
            assertTrue(event.contains("\"level\":\"warning\"") && event.contains("\"variant\":\"freeDebug\""), event);
        }
    }

    @Test
    void badConfigFileIsRefusedSayingWhatAndWhere() throws IOException {
        String file = appDir.resolve("src/main/embrace-config.json").toFile().getAbsolutePath();
        Project project = app(FLAVORS, "", "src/main/embrace-config.json", "{}");
        Map<String, String> cases = Map.of(
                "{\"app_id\": ", "contains invalid JSON",
                "{\"app_id\": 5, \"api_token\": \"t\"}", "Field could not be parsed in Embrace config file " + file + ": app_id must be a string.",
                "{\"app_id\": \"a\", \"api_token\": \"t\", \"ndk_enabled\": \"yes\"}", "ndk_enabled must be true or false.",
                "{\"app_id\": \"a\", \"api_token\": \"t\", \"sdk_config\": []}", "sdk_config must be a JSON object.",
                "", "Embrace config file " + file + " exists but is empty.",
                "{\"api_token\": \"t\"}", "app_id in " + file + " is missing or empty.",
                "{\"app_id\": \"a\", \"api_token\": \"\"}", "api_token in " + file + " is missing or empty.");

        for (Map.Entry<String, String> badFile : cases.entrySet()) {
            write("src/main/embrace-config.json", badFile.getKey());
            TaskException ex = assertThrows(TaskException.class, () -> run(project, "FreeDebug"), badFile.getKey());
            assertTrue(ex.getMessage().contains(badFile.getValue()) && ex.getMessage().contains(file), ex.getMessage());
        }
    }

    @Test
    void extensionWithoutAppIdOrApiTokenIsRefused() throws IOException {
        Project project = app(FLAVORS, "");
        EmbraceExtension extension = project.getExtensions().getByType(EmbraceExtension.class);

        extension.getApiToken().set("tok");
        assertTrue(assertThrows(TaskException.class, () -> run(project, "FreeDebug")).getMessage().contains("appId cannot be null or omitted."));
        extension.getAppId().set("ext01");
        extension.getApiToken().set("");
        assertTrue(assertThrows(TaskException.class, () -> run(project, "FreeDebug")).getMessage().contains("apiToken cannot be null or omitted."));
    }

    @Test
    void taskFailureIsSentToSentryWithTheAppTagsThenRethrown() throws IOException {
        Project project = app(FLAVORS, "", "src/main/embrace-config.json", "{\"app_id\": \"a\"}",
                "src/paid/embrace-config.json", "{\"app_id\": \"paid1\", \"api_token\": \"tok1\"}");
        List<String> events = new CopyOnWriteArrayList<>();
        HttpServer server = sentry(events);
        try {
            run(project, "PaidDebug");
            assertThrows(TaskException.class, () -> run(project, "FreeDebug"));
        } finally {
            stop(server);
        }

        String release = ((GradleTask<?, ?>) project.getTasks().getByName(BuildSwazzlerConfigurationTask.NAME + "FreeDebug")).context.getSwazzleManifest().getVersion();
        assertEquals(1, events.size());
        assertTrue(events.get(0).contains("api_token in ") && events.get(0).contains("TaskException"), events.get(0));
        assertTrue(events.get(0).contains("\"release\":\"" + release + "\"") && events.get(0).contains("\"app_id\":\"paid1\""), events.get(0));
    }

    public static class Probe extends GradleTask<ApplicationVariant, AppExtension> {

        static boolean failInit;
        boolean initialized;

        @Override
        public void onInit(io.embrace.android.gradle.swazzler.Context context, AppExtension android, ApplicationVariant variant) throws Exception {
            if (failInit) {
                throw new IOException("cannot start");
            }
            initialized = true;
        }

        @Override
        public void onRun() {
        }

    } // Probe

    @Test
    void tasksAreMadePerVariantEagerlyOrLazily() throws IOException {
        BuildSwazzlerConfigurationTask<?, ?> task = run(app(FLAVORS, "appId = 'a'\napiToken = 'b'"), "PaidRelease");
        AppExtension android = (AppExtension) task.androidExtension;
        ApplicationVariant variant = task.variant;

        Probe.failInit = false;
        Probe eager = GradleTask.createTaskForVariant(task.context, "probe", Probe.class, android, variant);
        assertEquals("probePaidRelease", eager.getName());
        assertTrue(eager.initialized);
        assertThrows(NullPointerException.class, () -> GradleTask.createTaskForVariant(task.context, "other", Probe.class, null, variant));

        Probe.failInit = true;
        GradleTask.registerTaskForVariant(task.context, "lazy", Probe.class, android, variant);
        Throwable ex = assertThrows(RuntimeException.class, () -> task.getProject().getTasks().getByName("lazyPaidRelease"));
        while (!(ex instanceof TaskException)) {
            ex = ex.getCause();
        }
        assertEquals("An exception was thrown while initializing task: lazyPaidRelease", ex.getMessage());
    }

} // BuildSwazzlerConfigurationTaskTest
