/*
 * Resolves and builds the Embrace configuration for one Android application variant as a Gradle
 * task. At init it searches the project's src folders for embrace-config.json in the variant,
 * flavor, each product flavor, build type and finally main folders, and keeps the first hit as an
 * optional input file. When the task runs, it parses that file with Gson, or falls back to the
 * Embrace Gradle extension when no file was found, and checks that an app ID and an API token are
 * present. It then stores the result for the variant in the shared variants configuration and sets
 * the Sentry tags; any failure is rethrown as a TaskException.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.ProductFlavor;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig.VariantConfiguration;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig.VariantConfigurationDeserializer;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerProjectEvaluationListener;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;
import io.embrace.android.gradle.swazzler.util.VariantUtils;
import io.sentry.event.Event;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.Optional;

/**
 * Generic over the variant and Android extension types so the GradleTask factories can create it
 * for any application variant.
 */
public class BuildSwazzlerConfigurationTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {

    public static final String NAME = "buildEmbraceConfigurationFor";
    private static final Logger logger = Logger.newLogger(BuildSwazzlerConfigurationTask.class);
    private static final String CONFIG_FILE_NAME = "embrace-config.json";
    /**
     * Only changes the log output when no config file is found; set through setUnitTestRun.
     */
    private Boolean unitTestRun = false;

