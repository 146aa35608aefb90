package com.miritix.ecommerce.services.socket;

import android.app.job.JobParameters;
import android.util.Log;

/**
 * Scheduled by SocketRestarter from Lollipop on. The job only starts the socket service, so it is
 * finished as soon as it returns.
 */
public class JobService extends android.app.job.JobService
{
	public static final String TAG = JobService.class.getSimpleName();

	@Override
	public boolean onStartJob(JobParameters jobParameters)
	{
		Log.wtf(TAG,"Job started");
		(new SocketRestart()).launchService(this);
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters)
	{
		return false;
	}
}
