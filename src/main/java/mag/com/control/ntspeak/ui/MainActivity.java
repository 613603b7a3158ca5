/*
 * Shows one page at a time in the container and moves through them like a browser history:
 * pageOrder holds the page ids in the order they were opened, currentIndex points at the one on
 * screen, and fragments keeps one lazily created fragment per id so going back reuses it.
 * showFragment writes the next history slot and calls showNext; swipes, the bottom-bar arrows and
 * the back key call showNext and showPrevious. The help page is laid over the current page with a
 * card flip, and while it is open the history does not move. The drawer's headset switch is kept
 * in the default shared preferences, and on API 23 and later onResume sends the user to the
 * permission page until two special permissions are granted.
 */
package mag.com.control.ntspeak.ui;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import mag.com.control.ntspeak.InfoWidget;
import mag.com.control.ntspeak.ProcessRestarter;
import mag.com.control.ntspeak.R;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnTouchListener {

    public final int fixedCode=1298;
    public static int requestCode=1234;
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    public static boolean enabled=true;
    public static boolean closing=false;

    DrawerLayout drawerLayout;
    /**
     * Coordinates of the last ACTION_DOWN and ACTION_UP seen by onTouch; the swipe direction comes
     * from their difference.
     */
    private float downX, downY, upX, upY;

    /**
     * While true, showNext and showPrevious return at once and the back key finishes the activity
     * instead of going back.
     */
    private boolean helpShown=false;// отслеживаем состояние справочного фрагмента
    /**
     * Indexed by page id (the ids below use 0 to 8); a slot is filled once, on first request, and
     * then reused.
     */
    public FragmentSlot[] fragments=new FragmentSlot[12]; // массив фрагментов
    /**
     * Index into pageOrder of the page on screen; onCreate sets it to 1, and showPrevious never
     * takes it below 1.
     */
    public int currentIndex=1;     // текущиия "позиция" во фрагменте по порядку

    /**
     * Slot 0 is never written, so it keeps 0 (Help); a 0 in the slot after currentIndex means
     * there is no forward page to swipe to.
     */
    public int[] pageOrder=new int[12];  //  в каком порядке отображены фрагменты
     //  0: Help
       //1: Main
       //2: CallSpeak
      //3: SMSspeak
    //4: InstalTTS
    //5: SpeakSettings
    //6: TimerSettings
    //7: SpeakEngineSettings
    //8: Permissions

    //  нумеруем фрагменты
    final static int HelpFr=0, MainFr=1, SpeakCallFr=2, SpeakSMSFr=3, InstalTTSFr=4, SpeakSettingsFr=5,TimerSettingsFr=6,SpeakEngineSettingsFr=7,PermissionFr=8  ;


    //  отображает фрагмент в зависимости от кода
    public void showFragment(int fragInd) {
        // Any exception here, such as currentIndex+1 reaching 12 and indexing past the end of
        // pageOrder, ends the call with nothing shown.
        try {
            // The requested page is already the next one in history, so only move forward.
            if (pageOrder[currentIndex+1]==fragInd) {               // если нужный фрагмент,  просто отображаем
                showNext();
                return;
            }
            // Overwrites just one forward slot; later slots stay. Example: pageOrder 1,2,3 at
            // indexes 1 to 3 with currentIndex 1, then showFragment(5) gives 1,5,3, so two forward
            // swipes reach 5 and then 3.
            pageOrder[currentIndex+1]=fragInd;          // помещаем данный фрагмент, в список заказа фрагментов
            if (fragments[fragInd]!=null) {     // если фрагмен уже был создан =	не создаем-просто отображаем
                showNext();
                return;
            }
        } catch (Exception ex) {
              return;
        }

    // Only reached the first time an id is requested; ids not listed in the cases fall to default
    // and get a SpeakCallFragment.
    switch (fragInd) {
        case MainFr:
            fragments[fragInd] =new FragmentSlot(fragInd, new MainFragment());
            break;
        case SpeakCallFr:
            fragments[fragInd] =new FragmentSlot(fragInd, new SpeakCallFragment());
            break;
        case SpeakSMSFr:
            fragments[fragInd] =new FragmentSlot(fragInd, new SpeakSMSFragment());
            break;
        case InstalTTSFr:
            fragments[fragInd] =new FragmentSlot(fragInd, new InstalTTSFragment());
            break;
        case SpeakSettingsFr:
            fragments[fragInd] =new FragmentSlot(fragInd, new SettingSpeakFragment());
            break;
        case TimerSettingsFr:
            fragments[fragInd] =new FragmentSlot(fragInd, new SettingTimerFragment());
            break;
        case SpeakEngineSettingsFr:
            fragments[fragInd] =new FragmentSlot(fragInd, new SettingFragment());
            break;
        case PermissionFr:
            fragments[fragInd] =new FragmentSlot(fragInd, new Frg_permission());
            break;

        default:
            fragments[fragInd] =new FragmentSlot(fragInd, new SpeakCallFragment());
            break;
    }
        showNext();
    }



  /*  функция отображает следующий фрагмент в очереди,
     согласно порядку
     */
    public void showNext() {
        if (helpShown)					// если справка открыта, ничего не делаем
            return;
        // Stops at the last slot of the array or when the forward slot is still 0 (empty).
        if (currentIndex+1==pageOrder.length || pageOrder[currentIndex+1]==0)             // еще нету фрагментов в очереди до которых дотнемся
            return;
        // A history entry with no created fragment cannot be shown.
        if (fragments[pageOrder[currentIndex+1]]==null) // следующий фрагмент  еще не был создан т.к.==NULL
            return;

        transaction=getFragmentManager().beginTransaction();

        // Only enter and exit animations are set, so popping this entry runs no custom animation.
        transaction.setCustomAnimations(R.animator.slide_out_left, R.animator.slide_out_right);

        // If the fragment is already visible it is not replaced, yet the back-stack entry and
        // index increase below still happen.
        if (!fragments[pageOrder[currentIndex+1]].fragment.isVisible()) {
            transaction.replace(R.id.container, fragments[pageOrder[currentIndex + 1]].fragment);
        }
        // The back key is handled in onKeyDown and does not pop these entries; only toggleHelp
        // pops the stack.
        transaction.addToBackStack(null);
        transaction.commit();
        // Moved after commit so the index always names the page the transaction puts on screen.
        currentIndex++;
    }


    /*  функция отображает предыдущий фрагмент в очереди,
      согласно порядку
    */
    public void showPrevious() {
        // The non-short-circuit | evaluates both tests; either one blocks the move. Every entry
        // behind currentIndex has been shown, so its fragment exists below.
        if ( currentIndex==1 | helpShown )

            return;

        transaction=getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right);
        if ( !fragments[pageOrder[currentIndex-1]].fragment.isVisible() )   transaction.replace(R.id.container, fragments[pageOrder[currentIndex-1]].fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        currentIndex--;
    }



    /*======  клик на клаве ======*/
       @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Returning true tells the system the key was consumed.
            boolean result = true;
                // An open drawer is left to onBackPressed, which closes it.
                if (keyCode == KeyEvent.KEYCODE_BACK && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    // On the first page, or with help open, back closes the activity instead of
                    // stepping back through the history.
                    if (currentIndex == 1 | helpShown ) {
                        finish();
                    }
                    else {  showPrevious(); }
                }
                else {
                    // Other keys, and back while the drawer is open, go to the default handling,
                    // which ends in onBackPressed.
                    result=super.onKeyDown(keyCode, event);
                }
                return result;
        }






    /*======= ТАПИ=======*/

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN keeps eat true, because a view that does not consume the down event does not
        // get the matching ACTION_UP.
        boolean eat=true;
        switch ( event.getAction() ) {
        case MotionEvent.ACTION_DOWN: {
            downX=event.getX();
            downY=event.getY();
            break;
        }
        case MotionEvent.ACTION_UP: {
            upX=event.getX();
            upY=event.getY();
            // Positive deltaX means the finger moved left. Example: down at x=400, up at x=250
            // gives 150, which passes the 100 threshold and calls showNext; up at x=550 gives -150
            // and calls showPrevious.
            float deltaX=downX-upX;
            float deltaY=downY-upY;
            if ( Math.abs(deltaX)>Math.abs(deltaY) ) {
                if ( Math.abs(deltaX)>100 ) {
                    if ( deltaX>0 )
                    {
                        showNext();
                       }
                    else if ( deltaX<0 ) {
                        showPrevious();
                        }
                } else {
                    Log.i("ActivitySwipeDetector", "Horizontal Swipe was only "+Math.abs(deltaX)+" long, need at least "+100);
                    // A horizontal movement of 100 or less is left unconsumed for other handlers.
                    eat=false;
                }
                /*
                 * Otherwise the swipe was predominantly longer in the
                 * y axis.
                 */
            } else {
                // A long vertical swipe is consumed without any action; a short one is passed on.
                if ( !(Math.abs(deltaY)>100) ) {
                    Log.i("ActivitySwipeDetector", "Vertical Swipe was only "+Math.abs(deltaY)+" long, need at least "+100);
                    eat=false;
                }
            }
            break;
        }   // end ACTION_UP
        default: {
            // Move and other actions are not consumed.
            eat=false;
        }
        }
        return eat;
    }



