/*
 * Schedules SomTodoSyncJobService to run once any network is available. Because the job id is
 * fixed, a new call replaces a pending job rather than adding another.
 */
package com.albetor.somtodo.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

public class SomTodoSyncJobScheduler {

    private static final int JOB_ID_SYNC = 0x1000;

    public static void setSyncJob(Context context) {
        ComponentName serviceName = new ComponentName(context, SomTodoSyncJobService.class);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID_SYNC, serviceName).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
        jobScheduler.schedule(jobInfo);
    }
}
