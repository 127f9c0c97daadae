/*
 * Declares one CLIENT_TELEMETRY Feature and a one-element array holding that same instance.
 */
package ipc.remote;

public final class TelemetryConstants {

    public static final common.Feature clientTelemetry = new common.Feature("CLIENT_TELEMETRY", 1L);
    public static final common.Feature[] clientTelemetryAll = new common.Feature[] {
        clientTelemetry
    };

}
