/*
 * Sends a NormalPostRequest to the local server through a Volley queue of its own and checks both
 * outcomes. A form POST with a JSON answer reaches the success listener, and a body that is not
 * JSON reaches the error listener as a ParseError. post() blocks, polling the main looper, until
 * one of the two AtomicReferences is set, so each test can read the result straight after the
 * call.
 */
package com.talrivio.talrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.talrivio.talrivio.server.AppServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NormalPostRequestTest {

    private final AtomicReference<JSONObject> body = new AtomicReference<>();
    private final AtomicReference<VolleyError> error = new AtomicReference<>();

    private void post(String url, Map<String, String> params) {
        // This is a queue of its own, not the app's shared SingleRequestQueue, so the tests here
        // do not need TestSupport.newRequestQueue or settle.
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        queue.add(new NormalPostRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                body.set(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                error.set(e);
            }
        }, params));
        TestSupport.waitFor(() -> body.get() != null || error.get() != null);
    }

    @Test
    public void postsTheMapAsFormParametersAndDeliversTheJson() {
        AppServer server = TestSupport.server();
        server.reset();
        Map<String, String> params = new HashMap<>();
        params.put("token", "newcomer");

        post(server.baseUrl() + "/api/register", params);

        // The register endpoint answers with success and an empty nick for a new account. The
        // users table gaining the account proves the map was sent as form fields.
        assertTrue(body.get().optBoolean("success"));
        assertEquals("", body.get().optJSONObject("value").optString("nick"));
        boolean stored = false;
        for (Map<String, Object> user : server.rows("users")) {
            stored |= "newcomer".equals(user.get("account"));
        }
        assertTrue(stored);
    }

    @Test
    public void aBodyThatIsNotJsonIsAParseError() {
        AppServer server = TestSupport.server();

        // The server returns an HTML page here, and its body cannot be read as JSON.
        post(server.baseUrl() + "/mobile/account-rule.html", new HashMap<String, String>());

        assertTrue(error.get() instanceof ParseError);
    }
}
