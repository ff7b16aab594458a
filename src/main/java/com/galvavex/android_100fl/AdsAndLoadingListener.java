/*
 * Callback an activity implements to learn that a loading screen has ended.
 */
package com.galvavex.android_100fl;

interface AdsAndLoadingListener {

	public void loadingIsEnd();
	
}
