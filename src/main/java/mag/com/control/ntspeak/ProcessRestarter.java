/*
 * Restarts the app's process after a delay and can first restore the ringer mode saved in shared
 * preferences under "ringmode". The static started flag lets only one restart run at a time: the
 * constructor clears it before starting the background RestartTask, and the task sets it again
 * when it finishes or is interrupted.
 */
package mag.com.control.ntspeak;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProcessRestarter {

	/**
	 * Shared by every instance; while it is false, constructing a ProcessRestarter does nothing.
	 */
	public static boolean started=true;
	public int restoreRinger=0;
	public ProcessRestarter(Context con, int msecwait, int restore) {
		restoreRinger=restore;
		if (started) {
			started=false;
			if (restoreRinger==1) {
				restoreRingerMode(con);
			}
			new Thread(new RestartTask(con,msecwait)).start();
		} 
	}
	
	private void restoreRingerMode(Context c) {
		try {
			AudioManager amanager= (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        	// RINGER_MODE_NORMAL is used when no mode was saved under "ringmode".
        	int ringerMode=prefs.getInt("ringmode", AudioManager.RINGER_MODE_NORMAL);
        	amanager.setRingerMode(ringerMode);
		} catch (Exception e) {};
	}
	
	public class RestartTask implements Runnable {

		int count=0;
		Context context;
		int delayMs;
		
		
		public RestartTask(Context con,int msec) {
			context=con;
			delayMs=msec;
		}
		
		@Override
		public void run() {
			try {
			Thread.sleep(delayMs);
			ActivityManager activityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
	    	List<RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
			Map<Integer, String> pidMap = new TreeMap<Integer, String>();
			
			// The ringer is restored a second time here, after the delay, on top of the restore
			// done in the constructor.
			if (restoreRinger==1) {
				restoreRingerMode(context);
			}
			
			for (RunningAppProcessInfo procInfo : procList) {
				pidMap.put(procInfo.pid, procInfo.processName);
					// Only processes whose name equals the app package are killed and then passed
					// to restartPackage.
					if (procInfo.processName.equals("mag.com.control.ntspeak")) {
						android.os.Process.killProcess(procInfo.pid);
						activityManager.restartPackage(procInfo.processName);
					}
				}
			started=true;
			
			}  catch (InterruptedException e) {			
				started=true;
			}
		}
	}
}
