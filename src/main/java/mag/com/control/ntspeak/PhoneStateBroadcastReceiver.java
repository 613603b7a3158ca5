/*
 * Reacts to two broadcasts: a custom "SpeakInfoAction" that carries caller details as extras, and
 * the system phone-state change. Each time it reloads settings from the default preferences into
 * instance fields. It stops early if notification policy access is missing on M and later, or if
 * headset-only mode finds no headset, and it skips speaking inside the configured night window. To
 * speak, it builds a sentence from a start text plus up to nine parts in an order kept in
 * preferences, then starts the SpeachNum service with that text and the volume. Off-hook and idle
 * states mark Speaker finished and construct a ProcessRestarter.
 */
package mag.com.control.ntspeak;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    public static boolean speakEnabled = true;
    public static boolean disableSpeech = false;
    /**
     * Both speaking paths clear this flag, and a ringing broadcast returns at once while it is
     * false; this class only ever sets it to false.
     */
    public static boolean readyToSpeak = true;
    /**
     * Set on each ringing broadcast from getContactRingtone: the contact's custom ringtone, or an
     * empty string when no contact matches the number.
     */
    public static String lastCallerRingtone;
    public static boolean callInProgress = false;
    /**
     * Holds the context of the latest broadcast and is overwritten at the start of every
     * onReceive.
     */
    public static Context appContext;
    String startText;
    /**
     * Holds 11 values loaded from preferences, of which only indices 1 to 9 are read; each value
     * is an index into the parts array and picks which part is spoken at that position, so a
     * stored 0 selects slot 0, which is never filled, and adds nothing.
     */
    int[] speakOrder = new int[11];
    private String phoneNumber;
    private boolean blockListEnabled = false;
    public Speaker speaker = null;
    int speakMode = 0;
    /**
     * If no volume is stored, loadSettings uses the maximum volume of the music stream.
     */
    int volume = 6;
    boolean speakOnPhone = true;
    /**
     * The night window is given by these four values, read in loadSettings and compared in
     * isNightTime.
     */
    int startHour = 0;
    int startMinute = 0;
    int stopHour = 0;
    int stopMinute = 0;
    boolean nightMode = false;
    boolean onlyHeadsetMode = false;

    /**
     * Pads 0 to 9 with a leading zero, for example 7 becomes "07", so every value fits the "HH:mm"
     * pattern.
     */
    private static String twoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    /**
     * Parses the start, stop and current time with the same pattern, so all three fall on the same
     * day and only hour and minute are compared. The current time must be strictly after the start
     * and strictly before the stop: with a window of 01:00 to 06:30, 03:15 is night, while 01:00
     * and 06:30 are not. A parse failure counts as daytime.
     */
    private boolean isNightTime() {

        SimpleDateFormat parser = new SimpleDateFormat("HH:mm");

        try {
            Date dateStart = parser.parse(twoDigits(startHour) + ":" + twoDigits(startMinute));
            Date dateStop = parser.parse(twoDigits(stopHour) + ":" + twoDigits(stopMinute));

            Time nowTime = new Time();
            nowTime.setToNow();

            Date date = parser.parse(twoDigits(nowTime.hour)
                    + ":" + twoDigits(nowTime.minute));

            boolean afterStart = dateStart.compareTo(date) == -1;

            boolean beforeStop = dateStop.compareTo(date) == 1;

            if ((afterStart) & (beforeStop)) {
                return true;

            } else {
                return false;
            }

        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Loads the start text and order used by the custom action path; it overwrites startText and
     * speakOrder, so it must run just before that text is built.
     */
    private void loadStartText(Context context) {


        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        startText = mPrefs.getString("speak_start", context.getString(R.string.speak1));
        for (int i = 0; i < 11; i++) {
            speakOrder[i] = mPrefs.getInt("int_speak" + String.valueOf(i), 0);
        }

    }


    /**
     * Loads the separate "cont" start text and order used by the ringing path, overwriting the
     * same two fields as loadStartText.
     */
    private void loadContinueText(Context context) {


        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        startText = mPrefs.getString("speak_startcont", context.getString(R.string.speak1));
        for (int i = 0; i < 11; i++) {
            speakOrder[i] = mPrefs.getInt("int_speakcont" + String.valueOf(i), 0);
        }

    }

    /**
     * Stores the current ringer mode under "ringmode"; both speaking paths call this before
     * building any text.
     */
    private void saveRingerMode(Context context) {
        AudioManager mAudioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPrefs.edit();
        int ringMode = mAudioManager.getRingerMode();
        editor.putInt("ringmode", ringMode);
        editor.commit();
    }

    /**
     * Returns null for an empty number without querying, an empty string when there is no cursor
     * or no matching row, and otherwise the custom_ringtone column of the first match, which may
     * itself be null. The cursor is closed on both the normal and the error path, and errors are
     * rethrown to the caller.
     */
    public String getContactRingtone(Context context, String number) {

        final String[] STAR_PROJECTION = new String[]{"_id", "display_name", "custom_ringtone"};
        String ringtone = null;
        // Now lookup number
        if (number.length() != 0) {
            Uri uriNumber = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));

            Cursor numberCursor = context.getContentResolver().query(uriNumber,
                    STAR_PROJECTION, null, null, null);
            if (numberCursor != null) {
                try {
                    if (numberCursor.getCount() > 0) {
                        numberCursor.moveToNext();

                        ringtone = numberCursor.getString(numberCursor
                                .getColumnIndex("custom_ringtone"));
                    } else {
                        ringtone = "";
                    }

                } catch (Throwable e) {
                    if (numberCursor != null) {
                        numberCursor.close();
                    }
                    throw e;
                }
            } else {
                ringtone = "";
            }
            if (numberCursor != null) {
                numberCursor.close();
            }
        }
        return ringtone;
    }

    /**
     * A wired headset, or a connected Bluetooth headset profile, counts as connected; Bluetooth is
     * checked only when an adapter exists and is enabled.
     */
    public boolean isHeadsetConnected(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean headsetMode = manager.isWiredHeadsetOn();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);

            if (headsetState == BluetoothHeadset.STATE_CONNECTED) {
                headsetMode = true;
            }
        }

        return headsetMode;
    }

    /**
     * Called at the start of every broadcast and again when the phone goes idle, so preference
     * changes take effect on the next event. On the ringing path phoneNumber is later replaced by
     * the incoming number.
     */
    public void loadSettings(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        phoneNumber = mPrefs.getString("numberTel", null);
        blockListEnabled = mPrefs.getBoolean("blnumerhave", false);
        speakMode =
                mPrefs.getInt("speeakEnabl", 1);//0-disable speech; 1-speak number ,2-speak all


        volume =
                mPrefs.getInt("volumSpeech", ((AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        speakOnPhone = mPrefs.getBoolean("speakPhone", true);

        onlyHeadsetMode = mPrefs.getBoolean("onlyHeadset", false);
        startHour =
                mPrefs.getInt("hourstart", 0);
        startMinute =
                mPrefs.getInt("minutestart", 0);
        stopHour =
                mPrefs.getInt("hourstop", 0);
        stopMinute =
                mPrefs.getInt("minutestop", 0);
        nightMode = mPrefs.getBoolean("night", false);
    }

    /**
     * Sets the "startSpeech" preference to true just before the speech service is started.
     */
    protected void markSpeechStarted(Context context) {
        SharedPreferences mPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("startSpeech", true);
        editor.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Raises this thread to urgent-audio priority for the rest of the broadcast handling.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        appContext = context;
        // Settings must be loaded first, because the permission, night and headset checks below
        // all depend on them.
        loadSettings(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            NotificationManager mNotificationManager =
                    (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without notification policy access, a toast is shown and the whole broadcast is
            // dropped, including off-hook and idle states.
            if (!mNotificationManager.isNotificationPolicyAccessGranted()) {
                Toast.makeText(appContext, R.string.grandperm, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // night stays false when night mode is off, so both speaking paths stay enabled.
        boolean night = false;
        if (nightMode) {
            night = isNightTime();
        }

        // This returns before any phone-state handling as well, so in headset-only mode with no
        // headset even off-hook and idle broadcasts are ignored.
        if ((onlyHeadsetMode) && !(isHeadsetConnected(context))) {
            return;
        }
        if (night == false) {
            // Custom action path: each extra is read as a String and placed in a fixed slot, 1
            // number, 2 country, 3 region, 4 city, 5 operator, 6 Fio, 7 Firma, 8 Dolvh, 9 Prim;
            // missing extras leave their slot null, so they are skipped.
            if (intent.getAction().equals("SpeakInfoAction")) {
                readyToSpeak = false;

                saveRingerMode(appContext);
                Bundle bundle = intent.getExtras();

                String phone = (String) bundle.get("Number");
                String country = (String) bundle.get("Country");
                String area = (String) bundle.get("Region");
                String city = (String) bundle.get("City");
                String operator = (String) bundle.get("Operator");
                String fio = (String) bundle.get("Fio");
                String company = (String) bundle.get("Firma");
                String dolvh = (String) bundle.get("Dolvh");
                String prim = (String) bundle.get("Prim");


                // The operator name is wrapped in double quotes before it is spoken.
                if (operator != null) operator = "\"" + operator + "\"";

                String speakTextAr[] = new String[10];


                if (phone != null) {

                    speakTextAr[1] = phone;
                }
                if (country != null) {
                    speakTextAr[2] = country;
                }
                if (area != null) {
                    speakTextAr[3] = area;
                }
                if (city != null) {
                    speakTextAr[4] = city;
                }
                if (operator != null) {
                    speakTextAr[5] = operator;
                }
                if (fio != null) {
                    speakTextAr[6] = fio;
                }
                if (company != null) {
                    speakTextAr[7] = company;
                }
                if (dolvh != null) {
                    speakTextAr[8] = dolvh;
                }
                if (prim != null) {
                    speakTextAr[9] = prim;
                }

                loadStartText(context);
                String speakTextNumber = phone;
                // Numbers longer than 10 characters, or 11 with a "+", are spoken in groups. Only
                // the first 12 characters are used. Example: "+79161234567" becomes " , +. 7. 916.
                // 123. 45. 67", and "89161234567" becomes " , 8. 916. 123. 45. 67".
                if (phone != null && phone.length() > (phone.startsWith("+") ? 11 : 10)) {

                    String[] chars;
                    chars = new String[phone.length()];


                    for (int i = 0; i < phone.length(); i++) {
                        chars[i] = String.valueOf(phone.charAt(i));
                    }

                    if (chars[0].equals("+")) {
                        speakTextNumber = " , "
                                + chars[0]
                                + ". "
                                + chars[1]
                                + ". "
                                + chars[2]
                                + chars[3]
                                + chars[4]
                                + ". "
                                + chars[5]
                                + chars[6]
                                + chars[7]
                                + ". "
                                + chars[8]
                                + chars[9]
                                + ". "
                                + chars[10]
                                + chars[11];


                    } else {
                        speakTextNumber = " , "
                                + chars[0]
                                + ". "
                                + chars[1]
                                + chars[2]
                                + chars[3]
                                + ". "
                                + chars[4]
                                + chars[5]
                                + chars[6]
                                + ". "
                                + chars[7]
                                + chars[8]
                                + ". "
                                + chars[9]
                                + chars[10];
                    }
                }

                // Slot 1 is always replaced by the possibly grouped number; if no number extra was
                // sent it stays null and is skipped.
                speakTextAr[1] = speakTextNumber;
                String text = startText;
                // Appends ". " and a part for each position 1 to 9 whose chosen slot is filled.
                // For example, with startText "Call", speakOrder[1]=6, speakOrder[2]=1 and the
                // rest 0, Fio "Ann" and number "12345" give "Call. Ann. 12345".
                for (int i = 1; i < 10; i++) {
                    String part = speakTextAr[speakOrder[i]];
                    if (part != null) {
                        text = text + ". " + part;
                    }
                }
                // This path speaks only in mode 2 with speaking enabled, while the ringing path
                // needs mode 1, so each mode is served by exactly one of the two paths.
                if (speakMode == 2 & speakOnPhone) {
                    AudioManager audioManager = (AudioManager) context
                            .getSystemService(Context.AUDIO_SERVICE);
                    int ringerMode = audioManager.getRingerMode();
                    // Nothing is spoken when the phone is in silent or vibrate mode.
                    if (ringerMode != AudioManager.RINGER_MODE_SILENT & ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
                        markSpeechStarted(context);
                        Intent intent_speach = new Intent(context, SpeachNum.class);
                        intent_speach.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent_speach.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent_speach
                                .putExtra("Speachtext", text);
                        intent_speach.putExtra("Volumtext", volume);
                        // SpeachNum's static flags are set before the service starts, so they
                        // already say that speech is running when it begins.
                        SpeachNum.speaking = true;
                        SpeachNum.stopped = false;
                        context.startService(intent_speach);
                    }
                }
            }
        }
        // This is a separate check, not an else branch, but an intent has only one action, so at
        // most one of the two paths runs.
        if (intent.getAction().equals(
                "android.intent.action.PHONE_STATE")) {
            String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            if (stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {

                // Only the first ringing broadcast is handled; later ones return here.
                if (readyToSpeak == false) {
                    return;
                }
                readyToSpeak = false;
                // readyToSpeak is already false here, so after a return for a missing contacts or
                // phone-state permission every later ringing broadcast also returns early.
                if ((ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(context,
                                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED))
                    return;
                try {
                    saveRingerMode(appContext);
                    callInProgress = true;
                    // Only digits, commas and plus signs are kept, for example "+7 (916)
                    // 123-45-67" becomes "+79161234567". A missing number extra throws, and the
                    // catch below ends the broadcast.
                    phoneNumber = intent
                            .getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                            .replaceAll("[^0-9,+]", "");

                    lastCallerRingtone = getContactRingtone(context, phoneNumber);
                } catch (Exception e) {
                    return;
                }

                if (phoneNumber != null) {
                    try {
                        // Ringing path: speaks only outside the night window, in mode 1, with
                        // speaking enabled.
                        if ((night == false) & (speakMode == 1) & (speakOnPhone)) {
                            String speakText = phoneNumber;
                            // lookupContact fills the name, organization, title, address and note
                            // fields used in the slots below.
                            ContactInfo pcon = new ContactInfo();
                            pcon.lookupContact(context, phoneNumber);

                            // Grouping differs from the custom path: there is no " , " prefix and
                            // the "+" is joined to the first digit. "+79161234567" becomes " +7.
                            // 916. 123. 45. 67", and "89161234567" becomes " 8. 916. 123. 45. 67";
                            // only the first 12 or 11 characters are used.
                            if (phoneNumber.length() > (phoneNumber.startsWith("+") ? 11 : 10)) {

                                String[] chars;
                                chars = new String[phoneNumber.length()];


                                for (int i = 0; i < phoneNumber.length(); i++) {
                                    chars[i] = String.valueOf(phoneNumber.charAt(i));
                                }

                                if (chars[0].equals("+")) {
                                    speakText = " "
                                            + chars[0]
                                            + chars[1]
                                            + ". "
                                            + chars[2]
                                            + chars[3]
                                            + chars[4]
                                            + ". "
                                            + chars[5]
                                            + chars[6]
                                            + chars[7]
                                            + ". "
                                            + chars[8]
                                            + chars[9]
                                            + ". "
                                            + chars[10]
                                            + chars[11];

                                } else {
                                    speakText = " "
                                            + chars[0]
                                            + ". "
                                            + chars[1]
                                            + chars[2]
                                            + chars[3]
                                            + ". "
                                            + chars[4]
                                            + chars[5]
                                            + chars[6]
                                            + ". "
                                            + chars[7]
                                            + chars[8]
                                            + ". "
                                            + chars[9]
                                            + chars[10];
                                }


                            }

                            // Slot map for this path: 1 number, 2 name, 3 organization, 4 title, 5
                            // note, 6 address; slots 0 and 7 to 10 are never filled, so order
                            // values pointing at them add nothing.
                            String speakTextAr[] = new String[11];


                            if (speakText != null) {
                                speakTextAr[1] = speakText;
                            }
                            if (pcon.displayName != null) {
                                speakTextAr[2] = pcon.displayName;
                            }
                            if (pcon.organization != null) {
                                speakTextAr[3] = pcon.organization;
                            }
                            if (pcon.title != null) {
                                speakTextAr[4] = pcon.title;
                            }

                            if (pcon.address != null) {
                                speakTextAr[6] = pcon.address;
                            }
                            if (pcon.note != null) {
                                speakTextAr[5] = pcon.note;
                            }
                            // The "cont" order loaded here decides which of these slots are spoken
                            // and in what order.
                            loadContinueText(context);
                            speakTextAr[1] = speakText;
                            String text = startText;
                            for (int i = 1; i < 10; i++) {
                                String part = speakTextAr[speakOrder[i]];
                                if (part != null) {
                                    text = text + ". " + part;
                                }
                            }


                            // As on the custom path, silent and vibrate modes suppress speech, but
                            // the ringer mode has already been saved.
                            AudioManager audioManager = (AudioManager) context
                                    .getSystemService(Context.AUDIO_SERVICE);
                            int ringerMode = audioManager.getRingerMode();
                            if (ringerMode != AudioManager.RINGER_MODE_SILENT & ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
                                markSpeechStarted(context);
                                Intent intent_speach = new Intent(context,
                                        SpeachNum.class);
                                intent_speach.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent_speach.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent_speach
                                        .putExtra("Speachtext", text);
                                intent_speach.putExtra("Volumtext", volume);
                                SpeachNum.speaking = true;
                                SpeachNum.stopped = false;
                                context.startService(intent_speach);
                            }
                        }

                    } catch (Exception e) {

                    }
                }

            }

            // Off-hook: marks Speaker ready and finished, calls Speaker.shutdown, then constructs
            // a ProcessRestarter with 500 and 1.
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                Speaker.ready = true;
                Speaker.finished = true;
                Speaker.shutdown();
                ProcessRestarter.started = true;
                new ProcessRestarter(context, 500, 1);
            }

            // Idle: sets the same Speaker flags without calling shutdown, reloads settings and
            // constructs a ProcessRestarter with 1500 and 1.
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                Speaker.ready = true;
                Speaker.finished = true;

                loadSettings(context);

                ProcessRestarter.started = true;
                new ProcessRestarter(context, 1500, 1);

            }
        }
    }
}
