/*
 * Loads the stored mode and volume into the radios and seek bar on every resume and writes them
 * back with commit on every pause, so leaving the page in any way saves it. The seek bar's range
 * is the device's music-stream maximum, so the stored value is a step of that stream's volume.
 */
package mag.com.control.ntspeak.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;

import mag.com.control.ntspeak.R;

/**
 * Speech settings page: the speech mode "speeakEnabl" (0 no speech, 1 ringing calls,
 * 2 SpeakInfoAction) and the volume "volumSpeech" of the music stream, and the way to the TTS page.
 */
public class SettingSpeakFragment extends Fragment implements View.OnClickListener {

    public View rootView;
    /** The radio of mode i. */
    private static final int[] MODES = {R.id.radioMode0, R.id.radioMode1, R.id.radioMode2};

    private SeekBar volume() {
        return (SeekBar) rootView.findViewById(R.id.seekVolume);
    }

    private void loadSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ((RadioButton) rootView.findViewById(MODES[pref.getInt("speeakEnabl", 1)])).setChecked(true);
        // The max is already set in onCreateView, which runs before onResume, so a stored value is
        // not clamped to the default range. With nothing stored the bar starts full.
        volume().setProgress(pref.getInt("volumSpeech", volume().getMax()));
    }

    protected void saveSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        for (int i = 0; i < MODES.length; i++) {
            // Writes the index of whichever radio is checked; if none is checked, the key keeps
            // its old value.
            if (((RadioButton) rootView.findViewById(MODES[i])).isChecked()) editor.putInt("speeakEnabl", i);
        }
        editor.putInt("volumSpeech", volume().getProgress());
        editor.commit();
    }

    /**
     * Only bt_ttspage has this listener, so any click opens the TTS page.
     */
    public void onClick(View v) {
        ((MainActivity) getActivity()).showFragment(MainActivity.InstalTTSFr);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.setting_speak, container, false);
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        volume().setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        rootView.findViewById(R.id.bt_ttspage).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadSettings();
    }

    @Override
    public void onPause() {
        saveSettings();
        super.onPause();
    }
}
