/*
 * Feeds a RecyclerView of journal entries held in an AsyncListDiffer, and picks a row holder by
 * each entry's viewType. getItemViewType reads the entry's viewType. onCreateViewHolder inflates
 * the matching layout and builds a holder, and onBindViewHolder casts the holder back to that same
 * type and binds the entry. Every holder except the itinerary header gets the shared RowListener,
 * which the row click handlers receive. Count, type and binding all read getCurrentList, so they
 * agree with the last list the differ has applied.
 */
package com.velbevik.view.fragment.journal.list.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.offline.ViewInflater;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.base.ItineraryFragment;
import com.velbevik.view.fragment.journal.list.adapter.holder.NoteRowHolder;
import com.velbevik.view.fragment.journal.list.adapter.holder.PictureRowHolder;
import com.velbevik.view.fragment.journal.list.adapter.holder.PictureWithCommentRowHolder;
import com.velbevik.view.fragment.journal.list.adapter.holder.PoiNoteRowHolder;
import com.velbevik.view.fragment.journal.list.adapter.holder.PoiPictureRowHolder;
import com.velbevik.view.fragment.journal.list.adapter.holder.PublishHeaderHolder;
import com.velbevik.view.fragment.journal.list.adapter.holder.VideoRowHolder;
import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.runawaytrips.guides.alicante.R;

public final class JournalAdapter extends RecyclerView.Adapter {
    private final RowListener listener;
    /**
     * Holds the current list and diffs each new one on a background thread, then sends the item
     * changes to this adapter. It is public so that new lists arrive through its submitList.
     */
    public final AsyncListDiffer<JournalEntry> journalEntries;

    public JournalAdapter(RowListener listener) {
        // Entries are matched by local id alone and then compared on a few fields. If only the
        // title or text changes while id, state, idShare, position and updatedAt stay equal, the
        // row is not rebound.
        DiffUtil.ItemCallback compareCallback = new DiffUtil.ItemCallback() {
            @Override
            public final boolean areItemsTheSame(Object oldPoiItem, Object newPoiItem) {
                final JournalEntry oldEntry = (JournalEntry) oldPoiItem;
                final JournalEntry newEntry = (JournalEntry) newPoiItem;
                // Ids are compared ignoring case, so "ab1" and "AB1" count as one item.
                // equalsIgnoreCase returns false for a null new id, so such an entry never matches
                // an old one.
                return StringUtils.nullToEmpty(oldEntry.idLocal).equalsIgnoreCase(newEntry.idLocal);
            }

            @Override
            public final boolean areContentsTheSame(Object oldPoiItem, Object newPoiItem) {
                final JournalEntry oldEntry = (JournalEntry) oldPoiItem;
                final JournalEntry newEntry = (JournalEntry) newPoiItem;
                // The id test is repeated here. state, idShare, position and updatedAt are
                // compared with ==, so a changed updatedAt alone is enough to rebind the row.
                return StringUtils.nullToEmpty(oldEntry.idLocal).equalsIgnoreCase(newEntry.idLocal) &&
                        oldEntry.state == newEntry.state &&
                        oldEntry.idShare == newEntry.idShare &&
                        oldEntry.position == newEntry.position &&
                        oldEntry.updatedAt == newEntry.updatedAt;
            }
        };

        journalEntries = new AsyncListDiffer<>(this, compareCallback);
        this.listener = listener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // The numbers are the entries' viewType values: 0 itinerary header, 5 publish header, 2
        // note, 1 picture, 7 video, 4 picture with comment, 3 POI picture and 22 POI note without
        // a picture.
        if (viewType == 0) {
            holder = new ItineraryFragment.HeaderRowHolder(ViewInflater.inflate(R.layout.add_item_to_travel_header_row, parent));
        } else if (viewType == 5) {
            holder = new PublishHeaderHolder(ViewInflater.inflate(R.layout.journal_fragment_publish_header_row, parent), listener);
        } else if (viewType == 2) {
            holder = new NoteRowHolder(ViewInflater.inflate(R.layout.journal_fragment_note_row, parent), listener);
        } else if (viewType == 1) {
            holder = new PictureRowHolder(ViewInflater.inflate(R.layout.journal_fragment_picture_row, parent), listener);
        } else if (viewType == 7) {
            holder = new VideoRowHolder(ViewInflater.inflate(R.layout.journal_fragment_video_row, parent), listener);
        } else if (viewType == 4) {
            holder = new PictureWithCommentRowHolder(ViewInflater.inflate(R.layout.journal_fragment_picture_with_comment_row, parent), listener);
        } else if (viewType == 3) {
            holder = new PoiPictureRowHolder(ViewInflater.inflate(R.layout.journal_fragment_picture_poi_row, parent), listener);
        } else if (viewType == 22) {
            holder = new PoiNoteRowHolder(ViewInflater.inflate(R.layout.journal_fragment_poi_with_note_no_picture_row, parent), listener);
        }

        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // Read with get rather than getEntry, so a position outside the current list throws
        // instead of giving null.
        JournalEntry entry = journalEntries.getCurrentList().get(position);

        // Each branch casts to the class that onCreateViewHolder built for the same viewType, so
        // the two chains must list the same types. Type 5 binds nothing because
        // PublishHeaderHolder sets its text and click in its constructor.
        if (viewType == 0) {
            ItineraryFragment.HeaderRowHolder holderCurrent = (ItineraryFragment.HeaderRowHolder) holder;
            holderCurrent.bind(entry.headerText);
        } else if (viewType == 5) {

        } else if (viewType == 22) {
            final PoiNoteRowHolder holderCurrent = (PoiNoteRowHolder) holder;
            // Edit mode is read from the listener on every bind, so a change of mode shows only on
            // rows that are bound again.
            holderCurrent.bind(entry, listener.isEditMode());
        } else if (viewType == 2) {
            final NoteRowHolder holderCurrent = (NoteRowHolder) holder;
            holderCurrent.bind(entry, listener.isEditMode());
        } else if (viewType == 1) {
            final PictureRowHolder holderCurrent = (PictureRowHolder) holder;
            holderCurrent.bind(entry, listener.isEditMode());
        } else if (viewType == 7) {
            final VideoRowHolder holderCurrent = (VideoRowHolder) holder;
            holderCurrent.bind(entry, listener.isEditMode());
        } else if (viewType == 4) {
            final PictureWithCommentRowHolder holderCurrent = (PictureWithCommentRowHolder) holder;
            holderCurrent.bind(entry, listener.isEditMode());
        } else if (viewType == 3) {
            PoiPictureRowHolder pictureRowHolder = (PoiPictureRowHolder) holder;
            pictureRowHolder.bind(entry, listener.isEditMode());
        }
    }

    public final JournalEntry getEntry(int position) {
        return StringUtils.safeGet(position, journalEntries.getCurrentList());
    }

    @Override
    public final int getItemViewType(int position) {
        final JournalEntry entry = getEntry(position);
        // A null from getEntry maps to -1, a value that no entry type above uses.
        if (entry == null) return -1;
        return entry.viewType;
    }

    @Override
    public final int getItemCount() {
        return journalEntries.getCurrentList().size();
    }
}
