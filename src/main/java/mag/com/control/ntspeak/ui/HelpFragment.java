/*
 * Shows one help page chosen by a section number. The host calls setSection before the fragment is
 * displayed, onCreateView fills two text views with the strings for that section, and
 * onSaveInstanceState stores the number so a recreated fragment shows the same page. Section 0 is
 * the about page: it also adds the about layout and opens a web page in a browser.
 */
package mag.com.control.ntspeak.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import mag.com.control.ntspeak.R;

public class HelpFragment extends Fragment {
	
	public TextView helpText;
	/**
	 * Defaults to 0, so a fragment shown without setSection opens the about page and its browser
	 * intent.
	 */
	int section;
	public View rootView;
	
	public HelpFragment() {
	}
	
	private void addAboutView() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view =  inflater.inflate(R.layout.about, (ViewGroup) rootView.findViewById(R.id.helplayout));
		LinearLayout main=(LinearLayout) rootView.findViewById(R.id.content_help);
		main.addView(view);
	}
	
	public void setSection(int i) {
		section=i;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_help, container, false);
        
        helpText = (TextView) rootView.findViewById(R.id.text_help);
        // A saved value overrides any number given through setSection before the fragment was
        // recreated.
        if (savedInstanceState != null) section = savedInstanceState.getInt("section");
        
        // Values outside 0 to 8 match no case and leave both text views with their layout
        // contents; section 8 reuses the info7 text of section 7 with a different help1 string.
        switch (section) {
        case 0:
        	addAboutView();
        	// A browser is started each time this view is created for section 0, including when
        	// the view is recreated from saved state.
        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/"));
        	startActivity(browserIntent);
        	helpText.setText(R.string.about_text);
        	((TextView) rootView.findViewById(R.id.help1)).setText(R.string.menu3);
        	break;
        case 1:
        	helpText.setText(R.string.info1);
        	((TextView) rootView.findViewById(R.id.help1)).setText(R.string.phelp);
        	break;
        case 2:
        	helpText.setText(R.string.info2);
        	((TextView) rootView.findViewById(R.id.help1)).setText(R.string.phelp2);
        	break;
        case 3:
        	helpText.setText(R.string.info3);
        	((TextView) rootView.findViewById(R.id.help1)).setText(R.string.phelp3);
        	break;
        case 4:
        	helpText.setText(R.string.info4);
        	((TextView) rootView.findViewById(R.id.help1)).setText(R.string.phelp4);
        	break;
        case 5:
        	helpText.setText(R.string.info5);
        	((TextView) rootView.findViewById(R.id.help1)).setText(R.string.phelp5);
        	break;
        case 6:
        	helpText.setText(R.string.info6);
        	((TextView) rootView.findViewById(R.id.help1)).setText(R.string.phelp6);
        	break;
        case 7:
        	helpText.setText(R.string.info7);
        	((TextView) rootView.findViewById(R.id.help1)).setText(R.string.phelp7);
        	break;
        case 8:
        	helpText.setText(R.string.info7);
        	((TextView) rootView.findViewById(R.id.help1)).setText(R.string.help10);
        	break;
        }
        
        return rootView;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onCreateView.
		outState.putInt("section", section);
	}
	
	@Override
	public void onResume() {
	super.onResume();
	getActivity().invalidateOptionsMenu(); // onCreateOptionsMenu(menu) method is called
	}
}
