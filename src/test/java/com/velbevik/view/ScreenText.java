package com.velbevik.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: the texts a screen shows, the views and dialogs that show them, and waiting for the app's background work. */
public final class ScreenText {

    private ScreenText() {
    }

    /** Runs the main looper (and so the app's posted results, delayed ones as the time passes) until the condition holds, for up to 30 s (the app's background work is slow on a loaded machine). */
    public static boolean await(BooleanSupplier condition) {
        return await(condition, 30000);
    }

    /** Lets the app's background work finish for a short while. */
    public static void settle() {
        await(() -> false, 1000);
    }

    private static boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The visible texts of the activity's window, in layout order. */
    public static List<String> of(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The first view under root that shows the text (trimmed), and so takes its taps; null if none. */
    public static View shown(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shown(((ViewGroup) root).getChildAt(i), text);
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

    /** The first view under root of the given class; null if none. */
    public static View shown(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shown(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view showing the text in a dialog that the fragments (or theirs) show; null if none. */
    public static View inDialogs(List<Fragment> fragments, String text) {
        for (Fragment fragment : fragments) {
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            View found = dialog != null ? shown(dialog.getWindow().getDecorView(), text) : null;
            if (found == null) {
                found = inDialogs(fragment.getChildFragmentManager().getFragments(), text);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether a dialog that the fragments (or theirs) show has a view showing the text. */
    public static boolean dialogShows(List<Fragment> fragments, String text) {
        return inDialogs(fragments, text) != null;
    }

    /** The screen of the given class that the activity starts next (the test fails if it starts none or another). */
    public static <T extends Activity> T opened(Activity from, Class<T> type) {
        Assert.assertTrue(await(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null));
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
