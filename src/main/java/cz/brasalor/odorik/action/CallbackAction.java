/*
 * Asks the service to set up a callback call by POSTing user, password, caller and recipient as a
 * URL-encoded form to the callback path under the inherited api address. The reply body comes from
 * the inherited readResponse; if a protocol or I/O error is caught it is logged, and the fixed
 * text local_exception is returned instead.
 */
package cz.brasalor.odorik.action;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CallbackAction extends AOdorikAction{
    private String caller, recipient;

    public CallbackAction(String user, String password, String caller, String recipient) {
        super(user, password);
        this.caller = caller;
        this.recipient = recipient;
    }

    @Override
    public String exec(){
        String content = "local_exception";

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost req = new HttpPost(api + "callback");

        try {
            // Capacity 4 matches the four form fields added below, and their order sets the order
            // of the fields in the request body.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            nameValuePairs.add(new BasicNameValuePair("user",user));
            nameValuePairs.add(new BasicNameValuePair("password",password));
            nameValuePairs.add(new BasicNameValuePair("caller",caller));
            nameValuePairs.add(new BasicNameValuePair("recipient",recipient));
            req.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(req);
            content = readResponse(response);


        }catch(ClientProtocolException e){
            Log.w("cz.brasalor.odorik.CallbackAction",e.getMessage());
        }
        catch(IOException e) {
            Log.w("cz.brasalor.odorik.CallbackAction",e.getMessage());
        } finally {
            // Runs whether or not the request failed, so the client made for this one call does
            // not keep connections open.
            httpclient.getConnectionManager().shutdown();
        }
        return content;
    }
}
