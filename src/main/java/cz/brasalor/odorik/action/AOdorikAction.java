/*
 * Shared base for the API actions: each keeps the login given at construction, exec sends its
 * request to api plus an endpoint, and readResponse turns the body into text.
 */
package cz.brasalor.odorik.action;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Base of the API's actions: holds the login and reads a response's body as text.
 */
public abstract class AOdorikAction {
    protected String user, password;
    /** The API's base URL; the system property odorik.api points it elsewhere, as tests do. */
    protected final String api = System.getProperty("odorik.api", "https://www.odorik.cz/api/v1/");

    public AOdorikAction(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public abstract String exec();

    /**
     * UTF-8 applies only when the response names no charset of its own.
     */
    protected String readResponse(HttpResponse response) throws IOException {
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
}
