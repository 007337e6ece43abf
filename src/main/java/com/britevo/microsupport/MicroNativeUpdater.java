/*
 * Moves queued analytics packs from older preference key names to the newer ones when both old
 * counters still exist. The public method copies the old counters and each stored pack in the
 * unsent range into MicroNative's key set and into the key set named by Old_MicroNative's
 * constants, then DeleteDeprecatedKeys removes the old keys, so later calls find nothing to
 * migrate.
 */
package com.britevo.microsupport;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

public class MicroNativeUpdater {
    /**
     * Pack ids keep their numbers when moved, so only the prefix changes.
     */
    final String DEPRECATED_CACHED_PACK_ID = "CACHED_PACK_ID";
    final String DEPRECATED_TO_SEND_PACK_ID = "TOSEND_PACK_ID";
    final String DEPRECATED_PACK_CONTENTS_PREFIX = "MA_MICROANALYTICS_PACK_";
    
    public void TryMigratePrefsFromOldMicroOnFirstRun() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
        
        // Both counters must exist; with only one present nothing is copied or deleted.
        if (preferences.contains(DEPRECATED_CACHED_PACK_ID) && preferences.contains(DEPRECATED_TO_SEND_PACK_ID)){
            CopyPrefsFromOldMicroToNewKeys(preferences, MicroNative.CACHED_PACK_ID, MicroNative.TO_SEND_PACK_ID, MicroNative.PACK_CONTENTS_PREFIX);
            CopyPrefsFromOldMicroToNewKeys(preferences, Old_MicroNative.CACHED_PACK_ID, Old_MicroNative.TO_SEND_PACK_ID, Old_MicroNative.PACK_CONTENTS_PREFIX);
            
            DeleteDeprecatedKeys();
        }
    }
    
    private void CopyPrefsFromOldMicroToNewKeys(final SharedPreferences preferences, String newCachedId, String newSendId, String newPrefix) {
        final SharedPreferences.Editor editor = preferences.edit();
        
        synchronized (this)
        {
            final int cachedPackId = preferences.getInt(DEPRECATED_CACHED_PACK_ID, 0);
            // The old pointer defaults to 0 here, unlike 1 in MicroNative, though the check above
            // means it is present.
            final int toSendPackId = preferences.getInt(DEPRECATED_TO_SEND_PACK_ID, 0);
            
            editor.putInt(newCachedId, cachedPackId);
            editor.putInt(newSendId, toSendPackId);
            
            // Copies only the inclusive unsent range: toSend 4 and cached 6 copies packs 4, 5 and
            // 6; missing keys are skipped, and if toSend exceeds cached only the counters are
            // written.
            int loop = toSendPackId;
            while (loop <= cachedPackId) {
                final String packKey = DEPRECATED_PACK_CONTENTS_PREFIX + String.valueOf(loop);
                if (preferences.contains(packKey)) {
                    final String packContents = preferences.getString(packKey, "");
                    editor.putString(newPrefix + String.valueOf(loop), packContents);
                }
                ++loop;
            }
            
            // Counters and packs are written in one commit.
            editor.commit();
        }
    }
    
    private void DeleteDeprecatedKeys() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
        
        synchronized (this)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            
            final int cachedPackId = preferences.getInt(DEPRECATED_CACHED_PACK_ID, 0);
            final int toSendPackId = preferences.getInt(DEPRECATED_TO_SEND_PACK_ID, 0);
            
            // Walks the same range as the copy; the counters are read before they are removed
            // below.
            int loop = toSendPackId;
            while (loop <= cachedPackId) {
                final String packKey = DEPRECATED_PACK_CONTENTS_PREFIX + String.valueOf(loop);
                if (preferences.contains(packKey)) {
                    editor.remove(packKey);
                }
                ++loop;
            }
            
            editor.remove(DEPRECATED_CACHED_PACK_ID);
            editor.remove(DEPRECATED_TO_SEND_PACK_ID);
            
            editor.commit();
        }
    }
}
