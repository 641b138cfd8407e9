/*
 * Shows a full-screen dialog where the user rates and describes one place, chosen by the integer
 * passed to showDialog. When the activity is created, a background loader reads the place's name,
 * saved text and rating, and onLoadFinished copies them into the views. The validate WaitingButton
 * checks that a star is picked and the text is not empty. It then runs runSave, which stamps
 * times, user and rating onto the loaded review and saves it through the DAO, and handleSaved
 * requests a sync when online and dismisses. The review field links load and save, so runSave
 * depends on onLoadFinished having stored one.
 */
package com.velbevik.view.fragment.trip.userreview;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.Navigator;
import com.velbevik.database.DaoFactory;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.UserReview;
import com.velbevik.dao.services.RatingHelper;
import com.velbevik.database.PoiQueries;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.util.DateUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

public class ReviewDialogs extends BaseDialogFragment 
	implements LoaderCallbacks<UserReview>
{
	/**
	 * The object the loader produced; runSave fills in and saves this same instance, and onDestroy
	 * clears it.
	 */
	private UserReview review;

	private WaitingButton waitingValidateButton;
	
	private EditText reviewText;
	private RatingBarWithView ratingBar;
	
	private TextView poiNameView;	
	
	private View validateButton;

	@Override
	public final void onLoadFinished(
		final Loader<UserReview> loader, 
		final UserReview result)
	{
		// Load results can arrive after the host activity is gone, and touching the views then
		// would fail, so the result is dropped.
		if (isActivityGone())
		{
			return;
		}
		
		review = result;
		// The loader yields null only when its query threw; the bar is then cleared to no star
		// (-1) and the title blanked, while the text box keeps its content.
		if (review == null)
		{
			ratingBar.setRating(-1);
			poiNameView.setText("");
		}
		else
		{
			// Stored ratings count from 1 while bar positions count from 0: a stored 4 selects
			// position 3, and a stored 0 or less gives -1, no star. runSave applies the reverse
			// shift.
			ratingBar.setRating(
				Math.max(0, review.rating) - 1);
			
			reviewText.setText(
				StringUtils.toPlainText(review.text));

			poiNameView.setText(
				StringUtils.toPlainText(review.name));
		}
	}

	public static void showDialog(
		final int poiId,
		final FragmentManager fragmentManager) 
	{
	    // Create and show the dialog.
		dismissExisting(
			fragmentManager, ReviewDialogs.class.toString());

		ReviewDialogs newFragment = new ReviewDialogs();
		newFragment.setStyle(
			DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		
		Bundle arguments = new Bundle();
		// The loader reads this key back from the arguments to choose which place to query.
		arguments.putInt(
			"ID_POI_KEY", poiId);

		newFragment.setArguments(arguments);
		newFragment.show(
			fragmentManager, ReviewDialogs.class.toString());
	}
	
	@Override
	public View onCreateView(
		final LayoutInflater inflater,
		final ViewGroup container, 
		final Bundle savedInstanceState)
	{
		return inflater.inflate(
			R.layout.rate_review_activity_dialog, 
			container, 
			false);
	}
	
	@Override
	public void onViewCreated(
		final View view,
		final Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
        view.findViewById(
    		R.id.backBtn).setOnClickListener(
    			new DialogCloseListener(this));
        
        poiNameView = view.findViewById(
        	R.id.poiNameTextView);

        reviewText = view.findViewById(
        	R.id.reviewET);

		ratingBar = view.findViewById(
			R.id.ratingBarWV);
	
		validateButton = 
			view.findViewById(R.id.validateBtn);
        validateButton.setEnabled(true);
        
        waitingValidateButton = view.findViewById(
        	R.id.waitingValidationBtn);
        waitingValidateButton.setAutoEndLoading(false);

        // canStart validates the input, execute performs runSave, and onResult hands the response
        // to handleSaved.
        waitingValidateButton.setWaitingTask(
        	new WaitingButton.WaitingTask() 
			{
				@Override
				public Object execute()
				{
					return runSave();
				}
				
				@Override
				public final boolean canStart() 
				{
					// A negative position means no star has been picked, so the save does not
					// start.
					if (ratingBar.getRatingPosition() < 0) 
					{
						((BaseMtripActivity)getActivity()).showMessage(
							R.string.Please_rate_this_place_by_taping_on_the_stars);
						
						return false;
					}
					
					String text = reviewText.getText().toString();
					// Empty text blocks the save; the message is formatted with 1 as the minimum
					// number of characters.
					if ((text == null) || (text.length() <= 0)) 
					{
						Navigator.showMessage(getString(
							R.string.The_description_must_have_at_least_decimalValue__characters, 
							1), 
							((BaseMtripActivity)getActivity()));
						
						return false;
					}
					
					return true;
				}

				@Override
				public final void onStart() { }
				
				@Override
				public boolean onResult(
					final Object result)
				{
					return handleSaved((ApiResponse<String>)result);
				}
			});
	}

 	private ApiResponse<String> runSave()
	{
		final ApiResponse<String> response = new ApiResponse<>();
		getClass().getName();
		new Tracer();
		
		try
		{
			long date = DateUtils.getUtcNow().getTime();
			// createdAt is set only on the first save, while it is still below 1; updatedAt is
			// refreshed on every save from the same UTC millisecond value.
			if (review.createdAt < 1)
			{
				review.createdAt = date;
			}

			review.updatedAt = date;
		
			review.text = reviewText.getText().toString();
			// Reverse of the shift in onLoadFinished: bar position 2 is saved as rating 3.
			review.rating = Math.max(0, ratingBar.getRatingPosition()) + 1;

			// The user id read by the loader is replaced with the current account's id, and
			// voyage_id is always set to -1.
			review.user_id = AppPreferences.getInstance(getContext()).getAccount(getContext()).id;
			DatabaseHelper.getInstance(getContext());
			AppSettings.getVoyageId();
			review.voyage_id = -1;
			
			DaoFactory.getInstance(getContext()).save(
				review, true);
			// 201 is set only after save returns without throwing; on an exception the response
			// keeps the code it was created with.
			response.code = 201;
		} 
		catch (final Exception e)
		{
			ErrorLogger.log(e, false);
		}
		
		return response;
	}

    private boolean handleSaved(
        final ApiResponse<String> response)
    {
		if (isActivityGone())
		{
			return false;
		}

		try
		{
			// The sync and the toast need both a successful response and a connection, but the
			// dialog is dismissed either way. 455 is the same value the list fragment passes to
			// requestSync and compares in its receiver.
			if (ApiResponse.isSuccess(response) && (CursorUtils.isOnline(getContext())))
			{
                RatingHelper.requestSync(getContext(), 455);
                ToastUtils.show(
                    getString(
                        R.string.Done),
                        getActivity());
            }
			 
			dismiss();
		}
		catch (final Exception e)
		{
			ErrorLogger.log(e, false);
		}
		
		// Returns false on every path, including when the activity is gone.
		return false;
	}

	@Override
	public void onActivityCreated(
		final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		getContext();
		Analytics.trackScreen(
			"Rate review activity");
		
		getLoaderManager().initLoader(
			0,
			null,
			this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Loader id 0 matches the one started in onActivityCreated; the view references are
		// cleared after it is stopped.
		getLoaderManager().destroyLoader(
			0);
		
		review = null;

		reviewText = null;
		ratingBar = null;
		poiNameView = null;
		validateButton = null;

		waitingValidateButton = null;
	}

	@Override
	public final Loader<UserReview> onCreateLoader(
		final int aoutatId, 
		final Bundle args)
	{
		return new AsyncTaskLoader<UserReview>(
			getContext())
		{
			@Override
			public final UserReview loadInBackground()
			{
				final UserReview review = new UserReview();
				Cursor cursor = null;
				try
				{
					// Only the first row for the place id from the ID_POI_KEY argument is read.
					cursor = PoiQueries.queryPoiReview(
						DatabaseHelper.getInstance(ReviewDialogs.this.getContext()), ReviewDialogs.this.getArguments().getInt(
							"ID_POI_KEY"));
					// With no matching row the empty UserReview is returned rather than null, so
					// onLoadFinished takes its non-null branch with default fields.
					if ((cursor != null) && cursor.moveToFirst())
					{
						review.name =
							Database.getString(
								cursor, "ZA_ZNAME_TRADUCTION");

						review.text =
							Database.getString(
								cursor, "ZA_USER_REVIEW");
		
						review.poiIdShare =
							Database.getInt(
								cursor, "ZA_ZIDSHARE");
		
						review.rating =
							Database.getFloat(
								cursor, "ZA_ZRATING");
		
						review.user_id =
							Database.getInt(
								cursor, "ZR_ZIDSHARE");
					}
				}
				catch (final Exception e)
				{
					ErrorLogger.log(e, false);
					// null tells onLoadFinished the query failed; the finally block still closes
					// the cursor.
					return null;
				}
				finally
				{
					CursorUtils.close(cursor);
				}

				return review;
			}

			@Override
			public final void onStartLoading()
			{
				super.onStartLoading();

				// AsyncTaskLoader does not load on its own, so each start forces a fresh query.
				forceLoad();
			}
		};
	}

	/**
	 * Nothing to release: the result holds no cursor, because loadInBackground already closed it.
	 */
	@Override
	public final void onLoaderReset(
		final Loader<UserReview> loader)
	{
		
	}

	@Override
	public final void onDialogAction(
		final int what,
		final String name,
		final Object result)
	{
		
	}

	@Override
	public final void onDialogCancel(
		final int what,
		final String name,
		final Object result)
	{

	}

	@Override
	public final void onDialogDismissed(
		final int aoutatId)
	{

	}
}
