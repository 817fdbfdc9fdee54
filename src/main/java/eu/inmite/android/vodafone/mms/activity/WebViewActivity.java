package eu.inmite.android.vodafone.mms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import eu.inmite.android.vodafone.mms.R;

/**
 * Web sign-in of a sharing service. Loads the "url" extra; when the page goes to a URL that
 * starts with ShareFlickerActivity.CALL_BACK, finishes with RESULT_OK and that URL in the
 * "returnUrl" extra.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(ShareFlickerActivity.CALL_BACK)) {
					Intent result = new Intent();
					result.putExtra("returnUrl", url);
					setResult(RESULT_OK, result);
					finish();
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
