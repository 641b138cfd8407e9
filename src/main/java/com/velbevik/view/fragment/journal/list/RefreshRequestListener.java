/*
 * Implemented by a host that reloads its content when the journal list asks for a refresh.
 */
package com.velbevik.view.fragment.journal.list;

public interface RefreshRequestListener {
	void requestRefresh();
}
