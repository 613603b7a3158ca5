/*
 * On each resume the page builds a throwaway Speaker and polls every 100 ms until the static
 * Speaker.ready flag shows its engine is up. It then shows Speaker.languageName and shuts the
 * engine down. onPause stops the poll so it never runs against a paused page, and the button fires
 * the platform's voice-data install intent.
 */
package mag.com.control.ntspeak.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import mag.com.control.ntspeak.R;
import mag.com.control.ntspeak.Speaker;

/**
 * TTS page: shows the language that the speech engine reports once a Speaker has initialised, and
 * opens the system's voice-data install.
 */
public class InstalTTSFragment extends Fragment implements View.OnClickListener {

    public View rootView;
    private final Handler handler = new Handler();

    private final Runnable showLanguage = new Runnable() {
        @Override
        public void run() {
            if (!Speaker.ready) {
                handler.postDelayed(this, 100);
                return;
            }
            ((TextView) rootView.findViewById(R.id.textLanguage)).setText(Speaker.languageName);
            Speaker.shutdown();
        }
    };

    public void onClick(View v) {
        try {
            startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.notconnect1, Toast.LENGTH_LONG).show();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.instal_tts, container, false);
        rootView.findViewById(R.id.btInstall).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so that a ready flag left by an earlier Speaker cannot show a language
        // before this one has started.
        Speaker.ready = false;
        new Speaker(getActivity());
        handler.post(showLanguage);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(showLanguage);
        super.onPause();
    }
}
