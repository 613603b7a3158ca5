/*
 * Builds its layout in code from one padded TextView that shows the saved call start phrase, with
 * the same fallback string as the call page, and closes itself on any tap of that text.
 */
package mag.com.control.ntspeak.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import mag.com.control.ntspeak.R;

/**
 * Shows the call announcement's window, a small window with the stored start phrase; a tap
 * closes it.
 */
public class WinPosicTest extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // The padding is in raw pixels, not dp.
        text.setPadding(48, 48, 48, 48);
        text.setText(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("speak_startcont", getString(R.string.speak1)));
        text.setOnClickListener(this);
        setContentView(text);
    }

    public void onClick(View v) {
        finish();
    }
}
