/*
 * Builds its position list at run time: onCreateView adds, for each position from 1 to positions,
 * a label and a spinner over the slotNames array, and keeps the spinners in order. onResume
 * selects each spinner from orderKey plus its position and fills the start phrase from startKey,
 * and onPause writes both back. A subclass changes only the four protected fields, in its
 * constructor, which runs before onCreateView reads them.
 */
package mag.com.control.ntspeak.ui;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import mag.com.control.ntspeak.R;

/**
 * Call announcement page: the start phrase and, for each position, the slot of a ringing call
 * that is spoken there (0 nothing, 1 number, 2 name, 3 organization, 4 title, 5 note, 6 address),
 * saved under the keys that PhoneStateBroadcastReceiver reads.
 */
public class SpeakCallFragment extends Fragment {

    public View rootView;
    /** The order of position i is saved under orderKey + i. */
    protected String startKey = "speak_startcont";
    protected String orderKey = "int_speakcont";
    protected int positions = 6;
    protected int slotNames = R.array.call_slots;
    private Spinner[] order;

    private void loadSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ((EditText) rootView.findViewById(R.id.speak_start)).setText(pref.getString(startKey, getString(R.string.speak1)));
        // Counts from 1 to match the key suffixes: with positions 6 it reads int_speakcont1 to
        // int_speakcont6, and an unset position selects item 0, nothing.
        for (int i = 1; i <= positions; i++) {
            order[i].setSelection(pref.getInt(orderKey + i, 0));
        }
    }

    protected void saveSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString(startKey, ((EditText) rootView.findViewById(R.id.speak_start)).getText().toString());
        for (int i = 1; i <= positions; i++) {
            // The spinner's selected index is stored as the slot number, so the array's item order
            // must follow the slot numbering.
            editor.putInt(orderKey + i, order[i].getSelectedItemPosition());
        }
        editor.commit();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.speak_order, container, false);
        LinearLayout list = (LinearLayout) rootView.findViewById(R.id.order);
        // One longer than positions so that indices 1 to positions can be used directly; element 0
        // stays null.
        order = new Spinner[positions + 1];
        for (int i = 1; i <= positions; i++) {
            TextView label = new TextView(getActivity());
            label.setText(getString(R.string.position, i));
            list.addView(label);
            order[i] = new Spinner(getActivity());
            order[i].setAdapter(ArrayAdapter.createFromResource(getActivity(), slotNames,
                    android.R.layout.simple_spinner_item));
            list.addView(order[i]);
        }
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
