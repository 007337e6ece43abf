/*
 * Checks how MicroNativeUpdater.TryMigratePrefsFromOldMicroOnFirstRun rewrites the default shared
 * preferences of the activity that UnityHost.start sets up. The first test stores both old
 * counters and two old packs, then expects each value under the key names of both MicroNative and
 * Old_MicroNative, with every old key gone. The second stores only one counter and expects the
 * whole map to be left as it was.
 */
package com.britevo.microsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicroNativeUpdaterTest
{
    private SharedPreferences preferences;

    @Before
    public void setUp()
    {
        UnityHost.start();
        // UnityHost.start must come first, since currentActivity is only set there.
        preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
    }

    @Test
    public void firstGenerationPacksMoveUnderTheV3AndV2Keys()
    {
        preferences.edit().putInt("CACHED_PACK_ID", 3).putInt("TOSEND_PACK_ID", 2)
            .putString("MA_MICROANALYTICS_PACK_2", "two").putString("MA_MICROANALYTICS_PACK_3", "three").commit();

        new MicroNativeUpdater().TryMigratePrefsFromOldMicroOnFirstRun();

        // Each row holds one uploader's cached counter key, to-send counter key and pack prefix; a
        // pack's key is the prefix plus its id, so prefix + 2 should hold "two".
        String[][] generations = {
            { MicroNative.CACHED_PACK_ID, MicroNative.TO_SEND_PACK_ID, MicroNative.PACK_CONTENTS_PREFIX },
            { Old_MicroNative.CACHED_PACK_ID, Old_MicroNative.TO_SEND_PACK_ID, Old_MicroNative.PACK_CONTENTS_PREFIX } };
        for (String[] keys : generations)
        {
            // The default 0 differs from every stored value, so a key that was not written fails
            // here.
            assertEquals(3, preferences.getInt(keys[0], 0));
            assertEquals(2, preferences.getInt(keys[1], 0));
            assertEquals("two", preferences.getString(keys[2] + 2, null));
            assertEquals("three", preferences.getString(keys[2] + 3, null));
        }
        // The key is the assertion message, so a failure names the old key that was left behind.
        for (String old : new String[] { "CACHED_PACK_ID", "TOSEND_PACK_ID", "MA_MICROANALYTICS_PACK_2", "MA_MICROANALYTICS_PACK_3" })
            assertFalse(old, preferences.contains(old));
    }

    @Test
    public void withoutBothOldCountersNothingChanges()
    {
        // Only the cached counter is stored, with no to-send counter.
        preferences.edit().putInt("CACHED_PACK_ID", 1).putString("MA_MICROANALYTICS_PACK_1", "one").commit();
        // A copy taken before the call, so any key added, removed or changed shows up in the
        // comparison.
        HashMap<String, ?> before = new HashMap<>(preferences.getAll());

        new MicroNativeUpdater().TryMigratePrefsFromOldMicroOnFirstRun();

        assertEquals(before, preferences.getAll());
    }
}
