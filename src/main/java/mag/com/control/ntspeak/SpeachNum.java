/*
 * Runs one announcement as a chain of 100 ms polls on a handler. onStartCommand sets the volume
 * and reads the text and repeat count, startSpeaker builds a Speaker, waitReady hands it the text
 * once its engine is up, and waitFinished either starts the next repeat or calls done(). The
 * service and Speaker meet only through the static flags Speaker.ready and Speaker.finished, so
 * each step clears them before the Speaker can set them.
 */
package mag.com.control.ntspeak;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Speaks the text that PhoneStateBroadcastReceiver hands on ("Speachtext") on the music stream at
 * the volume it gives ("Volumtext"), "repitSpeak" times. Speaker shuts its engine down after each
 * utterance, so each repeat gets a new Speaker. The flags are polled on the main thread's handler,
 * which is never blocked.
 */
public class SpeachNum extends Service {

    public static boolean speaking = false;
    public static boolean stopped = true;
    private static final int POLL_MS = 100;

    private final Handler handler = new Handler();
    private String text;
    private int repeats;
    private int spoken;
    private Speaker speaker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new start drops the previous run's queued polls, so two poll chains never drive the
        // same fields.
        handler.removeCallbacksAndMessages(null);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, intent.getIntExtra("Volumtext",
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
        text = intent.getStringExtra("Speachtext");
        // With no preference stored there is one utterance; spoken counts finished ones against
        // this.
        repeats = PreferenceManager.getDefaultSharedPreferences(this).getInt("repitSpeak", 1);
        spoken = 0;
        startSpeaker();
        return START_NOT_STICKY;
    }

    private void startSpeaker() {
        // Cleared before the Speaker exists, so a finished left by the last utterance cannot end
        // the new one at once.
        Speaker.ready = false;
        Speaker.finished = false;
        speaker = new Speaker(this);
        handler.postDelayed(waitReady, POLL_MS);
    }

    /**
     * The receiver's OFFHOOK and IDLE paths set ready and finished together. ready is cleared once
     * the text is handed to the engine, so finished with ready set means the call was answered or
     * ended, while finished alone is the end of the text.
     */
    private final Runnable waitReady = new Runnable() {
        @Override
        public void run() {
            if (Speaker.finished) {
                done();
            } else if (!Speaker.ready) {
                handler.postDelayed(this, POLL_MS);
            } else {
                Speaker.ready = false;
                speaker.speak(text);
                handler.postDelayed(waitFinished, POLL_MS);
            }
        }
    };

    private final Runnable waitFinished = new Runnable() {
        @Override
        public void run() {
            if (!Speaker.finished) {
                handler.postDelayed(this, POLL_MS);
            } else if (!Speaker.ready && ++spoken < repeats) {
                startSpeaker();
            } else {
                done();
            }
        }
    };

    private void done() {
        speaking = false;
        stopped = true;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
