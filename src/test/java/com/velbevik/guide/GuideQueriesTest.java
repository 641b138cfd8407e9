/*
 * Robolectric test over the app's database. It checks that the bundled guides are listed and that
 * selecting a guide makes it the selected sku. It also checks that completeness holds for a
 * present guide and fails for an unknown one.
 */
package com.velbevik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velbevik.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The guide queries over the app's own schema and bundled guide database. */
@RunWith(RobolectricTestRunner.class)
public class GuideQueriesTest {

    @Test
    public void selectingAGuideMakesItTheOnlySelectedOneAndCompletenessFollowsItsRows() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // containsAll is used because the database may list more guides than these three.
        assertTrue(GuideQueries.getSkus(db).containsAll(java.util.Arrays.asList("alicante_baleares", "valencia", "mallorca")));

        GuideQueries.selectGuide("valencia", db);
        assertEquals("valencia", GuideQueries.getSelectedSku(db));
        // Selecting a second guide replaces the first as the selected sku.
        GuideQueries.selectGuide("alicante_baleares", db);
        assertEquals("alicante_baleares", GuideQueries.getSelectedSku(db));

        assertTrue(GuideQueries.isGuideComplete("alicante_baleares", true, false, true, db));
        assertFalse(GuideQueries.isGuideComplete("unknown", true, false, true, db));
    }
}
