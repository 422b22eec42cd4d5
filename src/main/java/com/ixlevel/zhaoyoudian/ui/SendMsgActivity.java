/*
 * Screen for writing either a vendor comment or a suggestion, chosen by the MSG_TYPE extra. Send
 * checks that the text is not empty and that the network is available, hides the keyboard, and
 * posts through mNetWorker behind a loading dialog. onSubGetResult hides the dialog and sends the
 * reply to the matching handler. Every path that leaves the screen unregisters from mNetWorker.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.Result;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.util.XMLParser;

import java.io.ByteArrayInputStream;

public class SendMsgActivity extends AbstractLBSActivity implements View.OnClickListener {

	private static final MyLogger logger = MyLogger.getLogger("SendMsgActivity");

	/*-------------------------------------------------------------------------------*
	 * ---- fields
	 *-------------------------------------------------------------------------------*/
	public static final int TYPE_LEVELMSG = 0;
	public static final int TYPE_SUGEST = 1;
	public static final String MSG_TYPE = "msgtype";
	public static final String VENDOR_ID = "vendorid";
	EditText mInputComments = null;
	View send = null;
	View cancel = null;
	/*---当前商铺数据*/
	private int mCurrentVendorID = -1;
	private int mCurrentMsgType = -1;
	private TextView mMsgTitle = null;
	private TextView mMsgNote = null;

	/*-------------------------------------------------------------------------------*
	 * ---- override methods
	 *-------------------------------------------------------------------------------*/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.send_comment);
		init();
	}

	private void init() {
		// A missing extra defaults to 0, which is TYPE_LEVELMSG, so callers must set MSG_TYPE
		// explicitly to get the suggestion form.
		mCurrentMsgType = getIntent().getIntExtra(MSG_TYPE, 0);
		mMsgTitle = (TextView)findViewById(R.id.msg_title);
		mMsgNote = (TextView)findViewById(R.id.msg_tishi);
		send = findViewById(R.id.sendcomment);
		send.setOnClickListener(this);
		View cancel = findViewById(R.id.cancelcomment);
		cancel.setOnClickListener(this);
		mInputComments = (EditText) findViewById(R.id.comments_input);
		mInputComments.addTextChangedListener(mWatcher);

		View mBack = findViewById(R.id.comment_back);
		mBack.setOnClickListener(this);
		if(mCurrentMsgType == TYPE_LEVELMSG) {
			mMsgNote.setVisibility(View.GONE);
			mCurrentVendorID = getIntent().getIntExtra(VENDOR_ID, -1);
		}
		else if(mCurrentMsgType == TYPE_SUGEST) {
			mMsgTitle.setText(R.string.menu_sugest);
		}
	}

	@Override
	protected void onSubGetResult(int action, byte[] data) {
		// Runs for every reply, including action codes not listed below.
		showLoadingDialog(false, null);
		switch (action) {
			case Constants.ACTION_TYPE_SEND_COMMENTS:
				logger.v("action = " + action);
				onSendCommentsFinished(data);
				break;
			case Constants.ACTION_TYPE_POST_SUGGEST:
				logger.v("action = " + action);
				onSendSuggestFinished(data);
				break;

		}
	}

	/**
	 * Null data, unparseable XML and a non-OK code all end in the same network error dialog. On
	 * success the caller gets RESULT_OK, the screen finishes, and the listener is removed.
	 */
	private void onSendCommentsFinished(byte[] data) {
		if (data != null) {
			Result r = XMLParser.parseCommonXML(new ByteArrayInputStream(data));
			if (r != null && r.mRC == Constants.RETURN_CODE_OK) {
				setResult(RESULT_OK);
				finish();
				mNetWorker.removeListener(this);
				return;
			}
		}
		showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
	}

	/**
	 * A null or unparseable reply shows the network error. Otherwise returnResultOK judges the
	 * Result; when it returns true, a confirmation dialog appears and its button finishes the
	 * screen.
	 */
	private void onSendSuggestFinished(byte[] data) {
		if (data == null) {
			showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
		} else {
			Result r = XMLParser.parseCommonXML(new ByteArrayInputStream(data));
			if (r == null) {
				showMsgDialog(this, R.string.errormsg_network, R.string.confirm, null);
			} else {
				DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};

				if (returnResultOK(this, r)) {
					showMsgDialog(this, R.string.sendok, R.string.confirm, ok);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.comment_back:
			case R.id.cancelcomment:
				// Cancel and back both report RESULT_CANCELED and unregister before finishing.
				setResult(RESULT_CANCELED);
				mNetWorker.removeListener(this);
				finish();
				break;
			case R.id.sendcomment:
				if(mCurrentMsgType == TYPE_LEVELMSG)
				{
					sendComments();
				}
				else if(mCurrentMsgType == TYPE_SUGEST)
				{
					sendSuggest();
				}
				break;
		}
	}

	/**
	 * Empty text gets a dialog. Otherwise, if checkNetWorkOK passes, the comment is posted with
	 * the vendor id and a fixed 0, both as strings.
	 */
	void sendComments() {
		String comments = mInputComments.getText().toString();
		if (comments == null || comments.length() <= 0) {
			showMsgDialog(this, R.string.commentnotnull, R.string.confirm, null);
		} else {
			if (checkNetWorkOK(null)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mInputComments.getWindowToken(), 0);
				String url = Constants.HOST + "u_fanspostcomment.do?" + Util.getCommonParam(this);

				mNetWorker.sendComments(url, String.valueOf(mCurrentVendorID), String.valueOf(0), comments);
				showLoadingDialog(true, mResources.getString(R.string.commentsending));
			}
		}
	}

	/**
	 * Same flow as sendComments, except the URL also carries mNetWorker.getRequestParam and only
	 * the text is sent.
	 */
	void sendSuggest() {
		String comments = mInputComments.getText().toString();
		if (comments == null || comments.length() <= 0) {
			showMsgDialog(this, R.string.suggestnotnull, R.string.confirm, null);
		} else {
			if (checkNetWorkOK(null)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mInputComments.getWindowToken(), 0);

				String url = Constants.HOST + "u_submitfeedback.do?" + Util.getCommonParam(this) + "&"
				+ mNetWorker.getRequestParam();

				mNetWorker.sendSuggest(url, comments);
				showLoadingDialog(true, mResources.getString(R.string.commentsending));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		logger.v("onKeyDown code = " + keyCode);
		switch (keyCode) {
			// Back unregisters before the default handling, like cancel, but sets no result.
			case KeyEvent.KEYCODE_BACK:
				mNetWorker.removeListener(this);
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Text longer than MAX_COMMENT_LENGTH gets a dialog and is cut to the limit with the cursor at
	 * the end. The setText call re-enters this watcher at exactly the limit, so it stops after one
	 * cut.
	 */
	private TextWatcher mWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			int len = s.length();
			if (len > Constants.MAX_COMMENT_LENGTH) {
				showMsgDialog(SendMsgActivity.this, R.string.reach_length, R.string.confirm, null);
				if (mInputComments != null) {
					mInputComments.setText(s.subSequence(0, Constants.MAX_COMMENT_LENGTH));
					mInputComments.setSelection(Constants.MAX_COMMENT_LENGTH);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};
}
