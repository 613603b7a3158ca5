/*
 * Shows a screen of buttons for the permissions and system settings the app relies on, and colors
 * each button by its current state. onCreateView wires every button to onClick, which either asks
 * for a runtime permission (contacts, phone state, SMS) or opens a settings screen (overlay,
 * battery optimization, notification policy, manufacturer autostart, app details). Results come
 * back through onRequestPermissionsResult or when the user returns from a settings screen. Both
 * paths end in onResume, which shows a toast and calls refreshPermissionButtons to color each
 * button green when granted and in the light button color otherwise.
 */
package mag.com.control.ntspeak.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;

import mag.com.control.ntspeak.R;

public class Frg_permission extends Fragment implements View.OnClickListener {

	/**
	 * Assigned in onCreateView; the click and refresh methods rely on it having run first.
	 */
	private Button contactsButton, phoneButton, smsButton, overlayButton, batteryButton, policyButton, detailsButton, autostartButton;
	/**
	 * All three permission requests use this code, and onRequestPermissionsResult matches it.
	 */
	public final int requestCode = 77885;
	public final int secondaryCode = 1298;
	public static int fallbackRequestCode=1234;

	View rootView;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frg_table, container, false);

		contactsButton = (Button) rootView.findViewById(R.id.button90);
		phoneButton = (Button) rootView.findViewById(R.id.button91);
		overlayButton = (Button) rootView.findViewById(R.id.button92);
		batteryButton = (Button) rootView.findViewById(R.id.button93);
		autostartButton = (Button) rootView.findViewById(R.id.button94);
		smsButton = (Button) rootView.findViewById(R.id.button96);
		detailsButton = (Button) rootView.findViewById(R.id.button97);
		policyButton = (Button) rootView.findViewById(R.id.button194);
		contactsButton.setOnClickListener(this);
		policyButton.setOnClickListener(this);
		phoneButton.setOnClickListener(this);
		overlayButton.setOnClickListener(this);
		batteryButton.setOnClickListener(this);
		autostartButton.setOnClickListener(this);
		smsButton.setOnClickListener(this);
		detailsButton.setOnClickListener(this);
		// Below API 23 these three layout sections stay hidden, and refreshPermissionButtons skips
		// the overlay, battery and notification-policy checks there as well.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			rootView.findViewById(R.id.saver).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.drawer).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.laynotifikat).setVisibility(View.VISIBLE);
		}
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void openOverlaySettings() {
		try {
			// The package: URI opens the overlay setting for this app directly; any exception,
			// such as no activity handling the action, is swallowed.
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
			getActivity().startActivity(intent);
		} catch (Exception e) {}
	}

	public void openNotificationPolicySettings() {
		// Opens the system list of apps with Do Not Disturb access; refreshPermissionButtons reads
		// the app's state there back.
		Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
		getActivity().startActivity(intent);
	}

	public void openAutostartSettings() {
		try {
			Intent intent = new Intent();
			// The component names are fixed autostart screens of four manufacturers, and the match
			// on Build.MANUFACTURER ignores case. For any other manufacturer the intent has no
			// target, and it is started below only if the package manager resolves an activity for
			// it.
			String manufacturer = android.os.Build.MANUFACTURER;
			if ("xiaomi".equalsIgnoreCase(manufacturer)) {
				intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
			} else if ("oppo".equalsIgnoreCase(manufacturer)) {
				intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
			} else if ("vivo".equalsIgnoreCase(manufacturer)) {
				intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
			} else if ("huawei".equalsIgnoreCase(manufacturer)) {
				intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
			}
			// Checking for a resolvable activity first keeps startActivity from being called with
			// a component that this firmware lacks.
			List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if  (list.size() > 0)
				startActivity(intent);
		} catch (Exception e) {}
	}

	public void openBatterySettings(Context context) {
		// Below API 23 the button does nothing; the action opens the general battery-optimization
		// list, not a prompt for this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			context.startActivity(intent);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void requestContactsPermission() {
		// Greater than LOLLIPOP_MR1 means API 23 or later, where runtime permissions exist;
		// earlier versions grant them at install, so nothing is requested. Each request asks for a
		// single permission.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
			requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, this.requestCode);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void requestSmsPermission() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
			requestPermissions(new String[] { Manifest.permission.READ_SMS }, this.requestCode);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void requestPhoneStatePermission() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
			requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE }, this.requestCode);
	}

	public void refreshPermissionButtons() {
		// Each check follows one pattern: when granted, the button turns green through a multiply
		// filter on its background and gets the Frg_permission1 text; otherwise it gets the light
		// button color and the Frg_permission2 text.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			contactsButton.getBackground().setColorFilter(Color.GREEN, Mode.MULTIPLY);
			contactsButton.setText(R.string.Frg_permission1);
		} else {
			contactsButton.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), Mode.MULTIPLY);
			contactsButton.setText(R.string.Frg_permission2);
		}
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			phoneButton.getBackground().setColorFilter(Color.GREEN, Mode.MULTIPLY);
			phoneButton.setText(R.string.Frg_permission1);
		} else {
			phoneButton.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), Mode.MULTIPLY);
			phoneButton.setText(R.string.Frg_permission2);
		}
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
			smsButton.getBackground().setColorFilter(Color.GREEN, Mode.MULTIPLY);
			smsButton.setText(R.string.Frg_permission1);
		} else {
			smsButton.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), Mode.MULTIPLY);
			smsButton.setText(R.string.Frg_permission2);
		}
		// Notification-policy access, overlay drawing and battery-optimization exemption exist
		// only from API 23, so on older devices those buttons keep their layout appearance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotificationManager.isNotificationPolicyAccessGranted()) {
				policyButton.getBackground().setColorFilter(Color.GREEN, Mode.MULTIPLY);
				policyButton.setText(R.string.Frg_permission1);
			} else {
				policyButton.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), Mode.MULTIPLY);
				policyButton.setText(R.string.Frg_permission2);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.canDrawOverlays(getActivity())) {
				overlayButton.getBackground().setColorFilter(Color.GREEN, Mode.MULTIPLY);
				overlayButton.setText(R.string.Frg_permission1);
			} else {
				overlayButton.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), Mode.MULTIPLY);
				overlayButton.setText(R.string.Frg_permission2);
			}
			PowerManager mPowerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
			if (mPowerManager.isIgnoringBatteryOptimizations(getActivity().getPackageName())) {
				batteryButton.getBackground().setColorFilter(Color.GREEN, Mode.MULTIPLY);
				batteryButton.setText(R.string.Frg_permission1);
			} else {
				batteryButton.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), Mode.MULTIPLY);
				batteryButton.setText(R.string.Frg_permission2);
			}
		}
		// The autostart section is shown only for the four manufacturers that
		// openAutostartSettings knows; the non-short-circuit | evaluates all four comparisons but
		// gives the same result as ||.
		if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi") | Build.MANUFACTURER.equalsIgnoreCase("oppo")
				| Build.MANUFACTURER.equalsIgnoreCase("vivo") | Build.MANUFACTURER.equalsIgnoreCase("huawei"))
			rootView.findViewById(R.id.laylinxiaomi).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		// Each case maps a button id wired in onCreateView to its action; ids without a case are
		// ignored.
		switch(view.getId()){
		case R.id.button90:
			requestContactsPermission();
			break;
		case R.id.button91:
			requestPhoneStatePermission();
			break;
		case R.id.button92:
			openOverlaySettings();
			break;
		case R.id.button93:
			openBatterySettings(getActivity());
			break;
		case R.id.button94:
			openAutostartSettings();
			break;
		case R.id.button96:
			requestSmsPermission();
			break;
		case R.id.button97:
			// Opens this app's system details page, which is built from its package name.
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.fromParts("package", getActivity().getPackageName(), null));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.button194:
			openNotificationPolicySettings();
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(final int code, final String[] permissions, final int[] grantResults) {
		switch (code) {
			case requestCode:
				// Grant and denial lead to the same refresh, because the button colors are
				// recomputed from the live permission state either way.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					onResume();
				} else onResume();
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true reports every menu item as handled here.
		return true;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, including when the user comes back from a settings screen opened
		// here, so changes made there show at once; the toast appears each time too.
		announce(getString(R.string.Frg_permission3));
		refreshPermissionButtons();
	}

	public void announce(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

}
