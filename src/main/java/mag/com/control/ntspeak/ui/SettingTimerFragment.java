/*
 * Follows the speech page's cycle: onCreateView switches both time pickers to 24-hour display,
 * onResume fills the check box and pickers from the preferences, and onPause writes all five
 * values back. Unset times read as 00:00, so with night on and nothing saved, both ends of the
 * window are midnight. The Integer-based hour and minute accessors of TimePicker are deprecated,
 * which is why the class suppresses the warning.
 */
package mag.com.control.ntspeak.ui;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TimePicker;

import mag.com.control.ntspeak.R;

/**
 * Night timer page: "night" and the start and stop times of the window in which nothing is spoken.
 */
@SuppressWarnings("deprecation")
public class SettingTimerFragment extends Fragment {

    public View rootView;

    private TimePicker picker(int id) {
        return (TimePicker) rootView.findViewById(id);
    }

    private void loadSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ((CheckBox) rootView.findViewById(R.id.checkBoxNight)).setChecked(pref.getBoolean("night", false));
        // In the picker's 24-hour view hours run 0 to 23, and the start and stop pairs are kept
        // under separate keys.
        picker(R.id.timeStart).setCurrentHour(pref.getInt("hourstart", 0));
        picker(R.id.timeStart).setCurrentMinute(pref.getInt("minutestart", 0));
        picker(R.id.timeStop).setCurrentHour(pref.getInt("hourstop", 0));
        picker(R.id.timeStop).setCurrentMinute(pref.getInt("minutestop", 0));
    }

    protected void saveSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putBoolean("night", ((CheckBox) rootView.findViewById(R.id.checkBoxNight)).isChecked());
        editor.putInt("hourstart", picker(R.id.timeStart).getCurrentHour());
        editor.putInt("minutestart", picker(R.id.timeStart).getCurrentMinute());
        editor.putInt("hourstop", picker(R.id.timeStop).getCurrentHour());
        editor.putInt("minutestop", picker(R.id.timeStop).getCurrentMinute());
        // commit writes synchronously, so the values are stored before the page is gone.
        editor.commit();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.setting_timer, container, false);
        picker(R.id.timeStart).setIs24HourView(true);
        picker(R.id.timeStop).setIs24HourView(true);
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
