/*
 * Binds the user's Sina Weibo account inside a WebView. onCreate loads the server's bind page, and
 * the WebViewClient checks each navigation for the server's success or failure URL. Success
 * records the bind flag and screen name on the shared Person profile, then its dialog opens
 * ActiveActivity as if coming from registration. Failure's dialog only closes the screen, and any
 * other URL loads in the same view. Back, from the key or the image, goes to ActiveActivity in the
 * registration flow, and otherwise steps back through web history before closing.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ActivityBindSina extends AbstractLBSActivity implements View.OnClickListener{

	private static final MyLogger logger = MyLogger.getLogger("ActivityBindSina");
	private WebView mBindSinaWeb = null;
	private ImageView mBack = null;
	private int mCurrentFrom = -1;
	private ProgressBar mLoadProgress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_bind_sina);
		mLoadProgress = (ProgressBar)findViewById(R.id.progress_load);
		mBack = (ImageView)findViewById(R.id.button_back3);
		mBack.setOnClickListener(this);

		mBindSinaWeb = (WebView)findViewById(R.id.bindsinapage);
		initWebView();
		bindSina();
		
		mCurrentFrom = getIntent().getIntExtra("fromwhere", -1);
		// Same skip image as ActiveActivity uses in the registration flow.
		if(mCurrentFrom == ActiveActivity.FROM_REGIST){
			mBack.setImageResource(R.drawable.selector_tiaoguo);
		}
	}

	private void initWebView(){
		mBindSinaWeb.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				logger.v("override url = "+url);
				if(url != null && url.length()>0){
					DialogInterface.OnClickListener onClickFail = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					};

					DialogInterface.OnClickListener onClickSuccess = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
								ComponentName comp = new ComponentName(ActivityBindSina.this,ActiveActivity.class);
								Intent intent = new Intent();
								intent.setComponent(comp);
								// The success path always passes FROM_REGIST, whatever
								// mCurrentFrom holds.
								intent.putExtra("fromwhere", ActiveActivity.FROM_REGIST);
								startActivity(intent);
								finish();
							finish();
						}
					};

					if(url.contains("w_bindweibosuccess.do")){
						Person p = Person.getPersonInstance();
						p.mProfile.mWeiBoBind = Person.BINDED;
						// The screen name is everything after "screen_name=", URL-decoded as
						// UTF-8; for example "...screen_name=abc%20d" gives "abc d".
						int index = url.indexOf("screen_name=");
						String name = url.substring(index+12);
						try {
							p.mProfile.mWeiBoName = URLDecoder.decode(name, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						logger.v("weibo name = "+p.mProfile.mWeiBoName);
						showMsgDialog(ActivityBindSina.this, R.string.bindweibook, R.string.confirm, onClickSuccess);
					} else if (url.contains("w_bindweibofailed.do")){
						showMsgDialog(ActivityBindSina.this, R.string.bindweibofail, R.string.confirm, onClickFail);
					} else {
						mBindSinaWeb.loadUrl(url);	
					}
					
					mBindSinaWeb.requestFocus();

				}
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load, so a page with a certificate error is not shown.
				handler.cancel() ;
			}

		});

		mBindSinaWeb.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				mLoadProgress.setProgress(newProgress);
				logger.v(" newProgress = "+newProgress);
				// The bar is hidden at 100 and the shown code never makes it visible again for
				// later loads.
				if(newProgress >= 100){
					mLoadProgress.setVisibility(View.GONE);
				}
			}
		});
		WebSettings settings = mBindSinaWeb.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		logger.v("onKeyDown code = "+keyCode);
		boolean ret = true;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			onBackClick();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void onBackClick(){
		// The registration flow returns to ActiveActivity rather than walking the web history.
		if(mCurrentFrom == ActiveActivity.FROM_REGIST){
			ComponentName comp = new ComponentName(this,ActiveActivity.class);
			Intent intent = new Intent();
			intent.putExtra("fromwhere", ActiveActivity.FROM_REGIST);
			intent.setComponent(comp);
			startActivity(intent);
			finish();
		} else {
			if(mBindSinaWeb.canGoBack()){
				mBindSinaWeb.goBack();	
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSubGetResult(int action, byte[] bs) {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.button_back3:
			onBackClick();
			break;
		}
	}


	/**
	 * The server's later navigations from this page pass through shouldOverrideUrlLoading above.
	 */
	private void bindSina(){
		String url = Constants.HOST+"u_bindsinaweibo.do?"+Util.getCommonParam(this)+"&"+mNetWorker.getRequestParam();
		logger.v("bindsina url = "+url);
		mBindSinaWeb.loadUrl(url);
	}
}
