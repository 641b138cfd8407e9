/*
 * Specialises the generic list dialog to rows of GuideSubject. loadData delegates to loadSubjects,
 * which by default returns an empty list, and createAdapter wraps the result in SubjectAdapter.
 * Each holder shows the subject's symbol in its colour next to the name, and hides the check mark
 * of the shared row layout. A tap forwards the subject id to onItemClicked, which subclasses
 * override to act on the choice. The static show opens the check-in subject step.
 */
package com.velbevik.view.fragment.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.guide.GuideSubject;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * List dialog of guide subjects, each row with its symbol in the subject's colour and its name. A
 * tap calls onItemClicked with the subject id.
 */
public abstract class BaseSubjectListFragment extends BaseListFragment {

    /** Opens the check-in flow: the subject to check in at, then its list. */
    public static void show(FragmentManager fragmentManager) {
        // Any earlier dialog under the same tag is closed first, so repeated calls don't stack
        // copies.
        dismissExisting(fragmentManager, CheckInSubjectDialog.class.getName());
        new CheckInSubjectDialog().show(fragmentManager, CheckInSubjectDialog.class.getName());
    }

    @Override
    public Object loadData() {
        return loadSubjects();
    }

    /**
     * Called on the loader's worker thread; override it to supply the rows.
     */
    public ArrayList<GuideSubject> loadSubjects() {
        return new ArrayList<>();
    }

    /**
     * A subject was picked; by default the dialog just closes.
     */
    public void onItemClicked(int subjectId) {
        dismiss();
    }

    @Override
    public RecyclerView.Adapter createAdapter(Object data) {
        // Unchecked cast: as long as loadData is not overridden, data is the list from
        // loadSubjects. If that list is null, SubjectAdapter turns it into an empty list.
        return new SubjectAdapter((ArrayList<GuideSubject>) data);
    }

    final class SubjectAdapter extends RecyclerView.Adapter<SubjectHolder> {
        private final ArrayList<GuideSubject> subjects;

        SubjectAdapter(ArrayList<GuideSubject> subjects) {
            this.subjects = subjects != null ? subjects : new ArrayList<>();
        }

        @NonNull
        @Override
        public SubjectHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SubjectHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_view_v3_item_navigation_subject_selection, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SubjectHolder holder, int position) {
            holder.bind(subjects.get(position));
        }

        @Override
        public int getItemCount() {
            return subjects.size();
        }
    }

    final class SubjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView symbolView;
        private final TextView nameView;
        private GuideSubject subject;

        SubjectHolder(View view) {
            super(view);
            symbolView = view.findViewById(R.id.iconITV);
            nameView = view.findViewById(R.id.itemBtn1);
            // Subjects have no check state, so the toggle of the shared row layout is removed with
            // GONE.
            view.findViewById(R.id.checkVisiteIV).setVisibility(View.GONE);
            view.setOnClickListener(this);
        }

        void bind(GuideSubject subject) {
            this.subject = subject;
            symbolView.setText(subject.symbol);
            // The value goes to setTextColor, so it must be a colour int, not a resource id.
            symbolView.setTextColor(subject.color);
            nameView.setText(subject.name);
        }

        @Override
        public void onClick(View v) {
            // Taps before the first bind are ignored.
            if (subject != null) {
                onItemClicked(subject.id);
            }
        }
    }
}
