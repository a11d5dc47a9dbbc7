/*
 * Shows the page at Api.URL_ABOUT in a WebView, with a progress overlay that hides when loading
 * ends. JavaScript is on, and caching is off, so every visit fetches the page again.
 */
package hr.melbenor.aapp.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import hr.melbenor.aapp.R;
import hr.melbenor.aapp.network.Api;

public class AboutActivity extends BaseActivity
{
	
	private WebView _webView;
	private View _progressView;
	private ProgressBar _progressBar;


	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		_progressBar  = (ProgressBar)findViewById(R.id.aboutProgressBar);
		_progressBar.setProgress(0);
		_progressView = findViewById(R.id.aboutProgress);

		_webView = (WebView) findViewById(R.id.aboutWebView);
		
		_webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Hides the overlay once loading finishes, including when the page fails to load.
				_progressView.setVisibility(View.GONE);
				_progressBar.setProgress(100);
			}
		});
		

		_webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE makes each onCreate request the page from the network.
        _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);        
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.loadUrl(Api.URL_ABOUT);
	}
}
