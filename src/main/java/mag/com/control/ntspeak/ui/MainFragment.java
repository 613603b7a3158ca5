/*
 * Main page: a "speak phone" checkbox that is saved to the default shared preferences and hides or
 * shows a table of options, plus buttons that ask MainActivity to open the matching page through
 * showFragment. The SMS button checks the READ_SMS permission first and opens the permission page
 * if it is missing. The close button starts a ProcessRestarter. Each method looks up views through
 * rootView, so all of them depend on onCreateView having run.
 */
package mag.com.control.ntspeak.ui;

import android.Manifest;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.Toast;

import mag.com.control.ntspeak.InfoWidget;
import mag.com.control.ntspeak.ProcessRestarter;
import mag.com.control.ntspeak.R;

public class MainFragment extends Fragment
        implements View.OnClickListener{
/**
 * Set in onCreateView; the settings and click code find every view through it.
 */
public View rootView;



	/*================= SETTINGS =======================*/
	private void loadSettings () {
		SharedPreferences  sPref;
		sPref= PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A missing key reads as true, so the options table is shown on first run.
		boolean  cbSPHONE = sPref.getBoolean("speakPhone", true);

		CheckBox chSPH =  (CheckBox)rootView.findViewById(R.id.checkBoxspeakPhone);
		chSPH.setChecked(cbSPHONE);

		chSPH =(CheckBox)rootView. findViewById(R.id.checkBoxspeakPhone);
		cbSPHONE = chSPH.isChecked();
		TableLayout optionsTable =(TableLayout) rootView.findViewById(R.id.enabtd);
		// The table is visible only while the checkbox is checked, the same rule onClick applies
		// after a click.
		optionsTable.setVisibility(cbSPHONE?View.VISIBLE:View.GONE);
	}

	protected void saveSettings() {
		SharedPreferences.Editor editor;
		CheckBox chSPH;

		editor= PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

		chSPH = (CheckBox)rootView.findViewById(R.id.checkBoxspeakPhone);
		editor.putBoolean("speakPhone",  chSPH.isChecked());

		// commit writes synchronously, so the widget refresh in onClick reads the saved value.
		editor.commit();
	}
/*================= main= =======================*/


public void onClick(View v) {
	boolean cbSPHONE;

	switch ( v.getId() ) {
		case R.id.checkBoxspeakPhone:
			// Saved before the table and widgets change, so both reflect the stored state.
			saveSettings();
        CheckBox chSPH;
        chSPH =(CheckBox)rootView. findViewById(R.id.checkBoxspeakPhone);
        cbSPHONE = chSPH.isChecked();
        TableLayout optionsTable = (TableLayout)rootView.findViewById(R.id.enabtd);
        optionsTable.setVisibility(cbSPHONE?View.VISIBLE:View.GONE);
        InfoWidget.updateWidgets(getActivity());
        break;

		case R.id.bt_call: 
			 ((MainActivity)getActivity()).showFragment(MainActivity.SpeakCallFr);
			break;
		case R.id.bt_sms:
			// With READ_SMS granted the SMS page opens; otherwise the permission page opens and a
			// toast explains why.
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
				((MainActivity) getActivity()).showFragment(MainActivity.SpeakSMSFr);
				// This break skips the fallback to the permission page.
				break;

			}
			((MainActivity) getActivity()).showFragment(MainActivity.PermissionFr);
			Toast.makeText(getActivity(), R.string.grandperm, Toast.LENGTH_SHORT).show();
			break;

		case R.id.bt_close:
			// Sets the same static flag as MainActivity.onDestroy before creating the restarter.
			ProcessRestarter.started = true;
			new ProcessRestarter(getActivity(), 300, 0);

			break;
		case R.id.bt_timer:
			((MainActivity) getActivity()).showFragment(MainActivity.TimerSettingsFr);
			break;
		case R.id.bt_setting:
			((MainActivity) getActivity()).showFragment(MainActivity.SpeakEngineSettingsFr);
			break;

		case R.id.bt_tts:
			((MainActivity)getActivity()).showFragment(MainActivity.SpeakSettingsFr);
			break;


	default: break;
	}
}


	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		rootView = inflater.inflate(R.layout.fragment_main, container,
				false);
		ImageButton bt_call=(ImageButton)rootView. findViewById(R.id.bt_call);
		ImageButton bt_sms=(ImageButton)rootView.findViewById(R.id.bt_sms);
		ImageButton bt_timer=(ImageButton)rootView.findViewById(R.id.bt_timer);
		ImageButton bt_setting=(ImageButton)rootView.findViewById(R.id.bt_setting);
		ImageButton bt_tts=(ImageButton)rootView.findViewById(R.id.bt_tts);
		ImageButton bt_close=(ImageButton)rootView.findViewById(R.id.bt_close);
		CheckBox chSPH =  (CheckBox)rootView.findViewById(R.id.checkBoxspeakPhone);

		// Every click goes through the switch in onClick.

		chSPH.setOnClickListener(this);
		bt_call.setOnClickListener(this);
		bt_sms.setOnClickListener(this);
		bt_timer.setOnClickListener(this);
		bt_setting.setOnClickListener(this);
		bt_tts.setOnClickListener(this);
		bt_close.setOnClickListener(this);

		// Runs after the listeners are set, and setChecked does not fire click listeners, so
		// loading does not save anything back.
		loadSettings();

		return rootView;
	}


	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the activity menu, and onCreateOptionsMenu then wires the bottom-bar buttons
		// again.
		getActivity(). invalidateOptionsMenu();
	}

}