/* Прячет меняет иконки и процессит реакции справочного фрагмента и
*   фрагментов */
    private void toggleHelp(int who) {
        // Closing pops the back-stack entry added by the opening branch, which restores the page
        // underneath with the reverse flip animation.
        if ( helpShown ) {
            helpShown=false;
            getFragmentManager().popBackStack();
            ImageView btnflip=(ImageView)findViewById(R.id.navhelp);
            // helpShown was just set to false, so this always sets the help icon.
            btnflip.setImageDrawable(helpShown?getResources()
                    .getDrawable(R.drawable.ic_action_undo):getResources()
                    .getDrawable(R.drawable.ic_action_help));
        }
        else {
            // who > 0 (bottom-bar button) opens help for the page on screen; who 0 (menu and
            // drawer) uses pageOrder[0], which always stays 0, the help id.
            int step=who>0?currentIndex:0;
            helpShown=true;
            ((HelpFragment)fragments[HelpFr].fragment).setSection(pageOrder[step]);
            // The pop animations are the last two arguments; they are what the popBackStack in the
            // closing branch plays.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.card_flip_right_enter,
                            R.animator.card_flip_right_exit,
                            R.animator.card_flip_left_enter,
                            R.animator.card_flip_left_exit)
                    .replace(R.id.container, fragments[HelpFr].fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }



    /**
     * Only closes help; while help is closed this does nothing.
     */
    public void onflip(View view) {
        if ( helpShown ) toggleHelp(1);
    }
    // для иконок на боттом-баре
    private void setupNavButtons() {
        // The arrows use the same guards as swipes, so they do nothing at either end of the
        // history or while help is open.
        ImageView navLeft=(ImageView)findViewById(R.id.navleft);
        navLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {   showPrevious();  } });
        ImageView navRight=(ImageView)findViewById(R.id.navrait);
        navRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)  {  showNext();        } });
        // Final so the listener below can update this icon.
        final ImageView navHelp=(ImageView)findViewById(R.id.navhelp);
        navHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)  {
                toggleHelp(1);
                // Runs after toggleHelp, so the icon shows the new state: undo while help is open,
                // help while closed.
                navHelp.setImageDrawable(helpShown ? getResources()
                        .getDrawable(R.drawable.ic_action_undo) : getResources()
                        .getDrawable(R.drawable.ic_action_help));
            }
        });
    }


    /*======= сохранения и загрузка настроек =======*/

    @SuppressLint("CommitPrefEdits")
    private void saveSettings() {
        // The switch sits in the drawer; the "onlyHeadset" key it writes is also written by
        // SettingFragment.
        SwitchCompat  headsetSwitch=(SwitchCompat)findViewById(R.id.switch1);
        boolean onlyHeadset=headsetSwitch.isChecked();
        SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("onlyHeadset", onlyHeadset);
        // commit writes synchronously, so the widgets refreshed next read the new value.
        editor.commit();
        InfoWidget.updateWidgets(this);
    }
    private void loadSettings() {
        SharedPreferences sPref= PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as false, leaving the switch off.
        boolean onlyHeadset=sPref.getBoolean("onlyHeadset", false);
        SwitchCompat  headsetSwitch=(SwitchCompat)findViewById(R.id.switch1);
        headsetSwitch.setChecked(onlyHeadset);
    }










    /*======= ЖИЗН ЦИКЛ =======*/

    @Override
    protected void onDestroy() {
        // Widgets are refreshed and the restarter set up before super.onDestroy tears the activity
        // down.
        InfoWidget.updateWidgets(this);
        ProcessRestarter.started = true;
        new ProcessRestarter(this, 1000, 0);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Empty title so the toolbar shows only the drawer toggle and menu icons.
        toolbar.setTitle("");

        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(
                        this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        // Respond when the drawer is closed
                        invalidateOptionsMenu();
                        // Closing the drawer always saves the switch, even if it was not touched.
                        saveSettings();
                    }


                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Respond when the drawer is opened
                        invalidateOptionsMenu();
                        // The listener is set again on every open; each call replaces the previous
                        // one, so one click saves once.
                        SwitchCompat headsetSwitch=(SwitchCompat)findViewById(R.id.switch1);
                        headsetSwitch.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                saveSettings();
                            }
                        });
                       // Reloading on each open lets the switch show a value changed meanwhile by
                       // SettingFragment.
                       loadSettings();

                    }
                };
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                   navigationView.setNavigationItemSelectedListener(this);

        FrameLayout root = (FrameLayout) findViewById(R.id.container);
        assert root != null;
        // Swipes on the container reach onTouch.
        root.setOnTouchListener(this);
        // Only on a fresh start; the replace below puts fragments[MainFr] in the container either
        // way.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new MainFragment())
                    .commit();
        }

            // Help and Main are built up front: toggleHelp casts fragments[HelpFr], and
            // showPrevious needs the main page at index 1.
            fragments[HelpFr]=new FragmentSlot(HelpFr,new HelpFragment()); // родил первый справочный
            fragments[MainFr] = new FragmentSlot(MainFr, new MainFragment());  //и спервый и вообще главный фрагмент
            // Seeds the history at index 1, the lowest position showPrevious goes back to.
            pageOrder[MainFr]=MainFr;          //помощаютя в порядке показа MainFr первый фрагмент,и он в цепочке главный
            currentIndex=MainFr;               //и сейчас мы на нем 1

            fragmentManager = getFragmentManager();
            transaction = fragmentManager.beginTransaction();

            transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right);
        transaction.replace(R.id.container, fragments[pageOrder[currentIndex]].fragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }






    @Override
    public void onBackPressed() {
        // Reached when back arrives with the drawer open; then it only closes the drawer.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    /*======= меню===========*/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The "About" item gets the id action_flip, which onOptionsItemSelected turns into the
        // help toggle.
        MenuItem item = menu.add(0, R.id.action_flip, 0, "About");
        item.setIcon(R.drawable.ic_action_info);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

         // The bottom-bar listeners are wired here, so they are set again each time the menu is
         // rebuilt, for example after invalidateOptionsMenu.
         setupNavButtons();

        return true;
    }

     @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_flip) {
            // Argument 0 opens help at its own section, or closes it if it is open.
            toggleHelp(0);
            ImageView btnflip=(ImageView)findViewById(R.id.navhelp);
            btnflip.setImageDrawable(helpShown?getResources().getDrawable(R.drawable.ic_action_undo):getResources().getDrawable(R.drawable.ic_action_help));
         return true;
        }


        return super.onOptionsItemSelected(item);
    }


    /*======== нав.меню =========*/

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Uses the normal history, so the permission page can be left by going back.
        if (id == R.id.onpermiss) {
            showFragment(PermissionFr);
        }
        else if (id == R.id.about) {
            // Same action as the About menu item, including the bottom-bar icon update.
            toggleHelp(0);
            ImageView btnflip=(ImageView)findViewById(R.id.navhelp);
            btnflip.setImageDrawable(helpShown?getResources().getDrawable(R.drawable.ic_action_undo):getResources().getDrawable(R.drawable.ic_action_help));
        }
        else if (id == R.id.m_close) {
            // Unlike onDestroy and the close button in MainFragment, ProcessRestarter.started is
            // not set here.
            new ProcessRestarter(this, 10, 0);

        }
        else if (id == R.id.menurate) {
            // Opens the rating URI from resources; if no app can handle it, a toast is shown
            // instead.
            try {
                Intent intRate = new Intent(Intent.ACTION_VIEW);
                intRate.setData(Uri.parse(getString(R.string.urirate)));
                startActivity(intRate);
            } catch (Exception e) { Toast.makeText(this,R.string.notconnect1,Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.nav_share) {
            // Errors while sharing, such as no app accepting plain text, are ignored.
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            } catch (Exception e) {  }
        } else if (id == R.id.notwork) {
            try {
              Intent intHelp = new Intent(Intent.ACTION_VIEW);
              intHelp.setData(Uri.parse(getString(R.string.urihelp)));
              startActivity(intHelp);
          } catch (Exception e) {

              }
        }

        // Every item closes the drawer; returning true marks the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Both checks need API 23. Notification policy access is tested first; the first missing
        // permission shows a toast and moves to the permission page, and the check runs again on
        // every resume until both are granted.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ) {
            NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (!n.isNotificationPolicyAccessGranted()) {
                Toast.makeText(this,R.string.grandperm,Toast.LENGTH_SHORT).show();
                showFragment(PermissionFr);
                return;
            }

            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, R.string.grandperm, Toast.LENGTH_SHORT).show();
                showFragment(PermissionFr);
                return;
            }



            }
    }




    @Override
    public void onStart(){
        super.onStart();
    }
    @Override
    public void onStop(){
        super.onStop();
    }

}
