package br.com.brinotro.photodistortion.main;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import br.com.brinotro.photodistortion.R;

/**
 * Shows the exported file named by the "path" extra in a WebView.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setAllowFileAccess(true);
		webView.loadUrl("file://" + getIntent().getStringExtra("path"));
	}
}
