package com.velbevik.view.fragment.travel;

/**
 * Callback of a travel dialog.
 */
public interface TravelDialogCallback {

	/**
	 * Gets the summary.
	 *
	 * @return the summary
	 */
	public String getSummary();
	
	/**
	 * Callback method to be invoked when the dialog is cancelled.
	 */
	public void onCancel();
}
