/*
 * Drives a home-screen widget whose single image shows whether calls are spoken aloud, and whether
 * only with a headset. updateWidgets reads the "speakPhone" and "onlyHeadset" preferences into the
 * static fields, picks the icon and attaches a click PendingIntent that broadcasts actionRefresh
 * back to this provider. onReceive handles that broadcast by flipping "speakPhone" in the default
 * preferences and asking SplashActivity.updateWidget to redraw, as onEnabled and onUpdate also do.
 * The stored preference, not the static field, is the state that survives between broadcasts.
 */
package mag.com.control.ntspeak;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class InfoWidget extends AppWidgetProvider {
    /**
     * These mirror the preferences and are overwritten by loadPreferences before each draw; their
     * initial values match the preference defaults.
     */
    static boolean speakPhone = true;
    static boolean onlyHeadset = false;
    /**
     * The click PendingIntent and the check in onReceive both use this field, so changing it keeps
     * the two in step.
     */
    private static String actionRefresh = "ActionReceiverRefresh1";


    public static void updateWidgets(Context context) {

        ComponentName thisWidget = new ComponentName(context, InfoWidget.class);
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        final int[] appWidgetIds = widgetManager.getAppWidgetIds(thisWidget);
        final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain);
        loadPreferences(context);


        // The speaking flag wins: when it is off the icon is speak_off whatever onlyHeadset says;
        // when it is on, onlyHeadset chooses between speakhead_on and speak_on.
        if (speakPhone) {

            if (onlyHeadset) {
                updateViews.setImageViewResource(R.id.imgspeak, R.drawable.speakhead_on);
            } else {
                updateViews.setImageViewResource(R.id.imgspeak, R.drawable.speak_on);
            }
        } else {
            updateViews.setImageViewResource(R.id.imgspeak, R.drawable.speak_off);
        }

        // This first pass sends the icon without a click handler, one id at a time, so a failure
        // for one widget id does not stop the others.
        for (int i = 0; i < appWidgetIds.length; i++) {
            try {
                widgetManager.updateAppWidget(appWidgetIds[i], updateViews);
            } catch (Exception e) {

            }
        }

        Intent intent = new Intent(context, InfoWidget.class);

        intent.setAction(actionRefresh);


        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        updateViews.setOnClickPendingIntent(R.id.imgspeak, pendingIntent);

        // The second pass sends the same views again, now carrying the click intent, to every
        // widget id at once.
        widgetManager.updateAppWidget(appWidgetIds, updateViews);
    }

    private static void loadPreferences(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        speakPhone = mPrefs.getBoolean("speakPhone", true);
        onlyHeadset = mPrefs.getBoolean("onlyHeadset", false);

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        new SplashActivity().updateWidget(context);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the refresh action is handled here; enable and update broadcasts have already been
        // routed by super.onReceive to the callbacks below.
        if (intent.getAction().equals(actionRefresh)) {

            // The toggle starts from the stored value, not the static field, so it stays correct
            // after the process restarts; for example a stored true is written back as false.
            speakPhone = mPrefs.getBoolean("speakPhone", true);

            if (speakPhone) {
                speakPhone = false;
            } else {
                speakPhone = true;
            }

            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("speakPhone", speakPhone);
            // commit writes synchronously, so the redraw that follows already sees the new value.
            editor.commit();

            new SplashActivity().updateWidget(context);

        }
    }


    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {


        super.onUpdate(context, appWidgetManager, appWidgetIds);

        new SplashActivity().updateWidget(context);

    }
}
