/* Stand-in for the Marketing Cloud SDK's request (the SDK is not served): its kind, path and body. */
package com.salesforce.marketingcloud.http;

public final class Request {
    public String tag;
    private final RequestType requestType;
    public final String path;
    public final String body;

    Request(RequestType requestType, String path, String body) {
        this.requestType = requestType;
        this.path = path;
        this.body = body;
    }

    public RequestType requestType() {
        return requestType;
    }
}
