/*
 * Shows the partner login page in a WebView and hands its login JSON back to the caller. The page
 * signals completion by navigating to a logincallback URL. On status 200 the activity runs the
 * page's getJsonData, which passes the text to onData through the interface named android. onData
 * returns the text as the data extra with RESULT_OK, while cancel returns RESULT_CANCELED.
 */
package cn.j0;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.j0.androidhud.ZProgressHUD;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PartnerLoginActivity extends FullScreenLandscapeActivity {

	private Button cancelButton;
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_partner_login);
		initView();
		loadData();
	}
	
	private void loadData(){
		final ZProgressHUD loading = ZProgressHUD.getInstance(this);
		loading.setMessage("正在加载...");
		loading.show();
		
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Cookies are cleared before loading, so the partner page starts with no earlier session.
		cookieManager.removeAllCookie();

		// The WebView stays hidden behind the HUD until onPageFinished shows it.
		webView.setVisibility(View.GONE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		// Exposes this activity to page script as android, making onData, its only
		// @JavascriptInterface method, callable from the page.
		webView.addJavascriptInterface(this, "android");
		webView.loadUrl("http://www.school-portal.example/api2/partner/login");
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Callback URLs have the form logincallback:<status>,<url-encoded message>
				String[] callBackUrl = url.split(":");
				// For example, logincallback:200,ok splits into logincallback and 200,ok, then
				// into 200 and ok. Any other URL loads normally.
				if(callBackUrl.length >= 2 && callBackUrl[0].equals("logincallback")){
					String params = callBackUrl[1];
					String[] s = params.split(",");
					if(Integer.valueOf(s[0]) == 200){
						webView.loadUrl("javascript:android.onData(getJsonData());");
					}else{
						try {
							// For a non-200 status the second part is URL-decoded and shown, so
							// 500,bad%20name shows "bad name". The page stays open for another
							// try.
							loading.dismissWithFailure(URLDecoder.decode(s[1], "utf-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					return true;
				} else{
					return super.shouldOverrideUrlLoading(view, url);
				}
			};
			
			public void onPageFinished(WebView view, String url) {
				webView.setVisibility(View.VISIBLE);
				loading.dismiss();
			};
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				loading.dismissWithFailure("加载失败!");
				
			};
		});
	}
	
	/**
	 * The text arrives in LoginActivity.onActivityResult as the data extra, where it is parsed.
	 */
	@JavascriptInterface
	public void onData(String data){
		Intent intent = new Intent();
		intent.putExtra("data", data);
		setResult(Activity.RESULT_OK,intent);
		finish();
	}
	
	private void initView(){
		webView = (WebView) findViewById(R.id.webView);
		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A cancelled result makes LoginActivity skip parsing.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
	}
	@Override
	public void didSelectedDevice(String address) {

	}

}
