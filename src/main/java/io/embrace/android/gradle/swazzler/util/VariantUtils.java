package io.embrace.android.gradle.swazzler.util;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;

public final class VariantUtils {

    private VariantUtils() {
    }

    /**
     * The extension's appId serves every variant. Null when it is unset.
     */
    public static String getAppIdForVariant(EmbraceExtension extension, ApplicationVariant variant) {
        return extension.getAppId().getOrNull();
    }

} // VariantUtils
