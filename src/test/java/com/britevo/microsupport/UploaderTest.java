/*
 * Runs each test once for MicroNative and once for Old_MicroNative. Every test starts a new
 * activity, upload server and plug-in, then calls ClearAlarmAndInit with the server's URL. Key and
 * extra names are read from the uploader class by reflection, so the same checks serve both. The
 * tests drive CachePackForUpload, OnApplicationGoBackgroundFocus and fired alarms, then check the
 * requests received, the stored counters and packs, and the time and extras of the next alarm.
 */
package com.britevo.microsupport;

import static com.britevo.microsupport.UnityHost.alarms;
import static com.britevo.microsupport.UnityHost.call;
import static com.britevo.microsupport.UnityHost.fireAlarm;
import static com.britevo.microsupport.UnityHost.goBackground;
import static com.britevo.microsupport.UnityHost.waitIdle;
import static com.britevo.microsupport.UnityHost.waitUntil;
import static com.britevo.microsupport.UnityHost.working;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The upload and retry jobs of both uploaders, driven through the calls that Unity makes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UploaderTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> uploaders()
    {
        // Each row gives a name, the class, the HTTP method the server should see, and accepted
        // and refused answers as two code and body pairs, the second pair repeating. For
        // MicroNative a 200 with an ERROR body counts as refused.
        return Arrays.asList(new Object[][] {
            { "MicroNative", MicroNative.class, "POST",
              new Object[] { 200, "{\"status\":\"OK\"}", 200, "OK" },
              new Object[] { 200, "{\"status\":\"ERROR\"}", 500, "" } },
            { "Old_MicroNative", Old_MicroNative.class, "PUT",
              new Object[] { 204, "", 201, "created" },
              new Object[] { 500, "", 404, "" } },
        });
    }

    private final Class<?> type;
    private final String method;
    private final Object[] accepted;
    private final Object[] refused;
    private Object plugin;
    private SharedPreferences preferences;
    private UploadServer server;

    public UploaderTest(String name, Class<?> type, String method, Object[] accepted, Object[] refused)
    {
        this.type = type;
        this.method = method;
        this.accepted = accepted;
        this.refused = refused;
    }

    @Before
    public void setUp() throws Exception
    {
        UnityHost.start();
        preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        server = new UploadServer();
        plugin = type.getConstructor().newInstance();
        call(plugin, "ClearAlarmAndInit", server.url());
    }

    @After
    public void tearDown()
    {
        server.close();
    }

    /** Reads one of the uploader's key or extra names, static or not. */
    private String name(String field)
    {
        // Field.get ignores the instance for a static field, so one call covers both kinds.
        try { return (String) type.getDeclaredField(field).get(plugin); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    private int toSend()
    {
        // Default 1: before any send, the first pack to send has id 1.
        return preferences.getInt(name("TO_SEND_PACK_ID"), 1);
    }

    private String pack(int id)
    {
        return preferences.getString(name("PACK_CONTENTS_PREFIX") + id, null);
    }

    private void sendOnePackThatIsRefused() throws Exception
    {
        server.answer(refused);
        // With false the pack is only cached; goBackground then starts the send and waits for the
        // run to end.
        call(plugin, "CachePackForUpload", "{\"n\":1}", false);
        goBackground(plugin);
    }

    private void assertAlarm(int seconds, int count) throws Exception
    {
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Allows 5 s between the plug-in setting the alarm and this check on the real clock.
        assertEquals(System.currentTimeMillis() + seconds * 1000L, alarm.triggerAtTime, 5000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(server.url(), intent.getStringExtra(name("MICRO_URL_EXT")));
        // -1 as the default makes a missing count extra fail.
        assertEquals(count, intent.getIntExtra(name("COUNT_EXT"), -1));
    }

    @Test
    public void cachesAndThenUploadsPendingPacksInIdOrder() throws Exception
    {
        server.answer(accepted);
        call(plugin, "CachePackForUpload", "{\"n\":1}", false);
        assertEquals("{\"n\":1}", pack(1));
        assertTrue(server.requests().isEmpty());

        // Caches pack 2 and starts one run that should send pack 1 and then pack 2.
        call(plugin, "CachePackForUpload", "{\"n\":2}", true);
        // Busy as soon as the call returns, so a pack cached right after it starts no second run.
        assertTrue(working(plugin));
        // The counter reaches 3 only after packs 1 and 2 have both been accepted.
        waitUntil(() -> toSend() == 3);
        waitIdle(plugin);

        // The order of the requests shows that the ids were sent in order.
        assertEquals(Arrays.asList(method + " {\"n\":1}", method + " {\"n\":2}"), server.requests());
        assertNull(pack(1));
        assertNull(pack(2));
    }

    @Test
    public void refusedPackIsKeptAndTheRunEndsAfterTheSecondFailure() throws Exception
    {
        server.answer(refused);
        call(plugin, "CachePackForUpload", "{\"n\":1}", true);
        // The refused answer repeats for every request, yet the run stops after two.
        waitUntil(() -> server.requests().size() == 2);
        waitIdle(plugin);

        assertEquals(2, server.requests().size());
        // The counter stays at 1 and the pack is kept for a later run.
        assertEquals(1, toSend());
        assertEquals("{\"n\":1}", pack(1));
    }

    @Test
    public void emptyPackIsSkippedAndEndsTheRun() throws Exception
    {
        // Pack 1 is empty; it is passed over without a request, and the run stops before pack 2.
        call(plugin, "CachePackForUpload", "", false);
        call(plugin, "CachePackForUpload", "{\"n\":2}", true);
        waitUntil(() -> toSend() == 2);
        waitIdle(plugin);

        assertTrue(server.requests().isEmpty());
        assertEquals("{\"n\":2}", pack(2));
    }

    @Test
    public void refusedSendIsRetriedByThreeAlarmsAndThenLeftPending() throws Exception
    {
        sendOnePackThatIsRefused();
        // The first retry is due in 600 s with count 0; each fired alarm sets the next with a
        // longer delay and a higher count.
        assertAlarm(600, 0);

        fireAlarm();
        assertAlarm(4400, 1);
        fireAlarm();
        assertAlarm(21600, 2);
        fireAlarm();

        assertNull(alarms().peekNextScheduledAlarm());
        // 8 requests: two refused tries in each of 4 runs, the background one and three from
        // alarms.
        assertEquals(8, server.requests().size());
        assertEquals("{\"n\":1}", pack(1));
    }

    @Test
    public void firedAlarmUploadsThePackOnceTheServerAccepts() throws Exception
    {
        sendOnePackThatIsRefused();

        server.answer(accepted);
        fireAlarm();

        assertNull(pack(1));
        assertEquals(2, toSend());
        // Requests 0 and 1 were the refused run, so index 2 is the alarm's send.
        assertEquals(method + " {\"n\":1}", server.requests().get(2));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void alarmIsPutOffWhileASendRunsAndInitCancelsIt() throws Exception
    {
        call(plugin, "CachePackForUpload", "{\"n\":1}", false);
        call(plugin, "CachePackForUpload", "{\"n\":2}", true);
        assertTrue(working(plugin));
        // Going to the background while a send is running.
        call(plugin, "OnApplicationGoBackgroundFocus");
        // The delay is longer than the 600 s of an idle background call.
        assertAlarm(600 + 2 * 20, 0);

        // Init removes the pending alarm but does not stop the send that is running.
        call(plugin, "ClearAlarmAndInit", server.url());
        assertNull(alarms().peekNextScheduledAlarm());

        // Both packs still go out.
        waitUntil(() -> toSend() == 3);
        waitIdle(plugin);
        assertFalse(working(plugin));
    }
}
