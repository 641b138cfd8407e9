/*
 * Checks that each setup marker reports its step as pending until that step's own setter runs, and
 * that setting one marker leaves the others as they were, for example migration 3 stays pending
 * after migration 2 is marked done. It also checks that clearUserData removes the saved account's
 * login.
 */
package com.velbevik.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velbevik.guide.ItemDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first-run and migration markers the setup flow reads and writes through AppPreferences. */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void eachStepRunsUntilItsOwnMarkerIsWritten() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(AppPreferences.isFirstLaunch(context));
        AppPreferences.saveAppVersionCode(context);
        assertFalse(AppPreferences.isFirstLaunch(context));

        assertTrue(AppPreferences.needsMigration2(context));
        AppPreferences.setMigration2Done(context);
        assertFalse(AppPreferences.needsMigration2(context));
        // Marking migration 2 done must not mark migration 3 done as well.
        assertTrue(AppPreferences.needsMigration3(context));

        assertFalse(AppPreferences.isDatabaseDone(context));
        AppPreferences.setDatabaseDone(context);
        assertTrue(AppPreferences.isDatabaseDone(context));
    }

    @Test
    public void signingOutForgetsTheAccountsLogin() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences settings = AppPreferences.getInstance(context);
        ItemDetails account = settings.getAccount(context);
        account.name = "Ana Ruiz";
        account.setSecretKey("token-501", context);
        // The login is stored and read back through the account's top-place-name accessors.
        account.setTopPoiName("traveller@sunway-tours.example", context);
        settings.saveAccount(account, context);

        settings.clearUserData(context);

        // nullToEmpty lets either a null or an empty value pass as forgotten.
        assertEquals("", StringUtils.nullToEmpty(settings.getAccount(context).getTopPoiName(context)));
    }
}
