/*
 * Three add-flow notifications that AddAccommodationDialog relays to its parent fragment or
 * activity.
 */
package com.velbevik.view.fragment.accommodation;

public interface AddDialogCallbacks
{
    void onItemAdded();

    void onAddCompleted();

    void onAddFailed(int errorCode);
}
