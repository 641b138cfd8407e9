package com.velbevik.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Poi;
import com.velbevik.osm.bounds.RegionBounds;
import com.velbevik.tools.AppPreferences;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * Button that cycles through accommodations in the current region. Position and direction are
 * stored under f_ac_id and f_ac_dir, so the cycle resumes later.
 */
public class FocusAccommodationFragment extends BaseMtripFragment {
	// -----------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------
	TextView accommodationButton;
	int currentIndex = 0;
	int direction = 0;
	

	// -----------------------------------------------------------------------
	// METHODS
	// -----------------------------------------------------------------------
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.focus_accommodation_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		accommodationButton = (TextView)view.findViewById(R.id.focusOnAccommodationBtn);
		accommodationButton.setVisibility(View.GONE);
		
		// look for accommodations
		TaskRunner.execute(new BackgroundTask() {
			@Override
			public final Object compute() throws Exception {
				return Poi.getAccommodations(RegionBounds.loadCurrent(DatabaseHelper.getInstance(getContext())), DatabaseHelper.getInstance(getContext()));
			}
			
			@Override
			public final void onResult(final Object result) {
				final ArrayList pois = (ArrayList)result;
				
				// dont do anything if the activity is already gone
				// NOTE: getView() returns null if onDestroyView has been called
				if (isActivityGone() || getView()==null) {
					return;
				}
				// A null or empty result keeps the button hidden, and no click listener is set.
				if (pois==null || pois.isEmpty()) {
					accommodationButton.setVisibility(View.GONE);
					return;
				}
				
				currentIndex = 0;
				accommodationButton.setVisibility(View.VISIBLE);
				
				// compute what we can do (previous, next, only "accommodation" label?)
				final int[] navInfo = computeNavigation(pois, accommodationButton);
				currentIndex = navInfo[0];
				direction = navInfo[1];
				
				accommodationButton.setOnClickListener(new AccommodationClickListener(FocusAccommodationFragment.this, pois));
			}
		});
	}
	
	/**
	 * Returns {index, direction}, and the direction is always 0. A single poi gives {0, 0} with
	 * the plain icon. For more than one, the result is one below the stored index when that index
	 * is in 1..size-1, otherwise -1.
	 */
	public static int[] computeNavigation(final ArrayList pois, final TextView accommodationButton) {
		// what can we do?
		final int size = pois.size();
		if (size == 1) {
			// only got one
			setAccommodationIcon(accommodationButton);
			return new int[] { 0, 0 };
		} else {
			// got more than one
			setNextIcon(accommodationButton);
			
			final AppPreferences appSettings = AppPreferences.getInstance(accommodationButton.getContext());
			final int currentIndex = appSettings.getInt("f_ac_id", 0);
			final int direction = appSettings.getInt("f_ac_dir", 0);
			
			// A stored 0, or an index beyond a list that has since shrunk, falls through to -1.
			// For example, size 4 with stored index 3 and direction 1 returns {2, 0} and shows the
			// previous icon.
			if (currentIndex > 0 && currentIndex < size) {
				if (direction == 1) {
					if (currentIndex == size-1) {
						setPreviousIcon(accommodationButton);
					}
				}
				return new int[] { currentIndex-1, 0 };
			}
			
			return new int[] { -1, 0 };
		}
	}
	
	/**
	 * Returns {index, direction, icon}, where icon 1 means next, 2 means previous and anything
	 * else is the plain label. The index and direction are saved before the label changes.
	 */
	public static int[] updateAccommodationNav(final int nextId, final int currentDirection, final ArrayList pois, final TextView accommodationButton) {
		// update "currentId" to the one we're going to show next
		// check if we've reached first or last and make it bounce
		// set the right icon
		final int[] newIdAndDir;
		final int nextAccIcon;
		if (pois.size() == 1) {
			newIdAndDir = new int[] { 0, 0, 0 };
		} else if (currentDirection == 0) {
			// going up
			int nextDir = 0;
			// Going up, the icon stays "next" while two more steps fit. Otherwise the direction
			// flips. With size 5: -1 gives {0, 0, 1}, 1 gives {2, 0, 1}, and both 3 and 4 give {4,
			// 1, 2}.
			if (nextId + 2 <= pois.size()-1) {
				nextAccIcon = 1;
			} else {
				nextAccIcon = 2;
				nextDir = 1;
			}
			
			// is this next id legit
			if (nextId+1 < pois.size()) {
				newIdAndDir = new int[] { nextId + 1, nextDir, nextAccIcon };
			} else {
				// the one just displayed was the last one
				// bounce back to the end
				newIdAndDir = new int[] { pois.size()-1, 1, nextAccIcon };
			}
		} else {
			// going down
			int nextDir = 0;
			// Going down with size 5: 4 gives {3, 1, 2}, 2 gives {1, 1, 2}, and 1 gives {0, 0, 1}.
			if (nextId - 2 >= 0) {
				nextAccIcon = 2;
				nextDir = 1;
			} else {
				nextAccIcon = 1;
			}
			
			// is this next id legit
			if (nextId - 1 > 0) {
				newIdAndDir = new int[] { nextId - 1, nextDir, nextAccIcon };
			} else {
				// the one just displayed was the first one
				// bounce back to the beginning
				newIdAndDir = new int[] { 0, 0, nextAccIcon };
			}
		}
		
		final int nextId_ = newIdAndDir[0];
		final int nextDir_ = newIdAndDir[1];
		final Context context = accommodationButton.getContext();
		AppPreferences.getInstance(context).putInt("f_ac_id", nextId_);
		AppPreferences.getInstance(context).putInt("f_ac_dir", nextDir_);
		
		// update label
		final int icon = newIdAndDir[2];
		switch (icon) {
			case 1:
				setNextIcon(accommodationButton);
				break;
			case 2:
				setPreviousIcon(accommodationButton);
				break;
			default:
				setAccommodationIcon(accommodationButton);
				break;
		}
		return newIdAndDir;
	}
	
	private static void setAccommodationIcon(final TextView accommodationButton) {
		accommodationButton.setText(accommodationButton.getContext().getString(R.string.accommodation_icon));
	}
	
	private static void setNextIcon(final TextView accommodationButton) {
		accommodationButton.setText(accommodationButton.getContext().getString(R.string.accommodation_next_icon));
	}
	
	private static void setPreviousIcon(final TextView accommodationButton) {
		accommodationButton.setText(accommodationButton.getContext().getString(R.string.accommodation_previous_icon));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		accommodationButton = null;
	}
	
	// forwards the selection to the parent fragment, else to the activity
	static void notifyAccommodationSelected(final FocusAccommodationFragment fragment, final int idx, final ArrayList pois) {
		// The parent fragment takes precedence, and the activity is only asked when the parent is
		// not a listener. If neither is a listener, the selection is dropped.
		if (fragment.getParentFragment() instanceof AccommodationListener) {
			((AccommodationListener)fragment.getParentFragment()).onAccommodationSelected(idx, pois);
			return;
		}
		if (fragment.getActivity() instanceof AccommodationListener) {
			((AccommodationListener)fragment.getActivity()).onAccommodationSelected(idx, pois);
		}
	}
	
	
	// -----------------------------------------------------------------------
	// INNER CLASSES
	// -----------------------------------------------------------------------
	public interface AccommodationListener {
		public void onAccommodationSelected(final int idx, final ArrayList<? extends Poi> pois);
	}
}
