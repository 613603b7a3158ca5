/*
 * Each activity is built from the intent that opened it, and its main looper is drained. Whatever
 * it started next becomes the next pass's input, so redirects through several screens are
 * followed. Only the last activity is printed and drawn, and the printing and drawing come after
 * the loop.
 */
package mag.com.control.ntspeak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as Android does: the manifest's MAIN/LAUNCHER intent, then the
 * activity that it opens. Prints what the first page shows and saves the screen to target/start.png.
 * Run with: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        // Asks the package manager for the launcher intent, just as the home screen would.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("mag.com.control.ntspeak");
        Activity activity = null;
        // If the launcher activity starts one other activity and that one starts none, the loop
        // runs twice and leaves the second in activity.
        while (intent != null) {
            System.out.println("start: " + intent.getComponent().getClassName());
            // The class is loaded from the component name, which needs the unchecked cast. setup()
            // takes the activity through create, start and resume.
            activity = Robolectric.buildActivity((Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            // Draining the looper runs posted work, such as a delayed startActivity, before the
            // check below looks for it.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // Uses the framework FragmentManager, so it finds only fragments added through it into
        // R.id.container.
        System.out.println("page: " + activity.getFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName());
        print(activity.findViewById(R.id.container));
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw() paint
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start.png");
    }

    /**
     * Depth-first walk: a view that is INVISIBLE or GONE hides its whole subtree, and EditText and
     * Button count as TextView.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
