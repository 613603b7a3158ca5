/*
 * Writes preferences, sends phone-state and SpeakInfoAction broadcasts, and checks the spoken
 * lines, the music volume, the ringer mode and whether startService() reports false. A repeated
 * ringing of the same call is spoken once, so tests set PhoneStateBroadcastReceiver.readyToSpeak
 * to true before a further broadcast. That way the assertion checks the night, headset or mode
 * rule and not the once-per-call rule.
 */
package mag.com.control.ntspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** Jobs 9 to 12: what the receiver, ContactInfo, SpeachNum and Speaker speak. */
public class SpeakTest extends AppTestBase {

    private static final String RINGING = TelephonyManager.EXTRA_STATE_RINGING;

    /**
     * order("int_speak", 6, 5) writes int_speak1=6 and int_speak2=5, keys numbered from 1.
     */
    private void order(String key, int... slots) {
        for (int i = 0; i < slots.length; i++) prefs.edit().putInt(key + (i + 1), slots[i]).commit();
    }

    @Test
    public void ringingCallSpeaksTheContactInTheStoredOrderAndVolume() {
        // volumSpeech sets the music stream, and repitSpeak 2 makes the whole text spoken twice.
        prefs.edit().putString("speak_startcont", "Call from").putInt("volumSpeech", 5)
                .putInt("repitSpeak", 2).commit();
        order("int_speakcont", 2, 3, 4, 5, 6, 1);
        broadcast(phoneState(RINGING, "+7 912 345-67-89"));
        // The number part starts with an extra space and is grouped as +7, 912, 345, 67, 89.
        String text = "Call from. Anna Petrova. Acme. Engineer. Old friend. Main street 5 Moscow.  +7. 912. 345. 67. 89";
        assertEquals(Arrays.asList(text, text), speech());
        assertEquals(5, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        // After both repeats, SpeachNum must report stopped.
        assertTrue(SpeachNum.stopped);
    }

    @Test
    public void speakInfoActionSpeaksItsExtrasInModeTwoOnly() {
        prefs.edit().putInt("speeakEnabl", 2).putString("speak_start", "Info").commit();
        // Here slot 1 is the number. Five slots with four extras give four parts, and the missing
        // one leaves no gap.
        order("int_speak", 6, 5, 1, 4, 7);
        // No Operator: its slot stays empty.
        broadcast(new Intent("SpeakInfoAction").putExtra("Number", "555").putExtra("Fio", "Ivanov")
                .putExtra("City", "Omsk").putExtra("Firma", "Acme"));
        assertEquals(Collections.singletonList("Info. Ivanov. 555. Omsk. Acme"), speech());
        // With only Fio sent, the text is just the phrase and the name.
        broadcast(new Intent("SpeakInfoAction").putExtra("Fio", "Ivanov"));
        assertEquals(Collections.singletonList("Info. Ivanov"), speech());

        // Under mode 2 a ringing call must start nothing, even with the once-per-call flag reset.
        PhoneStateBroadcastReceiver.readyToSpeak = true;
        broadcast(phoneState(RINGING, "+79123456789"));
        assertFalse(startService());

        // Mode 1 ignores SpeakInfoAction.
        prefs.edit().putInt("speeakEnabl", 1).commit();
        broadcast(new Intent("SpeakInfoAction").putExtra("Number", "555"));
        assertFalse(startService());
    }

    @Test
    public void answeringStopsTheSpeechAndRestoresTheRinger() {
        order("int_speakcont", 2);
        prefs.edit().putInt("repitSpeak", 3).commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        broadcast(phoneState(RINGING, "+79160001122"));
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Three repeats are asked for, but the OFFHOOK broadcast leaves a single spoken line.
        assertEquals(Collections.singletonList("Incoming call. Boris"),
                speech(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null)));
        assertTrue(SpeachNum.stopped);
        // Answering puts a vibrate ringer back to normal, and IDLE does the same for a silent one.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void nightWindowAndHeadsetRuleSilenceTheCall() {
        order("int_speakcont", 2);
        // The clock stands at 00:00: the start minute itself is outside the window.
        prefs.edit().putBoolean("night", true).putInt("hourstop", 1).commit();
        broadcast(phoneState(RINGING, "+79160001122"));
        assertEquals(1, speech().size());

        // At 00:30 the clock is inside the window that ends at hour 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        PhoneStateBroadcastReceiver.readyToSpeak = true;
        broadcast(phoneState(RINGING, "+79160001122"));
        assertFalse(startService());

        // With onlyHeadset set and no wired headset, the call is silent, and it is spoken once the
        // headset is on.
        prefs.edit().putBoolean("night", false).putBoolean("onlyHeadset", true).commit();
        PhoneStateBroadcastReceiver.readyToSpeak = true;
        broadcast(phoneState(RINGING, "+79160001122"));
        assertFalse(startService());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        PhoneStateBroadcastReceiver.readyToSpeak = true;
        broadcast(phoneState(RINGING, "+79160001122"));
        assertEquals(Collections.singletonList("Incoming call. Boris"), speech());
    }

    @Test
    public void numbersAreGroupedAndEachCallIsSpokenOnce() {
        order("int_speakcont", 1, 2);
        broadcast(phoneState(RINGING, "89991234567"));
        // Slot 1 is the number and slot 2 the name, which this number lacks. The 11 digits are
        // grouped as 1, 3, 3, 2 and 2.
        assertEquals(Collections.singletonList("Incoming call.  8. 999. 123. 45. 67"), speech());
        // The same number ringing again starts nothing, since readyToSpeak is not reset.
        broadcast(phoneState(RINGING, "89991234567"));
        assertFalse(startService());

        prefs.edit().putInt("speeakEnabl", 2).commit();
        order("int_speak", 1);
        broadcast(new Intent("SpeakInfoAction").putExtra("Number", "+79991234567"));
        // In SpeakInfoAction the plus sign becomes its own part, after a comma.
        assertEquals(Collections.singletonList("Incoming call.  , +. 7. 999. 123. 45. 67"), speech());
    }
}
