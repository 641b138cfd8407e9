/*
 * Provides the shared list screen for the subject-toggle dialogs: a RecyclerView of SubjectItem
 * rows plus a display-all button. Subclasses supply the data and two hooks, reloadSubjects and
 * onSubjectClicked. SubjectAdapter renders the rows, and each SubjectViewHolder flips its item's
 * selectedByUser on a tap, redraws itself and then calls onSubjectClicked so the subclass can save
 * the change. The displayAll field is shared with subclasses and is set from DISPLAY_ALL_PARAM in
 * onViewCreated.
 */
package com.velbevik.view.fragment.guide.selection;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.guide.GuideSubject;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.base.BaseListFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SubjectSelectionFragment extends BaseListFragment
{
    /**
     * The view holder changes selectedByUser in place on the same object the adapter's list holds,
     * so the subclass receives the already-updated item.
     */
    public static final class SubjectItem extends GuideSubject
    {
        public boolean selectedByUser;
    }

    /**
     * true until onViewCreated reads the preference, whose default is also true.
     */
    protected boolean displayAll = true;

    @Override
    public final int getLayoutResId()
    {
        return R.layout.guide_browser_check_in_mode_options_dialog;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The stored flag is loaded before the button gets its listener, so any action from a tap
        // starts from the saved value.
        displayAll = AppPreferences.getInstance(getContext()).getBoolean("DISPLAY_ALL_PARAM", true);
        view.findViewById(R.id.displayAllBtn).setOnClickListener(new DisplayAllClickListener(this));
    }

    /**
     * Package-private and abstract, so only subclasses in this package can implement it.
     */
    abstract void reloadSubjects();

    protected abstract void onSubjectClicked(SubjectItem item);

    @Override
    public final RecyclerView.Adapter createAdapter(Object data)
    {
        // data must be an ArrayList of SubjectItem; the generic part of the cast is not checked at
        // runtime.
        return new SubjectAdapter((ArrayList<SubjectItem>) data);
    }

    protected final class SubjectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final List<SubjectItem> subjects;

        public SubjectAdapter(List<SubjectItem> subjects)
        {
            this.subjects = subjects;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item_navigation_subject_selection, parent, false);
            return new SubjectViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            SubjectViewHolder subjectHolder = (SubjectViewHolder) holder;
            SubjectItem item = (subjects != null && position < subjects.size()) ? subjects.get(position) : null;
            subjectHolder.bind(item);
        }

        @Override
        public final int getItemCount()
        {
            // A null list shows as an empty list.
            return subjects != null ? subjects.size() : 0;
        }
    }

    final class SubjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final TextView  iconView;
        private final TextView  nameView;
        private final ToggleButton checkView;
        private final int       selectedColor;
        private final int       unselectedColor;

        private SubjectItem item;

        public SubjectViewHolder(View itemView)
        {
            super(itemView);
            itemView.setOnClickListener(this);
            // Both colors are resolved once per holder. selectedColor is the text color of a
            // selected name; unselectedColor is used for an unselected name and for an unselected
            // icon background.
            this.selectedColor = ContextCompat.getColor(itemView.getContext(), R.color.darkGreyColor);
            this.unselectedColor = ContextCompat.getColor(itemView.getContext(), R.color.ultraLightGreyColor);
            this.iconView = (TextView) itemView.findViewById(R.id.iconITV);
            this.nameView = (TextView) itemView.findViewById(R.id.itemBtn1);
            this.checkView = (ToggleButton) itemView.findViewById(R.id.checkVisiteIV);
        }

        @Override
        public final void onClick(View v)
        {
            // The flip comes before onSubjectClicked, so the subclass saves the new value; for
            // example, a false item becomes true, is drawn selected, and then true is stored.
            item.selectedByUser = !item.selectedByUser;
            bind(this.item);
            onSubjectClicked(this.item);
        }

        public final void bind(SubjectItem subject)
        {
            this.item = subject;

            if (StringUtils.isEmpty(subject.symbol))
            {
                // INVISIBLE keeps the icon's layout space, so names stay aligned across rows with
                // and without a symbol.
                iconView.setVisibility(View.INVISIBLE);
            }
            else
            {
                iconView.setVisibility(View.VISIBLE);
                iconView.setText(subject.symbol);
                // Selected rows use the subject's own color and secondaryColor; unselected rows
                // get a light grey background with white text.
                iconView.setBackgroundColor(subject.selectedByUser ? subject.color : unselectedColor);
                iconView.setTextColor(subject.selectedByUser ? subject.secondaryColor : Color.WHITE);
            }

            nameView.setText(subject.name);
            nameView.setTextColor(subject.selectedByUser ? selectedColor : unselectedColor);

            checkView.setChecked(subject.selectedByUser);
            // The toggle is hidden for unselected rows, so only selected rows show a check.
            checkView.setVisibility(subject.selectedByUser ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
