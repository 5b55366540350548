package io.embrace.android.gradle.swazzler.config;

import com.android.build.gradle.api.ApplicationVariant;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each variant's resolved Embrace settings, keyed by the variant's name.
 */
public class EmbraceVariantsConfig {

    public static final boolean NDK_ENABLED_DEFAULT = false;

    private final Map<String, VariantConfiguration> configurations = new ConcurrentHashMap<>();

    public void setConfiguration(ApplicationVariant variant, VariantConfiguration configuration) {
        configurations.put(variant.getName(), configuration);
    }

    public VariantConfiguration getConfiguration(ApplicationVariant variant) {
        return configurations.get(variant.getName());
    }

    public static class VariantConfiguration {

        private final String appId;
        private final String apiToken;
        private final boolean ndkEnabled;
        private final JsonObject sdkConfig;

        public VariantConfiguration(String appId, String apiToken, boolean ndkEnabled, JsonObject sdkConfig) {
            this.appId = appId;
            this.apiToken = apiToken;
            this.ndkEnabled = ndkEnabled;
            this.sdkConfig = sdkConfig;
        }

        public String getAppId() {
            return appId;
        }

        public String getApiToken() {
            return apiToken;
        }

        public boolean isNdkEnabled() {
            return ndkEnabled;
        }

        /**
         * The sdk_config object as written in embrace-config.json, or null when absent.
         */
        public JsonObject getSdkConfig() {
            return sdkConfig;
        }

    } // VariantConfiguration

    /**
     * Reads app_id, api_token, ndk_enabled and sdk_config. A key of the wrong JSON type throws a
     * SwazzlerException naming it; an absent key leaves its value null, or the default for
     * ndk_enabled.
     */
    public static class VariantConfigurationDeserializer implements JsonDeserializer<VariantConfiguration> {

        @Override
        public VariantConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject object = json.getAsJsonObject();
            String appId = string(object, "app_id");
            String apiToken = string(object, "api_token");
            JsonElement ndkEnabled = object.get("ndk_enabled");
            if (ndkEnabled != null && !(ndkEnabled.isJsonPrimitive() && ndkEnabled.getAsJsonPrimitive().isBoolean())) {
                throw new SwazzlerException("ndk_enabled must be true or false.");
            }
            JsonElement sdkConfig = object.get("sdk_config");
            if (sdkConfig != null && !sdkConfig.isJsonObject()) {
                throw new SwazzlerException("sdk_config must be a JSON object.");
            }
            return new VariantConfiguration(appId, apiToken,
                    ndkEnabled == null ? NDK_ENABLED_DEFAULT : ndkEnabled.getAsBoolean(),
                    sdkConfig == null ? null : sdkConfig.getAsJsonObject());
        } // deserialize

        private static String string(JsonObject object, String key) {
            JsonElement value = object.get(key);
            if (value != null && !(value.isJsonPrimitive() && value.getAsJsonPrimitive().isString())) {
                throw new SwazzlerException(key + " must be a string.");
            }
            return value == null ? null : value.getAsString();
        } // string

    } // VariantConfigurationDeserializer

} // EmbraceVariantsConfig
