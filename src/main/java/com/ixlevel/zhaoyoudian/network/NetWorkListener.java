package com.ixlevel.zhaoyoudian.network;

/**
 * handle the download file message
 *
 */
public interface NetWorkListener {

	/**
	 * Called with the result of a download.
	 * @param errno the result code of the download.
	 * @param result the downloaded data.
	 */
	public boolean onGetResult(int errno, byte[] result);
}
