// Stand-in for the maker's in-app update library: the updater a screen hands its request to, then checks.
package sdk.update;

import app.feedback.UpdateRequest;

public final class Updater {

    private UpdateRequest request;

    public UpdateRequest getRequest() {
        return request;
    }

    public void setRequest(UpdateRequest request) {
        this.request = request;
    }

    public Updater getUpdater() {
        return this;
    }

    /** Offers a newer version if the service has one; the request's callback runs after. */
    public void check() {
        UpdateChecker.check(request);
    }
}
