package com.calvetro.mpp;

/**
 * Listener through which navigators report tab and group selection to their host.
 */
public interface GroupChanged
{
	/**
	 * A navigator tab was selected.
	 *
	 * @param bookmarkId - id of the selected bookmark
	 */
	public void onTabChanged(String bookmarkId);

	/**
	 * A group was selected within the navigator.
	 *
	 * @param bookmarkId - id of the selected bookmark
	 */
	public void onGroupChanged(String bookmarkId);
}
