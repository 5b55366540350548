package io.embrace.android.gradle.swazzler.plugin;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the tags of the app being built, which every later Sentry event carries.
 */
public final class SwazzlerProjectEvaluationListener {

    private static final Map<String, String> appSentryTags = new TreeMap<>();

    private SwazzlerProjectEvaluationListener() {
    }

    public static synchronized void setAppSentryTags(String apiToken, String appId, String variantName) {
        appSentryTags.put("api_token", apiToken);
        appSentryTags.put("app_id", appId);
        appSentryTags.put("variant", variantName);
    } // setAppSentryTags

    public static synchronized Map<String, String> getAppSentryTags() {
        return new TreeMap<>(appSentryTags);
    }

} // SwazzlerProjectEvaluationListener
