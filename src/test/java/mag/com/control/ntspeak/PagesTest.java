/*
 * Opens MainActivity's pages with their buttons and changes values as a user would. Each test
 * leaves the page with navleft, then sends a broadcast and checks what was spoken, whether
 * startService() reports false, or which activity or toast followed. Preferences are written
 * before start() so a page can be checked for showing stored values. Slot numbers select contact
 * or extra fields in the same way as the preference orders in SpeakTest.
 */
package mag.com.control.ntspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import mag.com.control.ntspeak.ui.InstalTTSFragment;
import mag.com.control.ntspeak.ui.MainActivity;
import mag.com.control.ntspeak.ui.WinPosicTest;

/** Jobs 13 to 17: the pages that set what the receiver speaks, the TTS page and the window test. */
public class PagesTest extends AppTestBase {

    /** Types the phrase and picks the slot of each position, as a user would. */
    private static void setOrder(MainActivity activity, String phrase, int... slots) {
        ((EditText) activity.findViewById(R.id.speak_start)).setText(phrase);
        // Only Spinner children are counted. With slots 4, 2 and four spinners, the spinners get
        // 4, 2, 0, 0, and any labels between them are skipped.
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.order);
        for (int i = 0, position = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof Spinner) {
                ((Spinner) list.getChildAt(i)).setSelection(position < slots.length ? slots[position++] : 0);
            }
        }
        // The page is left before returning, because the broadcast that follows is expected to use
        // the new phrase and order.
        click(activity, R.id.navleft);
    }

    @Test
    public void callPageSetsWhatARingingCallSpeaks() {
        MainActivity activity = start();
        click(activity, R.id.bt_call);
        // With nothing stored, the field shows the speak1 resource.
        assertEquals(app.getString(R.string.speak1), ((EditText) activity.findViewById(R.id.speak_start)).getText().toString());
        setOrder(activity, "Ring", 4, 2);
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+79123456789"));
        // The phrase comes first, then the slot-4 field and then the slot-2 field of the ringing
        // number's contact, joined by ". ".
        assertEquals(Collections.singletonList("Ring. Engineer. Anna Petrova"), speech());
    }

    @Test
    public void infoPageSetsWhatSpeakInfoActionSpeaks() {
        // Mode 2 in speeakEnabl is what lets SpeakInfoAction speak, as SpeakTest shows. The stored
        // speak_start must appear on the page.
        prefs.edit().putInt("speeakEnabl", 2).putString("speak_start", "Data").commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        MainActivity activity = start();
        click(activity, R.id.bt_sms);
        assertEquals("Data", ((EditText) activity.findViewById(R.id.speak_start)).getText().toString());
        setOrder(activity, "Info", 4, 9);
        broadcast(new Intent("SpeakInfoAction").putExtra("Number", "555").putExtra("City", "Omsk").putExtra("Prim", "VIP"));
        // Slots 4 and 9 pick City and Prim, so Number is sent but not spoken.
        assertEquals(Collections.singletonList("Info. Omsk. VIP"), speech());
    }

    @Test
    public void speechSettingsSetModeAndVolume() {
        // Slot 1 speaks the number. No mode is stored, yet the page opens with radioMode1 checked.
        prefs.edit().putInt("int_speak1", 1).commit();
        MainActivity activity = start();
        click(activity, R.id.bt_tts);
        SeekBar volume = (SeekBar) activity.findViewById(R.id.seekVolume);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With no stored volume, the bar starts at the music stream's maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getProgress());
        assertTrue(((RadioButton) activity.findViewById(R.id.radioMode1)).isChecked());
        // Switches to mode 2, under which SpeakInfoAction is spoken.
        click(activity, R.id.radioMode2);
        volume.setProgress(3);
        click(activity, R.id.navleft);
        broadcast(new Intent("SpeakInfoAction").putExtra("Number", "555"));
        assertEquals(Collections.singletonList("Incoming call. 555"), speech());
        // Speaking sets the music stream to the volume chosen on the bar.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Goes back to the settings page to choose mode 0, under which the same broadcast must
        // start nothing.
        click(activity, R.id.navrait);
        click(activity, R.id.radioMode0);
        click(activity, R.id.navleft);
        broadcast(new Intent("SpeakInfoAction").putExtra("Number", "555"));
        assertFalse(startService());
    }

    @Test
    public void timerPageSetsTheNightWindow() {
        // With hourstop 1, the picker must show hour 1 and the night window ends at 01:00.
        prefs.edit().putInt("int_speakcont1", 2).putInt("hourstop", 1).commit();
        MainActivity activity = start();
        click(activity, R.id.bt_timer);
        assertEquals(1, (int) ((TimePicker) activity.findViewById(R.id.timeStop)).getCurrentHour());
        // The tap turns the night checkbox on.
        click(activity, R.id.checkBoxNight);
        click(activity, R.id.navleft);
        // The clock moves from 00:00 to 00:30, which is inside the window, so the ringing call is
        // silenced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+79160001122"));
        assertFalse(startService());
    }

    @Test
    public void ttsPageShowsTheEngineLanguageAndOpensTheInstall() {
        MainActivity activity = start();
        click(activity, R.id.bt_tts);
        click(activity, R.id.bt_ttspage);
        assertEquals(InstalTTSFragment.class, page(activity).getClass());
        // Calls the init listener of the last TextToSpeech created by hand with SUCCESS, so the
        // page can read the engine's language.
        shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance())
                .getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Lets work posted within 200 ms run before the label is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Speaker.languageName, ((TextView) activity.findViewById(R.id.textLanguage)).getText().toString());
        click(activity, R.id.btInstall);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
        // From here on, startActivity throws when no activity resolves the intent, so the second
        // tap must show the notconnect1 toast instead.
        shadowOf(app).checkActivities(true);
        click(activity, R.id.btInstall);
        assertEquals(app.getString(R.string.notconnect1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void windowTestShowsTheStartPhraseAndClosesOnTap() {
        // The stored speak_startcont is the text the window test must show.
        prefs.edit().putString("speak_startcont", "Hello").commit();
        MainActivity activity = start();
        click(activity, R.id.bt_setting);
        click(activity, R.id.btposic);
        // The settings page only starts WinPosicTest, so it is built here with the same intent.
        Intent window = shadowOf(activity).getNextStartedActivity();
        assertEquals(WinPosicTest.class.getName(), window.getComponent().getClassName());
        WinPosicTest test = Robolectric.buildActivity(WinPosicTest.class, window).setup().get();
        // The text view is taken as the first child of the content view.
        TextView text = (TextView) ((ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Hello", text.getText().toString());
        text.performClick();
        assertTrue(test.isFinishing());
    }
}
