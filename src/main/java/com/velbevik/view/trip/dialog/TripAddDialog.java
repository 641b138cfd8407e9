/*
 * Lets the user pick a period type to add to the trip. A SQL query lists the non-accommodation
 * period types configured for the selected guide, in their configured order, with translated names
 * where available. A recycler adapter shows one row per type. Choosing a row, or having exactly
 * one type, reports the id to a ConfirmListener under code 1042 and closes the dialog.
 */
package com.velbevik.view.trip.dialog;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.database.SqlFilters;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.view.component.list.StickyListAdapter;
import com.velbevik.view.fragment.base.BaseListFragment;
import com.velbevik.view.fragment.base.ConfirmListener;
import com.runawaytrips.guides.alicante.R;

public class TripAddDialog extends BaseListFragment {

	public static void show(FragmentManager fragmentManager) {
		dismissExisting(fragmentManager, TripAddDialog.class.toString());

		TripAddDialog d = new TripAddDialog();
		d.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
		d.setArguments(new Bundle());

		d.show(fragmentManager, TripAddDialog.class.toString());
	}

	@Override
	public final void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		// With exactly one type there is nothing to choose, so it is reported at once and no list
		// appears; zero or several rows go to the normal list handling.
		if (cursor != null && cursor.getCount() == 1) {
			this.onPeriodSelected(cursor.getInt(0));
			this.dismiss();
		} else {
			super.onLoadFinished(loader, cursor);
		}
	}

	@Override
	public final Object loadData() {
		final Database db = DatabaseHelper.getInstance(this.getContext());

		StringBuilder sb = new StringBuilder();

		// Column 0 is the id, aliased as _id, and column 1 is the translated name falling back to
		// the base name; the adapter reads them by these indexes.
		sb.append(" SELECT zperiodtype.zidmtrip AS _id,")
				.append(PoiSqlColumns.coalesceTwo("PERIODTYPETRANSLATION.zname", "zperiodtype.zname"));

		sb.append(" FROM zperiodtype ");
		// Only the guide flagged as selected is joined, which brings its period-type configuration
		// into the filter below.
		sb.append(" left join zguide on zguide.zisselected=1 ");
		sb.append(SqlFilters.joinPeriodTypeTranslation(AppPreferences.getLanguageCode(db.context)));

		sb
				.append(" LEFT JOIN ZPERIODTYPECONFITEM ON")
				.append(" ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.ZIDMTRIP ");

		sb
				.append(" LEFT JOIN ZPERIODTYPESUBJECT ON")
				.append(" ZPERIODTYPESUBJECT.ZPERIODTYPE=zperiodtype.zidmtrip ");

		sb.append(" WHERE ");
		// These conditions test the left-joined tables, so any type without a matching
		// configuration item or subject row is dropped.
		sb.append(" zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF ");
		sb.append(" AND zperiodtype.ZISACCOMMODATION!=1 ");
		sb.append(" AND ZPERIODTYPESUBJECT.zperiodtype>0 ");

		// A type linked to several subjects would otherwise appear once per subject; grouping
		// keeps one row for each.
		sb.append(" GROUP BY zperiodtype.zidmtrip ");
		// Rows follow the position stored in the configuration item.
		sb.append(" order by ZPERIODTYPECONFITEM.zposition asc ");

		Cursor cursor = db.rawQuery(sb.toString(), (String[]) null);

		return CursorUtils.prepare(cursor);
	}


	@Override
	public final RecyclerView.Adapter createAdapter(Object data) {
		Cursor cursor = (Cursor) data;
		return new PeriodAdapter(cursor);
	}

	public final class PeriodAdapter extends StickyListAdapter {

		PeriodAdapter(Cursor cursor) {
			super(cursor);
		}

		@Override
		public final void bindViewHolder(RecyclerView.ViewHolder baseHolder, Cursor cursor, int pos) {
			PeriodViewHolder holder = (PeriodViewHolder) baseHolder;
			// The holder keeps the id it was bound to last, so a recycled row reports the type it
			// now shows.
			holder.periodId = cursor.getInt(0);
			holder.labelView.setText(cursor.getString(1));
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View acceptView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false);
			return new PeriodViewHolder(acceptView);
		}
	}

	final class PeriodViewHolder extends RecyclerView.ViewHolder {

		int periodId;
		final TextView labelView;

		public PeriodViewHolder(View itemView) {
			super(itemView);
			final int darkGreyColor = ContextCompat.getColor(itemView.getContext(), R.color.darkGreyColor);
			labelView = itemView.findViewById(R.id.itemBtn1);
			labelView.setTextColor(darkGreyColor);

			// A tap reports the bound id, then closes the dialog.
			itemView.setOnClickListener(v -> {
				onPeriodSelected(periodId);
				dismiss();
			});
		}

	}

	final void onPeriodSelected(int id) {
		// The parent fragment is tried first, then the activity; with neither, the choice is
		// dropped.
		if (getParentFragment() instanceof ConfirmListener)
			((ConfirmListener) getParentFragment()).onMenuAction(1042, id);
		else if (getActivity() instanceof ConfirmListener)
			((ConfirmListener) getActivity()).onMenuAction(1042, id);
	}
}
