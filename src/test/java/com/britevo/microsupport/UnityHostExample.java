/*
 * Plays one whole session against the server named by micro.url. It migrates old preferences once,
 * then, for each uploader in turn, initialises it, caches every line of the micro.packs file as a
 * pack, sends the game to the background and fires each alarm the plug-in sets until none is left.
 */
package com.britevo.microsupport;

import static com.britevo.microsupport.UnityHost.alarms;
import static com.britevo.microsupport.UnityHost.call;
import static com.britevo.microsupport.UnityHost.fireAlarm;
import static com.britevo.microsupport.UnityHost.goBackground;
import static com.britevo.microsupport.UnityHost.waitIdle;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part with both uploaders, then Android's: each alarm that is set is fired.
 * Run as mvn -B test -Dtest=UnityHostExample -Dmicro.url=URL -Dmicro.packs=FILE -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run() throws Exception
    {
        String url = System.getProperty("micro.url");
        UnityHost.start();
        // Runs before either uploader is built, so both start from the migrated keys.
        new MicroNativeUpdater().TryMigratePrefsFromOldMicroOnFirstRun();

        for (Object plugin : new Object[] { new MicroNative(), new Old_MicroNative() })
        {
            call(plugin, "ClearAlarmAndInit", url);
            // Each line of the file is one pack; the argument true is the one that, in
            // UploaderTest, leaves the plug-in busy with a send.
            for (String pack : Files.readAllLines(Paths.get(System.getProperty("micro.packs"))))
                call(plugin, "CachePackForUpload", pack, true);

            goBackground(plugin);
            // goBackground returns once the run logs its ScheduleAlarm, and the plug-in's own send
            // may still be going on.
            waitIdle(plugin);

            // Ends only once a run sets no further alarm.
            while (alarms().peekNextScheduledAlarm() != null)
                fireAlarm();
        }
    }
}
