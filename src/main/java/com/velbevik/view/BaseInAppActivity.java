package com.velbevik.view;

import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.runawaytrips.guides.alicante.R;

import java.util.Locale;

/**
 * Root of the app's activities: locale handling and the guide shop. This build binds no store
 * billing service, so a purchase or a restore can never complete: each one ends unpaid and is
 * reported through onCancel with its request code, and nothing gets unlocked.
 */
public abstract class BaseInAppActivity extends AppCompatActivity {

    /**
     * Request code of the guide purchase flow; the error dialogs use the same code to start it.
     */
    public static final int PURCHASE_REQUEST = 2222;

    /**
     * Request code of the "restore purchased guides" flow.
     */
    public static final int RESTORE_REQUEST = 14554;

    /**
     * Puts the locale into both resource sets, so strings loaded through the activity and through
     * the application context agree. With setDefault the JVM default locale follows as well.
     */
    public static void applyLocale(Locale locale, Resources resources, Resources appResources, boolean setDefault) {
        if (locale == null) {
            return;
        }
        if (setDefault) {
            Locale.setDefault(locale);
        }
        updateLocale(locale, resources);
        if (appResources != resources) {
            updateLocale(locale, appResources);
        }
    }

    @SuppressWarnings("deprecation")
    private static void updateLocale(Locale locale, Resources resources) {
        if (resources == null) {
            return;
        }
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Told when a purchase or restore request ends without a purchase.
     */
    public abstract void onCancel(int requestCode);

    /**
     * Subclasses check connectivity and Play Services first; here the purchase of the product
     * starts.
     */
    public void checkPlayServicesAndStart(String productId, boolean showErrors) {
        launchPurchase(productId, showErrors);
    }

    /**
     * Starts the purchase of a guide sku. No billing service is available, so the purchase fails:
     * with showErrors the user is told, and the request is reported as not purchased.
     */
    public void launchPurchase(String sku, boolean showErrors) {
        if (showErrors && !isFinishing()) {
            showStoreError();
        }
        onCancel(PURCHASE_REQUEST);
    }

    /**
     * Restores the guides bought earlier. Without a billing service there is nothing to restore:
     * the user is told, and the request is reported as not purchased.
     */
    public void doRestorePrevious() {
        if (!isFinishing()) {
            showStoreError();
        }
        onCancel(RESTORE_REQUEST);
    }

    private void showStoreError() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.Whoops__)
                .setMessage(R.string.An_error_has_occured__please_try_later)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
