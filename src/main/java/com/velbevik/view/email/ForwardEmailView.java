/*
 * Builds a panel, hidden at first, from the forward_email_layout resource. It shows an address to
 * forward a confirmation email to and the user's own address, and offers a static helper that
 * copies an address to the clipboard. Callers fill the public text views and make the panel
 * visible. The copy helper writes the clipboard through TaskRunner and disables the tapped view
 * while it runs.
 */
package com.velbevik.view.email;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

public class ForwardEmailView extends FrameLayout {
	// -----------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------
	public TextView emailView;
	private TextView copyEmailView;
	public TextView userEmailView;
	

	// -----------------------------------------------------------------------
	// CONSTRUCTORS
	// -----------------------------------------------------------------------	
	public ForwardEmailView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		inflateViews();
	}

	public ForwardEmailView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		inflateViews();
	}
	
	
	// -----------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------
	private void inflateViews() {
		// Starts hidden so nothing shows until a caller reveals it; the edit-mode check below
		// undoes this only for the layout editor preview.
		setVisibility(GONE);

		final View v = inflate(getContext(), R.layout.forward_email_layout, null);

		emailView = (TextView)v.findViewById(R.id.emailTV);
		copyEmailView = (TextView)v.findViewById(R.id.copyEmailTV);
		
		final TextView instructionsTV = (TextView)v.findViewById(R.id.forwardInsTv);
		// The instruction string is formatted with an empty argument, so its placeholder renders
		// as nothing.
		instructionsTV.setText(getContext().getString(R.string.Forward_your_confirmation_email_to_STRING, ""));
		
		userEmailView = (TextView)v.findViewById(R.id.userEmailTV);
		
		addView(v);

		if (isInEditMode()) {
			setVisibility(VISIBLE);
		}
	}
	
	/**
	 * Returns at once when StringUtils.isEmpty reports the address empty, so no task starts and
	 * the view keeps its state. The clipboard service is fetched on the calling thread and
	 * captured by the task.
	 */
	public static void copyEmail(final BaseMtripActivity activity, final String email, final View view) {
		if (StringUtils.isEmpty(email)) {
			return;
		}
		final ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		TaskRunner.execute(new BackgroundTask() {
			@Override
			public final Object compute() throws Exception {
				try {
					final ClipData clip = ClipData.newPlainText("text", email);
					clipboard.setPrimaryClip(clip);
					return Boolean.TRUE;
				} catch (Exception e) {
					ErrorLogger.log(e, false);
					return Boolean.FALSE;
				}
			}
			
			@Override
			public final void onPrepare() {
				view.setEnabled(false);
			}
			
			@Override
			public final void onResult(final Object result_) {
				final Boolean result = (Boolean)result_;
				// The toast and re-enabling both need the activity still running and compute to
				// have returned TRUE; a caught exception makes compute return FALSE.
				if (!activity.isFinishing() && result!=null && result==true) {
					ToastUtils.show(R.string.Email_has_been_copied_to_your_clipboard, activity);
					view.setEnabled(true);
				}
			}
		});
	}
	
	/**
	 * Replaces the frame's own click handling: the listener goes to the address and copy views,
	 * not to this layout.
	 */
	@Override
	public void setOnClickListener(final OnClickListener l) {
		emailView.setOnClickListener(l);
		copyEmailView.setOnClickListener(l);
	}
}
