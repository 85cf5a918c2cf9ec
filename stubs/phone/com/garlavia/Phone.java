// Stand-in for the phone: Robolectric runs MapsActivity as a phone would, for -Dphone.seconds (default 60),
// and prints what the screen shows. Start: mvn -q test -Dtest=Phone -Dphone.seconds=120
package com.garlavia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Phone {

	// the phone's part: the permissions the user granted, the two sounds, the web services, then the app
	static ActivityController<MapsActivity> start() throws IOException {
		// Every permission is granted before launch, so the app sees no prompt, whereas a real
		// phone asks the user at run time.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		// Every sound reports a 200 ms length and no preparation delay, whatever its file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		WebStandIn.start();
		return Robolectric.buildActivity(MapsActivity.class).setup();
	}

	@Test
	public void run() throws Exception {
		ActivityController<MapsActivity> controller = start();
		MapsActivity activity = controller.get();
		TextView[] lines = {activity.tv1, activity.tv2, activity.tv3, activity.tv4};
		String[] shown = {"", "", "", ""};
		int toasts = 0;
		LatLng thief = null;
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("phone.seconds", 60);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < lines.length; i++) {
				String text = lines[i].getText().toString();
				if (!text.equals(shown[i])) {
					shown[i] = text;
					print("status line " + (i + 1) + ": " + text);
				}
			}
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				print("toast: " + ShadowToast.getTextOfLatestToast());
			}
			if (activity.markerLadro != null && activity.markerLadro.getPosition() != thief) {
				thief = activity.markerLadro.getPosition();
				print(String.format("thief marker: %.6f,%.6f", thief.latitude, thief.longitude));
			}
			Thread.sleep(100);
		}
		controller.pause().stop().destroy();
		WebStandIn.stop();
		print("closed");
	}

	private static void print(String line) {
		System.out.println("phone> " + line);
	}
}
