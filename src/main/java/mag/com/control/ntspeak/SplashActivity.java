/*
 * Runs once per launch: it refreshes every widget through InfoWidget, starts MainActivity and
 * finishes, so Back from MainActivity does not return here.
 */
package mag.com.control.ntspeak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mag.com.control.ntspeak.ui.MainActivity;

/**
 * The launcher: refreshes the widgets, opens MainActivity and closes.
 */
public class SplashActivity extends Activity {

    /**
     * Uses only the given context, so InfoWidget calls it on an instance that was never started.
     */
    public void updateWidget(Context context) {
        InfoWidget.updateWidgets(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateWidget(this);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
