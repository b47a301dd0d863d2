/* Stand-in for the Marketing Cloud SDK's response (the SDK is not served). */
package com.salesforce.marketingcloud.http;

public final class Response {
    private final int code;
    private final String message;
    private final String body;

    public Response(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public String body() {
        return body;
    }
}
