/*
 * Before normal startup, asks which installer package installed this app and, unless it is one of
 * two named store packages, sets ProcessRestarter.started and constructs a ProcessRestarter with
 * 2300 and 1.
 */
package mag.com.control.ntspeak;

import android.app.Application;

public class App extends Application {

    @Override
    public void onCreate() {
        String myInstaller = null;
        try {

            myInstaller = getPackageManager().getInstallerPackageName("mag.com.control.ntspeak");

            // A null installer takes the same branch as an unrecognised one; any exception from
            // the lookup is ignored, and super.onCreate still runs.
            if (myInstaller == null) {
                ProcessRestarter.started = true;
                new ProcessRestarter(this, 2300, 1);
            } else if (myInstaller.equals("com.google.android.feedback") | myInstaller.equals("com.android.vending")) {

            } else {
                ProcessRestarter.started = true;
                new ProcessRestarter(this, 2300, 1);
            }
        } catch (Exception e) {

        }
        super.onCreate();
    }
}
