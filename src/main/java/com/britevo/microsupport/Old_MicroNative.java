/*
 * Queues analytics pack strings in the default shared preferences under sequential ids and uploads
 * them in order by HTTP PUT, from background threads or from alarm broadcasts delivered back to
 * this receiver. CachePackForUpload stores pack N and advances CACHED_PACK_ID, while DoSendEvents
 * walks from TO_SEND_PACK_ID up to CACHED_PACK_ID and removes each pack once the server answers
 * 2xx. ScheduleAlarm arms one wake-up alarm carrying the URL and a retry count, and onReceive
 * sends, then re-arms with the count plus one until TIMES_BETWEEN runs out or the queue is empty.
 * ClearAlarmAndInit sets the URL that the later app-side calls use.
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

import com.unity3d.player.UnityPlayer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class Old_MicroNative extends BroadcastReceiver 
{
	/**
	 * Id of the last pack written; 0 means nothing has been cached yet.
	 */
	public static final String	CACHED_PACK_ID 		= "CACHED_PACK_ID_V2";
	/**
	 * Id of the next pack to upload, defaulting to 1; the queue is empty whenever it is greater
	 * than CACHED_PACK_ID.
	 */
	public static final String	TO_SEND_PACK_ID		= "TO_SEND_PACK_ID_V2";
	/**
	 * Each pack is stored under this prefix plus its id, so pack 3 uses the prefix followed by
	 * "3".
	 */
	public static final String	PACK_CONTENTS_PREFIX	= "MA_MICROANALYTICS_PACK_V2_";
	
	/**
	 * One failed upload is retried; a second consecutive failure ends the run.
	 */
	final int BAD_RESPONSE_LOOP_RETRY = 1;
	/**
	 * Indexed by the alarm count: 600 s, 4400 s, then 21600 s; a count of 3 or more stops
	 * rescheduling.
	 */
	final int[] TIMES_BETWEEN = new int[] {10*60, 4400, 360*60};		// in seconds
	final String MICRO_URL_EXT = "MICRO_URL_EXT";
	final String COUNT_EXT = "COUNT_EXT";
	
	String localMicroUrl;
	/**
	 * Set before a sending thread starts and cleared when it ends, so callers on this instance can
	 * tell whether an upload is running; volatile makes the change visible across threads.
	 */
	volatile boolean threadIsWorking = false;
	
	public Old_MicroNative()	{	}
	
	/**
	 * DoSendEvents sleeps and does network I/O, so the work runs on a new thread instead of inside
	 * onReceive.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) 		// get signal from alarm
	{
		Log.d("MicroNative", "On Receive");
		
		Thread externalThread = new Thread(new Runnable() 
		{ 
			public void run() 
			{
				// alarms call this directly
				Bundle extras = intent.getExtras();
				// Both extras are written by ScheduleAlarm.
				String microUrl = extras.getString(MICRO_URL_EXT);
				int count = extras.getInt(COUNT_EXT);
			
				DoSendEvents(context, microUrl);
				// Re-arms with the next delay: the count 0 alarm fires after 600 s, then 4400 s,
				// then 21600 s, after which ScheduleAlarm returns without arming.
				ScheduleAlarm(context, microUrl, count + 1, 0);
			}
		});
		externalThread.start();
	}
	
	/**
	 * Must be called before the other app-side methods, because they read localMicroUrl; any alarm
	 * left from a previous background period is dropped.
	 */
	public void ClearAlarmAndInit(String microUrl)
	{
		localMicroUrl = microUrl;
		CancelPendingAlarm();
	}
	
	public void CachePackForUpload(String fullPackString, boolean shouldSendWhileThreadSleeps)
	{
		// only logged, the pack is cached anyway
		if (localMicroUrl == null || localMicroUrl.isEmpty())
		{
			Log.e("Old MicroNative", "CachePackForUpload "
						+ "localMicroUrl is missing " + localMicroUrl);
		}
		
		// get shared preferences so that we know what to send
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		
		// save it there as a string
		// next pack id to write
		int cachedPackId = 0;
		// Read, increment and write stay in one block so two callers on this instance cannot get
		// the same id; for example, a counter of 4 stores the pack under id 5 and saves 5, and
		// commit writes synchronously.
		synchronized(this)
		{
			cachedPackId = settings.getInt(CACHED_PACK_ID, 0);
			cachedPackId = cachedPackId + 1;
			editor.putString(PACK_CONTENTS_PREFIX + cachedPackId, fullPackString);
			editor.putInt(CACHED_PACK_ID, cachedPackId);
			editor.commit();
		}
		
		// An immediate upload starts only when no sending thread is running and the caller asks
		// for one; otherwise the pack waits for the next run.
		if (threadIsWorking == false && shouldSendWhileThreadSleeps == true)
		{
			SendCachedEventsThread(UnityPlayer.currentActivity.getApplicationContext(), localMicroUrl);
		}
	}
	
	public void OnApplicationGoBackgroundFocus()
	{
		if (localMicroUrl == null || localMicroUrl.isEmpty())
		{
			Log.e("Old MicroNative", "OnApplicationGoBackgroundFocus "
						+ "localMicroUrl problem " + localMicroUrl);
		}
		
		// The single pending alarm is replaced below, either with a delayed alarm or with one
		// armed after an immediate send.
		CancelPendingAlarm();
		
		if (threadIsWorking == true)
		{
			// another thread is still active
			
			// get the stored packs
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
			
			int nextPackIdToSendHttp = 1;
			int nextPackIdToCacheLocal = 1;
			
			synchronized(this)
			{
				nextPackIdToCacheLocal = settings.getInt(CACHED_PACK_ID, 0) + 1;
				nextPackIdToSendHttp = settings.getInt(TO_SEND_PACK_ID, 1);
			}
		
			// how many packs do we have waiting
			int numberOfPacks = nextPackIdToCacheLocal - nextPackIdToSendHttp;
			// The clamp keeps the delay from going negative when the send id has passed the cache
			// counter.
			numberOfPacks = Math.max(numberOfPacks, 0);
			
			// Adds 20 s per waiting pack, so the running thread can finish first; with
			// CACHED_PACK_ID 7 and TO_SEND_PACK_ID 4 that is 4 packs, 80 s, and the alarm fires
			// after 680 s.
			int timeForUpload = numberOfPacks * 20;
			
			ScheduleAlarm(UnityPlayer.currentActivity.getApplicationContext(), localMicroUrl, 0, timeForUpload);
		}
		else
		{
			// send now - a thread will copy from 
			// shared prefs
			final Context context = UnityPlayer.currentActivity.getApplicationContext();
			// The flag is set before the thread starts, so an upload requested meanwhile does not
			// start a second sender.
			threadIsWorking = true;
			Thread externalThread = new Thread(new Runnable() 
			{ 
				public void run() 
				{
					DoSendEvents(context, localMicroUrl);
					threadIsWorking = false;
					// Arms a count 0 alarm as a fallback for packs that failed; it returns early
					// if the queue drained.
					ScheduleAlarm(context, localMicroUrl, 0, 0);
				}
			});
			externalThread.start();
		}
	}
	
	/**
	 * Builds the same component and request code 0 as ScheduleAlarm; extras are ignored when
	 * intents are matched, so this finds the alarm whatever URL or count it carries.
	 */
	private void CancelPendingAlarm()
	{
		Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), Old_MicroNative.class);
		AlarmManager am = (AlarmManager)	UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pendIntent);
	}
	
	void ScheduleAlarm(Context context, String microUrl, int timesCount, int addedDelay)
	{
		// if count > times between -> we are done here
		// also get pack id to send and pack id that we cached
		
		int nextPackIdToSendHttp = 1;
		int nextPackIdToCacheLocal = 1;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		synchronized(this)
		{
			nextPackIdToSendHttp = settings.getInt(TO_SEND_PACK_ID, 1);
			nextPackIdToCacheLocal = settings.getInt(CACHED_PACK_ID, 0);
		}
		
		// Stops when the delays are used up or the queue is empty, for example toSend 6 against
		// cached 5.
		if (timesCount >= TIMES_BETWEEN.length 
				||
			nextPackIdToSendHttp > nextPackIdToCacheLocal)
		{
			Log.d("Old MicroNative", 
				"ScheduleAlarm not needed, toSendPackId = " 
				+ nextPackIdToSendHttp + " :cachedPackId = " + nextPackIdToCacheLocal);
			return;
		}
		
		Intent intent = new Intent(context, Old_MicroNative.class);
		intent.putExtra(MICRO_URL_EXT, microUrl);
		intent.putExtra(COUNT_EXT, timesCount);
		
		// in seconds
		int timeToSleep = TIMES_BETWEEN[timesCount] + addedDelay;
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, timeToSleep);
		
		Log.d("Old MicroNative", "ScheduleAlarm in seconds " + timeToSleep + "; count " + timesCount);
		
		// Request code 0 with FLAG_UPDATE_CURRENT means only one such alarm exists; scheduling
		// again replaces its extras and trigger time.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	}
	
	void SendCachedEventsThread(final Context context, final String microUrl)
	{
		threadIsWorking = true;
		Thread t = new Thread(new Runnable() 
		{ 
			public void run() 
			{
				DoSendEvents(context, microUrl); 
				threadIsWorking = false;
			}
		});
		t.start();
	}
	
	void DoSendEvents(Context context, String microUrl)
	{
		// get the stored packs
		try
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			
			// Waits one second before reading the counters.
			Thread.sleep(1000);		// allow other thread to avaluate
			
			int nextPackIdToSendHttp = 1;
			int nextPackIdToCacheLocal = 1;
			
			synchronized(this)
			{
				nextPackIdToSendHttp = settings.getInt(TO_SEND_PACK_ID, 1);
				nextPackIdToCacheLocal = settings.getInt(CACHED_PACK_ID, 0);
			}

			
			Log.d("Old MicroNative", "Sending Data;; toSendPackId = " 
				+ nextPackIdToSendHttp + "; cachedPackId = " + nextPackIdToCacheLocal);

			
			int badResponseCount = 0;
			while (nextPackIdToSendHttp <= nextPackIdToCacheLocal)
			{	
			
				String packContents = "";
				synchronized(this)
				{
					String key = PACK_CONTENTS_PREFIX + String.valueOf(nextPackIdToSendHttp);
					packContents = settings.getString(key,  "");
				}
				
				// sometimes the pack string is empty 
				if (packContents == null || packContents.isEmpty())
				{
					// An empty pack advances the send id past it and ends this run; any later
					// packs wait for the next run.
					Log.d("Old MicroNative", "Empty or null pack " + nextPackIdToSendHttp);
					
					synchronized(this)
					{
						editor.putInt(TO_SEND_PACK_ID, nextPackIdToSendHttp + 1);
						editor.commit();
					
						return;													// nothing we can do here
					}
				}
				
				// Returns the HTTP status, or -1 if the request threw.
				int httpResponse = UploadToServer(microUrl, packContents);		// upload
				
				// if success -> delete from shared prefs and set id var
				// else -> break and wait for next alarm - bad connection or wrong address
				// commit every time to reduce error rate
				if (httpResponse >= 200 && httpResponse < 300)
				{
					synchronized(this)
					{
						editor.remove(PACK_CONTENTS_PREFIX + String.valueOf(nextPackIdToSendHttp));
						
						nextPackIdToSendHttp = nextPackIdToSendHttp + 1;
						editor.putInt(TO_SEND_PACK_ID, nextPackIdToSendHttp);
						editor.commit();
						
						// Re-reading the counter lets packs cached during the upload go out in the
						// same run.
						nextPackIdToCacheLocal = settings.getInt(CACHED_PACK_ID, 0);	// more packs may have been cached meanwhile
					}
					
					// Resetting after a success gives each pack its own single retry.
					badResponseCount = 0;
					Log.d("Old MicroNative", "Data Sent, Http response " + httpResponse);
				}
				else																// retry once after 5s
				{
					Log.d("Old MicroNative", "Connection problem: Http Response " + httpResponse);
					
					// The first failure sleeps 5 s and retries the same pack; the second returns
					// and leaves the counters, so a later alarm or call retries.
					if (++badResponseCount > BAD_RESPONSE_LOOP_RETRY)
					{
						return;
					}
					
					// dont spam and wait to connect
					try { Thread.sleep(5000); } catch(InterruptedException ex) {}
				}
			}
			
			
		}	
		catch (InterruptedException ex)
		{
			// Interruption or any other error ends the run; the counters keep their last committed
			// values.
			Log.d("Old MicroNative", "error " + ex.getMessage());
			return;
		}
		catch (Exception e)
		{
			Log.d("Old MicroNative", "BIG error " + e.getMessage());
			return;
		}
	}
	
	/**
	 * Sends the pack as a UTF-8 JSON PUT body with a 10 s connect timeout and returns the status
	 * code, or -1 on any exception.
	 */
	int UploadToServer(String uploadUrl, String packContents)
	{
		OutputStream outputStream = null;									// temp vars
		HttpURLConnection urlConnection = null;
		try
		{
			URL url = new URL(uploadUrl);
			urlConnection = (HttpURLConnection)url.openConnection();				// open connection
			urlConnection.setConnectTimeout(10000);									// set wait for connectiontime to 10secs
			urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			urlConnection.setDoOutput(true);										// we upload for sure

			urlConnection.setRequestMethod ( "PUT");
			outputStream = urlConnection.getOutputStream();
			
			byte[] outputInBytes = packContents.getBytes("UTF-8");			// get request body, write data
			outputStream.write(outputInBytes);
			outputStream.flush();
			
			// Reading the response code completes the request and waits for the server's reply.
			return urlConnection.getResponseCode();						// return success/fail
		}
		catch (Exception e)
		{
			Log.d("Old MicroNative", "Http Sending Problem " + e.getMessage() + "; " + e.getStackTrace());
			return -1;
		}
		finally																							// close connection
		{
			// Runs on success and on failure, closing the stream and then releasing the
			// connection.
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (Exception ex)
				{
					Log.w("Old MicroNative", "closing output stream exeption " + ex.getMessage());
				}
			}
			
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}
	}
}
