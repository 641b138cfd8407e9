/*
 * Handles taps on the document list's floating menu items and routes each one to the matching
 * Navigator picker, with the owning fragment as the caller. It first requires a connection and an
 * unlocked travel, showing a message and doing nothing else when either fails.
 */
package com.velbevik.view.fragment.guide.documents;

import android.view.View;

import com.velbevik.Navigator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.FabMenu;
import com.velbevik.view.travel.TravelNavigator;
import com.runawaytrips.guides.alicante.R;

final class DocumentMenuListener implements FabMenu.ActionListener {

    private final DocumentListFragment owner;

    public DocumentMenuListener(DocumentListFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onActionClick(View view) {
        BaseMtripActivity activity = (BaseMtripActivity) owner.getActivity();
        // The connection check comes before the lock check, so offline users see the connection
        // message first.
        if(!activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }

        if(owner.lockedTravel) {
            TravelNavigator.showTravelersOnlyMessage(owner.getActivity());
            return;
        }

        // Title and layout ids of one item share a case; any other id is ignored.
        switch (view.getId()) {
            case R.id.fabFromAlbumTitleTV:
            case R.id.fabFromAlbumLL: {
                Navigator.pickImage(false, owner);
            } break;

            case R.id.fabTakePhotoTitleTV:
            case R.id.fabTakePhotoLL: {
                // Uses request code 84, which the fragment's onActivityResult answers by reading
                // the stored photo Uri.
                Navigator.takePhoto(84, (androidx.lifecycle.LifecycleOwner) owner);
            } break;

            case R.id.fabImportDocTitleTV:
            case R.id.fabImportDocLL: {
                Navigator.pickFile((androidx.lifecycle.LifecycleOwner) owner);
            } break;
        }
    }
}
