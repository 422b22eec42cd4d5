package com.ixlevel.zhaoyoudian.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.ResultMsgList;
import com.ixlevel.zhaoyoudian.util.DBOperator;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.views.HuduListView;

import java.util.ArrayList;

public class MsgBoxActivity extends AbstractLBSActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		View.OnCreateContextMenuListener {
	private final static MyLogger logger = MyLogger.getLogger("MsgBoxActivity");

	public static final int MENU_DELETE_ONE_MSG = 0;
	public static final int MENU_DELETE_CANCEL = 1;
	HuduListView mMsgList = null;
	MsgListAdapter mMsgAdapter = null;
	int accountx;
	int namex;
	int desx;
	int msgidx;
	int readx;
	Cursor mMsgCursor = null;

	@Override
	protected void onSubGetResult(int actionid, byte[] data) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.msgbox_activity);

		init();
	}

	private void init() {
		mMsgList = (HuduListView) findViewById(R.id.msglist);
		mMsgList.setOnItemClickListener(this);
		mMsgList.setOnCreateContextMenuListener(this);
		mMsgList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		ArrayList<MsgHolder> ms = null;

		mMsgCursor = DBOperator.getMsgCursor(this);
		// On a null cursor no adapter is set, so the list stays empty and mMsgAdapter stays null.
		if (mMsgCursor != null) {
			accountx = mMsgCursor.getColumnIndexOrThrow("account");
			namex = mMsgCursor.getColumnIndexOrThrow("name");
			desx = mMsgCursor.getColumnIndexOrThrow("description");
			msgidx = mMsgCursor.getColumnIndexOrThrow("msgid");
			readx = mMsgCursor.getColumnIndexOrThrow("readed");
			ms = new ArrayList<MsgHolder>();
			mMsgCursor.moveToFirst();
			logger.v("getMsgDB counts = " + mMsgCursor.getCount());
			// Rows are copied into holders with the cursor walked by count, so the cursor can be
			// closed right after. The adapter never reads it.
			for (int i = 0; i < mMsgCursor.getCount(); i++) {
				MsgHolder m = new MsgHolder();
				m.mMsg.mAccount = mMsgCursor.getString(accountx);
				m.mMsg.mId = mMsgCursor.getInt(msgidx);
				m.mMsg.mName = mMsgCursor.getString(namex);
				m.mMsg.mDescription = mMsgCursor.getString(desx);
				m.mMsg.mReaded = mMsgCursor.getInt(readx);
				ms.add(m);
				mMsgCursor.moveToNext();
			}
			mMsgCursor.close();

			mMsgAdapter = new MsgListAdapter(this, R.layout.list_msg_item, ms);
			mMsgList.setAdapter(mMsgAdapter);
		}

		findViewById(R.id.msg_back).setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MsgHolder m = (MsgHolder) mMsgAdapter.getItem(position);
		if (mMsgAdapter.mCurrentMode == MsgListAdapter.MODE_VIEW) {
			// Opening a row marks it read, stores that, and, if it was unread, lowers the stored
			// unread count, floored at 0.
			if (m.mIsOpen == false) {
				m.mIsOpen = true;
				boolean unread = m.mMsg.mReaded == ResultMsgList.Msg.UNREAD;
				m.mMsg.mReaded = ResultMsgList.Msg.READ;
				DBOperator.updateMsg(this, m.mMsg);
				int c = Util.loadInt(MsgBoxActivity.this, Util.getUnreadMsgKey());
				if (unread) c--;
				if (c < 0) {
					c = 0;
				}
				Util.saveInt(MsgBoxActivity.this, Util.getUnreadMsgKey(), c);
			} else {
				m.mIsOpen = false;
			}
		} else if (mMsgAdapter.mCurrentMode == MsgListAdapter.MODE_DELETE) {
			// In delete mode a click only flips the check mark, and getView draws it on redraw.
			m.mIsCheck = !m.mIsCheck;
		}
		mMsgAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.msg_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_DELETE_ONE_MSG, 0, R.string.delete);
		menu.add(0, MENU_DELETE_CANCEL, 0, R.string.cancel);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case MENU_DELETE_ONE_MSG:
			logger.v("click delete msg ");
			AdapterView.AdapterContextMenuInfo ac = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			deleteMsg(ac.position);
			mMsgAdapter.notifyDataSetChanged();

			break;

		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Pairs a message with its per-row display state, open or collapsed and checked or not.
	 */
	public class MsgHolder {
		public ResultMsgList.Msg mMsg = new ResultMsgList.Msg();
		public boolean mIsOpen = false;
		public boolean mIsCheck = false;
	}

	public class MsgListAdapter extends BaseAdapter {
		public static final int MODE_VIEW = 0;
		public static final int MODE_DELETE = 1;

		public ArrayList<MsgHolder> mMsgList = new ArrayList<MsgHolder>();
		private Context mContext = null;
		/**
		 * Decides whether getView shows the read icon or the checkbox.
		 */
		public int mCurrentMode = MODE_VIEW;
		int mLayout;

		public MsgListAdapter(Context context, int layout, ArrayList<MsgHolder> ms) {
			mMsgList = ms;
			mLayout = layout;
			mContext = context;
		}

		public void setMsgMode(int m) {
			mCurrentMode = m;
			notifyDataSetChanged();
		}

		public void resetCheckStatus() {
			if (mMsgList == null) {
				return;
			}

			for (int i = 0; i < mMsgList.size(); i++) {
				mMsgList.get(i).mIsCheck = false;
			}
		}

		@Override
		public int getCount() {
			return mMsgList != null ? mMsgList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mMsgList != null ? mMsgList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift after every removal.
			return position;
		}

		/**
		 * The row leaves the in-memory list before the database. The unread counter drops only
		 * when the removed message was unread. ArrayList.remove throws on a position outside the
		 * list.
		 */
		public void deleteMsg(int position) {
			if (mMsgList == null) {
				return;
			}

			ResultMsgList.Msg m = mMsgList.remove(position).mMsg;
			if (m != null) {
				DBOperator.deleteMsg(mContext, m);
				if (m.mReaded == ResultMsgList.Msg.UNREAD) {
					int c = Util.loadInt(mContext, Util.getUnreadMsgKey());
					c--;
					Util.saveInt(mContext, Util.getUnreadMsgKey(), c);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_msg_item, null);
			}

			CheckBox cb = (CheckBox) convertView.findViewById(R.id.checked);
			ImageView unread = (ImageView) convertView.findViewById(R.id.unread);

			MsgHolder m = mMsgList.get(position);

			if (mCurrentMode == MODE_VIEW) {
				cb.setVisibility(View.GONE);
				unread.setVisibility(View.VISIBLE);

				if (m.mMsg.mReaded == ResultMsgList.Msg.UNREAD) {
					unread.setImageResource(R.drawable.unread);
				} else {
					unread.setImageResource(R.drawable.readed);
				}
			} else if (mCurrentMode == MODE_DELETE) {
				cb.setVisibility(View.VISIBLE);
				unread.setVisibility(View.GONE);

				// Both states are set because a reused row view keeps the last check state it
				// showed.
				if (m.mIsCheck) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
			}

			TextView msg = (TextView) convertView.findViewById(R.id.msg);
			msg.setText(m.mMsg.mDescription);

			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(m.mMsg.mName);

			ImageView checkNoti = (ImageView) convertView.findViewById(R.id.checknoti);
			// An open row shows the full title and the description. A closed row shows one
			// ellipsized title line.
			if (m.mIsOpen) {
				title.setSingleLine(false);
				checkNoti.setImageResource(R.drawable.up);

				msg.setVisibility(View.VISIBLE);
				title.setEllipsize(null);
			} else {
				title.setSingleLine(true);
				checkNoti.setImageResource(R.drawable.down);

				msg.setVisibility(View.GONE);
				title.setEllipsize(TextUtils.TruncateAt.END);
			}

			// The view is tagged with its holder so the row can be found from the view.
			convertView.setTag(m);

			return convertView;
		}
	}

	private void deleteMsg(int pos) {
		logger.v("deleteMsg pos = " + pos);
		if (mMsgAdapter != null) {
			mMsgAdapter.deleteMsg(pos);
		}
	}

	/**
	 * Removes every checked row, then clears the marks and returns to view mode.
	 */
	private void deleteMsg() {
		logger.v("deleteMsg ==== ");

		if (mMsgAdapter != null) {
			// getCount() is read again on each pass because every delete shrinks the list. For
			// example, with rows 1 and 2 checked, row 1 is deleted, row 2 slides into index 1, i
			// steps back to 0 and then up to 1, and that row is deleted too.
			for (int i = 0; i < mMsgAdapter.getCount(); i++) {
				MsgHolder mh = (MsgHolder) mMsgAdapter.getItem(i);
				if (mh.mIsCheck) {
					logger.v("delete msg id = " + i);
					mMsgAdapter.deleteMsg(i);
					// the next item has moved into this position
					i--;
				}
			}

			// Marks are cleared before leaving delete mode, so rows kept this time start unchecked
			// next time.
			mMsgAdapter.resetCheckStatus();
			mMsgAdapter.setMsgMode(MsgListAdapter.MODE_VIEW);
			mMsgAdapter.notifyDataSetChanged();
		}
	}

}
