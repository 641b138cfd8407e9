package com.velbevik.view.fragment.sync.listener;

/**
 * Screens that show synced data and rebuild it when a sync has progressed.
 */
public interface ProgressListener
{
    void refresh();
}
