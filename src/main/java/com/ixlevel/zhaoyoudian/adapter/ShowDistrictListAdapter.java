/*
 * Backs a simpler vendor list over a ResultVendorList, filling R.layout.list_district_item rows
 * with check-in state, walk-in bucks, name, position and a five-icon grade. The adapter keeps a
 * reference to the result rather than a copy: addDistrictList, updateCheckinStatus and clear
 * change mResult.mVendorList in place, and addDistrictList also takes the next page number. The
 * checked-in and prop bitmaps are decoded once in the constructor and set on every row that needs
 * them.
 */
package com.ixlevel.zhaoyoudian.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.ResultVendorList;
import com.ixlevel.zhaoyoudian.control.Vendor;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;

public class ShowDistrictListAdapter extends BaseAdapter {
	private static final MyLogger logger = MyLogger.getLogger("DistrictListAdapter");
	ResultVendorList mResult = null;
	Context mContext = null;
	private LayoutInflater mInflater = null;
	Bitmap mAlreadyCheckin = null;
	Bitmap mCheckinProp = null;

	public ShowDistrictListAdapter(Context c, ResultVendorList result) {
		mContext = c;
		mInflater = LayoutInflater.from(c);
		mResult = result;
		// Decoding here rather than per row means all rows share these two Bitmap objects.
		mAlreadyCheckin = BitmapFactory.decodeResource(c.getResources(), R.drawable.checkined);
		mCheckinProp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.prop);

	}

	/**
	 * Returns -1 when no result has been set.
	 */
	public int nextPage() {
		return (mResult != null) ? mResult.mNextPn : -1;
	}

	/**
	 * Falls back to the first vendor in the list when no mID matches, so a non-null result is
	 * returned whenever the list is non-empty; with no result or an empty list it returns null.
	 */
	public Vendor findVendorByID(int id) {
		if (mResult != null && mResult.mVendorList != null) {
			for (int i = 0; i < mResult.mVendorList.size(); ++i) {
				Vendor v = mResult.mVendorList.get(i);
				if (v.mID == id) {
					return v;
				}
			}
		}

		return (mResult != null && mResult.mVendorList != null && mResult.mVendorList.size() > 0)
				? mResult.mVendorList.get(0) : null;
	}

	/**
	 * Copies only mCheckIn.mEffective from v onto each stored vendor with the same mID, refreshing
	 * the list once per match. mVendorList must be non-null whenever mResult is set.
	 */
	public void updateCheckinStatus(Vendor v) {
		if (mResult != null) {
			for (int i = 0; i < mResult.mVendorList.size(); ++i) {
				if (v.mID == mResult.mVendorList.get(i).mID) {
					Vendor vv = mResult.mVendorList.get(i);
					logger.v("updateCheckinStatus vendorid = " + vv.mID + "  new checkintype = " + vv.mCheckIn.mEffective);
					vv.mCheckIn.mEffective = v.mCheckIn.mEffective;
					notifyDataSetChanged();
				}
			}
		}

	}

	public void setDistrictList(ResultVendorList result) {
		mResult = result;
	}

	/**
	 * Appends all of result's vendors with no placeholder row and takes its mNextPn; mResult must
	 * already be set.
	 */
	public void addDistrictList(ResultVendorList result) {
		for (int i = 0; i < result.mVendorList.size(); ++i) {
			mResult.mVendorList.add(result.mVendorList.get(i));
		}
		mResult.mNextPn = result.mNextPn;
		notifyDataSetChanged();
	}

	/**
	 * Empties the shared list in place, leaving mResult and its mNextPn as they are.
	 */
	public void clear() {
		if (mResult != null) {
			mResult.mVendorList.clear();
		}
	}

	@Override
	public int getCount() {
		return (mResult != null) ? mResult.mVendorList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (mResult != null) ? mResult.mVendorList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The row position is used as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Any recycled view is reused as it is, so each view below must be set again for every
		// vendor.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_district_item, null);
		}

		Vendor vendor = mResult.mVendorList.get(position);
		ImageView checkprop = (ImageView) convertView.findViewById(R.id.checkinimage);
		TextView checkbuck = (TextView) convertView.findViewById(R.id.checkintext);

		// When mEffective is 0, the checked-in bitmap is shown whatever the type. The prop and
		// bucks types follow, and any other type shows an empty image.
		if (vendor.mCheckIn.mEffective == 0) {
			checkprop.setVisibility(View.VISIBLE);
			checkbuck.setVisibility(View.GONE);
			checkprop.setImageBitmap(mAlreadyCheckin);

		} else if (vendor.mCheckIn.mType == Constants.CHECKIN_TYPE_PROP) {
			checkprop.setVisibility(View.VISIBLE);
			checkbuck.setVisibility(View.GONE);
			checkprop.setImageBitmap(mCheckinProp);
		} else if (vendor.mCheckIn.mType == Constants.CHECKIN_TYPE_BUCKS) {
			checkprop.setVisibility(View.GONE);
			checkbuck.setVisibility(View.VISIBLE);
			checkbuck.setText(String.valueOf(vendor.mCheckIn.mBucks));

		} else {
			// Clearing the bitmap keeps a recycled row from showing the previous vendor's image.
			checkprop.setImageBitmap(null);
			checkprop.setVisibility(View.VISIBLE);
			checkbuck.setVisibility(View.GONE);
		}

		ImageView walkin = (ImageView) convertView.findViewById(R.id.walkin);
		TextView walkinbucks = (TextView) convertView.findViewById(R.id.walkinbucks);
		// The bucks text is always set, but it is shown, in orange, only when mWalkIn.mType is 1.
		walkinbucks.setText(String.valueOf(vendor.mWalkIn.mBucks));
		if (vendor.mWalkIn.mType == 1) {
			walkin.setBackgroundResource(R.drawable.walkin_h);
			walkinbucks.setVisibility(View.VISIBLE);
			walkinbucks.setTextColor(Color.rgb(255, 102, 0));

		} else {
			walkin.setBackgroundResource(R.drawable.walkin);
			walkinbucks.setVisibility(View.GONE);
		}

		TextView districtname = (TextView) convertView.findViewById(R.id.district_name);
		districtname.setText(vendor.mName);

		TextView districtposition = (TextView) convertView.findViewById(R.id.district_position);
		// mPosition is shown directly after a fixed prefix, with no distance formatting.
		districtposition.setText("约" + vendor.mPosition);
		logger.v("position = " + position + "  name = " + vendor.mName);
		ImageView pers[] = new ImageView[5];
		pers[0] = (ImageView) convertView.findViewById(R.id.per1);
		pers[1] = (ImageView) convertView.findViewById(R.id.per2);
		pers[2] = (ImageView) convertView.findViewById(R.id.per3);
		pers[3] = (ImageView) convertView.findViewById(R.id.per4);
		pers[4] = (ImageView) convertView.findViewById(R.id.per5);
		// The grade is scaled by ten and split into whole and tenths: 3.7 gives 37, so icons 0 to
		// 2 are full, icon 3 is half and icon 4 is empty. Only backgrounds are set here; the
		// icons' visibility stays as the layout or a recycled row left it.
		int grade = (int) (vendor.mGrade * 10.0f);
		int posfull = grade / 10;
		int remainder = grade % 10;
		for (int i = 0; i < 5; ++i) {
			if (i < posfull) {
				pers[i].setBackgroundResource(R.drawable.per1);
			} else if (i == posfull && remainder != 0) {
				pers[i].setBackgroundResource(R.drawable.permidle);
			} else {
				pers[i].setBackgroundResource(R.drawable.per0);
			}
		}
		return convertView;
	}

}
