package es.ixvibex.tute.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.tute.CustomApplication;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * The one HTTP client of the app. Paths are relative to CustomApplication.host as it stands at
 * each call; the session's cookies are kept for every later call.
 */
public class GuinyoteApiClient {
    private static GuinyoteApiClient instance;

    private final AsyncHttpClient client = new AsyncHttpClient();

    private GuinyoteApiClient() {
        client.setCookieStore(new BasicCookieStore());
    }

    public static synchronized GuinyoteApiClient getInstance() {
        if (instance == null) {
            instance = new GuinyoteApiClient();
        }
        return instance;
    }

    public void get(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(CustomApplication.host + path, params, handler);
    }

    public void post(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(CustomApplication.host + path, params, handler);
    }
}