    /**
     * Optional lets Gradle accept a null file when no config exists, while InputFile makes a found
     * file part of the task's inputs for up-to-date checks.
     */
    @Optional
    @InputFile
    private File configFile;

    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) throws Exception {
        super.onInit(context, androidExtension, variant);
        // The search runs at init, so configFile is already set when Gradle reads the task's
        // inputs and before onRun picks a source.
        retrieveConfigFile();
    }

    @Override
    public void onRun() {

        try {

            VariantConfiguration variantConfig;

            // A found file always takes precedence; the Gradle extension is only consulted when
            // the search in retrieveConfigFile found nothing.
            if (configFile != null) {
                variantConfig = buildVariantConfigurationFromConfigFile(configFile);
            } else {
                variantConfig = buildVariantConfigurationFromGradleExtension();
            }

            // Stored keyed by this variant in the context's shared configuration, after both
            // sources have already validated the app ID and token.
            context.getEmbraceVariantsConfig().setConfiguration(variant, variantConfig);
            SwazzlerProjectEvaluationListener.setAppSentryTags(variantConfig.getApiToken(), variantConfig.getAppId(), variant.getName());

        } catch (Exception ex) {
            // Every failure, including the IllegalArgumentException and NullPointerException
            // thrown by the builders, becomes a TaskException that keeps the original as its
            // cause; run in GradleTask then reports it to Sentry.
            throw new TaskException(String.format("An error occurred while loading the Embrace configuration: %s",
                    ex.getLocalizedMessage()), ex);
        }
    }

    public File getConfigFile() {
        return configFile;
    }

    /**
     * Checks the folders from most to least specific, and each match returns at once, so the first
     * hit wins. For variant freeDebug with flavor free and build type debug it tries
     * src/freeDebug, src/free, src/<each product flavor>, src/debug and then src/main. If nothing
     * matches, configFile keeps its previous value, which is null unless set earlier.
     */
    void retrieveConfigFile() {
        String defaultProjectDirPath = String.format("%s/src/main",
                getProject().getProjectDir().getPath());
        String projectDirPath;
        String configFileSource;

        // Check to see if variant specific config file exists
        logger.debug(String.format("Attempting to find the Embrace config file for variant: %s", variant.getName()));
        // Gives <projectDir>/src/<variant name>, the most specific location.
        projectDirPath = fullConfigFilePath(variant.getName());
        if (configFileExists(projectDirPath)) {
            configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
            configFileSource = variant.getName() + " variant";
            logger.info(String.format("Embrace config file found for %s in %s",
                    configFileSource,
                    configFile.getAbsolutePath()));
            return;
        } else {
            logger.debug(String.format("Did not find Embrace config file for variant %s in %s",
                    variant.getName(),
                    projectDirPath));
        }

        // Check to see if a config file exists for this flavor
        String flavor = variant.getFlavorName();
        // A variant without flavors has an empty flavor name, so this step is skipped rather than
        // probing src/ itself.
        if (flavor != null && !flavor.isEmpty()) {
            logger.debug(String.format("Attempting to find the Embrace config file for flavor %s", variant.getFlavorName()));
            projectDirPath = fullConfigFilePath(flavor);
            if (configFileExists(projectDirPath)) {
                configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
                configFileSource = flavor + " flavor";
                logger.info(String.format("Embrace config file found for %s in %s",
                        configFileSource,
                        configFile.getAbsolutePath()));
                return;
            } else {
                logger.debug(String.format("Did not find Embrace config file for flavor %s in %s",
                        flavor,
                        projectDirPath));
            }
        } else {
            logger.debug("Skipping looking for flavor config file since no flavors detected.");
        }

        // Check to see if a config file exists for any of the product flavors
        List<ProductFlavor> productFlavors = variant.getProductFlavors();
        if (productFlavors != null && !productFlavors.isEmpty()) {
            // Product flavors are tried in list order, one per dimension, so with several
            // dimensions the earlier flavor's folder wins when more than one holds a file.
            for (ProductFlavor pf : productFlavors) {
                flavor = pf.getName();
                logger.debug(String.format("Attempting to find the Embrace config file using product flavor %s from %s dimension",
                        pf.getName(), pf.getDimension()));
                // Blank product flavor names are skipped without logging a miss.
                if (flavor != null && !flavor.isEmpty()) {
                    projectDirPath = fullConfigFilePath(flavor);
                    if (configFileExists(projectDirPath)) {
                        configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
                        configFileSource = flavor + " product flavor from " + pf.getDimension() + " dimension";
                        logger.info(String.format("Embrace config file found for %s in %s",
                                configFileSource,
                                configFile.getAbsolutePath()));
                        return;
                    } else {
                        logger.debug(String.format("Did not find Embrace config file for product flavor %s from %s dimension in %s",
                                flavor,
                                pf.getDimension(),
                                projectDirPath));
                    }
                }
            }
        } else {
            logger.debug("Skipping looking for product flavor config file since no product flavors detected.");
        }

        // check to see if a config file exists for this build type
        String buildType = variant.getBuildType().getName();
        // The build type is checked after every flavor folder, so a flavor-specific file overrides
        // a build-type one.
        projectDirPath = fullConfigFilePath(buildType);
        logger.debug(String.format("Attempting to find the Embrace config file for build type %s", buildType));
        if (configFileExists(projectDirPath)) {
            configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
            configFileSource = variant.getBuildType().getName() + " build type";
            logger.info(String.format("Embrace config file found for %s in %s",
                    configFileSource,
                    configFile.getAbsolutePath()));
            return;
        } else {
            logger.debug(String.format("Did not find Embrace config file for build type %s in %s",
                    buildType,
                    projectDirPath));
        }

        // check to see if a config file exists in the main directory
        logger.debug("Attempting to find Embrace config file from default location.");
        // src/main is the last resort, shared by every variant of the project.
        if (configFileExists(defaultProjectDirPath)) {
            configFile = new File(String.format("%s/%s", defaultProjectDirPath, CONFIG_FILE_NAME));
            logger.info(String.format("Default Embrace config file found in %s", configFile.getAbsolutePath()));
            return;

        } else {
            // A missing file is not an error here; onRun then builds the configuration from the
            // Gradle extension instead.
            if (unitTestRun) {
                logger.info("Did not find Embrace config file but UnitTest run detected.");
            }
            logger.info("Did not find Embrace config file in default location.");
        }

    } // retrieveConfigFile

    /**
     * For project dir /app and path debug this returns /app/src/debug, always joined with forward
     * slashes.
     */
    private String fullConfigFilePath(String path) {
        return String.format("%s/src/%s", getProject().getProjectDir().getPath(), path);
    } // fullConfigFilePath

    /**
     * Returns true only when both the folder and <path>/embrace-config.json exist; any other case
     * yields false.
     */
    private boolean configFileExists(String path) {
        boolean configFound = false;
        if (new File(path).exists()) {
            // The folder exists lets check for the config file
            if (new File(String.format("%s/%s", path, CONFIG_FILE_NAME)).exists()) {
                configFound = true;
            }
        }
        return configFound;
    } // configFileExists

    /**
     * The reader, and with it the FileReader, is closed by try-with-resources on every path,
     * including the validation throws below.
     */
    private VariantConfiguration buildVariantConfigurationFromConfigFile(File configFile) throws IOException {

        logger.info("Attempting to build config from Embrace config file.");
        try (JsonReader reader = new JsonReader(new FileReader(configFile))) {

            GsonBuilder builder = new GsonBuilder();
            // Let GSON know how to handle the variant configuration json
            builder.registerTypeAdapter(VariantConfiguration.class, new VariantConfigurationDeserializer());

            VariantConfiguration config;
            try {
                // Gson returns null for an empty document, which the null check below reports as
                // an empty file.
                config = builder.create().fromJson(reader, VariantConfiguration.class);
            } catch (JsonParseException ex) {

                // Attempt to build a friendly string for the error
                String cause;
                // Gson often wraps the real parser error, so the cause's message is preferred when
                // present because it names the actual syntax problem.
                if (ex.getCause() != null) {
                    cause = ex.getCause().getLocalizedMessage();
                } else {
                    cause = ex.getLocalizedMessage();
                }
                throw new IllegalArgumentException(String.format("Embrace config file %s contains invalid JSON: %s",
                        configFile.getAbsoluteFile(),
                        cause));
            } catch (SwazzlerException ex) {
                // A SwazzlerException raised while deserializing a field is turned into an
                // argument error that names the file.
                throw new IllegalArgumentException(String.format("Field could not be parsed in Embrace config file %s: %s",
                        configFile.getAbsoluteFile(),
                        ex.getLocalizedMessage()));
            }

            // Check that we at least have some configurations for this variant
            if (config == null) {
                throw new IllegalArgumentException(String.format("Embrace config file %s exists but is empty.",
                        configFile.getAbsolutePath()));
            }
            // Validate the minimum required values are present
            if (config.getAppId() == null || config.getAppId().isEmpty()) {
                // Empty strings are rejected just like missing values, for both the app ID and the
                // token.
                throw new IllegalArgumentException(String.format("app_id in %s is missing or empty.", configFile.getAbsoluteFile()));
            }
            if (config.getApiToken() == null || config.getApiToken().isEmpty()) {
                throw new IllegalArgumentException(String.format("api_token in %s is missing or empty.", configFile.getAbsoluteFile()));
            }

            // Values other than the app ID and token are returned exactly as the deserializer
            // produced them.
            return config;
        }
    } // buildVariantConfigurationFromConfigFile

    /**
     * Used when no config file exists. It requires the extension, an app ID resolved for this
     * variant through VariantUtils, and a token property that is set and non-empty. Otherwise it
     * throws, and onRun wraps the error.
     */
    private VariantConfiguration buildVariantConfigurationFromGradleExtension() {
        logger.info("Attempting to build Embrace config from gradle settings.");

        EmbraceExtension embraceExtension = context.getEmbraceExtension();

        if (embraceExtension == null) {
            // Thrown explicitly so the message tells the user where the configuration must be
            // declared.
            throw new NullPointerException("Failed to find Embrace config. Must be declared in the Embrace config file or Gradle config settings.");
        }

        // at a minimum we need an App Id
        if (VariantUtils.getAppIdForVariant(embraceExtension, variant) == null
                || VariantUtils.getAppIdForVariant(embraceExtension, variant).isEmpty()) {
            throw new IllegalArgumentException("appId cannot be null or omitted. Must be declared in the Embrace config file or Gradle config settings.");
        }

        // as well as a valid api token
        if (embraceExtension.getApiToken() == null || !embraceExtension.getApiToken().isPresent() || embraceExtension.getApiToken().get().isEmpty()) {
            // The token check covers a null property, an unset value and an empty string, in that
            // order, so get is only reached when a value is present.
            throw new IllegalArgumentException("apiToken cannot be null or omitted. Must be declared in the Embrace config file or Gradle config settings.");
        }

        // if we have network configurations set, warn user that it's deprecated but supported
        if (embraceExtension.getNetwork() != null && (embraceExtension.getNetwork().getDefaultCaptureLimit() != null || !embraceExtension.getNetwork().getDomains().isEmpty())) {
            // Deprecated network settings only warn and report a Sentry warning event; the build
            // continues and these settings are not copied into the returned configuration.
            logger.warn("Networking configuration via the Embrace extension is deprecated. Please use an embrace-config.json file to set network configurations.");
            Sentry.newInstance(context).sendEvent(Event.Level.WARNING, "Deprecated config detected. Using Networking configuration via the Embrace extension.",
                    embraceExtension.getAppId().get(), context.getSwazzleManifest().getVersion(), variant.getName());
        }

        // if we have session configurations set, warn user that it's deprecated but supported
        if (embraceExtension.getSession() != null && embraceExtension.getSession().getMaxSessionSeconds() != null) {
            // Likewise, session settings only produce a warning and a Sentry event and are not
            // carried into the result.
            logger.warn("Session configuration via the Embrace extension is deprecated. Please use an embrace-config.json file to set session configurations.");
            Sentry.newInstance(context).sendEvent(Event.Level.WARNING, "Deprecated config detected. Using Session configuration via the Embrace extension.",
                    embraceExtension.getAppId().get(), context.getSwazzleManifest().getVersion(), variant.getName());
        }

        logger.info("Embrace config built from gradle config.");
        // Only the app ID and token come from the extension; NDK uses the shared default and the
        // last argument is passed as null.
        return new VariantConfiguration(VariantUtils.getAppIdForVariant(embraceExtension, variant), embraceExtension.getApiToken().get(),
                EmbraceVariantsConfig.NDK_ENABLED_DEFAULT, null);
    } // buildVariantConfigurationFromGradleExtension

    /**
     * For flavor free and build type debug this returns free/debug; with a blank flavor it returns
     * just debug.
     */
    private String getBuildTypePath() {
        String buildType = variant.getBuildType().getName();
        String flavor = variant.getFlavorName();
        return StringUtils.isBlank(flavor) ? buildType : String.format("%s/%s", flavor, buildType);
    } // getBuildTypePath

    /**
     * Takes a boxed Boolean, which is stored as given and only read when no config file is found.
     */
    public void setUnitTestRun(Boolean unitTestRun) {
        this.unitTestRun = unitTestRun;
    }

} // BuildSwazzlerConfigurationTask
