package li.yapp.sdk.model.gson;

import okhttp3.Response;

/**
 * Base of the feeds that are loaded through RequestObservable2: the parser attaches the HTTP
 * response, and signature() tells whether a fresh copy differs from the kept one.
 */
public abstract class YLCommonJSON {
    private transient Response response;

    public void setResponse(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    public abstract String signature();
}
