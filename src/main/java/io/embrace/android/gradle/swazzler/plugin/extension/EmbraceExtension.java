package io.embrace.android.gradle.swazzler.plugin.extension;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Action;
import org.gradle.api.provider.Property;

/**
 * The embrace { } block of an app's build script. network { } and session { } are deprecated:
 * embrace-config.json replaces them.
 */
public abstract class EmbraceExtension {

    private final NetworkSettings network = new NetworkSettings();
    private final SessionSettings session = new SessionSettings();

    public abstract Property<String> getAppId();

    public abstract Property<String> getApiToken();

    public NetworkSettings getNetwork() {
        return network;
    }

    public void network(Action<? super NetworkSettings> action) {
        action.execute(network);
    }

    public SessionSettings getSession() {
        return session;
    }

    public void session(Action<? super SessionSettings> action) {
        action.execute(session);
    }

    public static class NetworkSettings {

        private Integer defaultCaptureLimit;
        private List<String> domains = new ArrayList<>();

        public Integer getDefaultCaptureLimit() {
            return defaultCaptureLimit;
        }

        public void setDefaultCaptureLimit(Integer defaultCaptureLimit) {
            this.defaultCaptureLimit = defaultCaptureLimit;
        }

        public List<String> getDomains() {
            return domains;
        }

        public void setDomains(List<String> domains) {
            this.domains = domains;
        }

    } // NetworkSettings

    public static class SessionSettings {

        private Integer maxSessionSeconds;

        public Integer getMaxSessionSeconds() {
            return maxSessionSeconds;
        }

        public void setMaxSessionSeconds(Integer maxSessionSeconds) {
            this.maxSessionSeconds = maxSessionSeconds;
        }

    } // SessionSettings

} // EmbraceExtension
