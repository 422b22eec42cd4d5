/*
 * Feeds the district list of CouponMainActivity with vendors from a ResultVendorList, in which two
 * reserved ids mark non-vendor rows. Rows with id HEZUO_SHANGCHANG get a layout with a link to
 * ActivityZhouBian, and rows with HEZUO_SHANGJIA get a plain image. addDistrictList appends pages
 * and inserts the HEZUO_SHANGJIA row once, and nextPage reports the page number to request next.
 * Ordinary vendor rows show badges, distance, check-in and walk-in state, plus either
 * recommendation and treasure marks or a five-star grade. Tapping a vendor row opens the floor
 * screen for malls; otherwise, after a network check, it asks the TabViewDistrict to show the
 * vendor page and check in.
 */
package com.ixlevel.zhaoyoudian.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.ResultVendorList;
import com.ixlevel.zhaoyoudian.control.Vendor;
import com.ixlevel.zhaoyoudian.ui.ActivityShangChangFloor;
import com.ixlevel.zhaoyoudian.ui.ActivityZhouBian;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.views.TabViewDistrict;

public class DistrictListAdapter extends BaseAdapter {

	private static final MyLogger logger = MyLogger.getLogger("DistrictListAdapter");
	/**
	 * Null until set; getView, addDistrictList and updateCheckinStatus read it without a check,
	 * while nextPage, getCount and getItem guard against null.
	 */
	ResultVendorList mResult = null;
	private LayoutInflater mInflater;
	CouponMainActivity mContext;
	TabViewDistrict mTabViewDistrict;

	public DistrictListAdapter(CouponMainActivity c, ResultVendorList result, TabViewDistrict dis) {
		mContext = c;
		mInflater = LayoutInflater.from(c);
		mResult = result;
		mTabViewDistrict = dis;
	}

	public int nextPage() {
		if (mResult != null) {
			return mResult.mNextPn;
		}
		return -1;
	}

	/**
	 * Linear scan returning the first vendor with the id, or null when none matches or no list is
	 * held.
	 */
	public Vendor findVendorByID(int id) {
		if (mResult != null && mResult.mVendorList != null) {
			for (int i = 0; i < mResult.mVendorList.size(); i++) {
				Vendor v = mResult.mVendorList.get(i);
				if (v.mID == id)
					return v;
			}
		}
		return null;
	}

