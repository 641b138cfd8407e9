/*
 * A publish header row that sets its text and publish click in the constructor and binds nothing
 * per entry, which is why the adapter skips it in onBindViewHolder.
 */
package com.velbevik.view.fragment.journal.list.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.fragment.journal.list.adapter.RowListener;
import com.runawaytrips.guides.alicante.R;

public final class PublishHeaderHolder extends RecyclerView.ViewHolder {

    public PublishHeaderHolder(View itemView, RowListener listener) {
        super(itemView);
        TextView headerText = itemView.findViewById(R.id.publishTripTV);
        headerText.setText(R.string.Publish);

        View publishButton = itemView.findViewById(R.id.publishTripBtn);
        publishButton.setOnClickListener(new PublishClickListener(listener));
    }
}
