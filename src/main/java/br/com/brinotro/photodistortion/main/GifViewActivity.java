package br.com.brinotro.photodistortion.main;

/**
 * Shows the exported GIF named by the "path" extra; the WebView plays its animation.
 */
public class GifViewActivity extends WebViewActivity {
}
