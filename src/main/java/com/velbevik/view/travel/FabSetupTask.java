/*
 * Decides which entries the voyage screen's floating action menu offers. compute looks up the
 * "merge_user" and "create_new_voyage" group ancillaries, and onResult rebuilds the activity's
 * fabMenu from whichever of them exist, hiding the menu when neither does.
 */
package com.velbevik.view.travel;

import android.view.View;
import android.widget.TextView;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.AncillaryItem;
import com.velbevik.guide.AncillaryInfo;
import com.velbevik.tools.ToastUtils;
import com.runawaytrips.guides.alicante.R;

final class FabSetupTask extends BackgroundTask {
	private final GuideLoadVoyageActivity guideActivity;

	FabSetupTask(final GuideLoadVoyageActivity guideActivity) {
		this.guideActivity = guideActivity;
	}

	@Override
	public final Object compute() throws Exception {
		// Index 0 holds the merge entry and index 1 the create entry, and onResult reads them by
		// these positions. A missing ancillary leaves a null slot.
		return new AncillaryItem[] {
				AncillaryInfo.getGroupAncillary("merge_user", true,
						DatabaseHelper.getInstance(guideActivity.getApplicationContext())),
				AncillaryInfo.getGroupAncillary("create_new_voyage", true,
						DatabaseHelper.getInstance(guideActivity.getApplicationContext()))
		};
	}

	@Override
	public final void onResult(final Object result1) {
		if (guideActivity.isFinishing()) {
			return;
		}
		final AncillaryItem[] result = (AncillaryItem[]) result1;
		if (result == null) {
			return;
		}
		final boolean hasMerge = result[0] != null;
		final boolean hasCreate = result[1] != null;

		// fabMenu is assigned only after this task has been started, and it is set to null in
		// onDestroy, so it can be absent here.
		if (guideActivity.fabMenu == null) {
			return;
		}
		guideActivity.fabMenu.items.clear();
		if (!hasMerge && !hasCreate) {
			guideActivity.fabMenu.setVisibility(View.GONE);
			return;
		}

		// True when exactly one entry exists. With merge only, !false || !true gives true; with
		// both entries, false || false gives false.
		guideActivity.fabMenu.singleAction = !hasCreate || !hasMerge;

		if (hasCreate) {
			final View actionTitleView = guideActivity.findViewById(R.id.fabCreateTitleTV);

			final View actionContainer = guideActivity.findViewById(R.id.fabCreateLL);
			guideActivity.fabMenu.addItem(actionTitleView, actionContainer);
		}
		if (hasMerge) {
			final TextView actionTitleView = (TextView) guideActivity.findViewById(R.id.fabImportTitleTV);
			// Only the import title gets its text set here, from ToastUtils. The create title
			// keeps the text from its layout.
			actionTitleView.setText(ToastUtils.getImportLabel());

			final View actionContainer = guideActivity.findViewById(R.id.fabImportLL);
			guideActivity.fabMenu.addItem(actionTitleView, actionContainer);
		}
		guideActivity.fabMenu.setVisibility(View.VISIBLE);
	}
}
