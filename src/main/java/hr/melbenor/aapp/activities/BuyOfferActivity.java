package hr.melbenor.aapp.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.renlelio.animation.ActivitySwitcher;

import hr.melbenor.aapp.MelbeNorConstant;
import hr.melbenor.aapp.R;
import hr.melbenor.aapp.network.Api;
import hr.melbenor.aapp.utils.StringUtils;

public class BuyOfferActivity extends Activity 
{
	
	private WebView _webView;
	private View _progressView;
	private ProgressBar _progressBar;
	 
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		
		Intent intent = getIntent();		
		String buyUrl = "";
		if(intent.hasExtra("_url"))
		{
			Bundle extras = intent.getExtras();

			buyUrl = extras.getString("_url");
		}
		else
		{
			// Without "_url" only a toast appears, and the WebView still loads buyUrl at its
			// initial value.
			Toast.makeText(BuyOfferActivity.this, "Error", Toast.LENGTH_LONG).show();
		}
		
		setContentView(R.layout.activity_offer_buy);
		

		ImageButton imgBtnClose = (ImageButton)findViewById(R.id.img_btn_close);
		imgBtnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Close plays the slide-out animation and finishes without setting a result.
				ActivitySwitcher.animationOutLeft(findViewById(R.id.container),
						BuyOfferActivity.this.getWindowManager(),
						new ActivitySwitcher.AnimationFinishedListener() {
							@Override
							public void onAnimationFinished() {
								finish();
							}
						});
			}
		});
		
		_progressBar  = (ProgressBar)findViewById(R.id.aboutProgressBar);
		_progressBar.setProgress(0);
		_progressView = findViewById(R.id.aboutProgress);

		_webView = (WebView) findViewById(R.id.aboutWebView);
		
		_webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url)
			{
				_progressView.setVisibility(View.GONE);
				_progressBar.setProgress(100);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
			}
			
			@SuppressLint("DefaultLocale")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean handled = false;
				if (url.toLowerCase().startsWith("melbenor:"))
				{
					String uriString = url.toLowerCase();
					if (uriString.startsWith("melbenor://done?sess="))
					{
						Uri uri = Uri.parse(url);
						String sessionId = uri.getQueryParameter("sess");
						if (sessionId != null && !TextUtils.isEmpty(sessionId)) {
							Api.setSessionId(sessionId);
						}

						String target = uri.getQueryParameter("target");
						if (!StringUtils.isEmpty(target)) {
							Intent data = new Intent();
							data.putExtra(MelbeNorConstant.BUY_TARGET_EXTRA, target);
							BuyOfferActivity.this.setResult(RESULT_OK, data);
						} else {
							BuyOfferActivity.this.setResult(RESULT_CANCELED);
						}
						
						BuyOfferActivity.this.finish();
					}			
										
					// Every melbenor: URL is consumed so the WebView never tries to load it, and
					// those that are not a done link are simply ignored.
					handled = true;
				}
				else
				{
					// Other URLs go to the default handling, which lets the WebView load them
					// itself.
					handled = super.shouldOverrideUrlLoading(view, url);
				}

				return handled;
			}
		});
		

		_webView.getSettings().setJavaScriptEnabled(true);
        _webView.loadUrl(buyUrl);	
	}
	
	@Override
	protected void onResume()
	{
		// The slide-in animation plays on every resume, including a return from another activity.
		ActivitySwitcher.animationInRight(findViewById(R.id.container), BuyOfferActivity.this.getWindowManager());

		super.onResume();
	}	
}
