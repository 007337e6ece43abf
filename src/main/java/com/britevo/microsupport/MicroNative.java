/*
 * Queues analytics event packs in the app's default shared preferences and uploads them as JSON
 * POST requests, retrying later through AlarmManager broadcasts that come back to this same
 * receiver class. Packs are numbered: CACHED_PACK_ID holds the newest stored id (0 when unset) and
 * TO_SEND_PACK_ID holds the next id to upload (1 when unset), so work is pending while the second
 * is not greater than the first. The Unity side calls ClearAlarmAndInit first to set the URL, then
 * CachePackForUpload for each pack, and OnApplicationGoBackgroundFocus when the app leaves the
 * foreground. Each upload run happens on a new thread in DoSendEvents, which removes sent packs
 * and advances the pointer, and ScheduleAlarm then books the next attempt.
 */
package com.britevo.microsupport;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MicroNative extends BroadcastReceiver
{
    /**
     * Public so MicroNativeUpdater can write these keys when it moves data from the older key
     * names.
     */
    public static final String CACHED_PACK_ID = "CACHED_PACK_ID_V3";
    public static final String TO_SEND_PACK_ID = "TO_SEND_PACK_ID_V3";
	public static final String PACK_CONTENTS_PREFIX = "MA_MICROANALYTICS_PACK_V3_";
    
	/**
	 * Extra attempts per pack within one run: with 1, a pack gets two tries 5 seconds apart before
	 * the run stops.
	 */
	final int BAD_RESPONSE_LOOP_RETRY = 1;
	/**
	 * Indexed by the alarm's retry count: count 0 waits 600 s, 1 waits 4400 s, 2 waits 21600 s,
	 * and count 3 or higher books no alarm, so one chain ends after the third gap.
	 */
	final int[] TIMES_BETWEEN = { 600, 4400, 21600 }; // seconds
    final String MICRO_URL_EXT = "MICRO_URL_EXT_V2";
    final String COUNT_EXT = "COUNT_EXT_V2";
    
	/**
	 * Set true before a sender thread starts and false when it ends; volatile so the caller's
	 * thread sees the change made by the background thread.
	 */
	volatile boolean threadIsWorking = false;
    /**
     * Set by ClearAlarmAndInit; the instance methods pass it along, while alarm broadcasts carry
     * their own copy in the intent extras.
     */
    String localMicroUrl;
    
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Log.d("MicroNative", "On Receive");
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Bundle b = intent.getExtras();
				final String microUrl = b.getString(MICRO_URL_EXT);
				final int count = b.getInt(COUNT_EXT);
				// The URL comes from the extras rather than localMicroUrl, since the alarm intent
				// carries everything this run needs.
				DoSendEvents(context, microUrl);
				// Chains the next alarm with a higher count, so the gaps follow TIMES_BETWEEN
				// until the queue is empty or the counts run out.
				ScheduleAlarm(context, microUrl, (count + 1), 0);
			}
		}).start();
	}
	
	/**
	 * Call this before the other public methods so they have a URL; it also drops any alarm left
	 * pending from earlier.
	 */
	public void ClearAlarmAndInit(final String aLocalMicroUrl) {
        localMicroUrl = aLocalMicroUrl;
        CancelPendingAlarm();
	}
	
	public void CachePackForUpload(final String events, final boolean sendNow)
	{
		// Only logs; the pack is still stored even without a URL.
		if (localMicroUrl == null || localMicroUrl.isEmpty())
			Log.e("MicroNative", "CachePackForUpload localMicroUrl is missing "+localMicroUrl);
		
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();

		// Read, increment and write of the counter happen under the lock so two packs stored
		// through this object don't get the same id; commit writes synchronously before the lock
		// is released. For example, counter 4 stores the pack under the prefix plus 5 and leaves
		// the counter at 5.
		synchronized (this)
		{
			int cachedPackId = preferences.getInt(CACHED_PACK_ID, 0);
			++cachedPackId;
			editor.putString(PACK_CONTENTS_PREFIX + cachedPackId, events);
			editor.putInt(CACHED_PACK_ID, cachedPackId);
			editor.commit();
		}
		
		// Starts an immediate upload only when asked and when no sender thread of this object is
		// running; otherwise the pack waits for a later run.
		if (!threadIsWorking && sendNow)
			SendCachedEventsThread(UnityPlayer.currentActivity.getApplicationContext(), localMicroUrl);
	}
	
	public void OnApplicationGoBackgroundFocus()
	{
		if (localMicroUrl == null || localMicroUrl.isEmpty())
			Log.e("MicroNative", "OnApplicationGoBackgroundFocus localMicroUrl problem "+localMicroUrl);
		
		// cancel pending alarms (but don't cancel if they are executing)
		CancelPendingAlarm();
		
		// a send is already running, so schedule a delayed retry instead
		if (threadIsWorking)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
			
			int cachedPackId;
			int toSendPackId;
			synchronized (this)
			{
				cachedPackId = preferences.getInt(CACHED_PACK_ID, 0);
				toSendPackId = preferences.getInt(TO_SEND_PACK_ID, 1);
			}
			
			// Pending packs in the inclusive range: cached 5 and toSend 3 gives 3 packs, adding 60
			// s, so the alarm fires after 660 s. The clamp covers a pointer already past the
			// newest id.
			int count = (cachedPackId + 1) - toSendPackId;
			count = Math.max(count, 0);
			
			// extra delay grows with the number of pending packs
			int countMult = 20;
			int waitSeccounds = (count * countMult);
			ScheduleAlarm(UnityPlayer.currentActivity.getApplicationContext(), localMicroUrl, 0, waitSeccounds);
		}
		// send out events then reschedule retries
		else
		{
			final Context context = UnityPlayer.currentActivity.getApplicationContext();
			// The flag is set before the thread starts so a CachePackForUpload call in between
			// doesn't start a second sender.
			threadIsWorking = true;
			new Thread(new Runnable()
			{
				public void run()
				{
					DoSendEvents(context, localMicroUrl);
					threadIsWorking = false;
					// Booked after the run, so packs still unsent are retried by an alarm 600 s
					// later; an empty queue books nothing.
					ScheduleAlarm(context, localMicroUrl, 0, 0);
				}
			}).start();
		}
	}
    
	/**
	 * Builds an intent matching the one ScheduleAlarm uses; PendingIntent matching ignores extras,
	 * so the same target class and request code 0 find and cancel that alarm.
	 */
	private void CancelPendingAlarm() {
        Intent alarmIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), MicroNative.class);
        
        AlarmManager manager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(pending);
    }
    
	private void ScheduleAlarm(final Context context, final String microUrl, final int count, final int waitSeccounds)
	{
		int toSendPackId;
        int cachedPackId;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        
		synchronized (this)
		{
			toSendPackId = preferences.getInt(TO_SEND_PACK_ID, 1);
			cachedPackId = preferences.getInt(CACHED_PACK_ID, 0);
		}
		
		// Books an alarm only while retries remain and the queue is not empty.
		if (count < TIMES_BETWEEN.length && toSendPackId <= cachedPackId)
		{
			Intent intent = new Intent(context, MicroNative.class);
			intent.putExtra(MICRO_URL_EXT, microUrl);
			intent.putExtra(COUNT_EXT, count);
			
			int triggerTime = TIMES_BETWEEN[count] + waitSeccounds;
			
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.SECOND, triggerTime);
			
			Log.d("MicroNative", "ScheduleAlarm in seconds " + triggerTime + "; count " + count);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent with fresh extras,
			// and set() with it replaces any earlier alarm, so at most one alarm from this class
			// is pending.
			PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
		}
		else
		{
			Log.d("MicroNative", "ScheduleAlarm not needed, toSendPackId = " + toSendPackId + " :cachedPackId = " + cachedPackId);
		}
	}
	
	/**
	 * Uploads without booking an alarm afterwards; CachePackForUpload uses this path.
	 */
	private void SendCachedEventsThread(final Context context, final String microUrl)
	{
		threadIsWorking = true;
		new Thread(new Runnable()
		{
			public void run()
			{
				DoSendEvents(context, microUrl);
				threadIsWorking = false;
			}
		}).start();
	}

	/**
	 * Uploads packs in id order from the stored pointer. Each success removes the pack and commits
	 * the advanced pointer at once, so a later run resumes at the first unsent pack; any exception
	 * ends the run after logging.
	 */
	private void DoSendEvents(final Context context, final String microUrl)
	{
		try
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			
			int toUploadPackId = 1;
            
			int failCount = 0;

			int cachedPackId;
			
			Thread.sleep(1000);
			
            synchronized (this)
            {
                cachedPackId = preferences.getInt(CACHED_PACK_ID, 0);
                toUploadPackId = preferences.getInt(TO_SEND_PACK_ID, 1);
            }
            
			Log.d("MicroNative", "Sending Data;; toSendPackId = " + toUploadPackId + "; cachedPackId = " + cachedPackId);
			
			while (toUploadPackId <= cachedPackId)
			{
                String fragment;
                synchronized (this)
                {
                    fragment = preferences.getString(PACK_CONTENTS_PREFIX + String.valueOf(toUploadPackId), "");
                }
                
				// A missing or empty pack is skipped by advancing the pointer, and this run then
				// ends; the remaining packs wait for the next run.
				if (fragment == null || fragment.isEmpty())
				{
					Log.d("MicroNative", "Empty or null pack " + toUploadPackId);

                    synchronized (this)
                    {
                        ++toUploadPackId;
                        editor.putInt(TO_SEND_PACK_ID, toUploadPackId);
                        editor.commit();
                    }
                    
					return;
				}
            
				// On a failed request the code is -1 and the body null, which ParseResponse turns
				// into "".
				Pair<Integer, String> response = UploadToServer(microUrl, fragment);
				String body = response.second;
				int statusCode = response.first.intValue();
				String status = ParseResponse(body);
				// Needs both HTTP 200 and a status of "OK"; a 200 with any other status counts as
				// a failure and the pack is kept.
				if (statusCode == 200 && status.equals("OK"))
				{
                    synchronized (this)
                    {
                        editor.remove(PACK_CONTENTS_PREFIX + String.valueOf(toUploadPackId));
                        ++toUploadPackId;
                        editor.putInt(TO_SEND_PACK_ID, toUploadPackId);
                        editor.commit();
                        // Re-reads the newest id so packs cached during the upload are sent in
                        // this same run.
                        cachedPackId = preferences.getInt(CACHED_PACK_ID, 0);
                    }
				
					Log.d("MicroNative", "Data Sent, Http response " + statusCode);
					failCount = 0;
				}
				else
				{
					Log.d("MicroNative", String.format("Connection problem: Http Response code: %1$d body: %2$s", statusCode, body));
					
					// failCount is reset on each success, so it counts consecutive failures; the
					// second one ends the run with the pointer left on the failed pack.
					if (++failCount > BAD_RESPONSE_LOOP_RETRY) break;

					try { Thread.sleep(5000); } catch (InterruptedException e) { }
				}
			}
		}
		catch (InterruptedException e) { Log.d("MicroNative", "error " + e.getMessage()); }
		catch (Exception e) { Log.d("MicroNative", "BIG error " + e.getMessage()); }
	}

	/**
	 * Returns the JSON "status" field; if the body is not JSON or lacks that field the whole body
	 * is returned, and a null or empty body gives "".
	 */
	private String ParseResponse(final String body)
	{
		if (body == null || body.equals("")) return "";

		try
		{
			JSONObject json = new JSONObject(body);
			return json.getString("status");
		}
		catch (JSONException e) { }

		return body;
	}
	
	// Returns the HTTP response code and the response body
	private Pair<Integer, String> UploadToServer(final String microUrl, final String postJson)
	{
		// Stays -1 if the request fails before a response code is read.
		int responseCode = -1;
		String body = null;

		HttpURLConnection conn = null;
		OutputStream out = null;
		try
		{
			URL url = new URL(microUrl);
			conn = (HttpURLConnection)url.openConnection();
			
			int nTimeout = 10000;
			
			conn.setConnectTimeout(nTimeout);
			conn.setReadTimeout(nTimeout);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestProperty("Accept", "application/json");
			
			conn.setDoOutput(true);	
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			out = new DataOutputStream(conn.getOutputStream());
	
			// Sent as UTF-8 bytes to match the charset named in the Content-Type header.
			byte[] bytes = postJson.getBytes("UTF-8");
			
			out.write(bytes);
			out.flush();
		
			responseCode = conn.getResponseCode();		
			
			// HttpURLConnection throws here for codes of 400 and above, leaving the code set and
			// the body null.
			InputStream inputStream = conn.getInputStream();
			body = ReadStream(inputStream);
		}
		catch(Exception e)
		{
			Log.d("MicroNative", "Http Sending Problem " + e.getMessage() + "; " + e.getStackTrace());
		}
		finally
		{
			if (out != null)
			{
				try { out.close(); } catch (Exception e) { Log.w("MicroNative", "closing output stream exeption " + e.getMessage()); }
			}
			
			if (conn != null)
				conn.disconnect();
		}
	
		return new Pair<>(responseCode, body);
	}
	
	/**
	 * Joins lines without separators, using the platform default charset; on a read error it
	 * returns what was read so far.
	 */
	private String ReadStream(InputStream in)
	{
	    BufferedReader reader = null;
	    StringBuffer response = new StringBuffer();
	    try
	    {
	        reader = new BufferedReader(new InputStreamReader(in));
	        String line = "";
	        while ((line = reader.readLine()) != null)
	            response.append(line);
	    }
	    catch (IOException e)
	    {
	        e.printStackTrace();
	    }
	    finally
	    {
	        if (reader != null)
	        {
	            try { reader.close(); }
	            catch (IOException e) { e.printStackTrace(); }
	        }
	    }

	    return response.toString();
	}
}
