/*
 * Keeps one static socket.io client connected to the URL found under "socket" in the saved global
 * settings, and holds the service in the foreground with a tray notification built from that same
 * section. onStartCommand creates the client, schedules a delayed rebuild when the client is
 * disconnected, or only refreshes the tray when it is connected; then it arms an alarm that starts
 * the service again later. "private" and "broadcast" events are decrypted and shown as one
 * stacking notification, and are also passed to a bound callback. "notificationreminder" events
 * compare a server timestamp with the stored one and fetch newer notifications over HTTP. The
 * isRestarting flag lets only one delayed restart wait at a time.
 */
package com.miritix.ecommerce.services.socket;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.miritix.ecommerce.App;
import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.NotificationRequestTemp;
import com.miritix.ecommerce.activities.Pre;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.utilities.common.Crypt;
import com.miritix.ecommerce.utilities.common.Date;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Other;
import com.miritix.ecommerce.utilities.common.Text;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Iterator;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Socket extends Service
{
	/**
	 * Static, so the client outlives any single service instance; it is set to null on disconnect
	 * and on destroy, so readers must expect null.
	 */
	private static com.github.nkzawa.socketio.client.Socket mSocket;
	private LocalBinder mBinder = new LocalBinder();
	private String mUrl;
	private boolean isRestarting;
	/**
	 * Holds the "socket" sub-object of the global settings (url, title, content, icon, tray
	 * buttons); it stays null until the first onStartCommand, but onCreate already builds the
	 * tray.
	 */
	private JSONObject setting;
	/**
	 * Caps used when trimming the stored message history for the expanded notification text; see
	 * sendGeneralNotification.
	 */
	private static int notificationLongLineMax = 5;
	private static int notificationShortLineMax = 2;
	private AppSharedPreferences sharedPreferences;
	private NotificationManager notificationManager;
	public static final String TAG = Socket.class.getSimpleName();

	/**
	 * Set by a bound client through setSocketCallback; it gets each decrypted message string as
	 * well as each notification rebuilt by processNotifications.
	 */
	private SocketCallback socketCallback;

	public interface SocketCallback
	{
		void onMessageReceived(String message);
	}

	/**
	 * Hands the running instance to clients in the same process, so they can call
	 * setSocketCallback.
	 */
	public class LocalBinder extends Binder
	{
		public Socket getService() {
			return Socket.this;
		}
	}

	/**
	 * Returns the same static field as getSocket; both give null before the first connect and
	 * after a disconnect or destroy.
	 */
	public static com.github.nkzawa.socketio.client.Socket getSocketInstance()
	{
		return mSocket;
	}

	public static com.github.nkzawa.socketio.client.Socket getSocket()
	{
		return mSocket;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		setNotificationTray();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			// The global setting defaults to "{}"; a JSONException here keeps the previous setting
			// and mUrl.
			this.setting = new JSONObject (AppSharedPreferences.getInstance().get("global_setting", "{}"));
			this.setting = new JSONObject (Json.getJsonObject(this.setting,"socket").toString());
			this.mUrl = Json.getJsonString(this.setting, "url");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		Log.wtf(getClass().getName(), "Service Start");
		// Seeds the stored last-notification time with the current time on the first run, so
		// checkServerNotification has a baseline to compare server timestamps against.
		String lastNotifTime = AppSharedPreferences.getInstance().get("current_application_last_notification_time");
		if (lastNotifTime == null || lastNotifTime.equals(""))
			AppSharedPreferences.getInstance().save("current_application_last_notification_time", Date.getStringCurrentDate("yyyy-MM-dd HH:mm:ss"));
		if (mSocket == null)
		{
			this.restartSocket();
		}
		else if (!mSocket.connected())
		{
			// The reference is dropped at once, so a second start command in the meantime also
			// sees null and restarts right away.
			mSocket = null;
			if (!isRestarting)
			{
				isRestarting = true;
				// The delay comes from the socket_timeout_value_x_short resource; the flag is
				// cleared only after restartSocket has run.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						restartSocket();
						isRestarting = false;
					}
				}, getResources().getInteger(R.integer.socket_timeout_value_x_short));
			}
		}
		else
		{
			// When already connected, only the foreground notification is rebuilt, picking up any
			// changed title, content, icon or buttons.
			setNotificationTray();
		}
		// Each start re-arms the alarm, so every run of the service schedules the next one.
		setAlarm(this);
		// START_STICKY asks the system to recreate the service after it is killed; the intent may
		// then be null, and nothing here reads it.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy()
	{
		// The shared socket's listeners belong to this instance: it is closed, and the next start
		// command connects a new one.
		if (mSocket != null)
		{
			mSocket.off();
			mSocket.close();
			mSocket = null;
		}
		super.onDestroy();
	}

	/**
	 * Builds the persistent notification and calls startForeground with it; it is called on
	 * create, on each start while connected, and after each socket restart.
	 */
	private void setNotificationTray()
	{
		Log.wtf(getClass().getName(), "Service Created");
		if(notificationManager == null)
		{
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// sendGeneralNotification creates this same channel id with high importance; Android
			// keeps the importance from whichever call creates the channel first.
			NotificationChannel channel = new NotificationChannel("aplus", "Aplus", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "aplus");

		builder.setColorized(true);

		String title = "";
		String content = "";
		try
		{
			title = Json.getJsonString(setting, "title");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			content = Json.getJsonString(setting, "content");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Empty or missing values fall back to string resources, so the notification always has a
		// title and text.
		if (title.equals(""))
			title = getString(R.string.notification_foreground_title);
		if (content.equals(""))
			content = getString(R.string.notification_foreground_description);

		Intent intent = new Intent(this, Pre.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			// Android 12 and later require a mutability flag, hence FLAG_IMMUTABLE; request code 1
			// is the same as the one the alarm uses, but that intent targets a service, not this
			// activity.
			pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			pendingIntent = PendingIntent.getActivity(this, 1, intent, 0);
		}

		builder.setContentIntent(pendingIntent);
		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setGroup("aplus-ecommerce");
		builder.setDefaults(NotificationCompat.DEFAULT_ALL);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.setBigContentTitle(title).bigText(content);
		builder.setStyle(bigTextStyle);

		int iconId = 0;
		try
		{
			// getIdentifier returns 0 for an unknown drawable name, which the check below turns
			// into ic_info.
			iconId = getResources().getIdentifier(Json.getJsonString(setting, "icon"), "drawable", getPackageName());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		builder.setSmallIcon(iconId > 0 ? iconId : R.drawable.ic_info);

		JSONObject notificationButtons;
		try
		{
			// Each entry holds icon, id, type, url and title; only entries whose type is "url" add
			// an action, and it opens NotificationRequestTemp with the url as the "request" extra.
			notificationButtons = new JSONObject(Json.getJsonObject(setting, "android_notification_tray_button").toString());
			for (Iterator<String> iterator = notificationButtons.keys(); iterator.hasNext();)
			{
				String key = iterator.next();
				JSONObject element = notificationButtons.getJSONObject(key);

				iconId = getResources().getIdentifier(Json.getJsonString(element, "icon"), "drawable", getPackageName());

				int buttonId = 0;
				try
				{
					// The id becomes the PendingIntent request code; a non-numeric id gives 0.
					// Extras do not count when Android matches PendingIntents, so buttons need
					// distinct ids to keep distinct urls.
					buttonId = Integer.parseInt(Json.getJsonString(element, "id"));
				}
				catch (NumberFormatException ignored) {}

				if(Json.getJsonString(element, "type").equals("url"))
				{
					intent = new Intent(this, NotificationRequestTemp.class);
					intent.putExtra("request", Json.getJsonString(element, "url"));
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
					{
						pendingIntent = PendingIntent.getActivity(this, buttonId, intent, PendingIntent.FLAG_IMMUTABLE);
					}
					else
					{
						pendingIntent = PendingIntent.getActivity(this, buttonId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
					builder.addAction(iconId, Json.getJsonString(element, "title"), pendingIntent);
				}
			}
		}
		catch (JSONException e)
		{
			// A JSONException from any button stops adding the rest, but the notification is still
			// built and posted.
			e.printStackTrace();
		}

		Notification notification = builder.build();
		// Id 1 satisfies the startForegroundService contract used by SocketRestart; notify with
		// the same id updates the visible notification in place.
		startForeground(1, notification);
		notificationManager.notify(1, notification);
	}

	/**
	 * Builds a new client with unlimited reconnection attempts and reconnect delays taken from
	 * resources, wires the listeners, connects and registers the device.
	 */
	private void restartSocket()
	{
		Log.wtf(getClass().getName(), "Service restarting socket...\nUrl: " + mUrl);

		// With an empty or malformed URL no socket is created and mSocket stays as it was.
		if (!mUrl.equals(""))
		{
			IO.Options options = new IO.Options();
			options.reconnection = true;
			options.reconnectionDelay = getResources().getInteger(R.integer.socket_reconnection_delay_value_short);
			options.reconnectionDelayMax = getResources().getInteger(R.integer.socket_reconnection_delay_value);
			options.reconnectionAttempts = Integer.MAX_VALUE;
			try
			{
				mSocket = IO.socket(mUrl, options);
			}
			catch (URISyntaxException e)
			{
				e.printStackTrace();
				return;
			}
			mSocket.off();
			mSocket.on("private", onNewMessage);
			mSocket.on("broadcast", onNewMessage);
			mSocket.on("notificationreminder", onNotificationReminder);
			// A disconnect does not wait for the built-in reconnection: onNeedRestart throws this
			// client away and builds a new one after a delay.
			mSocket.on("disconnect", onNeedRestart);
			mSocket.on("error", onDebugMessage);
			mSocket.on("connect_error", onDebugMessage);
			mSocket.on("reconnect_error", onDebugMessage);
			mSocket.on("reconnect_failed", onDebugMessage);

			mSocket.on("connect_timeout", onDebugMessage);
			mSocket.on("transport", onDebugMessage);
			mSocket.on("disconnect", onDebugMessage);
			mSocket.on("error", onDebugMessage);
			mSocket.on("connect_error", onDebugMessage);
			mSocket.on("connect_timeout", onDebugMessage);
			mSocket.on("reconnect_failed", onDebugMessage);
			mSocket.connect();
			// The socket.io client buffers emits made before the connection opens, so this
			// registration is sent once it connects; the device id is encrypted with the default
			// key and a fresh random IV.
			mSocket.emit("register", Crypt.encrypt(App.cryptDefaultKey, Crypt.generateRandomInitializationVector(), Other.generateDeviceId(this)));
			setNotificationTray();
		}
	}

	/**
	 * Runs for each decrypted reminder; it expects JSON with last_notification_time in yyyy-MM-dd
	 * HH:mm:ss form.
	 */
	private void checkServerNotification(String message)
	{
		try
		{
			JSONObject notification = new JSONObject(message);
			java.util.Date dateOnMessage = Date.getDateFromString(Json.getJsonString(notification, "last_notification_time"), "yyyy-MM-dd HH:mm:ss");
			String lastTime = AppSharedPreferences.getInstance().get("current_application_last_notification_time", "");
			java.util.Date dateOnSharedPreference = Date.getDateFromString(lastTime, "yyyy-MM-dd HH:mm:ss");
			// If either time fails to parse, nothing is requested; a server time equal to the
			// stored one is not newer either.
			if (dateOnMessage != null && dateOnSharedPreference != null)
			{
				if (dateOnMessage.getTime() > dateOnSharedPreference.getTime())
				{
					// The user id comes from the saved current_login object, which defaults to
					// "{}". The request sends the stored time, not the server's, so the server can
					// return everything after it.
					String id = Json.getJsonString(new JSONObject (AppSharedPreferences.getInstance().get("current_login", "{}")), "id");
					JSONObject data = new JSONObject();
					data.put("last_notification_time", lastTime);
					data.put("id_user", id);

					// The IV is derived from the current time in milliseconds instead of the
					// random generator that restartSocket uses.
					String randomKeyId = Crypt.getNormalizedInitializationVector(Long.toString(System.currentTimeMillis()));
					Http.appPostJsonResponseJson("ecommerce/front/checkservernotification", Crypt.encrypt(App.cryptDefaultKey, randomKeyId, data.toString()), new Http.AppHttpResponse()
					{
						@Override
						public void onSuccess(int code, Call call, Object response)
						{
							try
							{
								JSONObject rObj;
								// A live okhttp Response has its body read; any other response
								// object, including one from a cancelled call, is parsed from its
								// toString.
								if(response instanceof Response && !call.isCanceled())
								{
									Response resp = (Response) response;
									rObj = new JSONObject(resp.body().string());
								}
								else
								{
									rObj = new JSONObject(response.toString());
								}

								Log.wtf(Socket.this.getClass().getName(), "Data:\n" + response);
								try
								{
									// Needs status "success" and a "data" object, and that object
									// must hold its own "data" array for processNotifications to
									// show anything.
									if(rObj.has("status") && rObj.getString("status").equals("success") && rObj.has("data"))
									{
										processNotifications(rObj.getJSONObject("data"));
									}
									else if(Json.validateJsonObject(rObj, "error"))
									{
										Toast.makeText(getApplicationContext(), rObj.getString("error"), Toast.LENGTH_LONG).show();
									}
									else if(Json.validateJsonObject(rObj, "message"))
									{
										Toast.makeText(getApplicationContext(), rObj.getString("message"), Toast.LENGTH_LONG).show();
									}
									else
									{
										Toast.makeText(getApplicationContext(), getResources().getText(R.string.http_server_error), Toast.LENGTH_LONG).show();
									}
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
							}
							catch (JSONException | IOException e)
							{
								e.printStackTrace();
							}
						}

						// Failures are ignored; the next reminder tries again with the same stored
						// time.
						@Override
						public void onFailure(int code, Call call, Object response, Throwable t)
						{
						}
					});
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Walks the array from its last element to its first and rewrites each item into the same
	 * fields a socket message carries, with type set to "broadcast". Since sendGeneralNotification
	 * stores each time, the stored time ends as element 0's: for [a, b, c], the order is c, b, a,
	 * so a's time_processed is kept.
	 */
	private void processNotifications(JSONObject message) throws JSONException
	{
		if(Json.validateJsonObject(message, "data"))
		{
			JSONArray notifications = message.getJSONArray("data");
			Log.wtf(getClass().getName(), "Check value processNotifications Notif: "+notifications);
			JSONObject notification;
			JSONObject outPut;
			for (int i = notifications.length() - 1; i >= 0; i--)
			{
				notification = notifications.getJSONObject(i);
				outPut = new JSONObject();
				outPut.put("id", Json.getJsonString(notification, "id"));
				outPut.put("recipient", Json.getJsonString(notification, "recipient"));
				outPut.put("type", "broadcast");
				outPut.put("subject", Json.getJsonString(notification, "title"));
				outPut.put("notification", Json.getJsonString(notification, "content"));
				outPut.put("time", Json.getJsonString(notification, "time_processed"));
				outPut.put("image_url", Json.getJsonString(notification, "image_url"));
				outPut.put("url", Json.getJsonString(notification, "url"));
				outPut.put("string_json", Json.getJsonString(notification, "string_json"));
				outPut.put("id_link", Json.getJsonString(notification, "id_link"));

				// Request code 10 is also used by onNewMessage, so each call updates the same
				// notification instead of adding one.
				sendGeneralNotification(getApplicationContext(), 10, "Notifikasi", outPut.toString(), App.sharedPreferencesNotificationTextIndex);


				if (socketCallback != null)
					socketCallback.onMessageReceived(outPut.toString());
			}
		}
	}

	/**
	 * Saves the message time as the new baseline, appends the message text to a newline-joined
	 * history kept in preferences under index, then, unless the user turned notifications off,
	 * posts one notification showing the latest history lines, the total count and a badge.
	 */
	private void sendGeneralNotification(Context context, int requestCode, String title, String msg, String index)
	{
		String content;
		String time;

		JSONObject pObj = new JSONObject();
		try
		{
			// If msg is not JSON, pObj stays an empty object, the raw msg becomes the content, and
			// the tap intent carries "{}".
			pObj = new JSONObject(msg);
			time = Json.getJsonString(pObj, "time");

			AppSharedPreferences.getInstance().save("current_application_last_notification_time", time);

			content = pObj.getString("notification");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			content = msg;
		}

		if (notificationManager == null)
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (sharedPreferences == null)
			sharedPreferences = AppSharedPreferences.getInstance();
		// The history only grows here; each message adds one line.
		String temp = sharedPreferences.get(index, "");
		if (temp.equals(""))
			temp = content;
		else
			temp += "\n" + content;
		sharedPreferences.save(index, temp);

		if (sharedPreferences.get("application_notification", "true").equals("true"))
		{
			if (notificationManager != null)
			{
				// The count is taken before trimming, so the summary, number and badge show the
				// full history. With 8 lines the loop runs 3 times, startPos ends just after the
				// third newline, and the last 5 lines stay; with 3 to 5 lines the loop never runs,
				// startPos stays -1 and nothing is cut.
				int lines = Text.countLines(temp);
				// Keep only the most recent lines in the expanded text
				if(lines > notificationShortLineMax)
				{
					int startPos = -1;
					for(int k = 0; k < lines - notificationLongLineMax; k++)
					{
						startPos = temp.indexOf("\n",startPos) + 1;
					}
					if(startPos > -1)
						temp = temp.substring(startPos);
				}

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "aplus");
				PendingIntent pendingIntent;
				builder.setAutoCancel(true);

				NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
				bigTextStyle.bigText(temp);
				bigTextStyle.setSummaryText(lines + " Notifikasi baru");
				bigTextStyle.setBigContentTitle(title);
				builder.setContentTitle(title);
				builder.setContentText(content);
				builder.setTicker(content);
				builder.setGroup("aplus-ecommerce");
				builder.setDefaults(NotificationCompat.DEFAULT_ALL);
				builder.setStyle(bigTextStyle);
				builder.setPriority(NotificationCompat.PRIORITY_MAX);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					NotificationChannel channel = new NotificationChannel("aplus", "Aplus", NotificationManager.IMPORTANCE_HIGH);
					channel.setShowBadge(true);
					channel.enableVibration(true);
					AudioAttributes attributes = new AudioAttributes.Builder().build();
					channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
					// The count appears as the notification number only on Android O and later,
					// inside this branch.
					builder.setNumber(lines);

					notificationManager.createNotificationChannel(channel);

					builder.setChannelId("aplus");
				}

				// Messages saved under the debug index do not change the launcher badge.
				if (!index.equals(App.sharedPreferencesNotificationDebugTextIndex))
				{
					try
					{
						ShortcutBadger.applyCountOrThrow(context.getApplicationContext(), lines);
					}
					catch (ShortcutBadgeException e)
					{
						e.printStackTrace();
					}
					Log.wtf(getClass().getName(), "Device build: " + Build.MANUFACTURER);
				}

				Intent intent = new Intent(context, Pre.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// The full message JSON goes to Pre under App.notificationRequestIntentLabel, so a
				// tap can act on the latest message.
				intent.putExtra(App.notificationRequestIntentLabel, pObj.toString());
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				{
					// FLAG_UPDATE_CURRENT replaces the extras of the existing request-code-10
					// intent with the newest message; before Android 12 it is also one-shot.
					pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				}
				else
				{
					pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
				}
				builder.setContentIntent(pendingIntent);

				int iconId = -1;
				try
				{
					iconId = getResources().getIdentifier(Json.getJsonString(setting, "icon"), "drawable", getPackageName());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				builder.setSmallIcon(iconId > 0 ? iconId : R.drawable.ic_info);

				Notification notification = builder.build();
				// Uses the request code (10) as the notification id, separate from the foreground
				// notification's id 1.
				notificationManager.notify(requestCode, notification);
			}
		}
	}

	/**
	 * Schedules one wake-up that starts this service again after socket_alarmmanager_value
	 * milliseconds. The intent and request code 1 are always the same, so re-arming replaces the
	 * pending alarm instead of adding another. RTC does not wake a sleeping device; on Android M
	 * and later, setAndAllowWhileIdle lets the alarm fire during Doze.
	 */
	public void setAlarm(Context context)
	{
		Log.wtf(getClass().getName(), "Set alarm: "+System.currentTimeMillis());
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null)
		{
			Intent intent = new Intent(context, Socket.class);
			PendingIntent pendingIntent;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
			}
			else
			{
				pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				am.setAndAllowWhileIdle(AlarmManager.RTC, System.currentTimeMillis() + context.getResources().getInteger(R.integer.socket_alarmmanager_value), pendingIntent);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				am.setExact(AlarmManager.RTC, System.currentTimeMillis() + context.getResources().getInteger(R.integer.socket_alarmmanager_value), pendingIntent);
			else
				am.set(AlarmManager.RTC, System.currentTimeMillis() + context.getResources().getInteger(R.integer.socket_alarmmanager_value), pendingIntent);
		}
	}

	/**
	 * Handles "private" and "broadcast"; each argument is decrypted with the default key (null
	 * becomes ""), shown through sendGeneralNotification and passed to the callback if one is set.
	 */
	private Emitter.Listener onNewMessage = new Emitter.Listener()
	{
		@Override
		public void call(final Object... args)
		{
			if (args.length > 0)
			{
				for (int i = 0; i < args.length; i++)
				{
					Object arg = args[i];
					if (arg == null)
						arg = "";
					String message = Crypt.decrypt(App.cryptDefaultKey, arg.toString());

					sendGeneralNotification(getApplicationContext(), 10, "Notifikasi", message, App.sharedPreferencesNotificationTextIndex);
					if (socketCallback != null)
						socketCallback.onMessageReceived(message);

					Log.wtf(Socket.this.getClass().getName(), "Args (" + i + ") on receive: " + message);
				}
			}
		}
	};

	/**
	 * Handles "notificationreminder": each decrypted argument goes to checkServerNotification,
	 * which may fetch missed notifications.
	 */
	private Emitter.Listener onNotificationReminder = new Emitter.Listener()
	{
		@Override
		public void call(final Object... args)
		{
			if (args.length > 0)
			{
				for (int i = 0; i < args.length; i++)
				{
					Object arg = args[i];
					if (arg == null)
						arg = "";
					String message = Crypt.decrypt(App.cryptDefaultKey, arg.toString());
					checkServerNotification(message);
					Log.wtf(Socket.this.getClass().getName(), "Args (" + i + ") on receive: " + message);
				}
			}
		}
	};

	/**
	 * Only logs each argument of error, timeout, transport and disconnect events.
	 */
	private Emitter.Listener onDebugMessage = new Emitter.Listener()
	{
		@Override
		public void call(final Object... args)
		{
			if (args.length > 0)
			{
				for (int i = 0; i < args.length; i++)
				{
					Object arg = args[i];
					if (arg == null)
						arg = "";
					String message = arg.toString();
					Log.wtf(Socket.this.getClass().getName(), "Args (" + i + ") on receive: " + message);
				}
			}
		}
	};

	/**
	 * Uses the same guard as onStartCommand: it drops the shared reference and, if no restart is
	 * already waiting, builds a new client on the main thread after the short timeout.
	 */
	private Emitter.Listener onNeedRestart = new Emitter.Listener()
	{
		@Override
		public void call(final Object... args)
		{
			mSocket = null;
			if (!isRestarting)
			{
				isRestarting = true;
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						restartSocket();
						isRestarting = false;
					}
				}, getResources().getInteger(R.integer.socket_timeout_value_x_short));
			}
		}
	};

	/**
	 * Passing null stops forwarding; the callback is kept per service instance, not in the static
	 * socket.
	 */
	public void setSocketCallback(SocketCallback socketCallback)
	{
		this.socketCallback = socketCallback;
	}
}
