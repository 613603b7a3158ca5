/*
 * Edits speech settings kept in the default shared preferences: four checkboxes and a repeat count
 * of 1 to 3 chosen with three radio buttons. Values are loaded into the views in onStart and
 * onResume and written back in onPause and onStop, so the stored values are updated whenever the
 * page leaves the foreground. The "onlyHeadset" key is shared with the drawer switch in
 * MainActivity. The position button opens the WinPosicTest activity.
 */
package mag.com.control.ntspeak.ui;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;

import mag.com.control.ntspeak.R;

public class SettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView; load and save both look up their views through it.
     */
    public View rootView;

    /**
     * Checks the radio button for 1, 2 or 3; any other value leaves the radios as they are.
     */
    private void checkRepeat(int radio){
        if (radio==1) ((RadioButton)rootView.findViewById(R.id.radioRepit1)).setChecked(true);
        if (radio==2) ((RadioButton)rootView.findViewById(R.id.radioRepit2)).setChecked(true);
        if (radio==3) ((RadioButton)rootView.findViewById(R.id.radioRepit3)).setChecked(true);

    }


    private void loadSettings () {
        CheckBox chH=null;
        try {
            chH=  (CheckBox)rootView.findViewById(R.id.checkBoxdefring);
            // If the checkbox is missing, nothing is loaded; any exception is printed, and the
            // checkboxes after it keep their current state.
            if (chH==null) return;
            SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(getActivity());
            chH.setChecked(pref.getBoolean("defRing", false));

            // Missing keys read as: chSMS true, onlyHeadset false, chInCall true; defRing above is
            // false.
            boolean cbChSMS= pref.getBoolean("chSMS", true);
            chH= ((CheckBox)rootView.findViewById(R.id.checkBoxSMS));
            chH.setChecked(cbChSMS);

            boolean cbOnlyHead= pref.getBoolean("onlyHeadset", false);
            chH= ((CheckBox)rootView.findViewById(R.id.checkBoxonlyHead));
            chH.setChecked(cbOnlyHead);

            boolean cbInCall= pref.getBoolean("chInCall", true);
            chH= ((CheckBox)rootView.findViewById(R.id.checkBoxInCall));
            chH.setChecked(cbInCall);

            // A missing repeat count reads as 1, so the first radio is checked.
            int iRepitSpeak=pref.getInt("repitSpeak",1);
            checkRepeat(iRepitSpeak);


        } catch (Exception e) {    	e.printStackTrace();    }
    }

    /**
     * Returns the first checked radio, 1 to 3, or 0 when none is checked; a stored 0 then matches
     * no radio on the next load.
     */
    private int getRepeatCount(){
        boolean radio1checked=((RadioButton)rootView.findViewById(R.id.radioRepit1)).isChecked();
        boolean radio2checked=((RadioButton)rootView.findViewById(R.id.radioRepit2)).isChecked();
        boolean radio3checked=((RadioButton)rootView.findViewById(R.id.radioRepit3)).isChecked();

        if (radio1checked) return 1;
        if (radio2checked) return 2;
        if (radio3checked) return 3;

        return 0;

    }


    protected void saveSettings() {
         SharedPreferences.Editor editor;
        CheckBox chH;
        try {

            chH=  (CheckBox)rootView.findViewById( R.id.checkBoxdefring );
            // Returns before any write, so a missing checkbox saves none of the values.
            if (chH==null) return;
            editor= PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putBoolean("defRing",  chH.isChecked() );

            chH=  (CheckBox)rootView.findViewById( R.id.checkBoxonlyHead );
            editor.putBoolean("onlyHeadset",  chH.isChecked() );


            chH= ((CheckBox)rootView.findViewById(R.id.checkBoxSMS));
            editor.putBoolean("chSMS", chH.isChecked());

            chH= ((CheckBox)rootView.findViewById(R.id.checkBoxInCall));
            editor.putBoolean("chInCall", chH.isChecked());

            editor.putInt("repitSpeak",getRepeatCount());

            // The values are saved together in one synchronous commit.
            editor.commit();

        } catch (Exception e) {    	e.printStackTrace();    }
    }


    public void onClick(View v){
        // Only the position button is registered with this listener.
        if (v.getId()==R.id.btposic) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), WinPosicTest.class);
            startActivity(intent);
        }

    }


    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        rootView= inflater.inflate(R.layout.settingmain, container, false);
        rootView.findViewById(R.id.btposic).setOnClickListener(this);
        return rootView;
    }



    @Override
    public void onStop() {
        // Saved both here and in onPause, so values are stored even if only one of the two
        // callbacks runs.
        saveSettings();
        super.onStop();
    }
    @Override
    public void onStart() {
        super.onStart();
        loadSettings();
    }
    @Override
    public void onPause() {
        saveSettings();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Loaded before super.onResume, so the views already show the stored values when the page
        // resumes.
        loadSettings();
        super.onResume();

    }


}
