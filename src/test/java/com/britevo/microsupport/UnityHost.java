package com.britevo.microsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** Does Unity's and Android's part around the plug-in, for the tests and UnityHostExample. */
class UnityHost
{
    /** Starts an activity and hands it to the plug-in as Unity's current activity. */
    static void start()
    {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Calls a plug-in method by name, as Unity's C# side does. */
    static void call(Object plugin, String name, Object... args) throws Exception
    {
        for (Method method : plugin.getClass().getMethods())
            if (method.getName().equals(name))
            {
                method.invoke(plugin, args);
                return;
            }
        throw new NoSuchMethodException(name);
    }

    static boolean working(Object plugin)
    {
        try { return plugin.getClass().getDeclaredField("threadIsWorking").getBoolean(plugin); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /** Each send run from OnApplicationGoBackgroundFocus or an alarm ends by logging ScheduleAlarm. */
    static List<String> runEnds()
    {
        return ShadowLog.getLogs().stream().map(log -> log.msg).filter(msg -> msg.startsWith("ScheduleAlarm")).collect(Collectors.toList());
    }

    static long runsEnded()
    {
        return runEnds().size();
    }

    /** Waits for the next run to end, and for the alarm that it logs to be set. */
    static void waitForRun(long runsBefore) throws InterruptedException
    {
        waitUntil(() -> {
            List<String> ends = runEnds();
            return ends.size() > runsBefore && (ends.get(ends.size() - 1).contains("not needed") || alarms().peekNextScheduledAlarm() != null);
        });
    }

    /** Waits until the plug-in's own send has stopped. */
    static void waitIdle(Object plugin) throws InterruptedException
    {
        waitUntil(() -> !working(plugin));
    }

    static ShadowAlarmManager alarms()
    {
        return shadowOf((AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE));
    }

    /** Calls OnApplicationGoBackgroundFocus as Unity does when the game leaves the screen, and waits for the run it ends. */
    static void goBackground(Object plugin) throws Exception
    {
        long runsBefore = runsEnded();
        call(plugin, "OnApplicationGoBackgroundFocus");
        waitForRun(runsBefore);
    }

    /** Fires the next alarm as a device does when it falls due, and waits for the run it starts. */
    static void fireAlarm() throws Exception
    {
        long runsBefore = runsEnded();
        alarms().getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        waitForRun(runsBefore);
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        // Robolectric's clock stands still, so the bound is counted in real pauses: 30 s.
        for (int pauses = 0; !condition.getAsBoolean(); ++pauses)
        {
            assertTrue("timed out waiting for the plug-in", pauses < 600);
            Thread.sleep(50);
        }
    }
}
