package com.velbevik.view.fragment.journal.list.adapter;

/**
 * What the journal list's rows ask of their host: the edit mode, the account the pictures belong
 * to, and the actions a row can start (open an entry, album or video, remove, export, sync).
 */
public interface RowListener {
    boolean isEditMode();

    void showAlbum(String journalIdLocal);

    void showEntryDialog(int entryCode, long textId);

    void onRemove(String idLocal);

    void openVideo(String videoUri, String imageUri, int journalIdShare, int entryIdShare, int userId, String localId);

    void openAlbum(String entryIdLocal);

    void onExport(String fileName);

    /** The account share id the journal's pictures are stored under. */
    int getGuideId();

    void onSyncRequest();
}
