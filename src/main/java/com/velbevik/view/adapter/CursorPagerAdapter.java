package com.velbevik.view.adapter;

import android.database.Cursor;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * One fragment page per cursor row: createFragment gets the cursor moved to the page's row. The
 * pages alive in the pager can be looked up by position.
 */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;
    private final SparseArray<Fragment> pages = new SparseArray<>();

    public CursorPagerAdapter(FragmentManager fm, Cursor cursor) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.cursor = cursor;
    }

    public abstract Fragment createFragment(Cursor cursor);

    @NonNull
    @Override
    public Fragment getItem(int position) {
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        pages.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        pages.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The page shown at position, or null when the pager holds none there.
     */
    public Fragment getFragment(int position) {
        return pages.get(position);
    }

    public void closeCursor() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
        pages.clear();
    }
}
