/*
 * Puts two tap areas on each home-screen widget instance and handles the broadcast the left one
 * sends. onUpdate gives each widget id a RemoteViews whose left area sends a custom trigger
 * broadcast back to this provider and whose right area opens TrafficReportActivity. onReceive
 * passes that broadcast to triggerMode, which switches the DrivingGuideService singleton between
 * running and stopped. If no instance exists yet, it starts the service and retries after a delay.
 * Removing widgets sends a finish broadcast.
 */
package com.norvitia.traffic.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.report.TrafficReportActivity;
import com.norvitia.traffic.services.DrivingGuideService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 智能交通桌面小插件
 * 
 */
public class SmartTrafficWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "SmartTrafficWidgetProvider";

    @Override
    public void onUpdate(Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int COUNT = appWidgetIds.length;
        for (int i = 0; i < COUNT; i++) {
            int appWidgetId = appWidgetIds[i];
            Intent triggerIntent = new Intent("com.norvitia.traffic.triggerbackgroundMode");
            triggerIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Request code 0 and an intent that matches across widgets give every widget the same
            // PendingIntent. FLAG_UPDATE_CURRENT rewrites its extras, so a click carries the id
            // from the last pass of this loop.
            PendingIntent triggerPendingIntent = PendingIntent.getBroadcast(context, 0, triggerIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent drivingGuide = new Intent(context, TrafficReportActivity.class);
            drivingGuide.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent drivingGuidePendingIntent = PendingIntent.getActivity(context, 0, drivingGuide,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.smarttraffic_widget);
            views.setOnClickPendingIntent(R.id.left_layout, triggerPendingIntent);
            views.setOnClickPendingIntent(R.id.right_layout, drivingGuidePendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            // One broadcast per removed id, each with no extras, so removing three widgets at once
            // sends the same action three times.
            Intent drivingStop = new Intent("gsmcc_finish");
            context.sendBroadcast(drivingStop);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs first so the base class still routes the standard widget actions to onUpdate and
        // onDeleted.
        super.onReceive(context, intent);
        final Context mContext = context;
        final Intent mIntent = intent;
        if (intent.getAction().equals("com.norvitia.traffic.triggerbackgroundMode")) {
            final DrivingGuideService mDGSInstance = DrivingGuideService.getInstance();
            if (mDGSInstance == null) {
                // Start the service first and give it time to come up before toggling
                context.startService(new Intent(context, DrivingGuideService.class));
                // The task runs once on the Timer's own thread 300 ms later, then cancels the
                // Timer. If the service has still not set its instance by then, triggerMode finds
                // null and nothing changes.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        triggerMode(mContext, mIntent);
                        timer.cancel();
                    }

                }, 300);
            } else {
                triggerMode(context, intent);
            }
        } else {
            if (intent.getAction().equals("com.norvitia.traffic.drivingGuideScope")) {
            }
        }

    }

    private void triggerMode(Context context, Intent intent) {
        if (intent == null || context == null)
            return;
        final DrivingGuideService mDGSInstance = DrivingGuideService.getInstance();
        if (null != mDGSInstance) {
            // A running guide is stopped and an idle one is started. Only starts are recorded as a
            // statistics event, with an empty label.
            if (!mDGSInstance.isDrivingGuideWorking()) {
                mDGSInstance.start();
                StatService.onEvent(context, "StartDGSFromWidget", "");
            } else {
                mDGSInstance.stop();
            }
        }
    }
}
