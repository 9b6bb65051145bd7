/*
 * Fetches the account balance with a GET request to the inherited api base address, passing user
 * and password as query parameters, and returns the text from the inherited readResponse, or
 * local_exception if a caught exception stops it.
 */
package cz.brasalor.odorik.action;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BalanceAction extends AOdorikAction{

    public BalanceAction(String user, String password){
        super(user, password);
    }

    @Override
    public String exec() {
        String content = "local_exception";

        HttpClient httpclient = new DefaultHttpClient();
        try {
            // Values are URL-encoded as UTF-8; String.valueOf sends a null credential as the text
            // null instead of throwing.
            HttpGet get = new HttpGet(api + "balance?user="
                    + URLEncoder.encode(String.valueOf(user), "UTF-8")
                    + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8"));
            HttpResponse response = httpclient.execute(get);
            content = readResponse(response);

        }catch(ClientProtocolException e){
            Log.w("cz.brasalor.odorik.BalanceAction",e.getMessage());
        }
        catch(IOException e) {
            Log.w("cz.brasalor.odorik.BalanceAction",e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.w("cz.brasalor.odorik.BalanceAction",e.getMessage());
        } finally {
            // Runs on every path, releasing the connections of this client, which is created fresh
            // for each call.
            httpclient.getConnectionManager().shutdown();
        }
        return content;
    }
}
