/*
 * Wraps one shared TextToSpeech engine and reports its state through static fields. Constructing a
 * Speaker creates the engine, which then calls onInit; onInit installs a completion listener,
 * records the engine's language in languageName and sets ready. speak queues the text under the
 * utterance id END. When that utterance finishes, the listener sets finished, and on API 15 and
 * later it also stops and shuts down the engine, so a new Speaker must be constructed before
 * speaking again.
 */
package mag.com.control.ntspeak;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class Speaker implements TextToSpeech.OnInitListener {

    /**
     * Reset to false at the start of each onInit and set to true only at the end of a successful
     * one.
     */
    public static boolean ready = false;
    public static boolean finished = false;
    /**
     * Static, so a newly constructed Speaker replaces the engine that speak and shutdown use for
     * all callers.
     */
    public static TextToSpeech engine = null;
    public static ArrayList<Locale> locales = new ArrayList<Locale>();
    public static ArrayList<String> tokens = new ArrayList<String>(1);
    public static ArrayList<String> values = new ArrayList<String>(1);
    public static String languageName = "";
    
    Context appContext = null;
    
    public Speaker(Context context) {
        appContext = context.getApplicationContext();
        engine = new TextToSpeech(context, this);
    	}

    public static void shutdown() {
    	  try {
    		  if (engine != null) {
    			  engine.stop();
    			  engine.shutdown();
    		  }
    	  } catch (Exception e) {} 
      }

    private void pauseBriefly() {
    	try {
    		Thread.sleep(1000);
    	} catch(Exception e) {}
    }

    public void speak(String text) {
    	HashMap<String, String> params = new HashMap<String, String>();
        // The listeners installed in onInit react only to this id, so every utterance spoken here
        // triggers the finished handling.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "END");
    	try {
    		if (engine!=null) {
    			// QUEUE_FLUSH drops whatever is still queued or playing, so only the latest text
    			// is spoken.
    			engine.speak(text, TextToSpeech.QUEUE_FLUSH, params);	
    			}
    	} catch (Exception e) {} 
    }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	@Override
    public void onInit(int status) {
        ready = false;
        if (status == TextToSpeech.SUCCESS) {
        	try {
        		// Waits one second on the callback's thread before the listeners are installed.
        		pauseBriefly();
        		if (engine != null) {
        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { 
        				try{engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {

						@Override
						public void onDone(String utteranceId) {
							if (utteranceId.compareToIgnoreCase("END") == 0) {
							
								if (engine != null) {
										engine.stop();
										engine.shutdown();
									}
								finished=true;
								Log.v("Infonumber","onDone - "+utteranceId);
							}
						}

						@Override
						public void onError(String utteranceId) {
							engine.shutdown();
							Log.v("Infonumber","onError - "+utteranceId);
							
						}

						@Override
						public void onStart(String utteranceId) {
							Log.v("Infonumber","onStart - "+utteranceId);
						}
	    	        		});
        				} catch (Exception e) {};
        			}
        			else try {
        				engine.setOnUtteranceCompletedListener( new TextToSpeech.OnUtteranceCompletedListener() {
							@Override
        					public void onUtteranceCompleted(String utteranceId){
        						if (utteranceId.compareToIgnoreCase("END") == 0) {
        							finished=true;
        						}
        					}
        				    });
        			} catch (Exception e) {};
        		}
        	if (engine != null) {
                Locale loc = engine.getLanguage();
                if (loc != null) {
                	languageName = loc.getDisplayLanguage();
                	} else languageName=" ";
        	} 
            ready=true;
        	} catch (Exception e) {};
        }
    }

	
}