	/**
	 * Copies only the effective check-in flag onto every entry with the same id and refreshes the
	 * list once per match; other check-in fields keep their values.
	 */
	public void updateCheckinStatus(Vendor v) {
		if (mResult != null) {
			for (int i = 0; i < mResult.mVendorList.size(); i++) {
				if (v.mID == mResult.mVendorList.get(i).mID) {
					Vendor vv = mResult.mVendorList.get(i);
					logger.v("updateCheckinStatus vendorid = " + vv.mID + "  new checkintype = " + vv.mCheckIn.mEffective);
					vv.mCheckIn.mEffective = v.mCheckIn.mEffective;
					this.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Replaces the held result without notifying the list view, so the caller must trigger a
	 * refresh.
	 */
	public void setDistrictList(ResultVendorList result) {
		mResult = result;
	}

	/**
	 * Appends the incoming page's vendors in order and adopts its next page number. The incoming
	 * page must hold at least one vendor because its first entry is inspected. The addedspace flag
	 * lives on the held result, so a new result from setDistrictList can receive the separator
	 * again.
	 */
	public void addDistrictList(ResultVendorList result) {
		// Insert a separator item (id -2) once, before the first page that starts with a mall header (id -1)
		if (!mResult.addedspace && result.mVendorList.get(0).mID == Constants.HEZUO_SHANGCHANG) {
			Vendor v = new Vendor();
			v.mID = Constants.HEZUO_SHANGJIA;
			mResult.mVendorList.add(v);
			mResult.addedspace = true;
		}
		for (int i = 0; i < result.mVendorList.size(); i++) {
			mResult.mVendorList.add(result.mVendorList.get(i));
		}

		mResult.mNextPn = result.mNextPn;
		this.notifyDataSetChanged();
	}

	/**
	 * Empties the held list in place without notifying the list view.
	 */
	public void clear() {
		if (mResult != null) {
			mResult.mVendorList.clear();
		}
	}

	@Override
	public int getCount() {
		if (mResult != null)
			return mResult.mVendorList.size();
		return -1;
	}

	@Override
	public Object getItem(int position) {
		if (mResult != null)
			return mResult.mVendorList.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Vendor vendor = mResult.mVendorList.get(position);
		// Both special rows are built fresh on every call instead of reusing convertView, so they
		// never carry vendor data.
		if (vendor.mID == Constants.HEZUO_SHANGCHANG) {
			LinearLayout l = (LinearLayout) mInflater.inflate(R.layout.list_district_shangchang, null);
			View gozhoubian = l.findViewById(R.id.gozhoubian);
			gozhoubian.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext, ActivityZhouBian.class);
					mContext.startActivity(i);
				}
			});
			return l;
		} else if (vendor.mID == Constants.HEZUO_SHANGJIA) {
			ImageView tv = new ImageView(mContext);
			tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			tv.setPadding(4, 0, 0, 0);
			tv.setImageResource(R.drawable.shangjia);
			tv.setClickable(false);
			return tv;
		} else {
			// A recycled special row (ImageView separator or LinearLayout header) cannot host
			// vendor fields, so a new item layout is inflated instead.
			if (convertView == null || convertView instanceof ImageView || convertView instanceof LinearLayout) {
				convertView = mInflater.inflate(R.layout.list_district_item, null);
			}
			ImageView scan = (ImageView) convertView.findViewById(R.id.district_treasure);
			ImageView tuijian = (ImageView) convertView.findViewById(R.id.district_tuijian);
			ImageView coupon = (ImageView) convertView.findViewById(R.id.district_coupon);
			ImageView card = (ImageView) convertView.findViewById(R.id.district_card);
			ImageView promotion = (ImageView) convertView.findViewById(R.id.district_promotion);
			if (vendor.mCoupon != null) {
				coupon.setVisibility(View.VISIBLE);
			} else {
				coupon.setVisibility(View.INVISIBLE);
			}
			if (vendor.mCard != null) {
				card.setVisibility(View.VISIBLE);
			} else {
				card.setVisibility(View.INVISIBLE);
			}

			TextView districdiscount = (TextView) convertView.findViewById(R.id.district_discount);
			if (vendor.mDiscount != null) {
				districdiscount.setText(vendor.mDiscount);
			} else {
				districdiscount.setText(null);
			}

			TextView districtcategory = (TextView) convertView.findViewById(R.id.district_category);
			if (vendor.mCategory != null) {
				districtcategory.setText(vendor.mCategory);
			} else {
				districtcategory.setText(null);
			}
			if (vendor.mPromotion != null) {
				promotion.setVisibility(View.VISIBLE);
			} else {
				promotion.setVisibility(View.INVISIBLE);
			}
			final Vendor vT = vendor;
			ImageView checkprop = (ImageView) convertView.findViewById(R.id.checkinimage);
			TextView checkbuck = (TextView) convertView.findViewById(R.id.checkintext);
			// Check-in icon priority: mEffective 0 shows the checked-in icon regardless of type.
			// Otherwise the prop type shows the prop icon, the bucks type shows the bucks amount
			// as text, and any other type shows the star icon.
			if (vT.mCheckIn.mEffective == 0) {
				checkprop.setVisibility(View.VISIBLE);
				checkbuck.setVisibility(View.GONE);
				checkprop.setImageResource(R.drawable.checkined);
			} else if (vT.mCheckIn.mType == Constants.CHECKIN_TYPE_PROP) {
				checkprop.setVisibility(View.VISIBLE);
				checkbuck.setVisibility(View.GONE);
				checkprop.setImageResource(R.drawable.prop);
			} else if (vT.mCheckIn.mType == Constants.CHECKIN_TYPE_BUCKS) {
				checkprop.setVisibility(View.GONE);
				checkbuck.setVisibility(View.VISIBLE);
				checkbuck.setText(String.valueOf(vT.mCheckIn.mBucks));
			} else {
				checkprop.setImageResource(R.drawable.star);
				checkprop.setVisibility(View.VISIBLE);
				checkbuck.setVisibility(View.GONE);
			}

			ImageView walkin = (ImageView) convertView.findViewById(R.id.walkin);
			TextView walkinbucks = (TextView) convertView.findViewById(R.id.walkinbucks);
			// The bucks amount is always written, but only walk-in type 1 makes it visible,
			// together with the highlighted icon.
			walkinbucks.setText(String.valueOf(vendor.mWalkIn.mBucks));
			if (vT.mWalkIn.mType == 1) {
				walkin.setBackgroundResource(R.drawable.walkin_h);
				walkinbucks.setVisibility(View.VISIBLE);
				walkinbucks.setTextColor(0xFFFF6600);
			} else {
				walkin.setBackgroundResource(R.drawable.walkin);
				walkinbucks.setVisibility(View.GONE);
			}

			TextView districtname = (TextView) convertView.findViewById(R.id.district_name);
			districtname.setText(vendor.mName);

			TextView districtposition = (TextView) convertView.findViewById(R.id.district_position);
			// A null distance clears the field so a recycled row does not keep another vendor's
			// distance.
			String dis = Util.getDistance(vendor.mPosition);
			if (dis != null) {
				districtposition.setText(dis);
			} else {
				districtposition.setText(null);
			}

			View district = convertView.findViewById(R.id.district_info);
			// A new listener captures this row's vendor on each bind, so recycled rows act on
			// their current vendor. Vendors with mShoppingmall set open ActivityShangChangFloor
			// with their id and name and skip the network check; others return early when
			// checkNetWorkOK fails.
			View.OnClickListener l = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					logger.v("enter vendor id " + vT.mID);
					if (vT.mShoppingmall != null) {
						Intent i = new Intent(mContext, ActivityShangChangFloor.class);
						i.putExtra("vendor_id", vT.mID);
						i.putExtra("name", vT.mName);
						mContext.startActivity(i);
						return;
					} else {
						if (!mContext.checkNetWorkOK(null))
							return;
						mTabViewDistrict.showVendorPage(vT);
						mTabViewDistrict.checkinOneDistrict(vT);
					}
				}
			};

