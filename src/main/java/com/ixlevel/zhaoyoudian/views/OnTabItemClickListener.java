/*
 * Callback that receives the index of a tapped or selected tab.
 */
package com.ixlevel.zhaoyoudian.views;

public interface OnTabItemClickListener {
	public void onTabItemClick(int index);
}
