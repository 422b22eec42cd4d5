/*
 * Shows a page of category buttons and a search page inside one ViewAnimator, and opens
 * ActivityShowVendorList with list type LIST_TYPE_SHANGJIA plus either a category or search
 * parameters. Each category button maps to one ZHOUBIAN_TYPE value, while the shopping button
 * opens a context menu whose two items pick the shopping subtype. The search button inflates the
 * search page as child 1. A search starts only after a distance entry has been picked from the
 * dropdown, which sets mSearchRadius, and the radio group sets mCurrentSearchType. The back button
 * and the back key both go through onBackClick, which removes the search page or finishes.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.util.MyLogger;

public class ActivityZhouBian extends AbstractLBSActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,RadioGroup.OnCheckedChangeListener {

	private static final MyLogger logger = MyLogger.getLogger("ActivityZhouBian");
	
	/**
	 * Category values sent in the CATEGORY extra; the two GOUWU values are reached only through
	 * the context menu.
	 */
	public static final int ZHOUBIAN_TYPE_MEISHI = 0;
	public static final int ZHOUBIAN_TYPE_XIUXIAN = 1;
	public static final int ZHOUBIAN_TYPE_GOUWU_SHANGCHANG = 2;
	public static final int ZHOUBIAN_TYPE_GOUWU_SHANGJIA = 3;
	public static final int ZHOUBIAN_TYPE_LIREN = 4;
	public static final int ZHOUBIAN_TYPE_HUNQING = 5;
	public static final int ZHOUBIAN_TYPE_YUNDONG = 6;
	public static final int ZHOUBIAN_TYPE_JIUDIAN = 7;
	public static final int ZHOUBIAN_TYPE_SHENGHUOFUWU = 8;
	public static final String CATEGORY = "category";

	private ViewAnimator mZhouBianFliper = null;

	/**
	 * Item ids of the shopping context menu, turned into the two GOUWU types in
	 * onContextItemSelected.
	 */
	private static final int MENU_SHANGCHANG = 0;
	private static final int MENU_SHANGJIA = 1;

	private AutoCompleteTextView mDisTanceInput = null;
	private EditText mKeyWordInput = null;
	/**
	 * onItemClick maps the picked entry DISTANCE[0] to 5000 and DISTANCE[1] to 0.
	 */
	private static final String[] DISTANCE = { "小于5公里", "不限" };
	/**
	 * -1 until a dropdown entry is picked, which blocks the search; after a pick it is 5000 or 0.
	 */
	private int mSearchRadius = -1;
	private TextView mTitle = null;
	RadioGroup mSearchRadio=null;
	/**
	 * 1 for the radiotypename choice and 2 for radiotypedizhi; sent as the keytype extra.
	 */
	private int mCurrentSearchType=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhoubian);
		mZhouBianFliper = (ViewAnimator) findViewById(R.id.zhoubianFlipper);
		mTitle = (TextView) findViewById(R.id.zhoubiantitle);
		findViewById(R.id.back_zhoubian).setOnClickListener(this);
		findViewById(R.id.zhoubianmeishi).setOnClickListener(this);
		findViewById(R.id.zhoubianxiuxian).setOnClickListener(this);
		View vgouwu = findViewById(R.id.zhoubiangouwu);
		vgouwu.setOnClickListener(this);
		// The menu is built here and opened on a click through openContextMenu in onClick.
		vgouwu.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(0, MENU_SHANGCHANG, 0, R.string.shangchang);
				menu.add(0, MENU_SHANGJIA, 0, R.string.shangjia);
			}
		});
		findViewById(R.id.zhoubianliren).setOnClickListener(this);
		findViewById(R.id.zhoubianhunqing).setOnClickListener(this);
		findViewById(R.id.zhoubianyundong).setOnClickListener(this);
		findViewById(R.id.zhoubianjiudian).setOnClickListener(this);
		findViewById(R.id.zhoubianshenghuo).setOnClickListener(this);
		findViewById(R.id.zhoubiansearch).setOnClickListener(this);
	}

	@Override
	protected void onSubGetResult(int action, byte[] bs) {
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The first switch only picks a category and starts the list; the second handles every
		// other button, and a category id matches none of its cases.
		int type=-1;
		switch (id) {
		case R.id.zhoubianmeishi:
			type=ZHOUBIAN_TYPE_MEISHI;
			break;
		case R.id.zhoubianxiuxian:
			type=ZHOUBIAN_TYPE_XIUXIAN;
			break;
		case R.id.zhoubianliren:
			type=ZHOUBIAN_TYPE_LIREN;
			break;
		case R.id.zhoubianhunqing:
			type=ZHOUBIAN_TYPE_HUNQING;
			break;
		case R.id.zhoubianyundong:
			type=ZHOUBIAN_TYPE_YUNDONG;
			break;
		case R.id.zhoubianjiudian:
			type=ZHOUBIAN_TYPE_JIUDIAN;
			break;
		case R.id.zhoubianshenghuo:
			type=ZHOUBIAN_TYPE_SHENGHUOFUWU;
			break;
		default:
			break;
		}
		if (type !=-1){
			Intent i = new Intent(this, ActivityShowVendorList.class);
			i.putExtra("listtype", ActivityShowVendorList.LIST_TYPE_SHANGJIA);
			i.putExtra(CATEGORY, type);
			startActivity(i);
		}
		switch (id) {
		case R.id.back_zhoubian:
			onBackClick();
			break;
		// Clicking the distance field clears it without filtering and opens the dropdown, so the
		// radius is set only by picking an entry.
		case R.id.searchjuliInput:
			mDisTanceInput.setText(null, false);
			mDisTanceInput.showDropDown();
			break;
		case R.id.button_sousuo:
			// The field starts out showing DISTANCE[0], but that text alone leaves the radius at
			// -1, so this dialog appears until an entry is actually picked.
			if (mSearchRadius == -1) {
				showMsgDialog(this, R.string.zhidingfanwei, R.string.confirm,
						null);
			} else {
				String keyword = mKeyWordInput.getText().toString();
				Intent i = new Intent(ActivityZhouBian.this,
						ActivityShowVendorList.class);
				i.putExtra("listtype", ActivityShowVendorList.LIST_TYPE_SHANGJIA);
				i.putExtra("keyword", keyword);
				i.putExtra("radius", mSearchRadius);
				i.putExtra("keytype", mCurrentSearchType);
				startActivity(i);
			}
			break;
		case R.id.zhoubiangouwu:
			openContextMenu(view);
			break;
		case R.id.zhoubiansearch:
			// The search page becomes child 1. onBackClick removes it again, so each opening
			// inflates a fresh one, and its views are looked up after addView. The distance and
			// type start unpicked and by name, as the fresh page shows them.
			mSearchRadius = -1;
			mCurrentSearchType = 1;
			View v=mInflater.inflate(R.layout.activity_zhoubian_search, null);
			mZhouBianFliper.addView(v);
			mZhouBianFliper.setDisplayedChild(1);
			mSearchRadio=(RadioGroup) v.findViewById(R.id.radiotype);
			mSearchRadio.setOnCheckedChangeListener(this);
			mDisTanceInput = (AutoCompleteTextView) findViewById(R.id.searchjuliInput);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, DISTANCE);
			mDisTanceInput.setAdapter(adapter);
			mDisTanceInput.setThreshold(1);
			mDisTanceInput.setOnItemClickListener(this);
			mDisTanceInput.setOnClickListener(this);
			mDisTanceInput.setText(DISTANCE[0], false);
			mKeyWordInput = (EditText) findViewById(R.id.searchkeywordinput);
			findViewById(R.id.button_sousuo).setOnClickListener(this);
			mTitle.setText(R.string.sousuo);
			break;
		default:
			break;
		}
	}

	/**
	 * Only child 1 is ever added, so on the search page this removes it and returns to the
	 * category page; on the category page it finishes the activity.
	 */
	private void onBackClick() {
		int index = mZhouBianFliper
				.getDisplayedChild();
		if (index == 0) {
			this.finish();
		} else {
			mZhouBianFliper.removeViewAt(index);
			mZhouBianFliper.setDisplayedChild(index - 1);
			mTitle.setText(R.string.zhoubian);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		logger.v("onKeyDown code = " + keyCode);
		boolean ret = false;
		switch (keyCode) {
		// The back key is always consumed here, so it closes the search page before it can leave
		// the activity.
		case KeyEvent.KEYCODE_BACK:
			onBackClick();
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Maps the picked menu item to a shopping subtype and opens the vendor list for it.
		int id = item.getItemId();
		int type = -1;
		switch (id) {
		case MENU_SHANGCHANG:
			type = ZHOUBIAN_TYPE_GOUWU_SHANGCHANG;
			break;
		case MENU_SHANGJIA:
			type = ZHOUBIAN_TYPE_GOUWU_SHANGJIA;
			break;
		default:
			break;
		}
		Intent i = new Intent(this, ActivityShowVendorList.class);
		i.putExtra(CATEGORY, type);
		i.putExtra("listtype", ActivityShowVendorList.LIST_TYPE_SHANGJIA);
		startActivity(i);
		return super.onContextItemSelected(item);
	}

	// Maps the chosen distance entry to a search radius; 0 means unlimited
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The entry is read from the list shown, which typing in the field filters.
		Object entry = parent.getItemAtPosition(position);
		// Matching on the entry rather than the position matters once the list is filtered; e.g.
		// if only DISTANCE[1] is left, it sits at position 0 and still sets a radius of 0.
		if (DISTANCE[0].equals(entry)) {
			mSearchRadius = 5000;
		} else if (DISTANCE[1].equals(entry)) {
			mSearchRadius = 0;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other id leaves the previous search type in place.
		switch (checkedId) {
		case R.id.radiotypename:
			mCurrentSearchType=1;
			break;
		case R.id.radiotypedizhi:
			mCurrentSearchType=2;
			break;
		default:
			break;
		}
	}
}
