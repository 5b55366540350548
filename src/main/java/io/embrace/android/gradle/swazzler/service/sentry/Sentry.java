package io.embrace.android.gradle.swazzler.service.sentry;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerProjectEvaluationListener;
import io.sentry.SentryClient;
import io.sentry.SentryClientFactory;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;

/**
 * Reports to Sentry through its 1.x client. The DSN is the SDK's own setting (SENTRY_DSN or
 * -Dsentry.dsn); with none, the client sends nothing.
 */
public class Sentry {

    private final Context context;

    private Sentry(Context context) {
        this.context = context;
    }

    public static Sentry newInstance(Context context) {
        return new Sentry(context);
    }

    public void sendException(Throwable ex) {
        send(new EventBuilder()
                .withMessage(ex.getMessage())
                .withLevel(Event.Level.ERROR)
                .withSentryInterface(new ExceptionInterface(ex))
                .withRelease(context.getSwazzleManifest().getVersion()));
    } // sendException

    public void sendEvent(Event.Level level, String message, String appId, String version, String variantName) {
        send(new EventBuilder()
                .withMessage(message)
                .withLevel(level)
                .withRelease(version)
                .withTag("app_id", appId)
                .withTag("variant", variantName));
    } // sendEvent

    /**
     * The app tags come first, so the ones an event names itself win. Closing the client waits
     * for the event to leave.
     */
    private void send(EventBuilder event) {
        SentryClient client = SentryClientFactory.sentryClient();
        SwazzlerProjectEvaluationListener.getAppSentryTags().forEach(client::addTag);
        try {
            client.sendEvent(event);
        } finally {
            client.closeConnection();
        }
    } // send

} // Sentry
