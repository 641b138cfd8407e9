package com.velbevik.view.fragment.travel.userinfo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.velbevik.async.TaskRunner;
import com.velbevik.tools.StringUtils;

/**
 * Reads contentView at click time, so it copies whatever the holder last bound. Text that fails
 * StringUtils.isEmpty is not copied. The same string is used as clip label and content.
 */
final class CopyClickListener implements View.OnClickListener {

    private final UserInfoDialog.CopyableViewHolder holder;

    public CopyClickListener(UserInfoDialog.CopyableViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        final String text = holder.contentView.getText().toString();
        if (!StringUtils.isEmpty(text)) {
            final ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Puts the item's content on the clipboard.
            view.post(new Runnable() {
                @Override
                public void run() {
                    clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
                }
            });
        }
    }

}
