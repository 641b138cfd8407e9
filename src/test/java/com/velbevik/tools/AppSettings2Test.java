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

/** The first-run and migration markers the setup flow reads and writes through AppSettings2. */
@RunWith(RobolectricTestRunner.class)
public class AppSettings2Test {

    @Test
    public void eachStepRunsUntilItsOwnMarkerIsWritten() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(AppSettings2.isFirstLaunch(context));
        AppSettings2.saveAppVersionCode(context);
        assertFalse(AppSettings2.isFirstLaunch(context));

        assertTrue(AppSettings2.needsMigration2(context));
        AppSettings2.setMigration2Done(context);
        assertFalse(AppSettings2.needsMigration2(context));
        assertTrue(AppSettings2.needsMigration3(context));

        assertFalse(AppSettings2.isDatabaseDone(context));
        AppSettings2.setDatabaseDone(context);
        assertTrue(AppSettings2.isDatabaseDone(context));
    }

    @Test
    public void signingOutForgetsTheAccountsLogin() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings2 settings = AppSettings2.getInstance(context);
        ItemDetails account = settings.getAccount(context);
        account.name = "Ana Ruiz";
        account.setSecretKey("token-501", context);
        account.setTopPoiName("traveller@sunway-tours.example", context);
        settings.saveAccount(account, context);

        settings.clearUserData(context);

        assertEquals("", StringUtils.nullToEmpty(settings.getAccount(context).getTopPoiName(context)));
    }
}
