/* Stand-in for the Marketing Cloud SDK's init status (the SDK is not served); components may degrade it. */
package com.salesforce.marketingcloud;

public final class InitializationStatus {
    public enum Status { SUCCESS, COMPLETED_WITH_DEGRADED_FUNCTIONALITY, FAILED }

    private final Status status;

    InitializationStatus(Status status) {
        this.status = status;
    }

    public boolean isUsable() {
        return status != Status.FAILED;
    }

    public Status status() {
        return status;
    }

    /** The stand-in runs no location services, so they never fail. */
    public boolean locationsError() {
        return false;
    }

    public int locationPlayServicesStatus() {
        return 0;
    }

    @Override
    public String toString() {
        return "InitializationStatus{status=" + status + "}";
    }

    public static final class Builder {
        Status status = Status.SUCCESS;

        InitializationStatus build() {
            return new InitializationStatus(status);
        }
    }
}
