/*
 * Contract for a host that lets fragments set a sub-tab fragment and back button, replace
 * fragments by tag, and store the last tab fragment.
 */
package com.ralnovio;

import android.support.v4.app.Fragment;

public interface SubTabFragmentHandler {
	public void setSubTabFragment(Fragment subTabFragment);
	public void setBackButton();
	public void replaceFragment(final Fragment newFragment, String newFragmentTag, String curFragmentTag);
	void setLastTabFragment(Fragment fragment);
	Fragment getLastTabFragment();
}
