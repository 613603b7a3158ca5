/*
 * Drives the app through Robolectric the way a user would. Each test starts activities, clicks
 * views by id and runs posted work with idle(). It then checks the fragment in the page container,
 * the stored preferences, the widget's icon, toasts and the intents the app started. The helpers
 * here add reading the next started activity, an image's resource, drawer menu actions and
 * horizontal swipes; everything else comes from AppTestBase. Because started() consumes the
 * recorded intent, each check reads the intent of the action just performed.
 */
package mag.com.control.ntspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import mag.com.control.ntspeak.ui.Frg_permission;
import mag.com.control.ntspeak.ui.HelpFragment;
import mag.com.control.ntspeak.ui.MainActivity;
import mag.com.control.ntspeak.ui.MainFragment;
import mag.com.control.ntspeak.ui.SettingFragment;
import mag.com.control.ntspeak.ui.SettingSpeakFragment;
import mag.com.control.ntspeak.ui.SettingTimerFragment;
import mag.com.control.ntspeak.ui.SpeakCallFragment;
import mag.com.control.ntspeak.ui.SpeakSMSFragment;

/** Jobs 1 to 8: start, main page, paging, help, drawer, permissions, engine settings, widget. */
public class AppTest extends AppTestBase {

    /**
     * Robolectric hands out each started intent once and returns null when none is left, so a null
     * result proves nothing was launched.
     */
    private static Intent started(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static int icon(MainActivity activity, int id) {
        // The resource id the drawable was created from, used to tell the help icon from the undo
        // icon.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void nav(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static void swipe(MainActivity activity, float dx) {
        View container = activity.findViewById(R.id.container);
        // The swipe runs just above the container's bottom edge, and a positive dx moves the
        // finger left. As the paging test shows, 150 pixels left moves one page forward, 150 right
        // moves one page back, and 50 is too short to count.
        float y = container.getHeight() - 2;
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, y, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300 - dx, y, 0));
        idle();
    }

    @Test
    public void launcherRefreshesWidgetsAndOpensMainActivity() {
        int widget = widget();
        // Saved before launch so that the launcher's refresh draws the off icon on the widget made
        // just above.
        prefs.edit().putBoolean("speakPhone", false).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(R.drawable.speak_off, widgetIcon(widget));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(page(Robolectric.buildActivity(MainActivity.class, main).setup().get()) instanceof MainFragment);

        // With overlay permission withdrawn, a normal start opens on the permissions page instead
        // of the main one.
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(page(start()) instanceof Frg_permission);
    }

    @Test
    public void mainPageSavesSpeakPhoneAndOpensPages() throws Exception {
        int widget = widget();
        MainActivity activity = start();
        click(activity, R.id.checkBoxspeakPhone);
        // The click cleared speakPhone; the check box also hides the enabtd view and turns the
        // widget off.
        assertFalse(prefs.getBoolean("speakPhone", true));
        assertEquals(View.GONE, activity.findViewById(R.id.enabtd).getVisibility());
        assertEquals(R.drawable.speak_off, widgetIcon(widget));

        int[] buttons = {R.id.bt_call, R.id.bt_timer, R.id.bt_setting, R.id.bt_tts, R.id.bt_sms};
        Class<?>[] pages = {SpeakCallFragment.class, SettingTimerFragment.class, SettingFragment.class,
                SettingSpeakFragment.class, Frg_permission.class};
        // Each button opens its page, and the left arrow returns to the main page before the next
        // button is tried.
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            assertEquals(pages[i], page(activity).getClass());
            click(activity, R.id.navleft);
        }
        // Without READ_SMS, bt_sms opened the permissions page with the grandperm toast; after the
        // grant the same button opens the SMS page.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.grandperm)));
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        click(activity, R.id.bt_sms);
        assertEquals(SpeakSMSFragment.class, page(activity).getClass());
        click(activity, R.id.navleft);

        // The restart that App schedules at start is over after 2.3 s.
        Thread.sleep(2500);
        ShadowProcess.clearKilledProcesses();
        // The close kills the process after a delay: the kill has not happened at the click, but
        // it has within another 700 ms of real time.
        click(activity, R.id.bt_close);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        Thread.sleep(700);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void swipesArrowsAndBackMoveOneStep() {
        MainActivity activity = start();
        click(activity, R.id.bt_setting);
        // From the settings page, dx -150 moves the finger right and goes back to the main page,
        // 50 left is too short to move, and 150 left goes forward to settings again.
        swipe(activity, -150);
        assertEquals(MainFragment.class, page(activity).getClass());
        swipe(activity, 50);
        assertEquals(MainFragment.class, page(activity).getClass());
        swipe(activity, 150);
        assertEquals(SettingFragment.class, page(activity).getClass());
        click(activity, R.id.navleft);
        assertEquals(MainFragment.class, page(activity).getClass());
        click(activity, R.id.navrait);
        assertEquals(SettingFragment.class, page(activity).getClass());
        // Back from a later page goes one page back; only Back on the main page finishes the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(MainFragment.class, page(activity).getClass());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        // Each resume with a grant missing steps on to the permissions page, up to the last step.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 11; i++) {
            controller.pause().resume();
            idle();
        }
        // The right arrow on the final page stays there.
        click(controller.get(), R.id.navrait);
        assertEquals(Frg_permission.class, page(controller.get()).getClass());
    }

    @Test
    public void helpOpensAtThePageSectionAndAboutAtTheGeneralOne() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        click(activity, R.id.bt_setting);
        click(activity, R.id.navhelp);
        assertEquals(HelpFragment.class, page(activity).getClass());
        // Help opened from the settings page shows that page's section, phelp7.
        assertEquals(app.getString(R.string.phelp7), ((TextView) activity.findViewById(R.id.help1)).getText());
        // A rotation keeps the section: the about page, which opens the browser, is not shown.
        controller.recreate();
        idle();
        activity = controller.get();
        assertNull(started(activity));
        click(activity, R.id.bt_setting);
        click(activity, R.id.navhelp);
        // navhelp toggles: while help is shown its icon is undo, and a second press returns to the
        // page it came from and brings the help icon back.
        assertEquals(R.drawable.ic_action_undo, icon(activity, R.id.navhelp));
        click(activity, R.id.navhelp);
        assertEquals(SettingFragment.class, page(activity).getClass());
        assertEquals(R.drawable.ic_action_help, icon(activity, R.id.navhelp));

        // The flip menu item shows the about text and opens a browser page; any tap on that page
        // returns to the settings page.
        shadowOf(activity).clickMenuItem(R.id.action_flip);
        idle();
        assertEquals(app.getString(R.string.about_text), ((TextView) activity.findViewById(R.id.text_help)).getText());
        assertEquals("http://developer.example/", started(activity).getDataString());
        page(activity).getView().performClick();
        idle();
        assertEquals(SettingFragment.class, page(activity).getClass());

        // The drawer's about item opens help at its general section, menu3, rather than the
        // section of the current page, and still offers undo.
        nav(activity, R.id.about);
        assertEquals(app.getString(R.string.menu3), ((TextView) activity.findViewById(R.id.help1)).getText());
        assertEquals(R.drawable.ic_action_undo, icon(activity, R.id.navhelp));
    }

    @Test
    public void drawerSwitchAndItems() {
        int widget = widget();
        MainActivity activity = start();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The header switch stores onlyHeadset, and the widget changes to the headset icon.
        click(activity, R.id.switch1);
        assertTrue(prefs.getBoolean("onlyHeadset", false));
        assertEquals(R.drawable.speakhead_on, widgetIcon(widget));
        // Back closes the drawer and leaves the page. Robolectric draws nothing, so the test
        // runs the drawer's slide.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Ten 100 ms steps of the main looper, with computeScroll after each, carry the drawer's
        // close animation to its end.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // Each drawer item starts an outside intent: the rating link, a share carrying the share
        // text, and the help link.
        nav(activity, R.id.menurate);
        assertEquals(app.getString(R.string.urirate), started(activity).getDataString());
        nav(activity, R.id.nav_share);
        assertEquals(app.getString(R.string.share), started(activity).getStringExtra(Intent.EXTRA_TEXT));
        nav(activity, R.id.notwork);
        assertEquals(app.getString(R.string.urihelp), started(activity).getDataString());
        // From here on Robolectric throws for intents no activity can take, so the rating item
        // shows the notconnect1 toast instead.
        shadowOf(app).checkActivities(true);
        nav(activity, R.id.menurate);
        assertEquals(app.getString(R.string.notconnect1), ShadowToast.getTextOfLatestToast());
        nav(activity, R.id.onpermiss);
        assertEquals(Frg_permission.class, page(activity).getClass());
    }

    @Test
    public void permissionsPageAsksOpensSettingsAndShowsGrants() {
        // A manufacturer value and a matching autostart activity make the page show its autostart
        // row and let button94 resolve its intent.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        ComponentName autostart = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart);
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = start();
        // Starting without overlay permission shows the Frg_permission3 toast. Button labels read
        // Frg_permission1 for a granted item and Frg_permission2 for a missing one, here READ_SMS.
        assertEquals(app.getString(R.string.Frg_permission3), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.Frg_permission1), ((Button) activity.findViewById(R.id.button90)).getText());
        assertEquals(app.getString(R.string.Frg_permission2), ((Button) activity.findViewById(R.id.button96)).getText());
        click(activity, R.id.button96);
        // Robolectric records a runtime permission request as a started activity that carries the
        // requested names.
        assertEquals(Manifest.permission.READ_SMS, started(activity)
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);

        int[] buttons = {R.id.button92, R.id.button93, R.id.button194, R.id.button97};
        String[] actions = {Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS};
        // Each button starts the platform settings screen for its grant, in this order.
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            assertEquals(actions[i], started(activity).getAction());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.laylinxiaomi).getVisibility());
        click(activity, R.id.button94);
        assertEquals(autostart, started(activity).getComponent());

        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        // Replays the callback with request code 77885 and result 0, which is
        // PackageManager.PERMISSION_GRANTED; the button is then relabelled as granted.
        page(activity).onRequestPermissionsResult(77885, new String[]{Manifest.permission.READ_SMS}, new int[]{0});
        assertEquals(app.getString(R.string.Frg_permission1), ((Button) activity.findViewById(R.id.button96)).getText());
    }

    @Test
    public void engineSettingsLoadAndSave() {
        // The preset values show that the page loads from the preferences rather than from
        // defaults.
        prefs.edit().putBoolean("defRing", true).putInt("repitSpeak", 2).commit();
        MainActivity activity = start();
        click(activity, R.id.bt_setting);
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxdefring)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBoxonlyHead)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.radioRepit2)).isChecked());
        click(activity, R.id.checkBoxonlyHead);
        click(activity, R.id.checkBoxSMS);
        click(activity, R.id.radioRepit3);
        // Leaving the page with the left arrow is what saves it. defRing, left untouched, keeps
        // its preset true, while chSMS, read with default true, shows that the SMS box was
        // cleared.
        click(activity, R.id.navleft);
        assertTrue(prefs.getBoolean("onlyHeadset", false));
        assertFalse(prefs.getBoolean("chSMS", true));
        assertEquals(3, prefs.getInt("repitSpeak", 1));
        assertTrue(prefs.getBoolean("defRing", false));
    }

    @Test
    public void widgetShowsAndTogglesSpeakPhone() {
        prefs.edit().putBoolean("onlyHeadset", true).commit();
        int widget = widget();
        assertEquals(R.drawable.speakhead_on, widgetIcon(widget));
        View icon = shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.imgspeak);
        // Each tap flips speakPhone; with onlyHeadset still true, turning it back on restores the
        // headset icon rather than a plain on icon.
        icon.performClick();
        idle();
        assertFalse(prefs.getBoolean("speakPhone", true));
        assertEquals(R.drawable.speak_off, widgetIcon(widget));
        icon.performClick();
        idle();
        assertEquals(R.drawable.speakhead_on, widgetIcon(widget));
    }
}
