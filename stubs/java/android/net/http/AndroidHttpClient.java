// Stand-in for android.net.http.AndroidHttpClient (dropped from the platform after API 22): a small client over Apache httpclient 4.5.
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HTTP client that sends the given user agent and follows the JVM's proxy settings
 * (http.proxyHost, http.proxyPort).
 */
public final class AndroidHttpClient {

	private final DefaultHttpClient delegate;

	private AndroidHttpClient(DefaultHttpClient delegate) {
		this.delegate = delegate;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		// The old SocketFactory form, which both httpclient's and android-all's SSLSocketFactory offer.
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager(registry));
		client.setRoutePlanner(new ProxySelectorRoutePlanner(registry, ProxySelector.getDefault()));
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return new AndroidHttpClient(client);
	}

	public HttpParams getParams() {
		return delegate.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public void close() {
		delegate.getConnectionManager().shutdown();
	}

	/**
	 * Asks the server for a gzip-encoded body.
	 */
	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}

	/**
	 * The body of the entity, unwrapped when it is gzip-encoded; null when the entity has none.
	 */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream content = entity.getContent();
		if (content == null) {
			return null;
		}
		Header encoding = entity.getContentEncoding();
		if (encoding != null && encoding.getValue() != null && encoding.getValue().toLowerCase().contains("gzip")) {
			return new GZIPInputStream(content);
		}
		return content;
	}
}
