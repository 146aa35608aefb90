/*
 * Broadcast receiver that brings the socket service back: on Lollipop and later it schedules a job
 * for JobService, and on older versions it starts the service directly through SocketRestart.
 */
package com.miritix.ecommerce.services.socket;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class SocketRestarter extends BroadcastReceiver
{
	public static final String TAG = SocketRestarter.class.getSimpleName();

	/**
	 * The scheduler is cached statically from the first context that schedules.
	 */
	private static JobScheduler jobScheduler;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.wtf(TAG,"Restarting Socket");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			scheduleJob(context);
		else
			(new SocketRestart()).launchService(context);
	}

	public static void scheduleJob(Context context)
	{
		if (jobScheduler == null)
			jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

		ComponentName componentName = new ComponentName(context, JobService.class);
		// Fixed job id 1 makes each new schedule replace any pending one; an override deadline of
		// 0 lets it run at once even if the network rule is unmet, and setPersisted keeps it
		// across reboots.
		JobInfo info = new JobInfo.Builder(1, componentName)
				.setOverrideDeadline(0)
				.setPersisted(true)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.build();

		jobScheduler.schedule(info);
	}
}
