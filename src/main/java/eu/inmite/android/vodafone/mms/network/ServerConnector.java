/*
 * Fetches the repository's XML description, or any other URL, over HTTP and hands the body back as
 * a UTF-8 reader. One AndroidHttpClient is created lazily by initClient on the first request or
 * getClient call, and reused after that. Its user agent carries the app version, device ID, model,
 * Android release and locale, and it follows redirects. Each request asks for gzip and sends the
 * device language, and openStream undoes the compression. close() releases the client, and the
 * next request builds a fresh one.
 */
package eu.inmite.android.vodafone.mms.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;

/**
 * Connects to the repository server.
 * <p/>
 */
public class ServerConnector {

    private Context mContext;

    /**
     * Null until the first request or getClient call, and set back to null by close().
     */
    private AndroidHttpClient client;

    public ServerConnector(Context context) {
        mContext = context;
    }

    public InputStreamReader getRepositoryInfo() throws IOException {
        HttpResponse response = makeRequest("http://www.carrier.example/public/fotografik/repo.xml");
        return openStream(response);
    }

    public InputStreamReader getUrlStream(String url) throws IOException {
        HttpResponse response = makeRequest(url);
        return openStream(response);
    }

    public void close() {
        if (client != null) {
            client.close();
        }
        client = null;
    }

    /**
     * Synchronized so two threads calling at once cannot both see null and build two clients.
     */
    public synchronized AndroidHttpClient getClient() {
        initClient();
        return client;
    }

    public String getHttpUserAgentString() {
        PackageInfo version = getAppInfo();
        String id = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String androidVersion = Build.VERSION.RELEASE;
        String androidBuldId = Build.ID;
        String model = Build.MODEL;
        String locale = Locale.getDefault().toString();

        // With versionName "1.2", versionCode 5 and locale en_US this gives "MMSEDITOR/1.2
        // (5;en_US) ID/<android id> HW/<model> Android/<release> (<build id>)".
        return String.format("MMSEDITOR/%s (%d;%s) ID/%s HW/%s Android/%s (%s)", version.versionName, version.versionCode, locale, id, model, androidVersion, androidBuldId );
    }

    private PackageInfo getAppInfo() {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An empty PackageInfo keeps the user-agent format working when the package lookup
            // fails, with versionCode left at 0.
            packageInfo = new PackageInfo();
        }
        return packageInfo;
    }

    /**
     * An IOException (no connection) propagates, so the callers can report the failure; any other
     * exception is logged and swallowed, and the result is null.
     */
    private HttpResponse makeRequest(String url) throws IOException {

        HttpResponse response = null;

        try {
            initClient();
            HttpGet get = new HttpGet(url);

            // enable gzip
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(get);

            // set language from local config
            get.addHeader("Accept-Language", Locale.getDefault().getLanguage());

            // Redirects are followed because initClient enabled them, so this response may come
            // from a different URL.
            response = client.execute(get);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.e("inmite-vf-mms", "Failed to make request: " + e.toString());
        }

        return response;
    }

    private InputStreamReader openStream(HttpResponse response) throws IOException {
        InputStreamReader ir = null;
        try {
            // getUngzippedContent wraps the stream in a gzip decoder only when the entity's
            // Content-Encoding is gzip; otherwise it returns the raw stream.
            InputStream is = AndroidHttpClient.getUngzippedContent(response.getEntity());
            ir = new InputStreamReader(is, Charset.forName("utf-8"));
        } catch (IOException e) {
            throw e;
        } catch (Exception e2) {
        }
        // This is null when something other than an IOException failed, including a null response
        // from makeRequest, so callers must handle a null reader.
        return ir;
    }

    private void initClient() {
        if (client == null) {
            // The user agent is worked out once per client instance, so locale changes show up
            // only after close() and a new request.
            client = AndroidHttpClient.newInstance(getHttpUserAgentString());
            // set redirecting
            HttpClientParams.setRedirecting(client.getParams(), true);
        }
    }
}
