package com.ixlevel.zhaoyoudian.network;

/**
 * handle the download file message
 *
 */
public interface NetWorkListener {

	/**
	 * Called with the result of a download.
	 * @param action the Constants.ACTION_TYPE_ number of the request.
	 * @param result the downloaded data.
	 */
	public boolean onGetResult(int action, byte[] result);
}
