package com.velbevik.view.travel;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.view.ScreenText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Test helper: a voyage opened as a user does (the voyage launcher, then its row), and what its home's rows show. */
public final class VoyageHome {

    private VoyageHome() {
    }

    /** The voyage start screen from its launcher entry; the named voyage's row opens its home. */
    public static Activity open(String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = null;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()), 0)) {
            if (info.activityInfo.name.endsWith(".GuideLoadVoyageActivity")) {
                launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(context, info.activityInfo.name);
            }
        }
        Activity start = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(start).contains(name)));
        clickable(shown(start.getWindow().getDecorView(), name)).performClick();
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(start).peekNextStartedActivity() != null));
        Intent home = Shadows.shadowOf(start).getNextStartedActivity();
        Activity voyage = Robolectric.buildActivity(Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home)
                .setup().get();
        assertTrue(ScreenText.await(() -> ScreenText.of(voyage).contains(name)));
        return voyage;
    }

    /** The texts of the voyage home's rows, scrolled through. */
    public static List<String> rows(Activity voyage) {
        RecyclerView rows = voyage.findViewById(R.id.voyageRV);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            texts.addAll(ScreenText.of(voyage));
        }
        return texts;
    }

    /** The shown text view with this text, or null. */
    public static View shown(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view, or the first of its parents, that takes a tap. */
    public static View clickable(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
