package cz.brasalor.odorik.action;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Base of the API's actions: holds the login and reads a response's body as text.
 */
public abstract class AOdorikAction {
    protected String user, password;

    public AOdorikAction(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public abstract String exec();

    protected String readResponse(HttpResponse response) throws IOException {
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
}