			// The check-in area and the info block share one listener, so both lead to the same
			// action.
			View checkinarea = convertView.findViewById(R.id.checkinarea);
			checkinarea.setOnClickListener(l);
			district.setOnClickListener(l);

			// The five star views are gathered so either branch below can hide or set them in one
			// loop.
			ImageView[] pers = new ImageView[5];
			pers[0] = (ImageView) convertView.findViewById(R.id.per1);
			pers[1] = (ImageView) convertView.findViewById(R.id.per2);
			pers[2] = (ImageView) convertView.findViewById(R.id.per3);
			pers[3] = (ImageView) convertView.findViewById(R.id.per4);
			pers[4] = (ImageView) convertView.findViewById(R.id.per5);
			// Recommendation or treasure marks replace the star rating entirely; each mark shows
			// only if its field is set.
			if (vendor.mRecommendation != null || vendor.mTreasure != null) {
				for (int i = 0; i < 5; i++) {
					pers[i].setVisibility(View.GONE);
				}
				if (vendor.mRecommendation != null)
					tuijian.setVisibility(View.VISIBLE);
				else
					tuijian.setVisibility(View.GONE);

				if (vendor.mTreasure != null)
					scan.setVisibility(View.VISIBLE);
				else
					scan.setVisibility(View.GONE);
			} else {
				tuijian.setVisibility(View.GONE);
				scan.setVisibility(View.GONE);
				// Grade shown as five stars: full, half, or empty
				int grade = (int) (vT.mGrade * 10);
				// Example: mGrade 3.5 gives 35, so three full stars, a half star at index 3 and
				// one empty star. 3.0 gives 30 with no half star, while any nonzero tenth, e.g.
				// 3.1, also yields a half star. The cast truncates toward zero.
				int posfull = grade / 10;
				int remainder = grade % 10;
				for (int i = 0; i < 5; i++) {
					if (i < posfull) {
						pers[i].setBackgroundResource(R.drawable.per1);
						pers[i].setVisibility(View.VISIBLE);
					} else if (i == posfull && remainder != 0) {
						pers[i].setBackgroundResource(R.drawable.permidle);
						pers[i].setVisibility(View.VISIBLE);
					} else {
						pers[i].setBackgroundResource(R.drawable.per0);
						pers[i].setVisibility(View.VISIBLE);
					}
				}
			}
			return convertView;
		}
	}
}
