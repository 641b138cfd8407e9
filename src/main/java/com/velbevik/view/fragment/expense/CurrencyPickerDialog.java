/*
 * Shows a dialog listing every currency from the database and reports the one the user taps.
 * show() stores the current currency id, and loadData() loads the list and turns that id into a row
 * index in selectedPosition. onLoadFinished() hands that index to the layout manager once, then
 * sets it to -122 so a reload does not repeat it. A tap resolves the row's Currency, passes it to
 * the parent fragment or else the activity if either implements OnCurrencySelectedListener, and
 * dismisses the dialog.
 */
package com.velbevik.view.fragment.expense;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Currency;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.base.BaseListFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class CurrencyPickerDialog
	extends BaseListFragment
{
	// ///////////////////////////////////////////////////////////////////////////////
	// FACTORIES
	// ///////////////////////////////////////////////////////////////////////////////

	public static void show(final FragmentManager fragmentManager, final int dbId)
	{
		// Any earlier instance under the same class-name tag is dismissed first, so only one
		// picker is open at a time.
		dismissExisting(fragmentManager, CurrencyPickerDialog.class.toString());

		// Create and show the dialog
		final CurrencyPickerDialog frag = new CurrencyPickerDialog();
		frag.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);

		// loadCurrencies() reads the id back under the same key; an id of 0 or less skips the
		// preselection search.
		final Bundle args = new Bundle();
		// Id of the currently selected currency
		args.putInt("currencyKey1", dbId);

		frag.setArguments(args);
		frag.show(fragmentManager, CurrencyPickerDialog.class.toString());
	}

	// Position to scroll to once loaded; -122 means the initial scroll is already done
	private int selectedPosition = 0;

	// ///////////////////////////////////////////////////////////////////////////////
	// OVERRIDES METHODES
	// ///////////////////////////////////////////////////////////////////////////////

	@Override
	public final RecyclerView.Adapter createAdapter(final Object result)
	{
		return new CurrencyAdapter((ArrayList<Currency>) result);
	}

	@Override
	public final void onLoadFinished(final androidx.loader.content.Loader arg0, final Object result)
	{
		super.onLoadFinished(arg0, (ArrayList<Currency>) result);
		// Index 0 is the top row anyway, and -122 marks it as done, so only positive indexes are
		// acted on.
		if (selectedPosition > 0)
		{
			final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			// The index is checked against the layout manager's count so a list that shrank since
			// loading is not given an out-of-range row.
			if (layoutManager != null && selectedPosition < recyclerView.getLayoutManager().getItemCount())
				layoutManager.scrollToPosition(selectedPosition);
			selectedPosition = -122;
		}
	}

	@Override
	public final Object loadData()
	{
		return loadCurrencies();
	}

	private ArrayList<Currency> loadCurrencies()
	{
		ArrayList<Currency> currencies = null;
		try
		{
			currencies = Currency.getAllCurrencies(DatabaseHelper.getInstance(getContext()));
			// Once the initial positioning is done (-122), later reloads leave selectedPosition
			// alone.
			if (selectedPosition != -122)
			{
				final int dbId = getArguments().getInt("currencyKey1");
				if (dbId > 0)
				{
					// The loop does not break, so if several currencies share the id, the index of
					// the last one is kept.
					for (final Currency aCurrency : currencies)
						if (aCurrency.dbId == dbId)
							selectedPosition = currencies.indexOf(aCurrency);
				}
			}
			return currencies;
		}
		catch (final Exception e)
		{
			// If getAllCurrencies throws, null is returned; CurrencyAdapter treats null items as
			// an empty list.
			ErrorLogger.log(e, false);
		}
		return currencies;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// ADAPTERS
	// ///////////////////////////////////////////////////////////////////////////////

	protected final class CurrencyAdapter
		extends RecyclerView.Adapter
	{
		final ArrayList<Currency> items;

		@Override
		public int getItemCount()
		{
			// A null list shows no rows rather than throwing.
			return items != null ? items.size() : 0;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{
			return new CurrencyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_dialog_text_row, parent, false));
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
		{
			final CurrencyViewHolder currencyHolder = (CurrencyViewHolder) holder;
			final Currency aCurrency = items.get(position);
			// Row text is long name, code and an optional symbol: longName "Euro", name "EUR",
			// symbol "€" gives "Euro - EUR (€)"; an empty symbol gives "Euro - EUR".
			currencyHolder.label.setText(String.format("%s - %s%s", aCurrency.longName, aCurrency.name, !StringUtils.isEmpty(aCurrency.symbol) ? " (" + aCurrency.symbol + ")"
					: ""));
		}

		private CurrencyAdapter(final ArrayList<Currency> items)
		{
			super();
			this.items = items;
		}
	}

	final class CurrencyViewHolder
		extends RecyclerView.ViewHolder
		implements View.OnClickListener
	{
		final TextView label;

		public CurrencyViewHolder(final View itemView)
		{
			super(itemView);
			itemView.setOnClickListener(this);

			label = itemView.findViewById(R.id.itemBtn1);
			label.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.darkGreyColor));
		}

		@Override
		public void onClick(final View v)
		{
			if (CurrencyPickerDialog.this.isActivityGone() || recyclerView == null)
				return;

			// A negative position means the holder is no longer bound to a row, for example during
			// an update, so the tap is ignored.
			final int indexClicked = getAdapterPosition();
			if (indexClicked < 0)
				return;
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null)
				return;
			final CurrencyAdapter currencyAdapter = (CurrencyAdapter) adapter;
			final Currency item;
			// The index is checked against the adapter's current list so a tap on a stale row
			// cannot read past its end.
			if (currencyAdapter.items != null && indexClicked < currencyAdapter.items.size())
				item = currencyAdapter.items.get(indexClicked);
			else
				item = null;
			if (item == null)
				return;
			final CurrencyPickerDialog dialog = CurrencyPickerDialog.this;
			dialog.getArguments().getInt("facebook-session");

			// The parent fragment takes priority over the activity; if neither implements the
			// listener, the choice is dropped but the dialog still closes.
			if (dialog.getParentFragment() instanceof OnCurrencySelectedListener)
				((OnCurrencySelectedListener) dialog.getParentFragment()).onCurrencySelected(item);
			else if (dialog.getActivity() instanceof OnCurrencySelectedListener)
				((OnCurrencySelectedListener) dialog.getActivity()).onCurrencySelected(item);

			CurrencyPickerDialog.this.dismiss();
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// INTERFACE
	// ///////////////////////////////////////////////////////////////////////////////

	public interface OnCurrencySelectedListener
	{
		void onCurrencySelected(Currency currency);
	}
}
