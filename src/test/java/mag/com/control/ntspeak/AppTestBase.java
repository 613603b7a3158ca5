/*
 * The base class for the Robolectric tests. newProcess resets the app's static flags and grants
 * the needed access before each test. The small helpers start activities, click, read the current
 * page and the widget icon, and deliver broadcasts. speech() stands in for the speech engine's
 * start-up so the service can run to its end, and Contacts answers contact queries from two fixed
 * contacts. Every helper that triggers work calls idle() afterwards.
 */
package mag.com.control.ntspeak;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mag.com.control.ntspeak.ui.MainActivity;

/**
 * Starts each test as a new process of the app with its permissions granted, and plays the parts
 * of Android that Robolectric leaves to a test: the contacts, starting the service and the speech
 * engine's start-up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Static flags start like this in a new process; the app restarts its process after a call.
        PhoneStateBroadcastReceiver.readyToSpeak = true;
        SpeachNum.speaking = false;
        Speaker.ready = false;
        Speaker.finished = false;
        // These grants cover notification-policy access, drawing over other apps, and the contact
        // and phone-state permissions, so a start reaches the main page unless a test withdraws
        // one.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        // Queries to ContactsContract.AUTHORITY now reach the Contacts class below.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    protected static void idle() {
        // Runs the main looper's tasks that are due now without moving the clock, so delayed posts
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected MainActivity start() {
        // setup takes the activity through create, start and resume and makes it visible; idle
        // then runs what those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static Fragment page(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    protected static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected int widget() {
        // Robolectric runs InfoWidget's update when it creates the widget, so the returned id
        // already has its icon.
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(InfoWidget.class, R.layout.widgetmain);
    }

    protected int widgetIcon(int widget) {
        ImageView icon = (ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.imgspeak);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    protected static Intent phoneState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    /** Starts the service that the receiver asked for, as Android would. */
    protected boolean startService() {
        // getNextStartedService removes the intent from the queue, so each requested start runs
        // once, with flags 0 and start id 1.
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null) return false;
        Robolectric.buildService(SpeachNum.class, service).create().startCommand(0, 1);
        return true;
    }

    /**
     * Runs the service until it stops, reporting each new engine as initialised, and returns what
     * the engines spoke. An interruption, if given, is broadcast when the second engine starts.
     */
    protected List<String> speech(Intent interruption) {
        List<String> spoken = new ArrayList<>();
        if (!startService()) return spoken;
        List<TextToSpeech> engines = new ArrayList<>();
        // The loop runs at most 200 rounds of 100 ms, 20 s of looper time, and ends early once the
        // service clears speaking.
        for (int i = 0; i < 200 && SpeachNum.speaking; i++) {
            // The newest engine is the one the latest Speaker made, so a new instance means the
            // service has started another utterance.
            TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (!engines.contains(engine)) {
                engines.add(engine);
                // The interruption goes out before the second engine reports its start-up, so it
                // arrives while the service is waiting for that Speaker to be ready.
                if (engines.size() == 2 && interruption != null) broadcast(interruption);
                // Robolectric never calls this listener on its own.
                shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            // Moves the clock 100 ms, one poll interval of the service, and runs whatever fell
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Texts from every engine in order of creation, so repeats show as repeated entries.
        for (TextToSpeech engine : engines) spoken.addAll(shadowOf(engine).getSpokenTextList());
        return spoken;
    }

    protected List<String> speech() {
        return speech(null);
    }

    /**
     * Two contacts, as the contacts provider answers the queries of ContactInfo and the receiver.
     * A data row holds contact_id, mimetype and data1 to data10.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Indexed by contact_id; element 0 is unused so that ids 1 and 2 index their names
         * directly.
         */
        static final String[] NAMES = {null, "Anna Petrova", "Boris"};
        /**
         * As in ContactsContract's column mapping, data2 of a phone row holds the phone type and
         * data4 of an organization row holds the title.
         */
        static final String[][] DATA = {
                {"1", "vnd.android.cursor.item/phone_v2", "8 (912) 345-67-89", "2"},
                {"1", "vnd.android.cursor.item/organization", "Acme", null, null, "Engineer"},
                {"1", "vnd.android.cursor.item/note", "Old friend"},
                {"1", "vnd.android.cursor.item/postal-address_v2", "Main street 5\nMoscow"},
                {"2", "vnd.android.cursor.item/phone_v2", "+7 916 000-11-22", "1"},
                {"2", "vnd.android.cursor.item/organization", "Globex", null, null, "Chief"}};
        static final String[] COLUMNS = {"contact_id", "mimetype", "data1", "data2", "data3", "data4",
                "data5", "data6", "data7", "data8", "data9", "data10"};

        private static String digits(String number) {
            // Keeps only digits and turns a leading 8 into 7, so 8 (912) 345-67-89 and +7 912
            // 345-67-89 both become 79123456789.
            return number.replaceAll("[^0-9]", "").replaceAll("^8", "7");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            // For a phone_lookup path the second segment is the number; the provider returns one
            // row per matching phone, filling only _id and display_name among the requested
            // columns and null for the rest.
            if (path.get(0).equals("phone_lookup")) {
                MatrixCursor found = new MatrixCursor(projection);
                for (String[] row : DATA) {
                    if (row[1].endsWith("phone_v2") && digits(row[2]).equals(digits(path.get(1)))) {
                        MatrixCursor.RowBuilder result = found.newRow();
                        for (String column : projection) {
                            result.add(column.equals("_id") ? row[0] : column.equals("display_name")
                                    ? NAMES[Integer.parseInt(row[0])] : null);
                        }
                    }
                }
                return found;
            }
            // A one-segment path takes the mimetype from the second selection argument, and a
            // second segment of phones asks for phone rows while any other asks for postal-address
            // rows. In every case args[0] is the contact id.
            String mimetype = path.size() == 1 ? args[1] : path.get(1).equals("phones")
                    ? "vnd.android.cursor.item/phone_v2" : "vnd.android.cursor.item/postal-address_v2";
            MatrixCursor found = new MatrixCursor(COLUMNS);
            for (String[] row : DATA) {
                if (row[0].equals(args[0]) && row[1].equals(mimetype)) {
                    // copyOf pads short rows with nulls out to the twelve columns.
                    found.addRow(java.util.Arrays.copyOf(row, COLUMNS.length));
                }
            }
            return found;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
