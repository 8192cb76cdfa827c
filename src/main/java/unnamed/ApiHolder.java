/*
 * Base for models that carry an OAuthAccessToken for API calls.
 */
package unnamed;

public class ApiHolder {

    protected OAuthAccessToken api;

    public void setApi(OAuthAccessToken api) {
        this.api = api;
    }

    public OAuthAccessToken getApi() {
        return api;
    }
}
