/*
 * Keeps all of SpeakCallFragment's behaviour and swaps only the keys, the position count and the
 * slot array, so its orders are saved as int_speak1 to int_speak9.
 */
package mag.com.control.ntspeak.ui;

import mag.com.control.ntspeak.R;

/**
 * Info announcement page: the same as the call page, for the text of a SpeakInfoAction broadcast
 * (slots 0 nothing, 1 Number, 2 Country, 3 Region, 4 City, 5 Operator, 6 Fio, 7 Firma, 8 Dolvh,
 * 9 Prim).
 */
public class SpeakSMSFragment extends SpeakCallFragment {

    public SpeakSMSFragment() {
        startKey = "speak_start";
        orderKey = "int_speak";
        positions = 9;
        slotNames = R.array.info_slots;
    }
}
