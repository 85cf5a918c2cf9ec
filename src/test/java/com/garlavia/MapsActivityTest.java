package com.garlavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
	static final String NEAR_START = "4511.1982,N,00714.0195,E"; // under a metre from the thief's first place
	/**
	 * Degrees and minutes, as the tracker sends them: 4503.4579 N is 45 + 3.4579/60 ≈ 45.057632,
	 * and 00738.4639 E is 7 + 38.4639/60 ≈ 7.641065; the assertions compute expected places the
	 * same way.
	 */
	static final String TURIN = "4503.4579,N,00738.4639,E";

	ActivityController<MapsActivity> controller;
	MapsActivity activity;
	List<ShadowMediaPlayer> players = new ArrayList<>(); // the beep, then the alarm
	Socket tracker;

	@Before
	public void start() throws Exception {
		// Registered before launch so that no player the app creates is missed, which keeps the
		// list indexes fixed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		launch(Phone.start());
	}

	void launch(ActivityController<MapsActivity> started) throws InterruptedException {
		controller = started;
		activity = controller.get();
		// Both values are filled in after setup returns, so a test never starts on a half-started
		// activity.
		waitFor(() -> activity.markerLadro != null && activity.tv1.length() > 0);
	}

	@After
	public void close() throws IOException, InterruptedException {
		// the app first: a tracker hanging up just before it closes makes its thread open the port again
		if (controller != null) closeApp();
		if (tracker != null) tracker.close();
	}

	// the port is free only once the app's listening thread has left accept(), a moment after the socket's close
	void closeApp() throws InterruptedException {
		Thread listening = activity.thr;
		controller.pause().stop().destroy();
		controller = null;
		// The join is bounded: if the thread has not ended within five seconds, the test goes on,
		// and a later bind to 8086 may fail.
		listening.join(5000);
	}

	/**
	 * Polls up to 250 times, 20 ms apart (about five seconds), idling the main looper each time so
	 * that work posted by the app's threads runs. A timeout does not fail here; the following
	 * assertion does. The final idle runs whatever the step that met the condition posted.
	 */
	void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	void connect() throws Exception {
		tracker = new Socket("127.0.0.1", 8086);
		// With a 5 s read timeout, reply throws instead of hanging when the app never answers.
		tracker.setSoTimeout(5000);
		waitFor(() -> activity.tv1.getText().toString().startsWith("client:"));
	}

	void send(String message) throws Exception {
		// The count is read before writing, so even a message handled at once is seen as a new
		// arrival.
		int arrivals = activity.conta_arrivi;
		tracker.getOutputStream().write(message.getBytes(StandardCharsets.US_ASCII));
		waitFor(() -> activity.conta_arrivi > arrivals);
	}

	void position(String coordinates) throws Exception {
		// Only the coordinate fields change between tests;
		// noFixAndUnreadableCoordinatesLeaveTheThief sends its own variant.
		send("imei:359586015829802,tracker,1306271424,,F,062421.000,A," + coordinates + ",0.00,0;");
	}

	String reply(int length) throws IOException {
		// readNBytes blocks until exactly length bytes or end of stream arrive, so the caller
		// gives the answer's exact size, and the socket timeout ends a short answer.
		return new String(tracker.getInputStream().readNBytes(length), StandardCharsets.US_ASCII);
	}

	MenuItem menu(int id) throws InterruptedException {
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		// Fires the item as a tap would, then idles once so that its handler and any dialog it
		// opens have run; returning the item lets the caller read its new title.
		menu.performIdentifierAction(id, 0);
		waitFor(() -> true);
		return menu.findItem(id);
	}

	GoogleMap map() throws InterruptedException {
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		// The map is reachable only through getMapAsync, whose callback runs on a later
		// main-looper pass.
		waitFor(() -> map[0] != null);
		return map[0];
	}

	void gps(double latitude, double longitude) throws InterruptedException {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf(activity.lm).simulateLocation(location);
		// The app copies each fix into pGps, so the wait ends once that latitude matches exactly.
		waitFor(() -> activity.pGps.latitude == latitude);
	}

	void press(int button) throws InterruptedException {
		// Clicks a button on the most recent alert dialog, so the step just before must have
		// opened the dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		waitFor(() -> true);
	}

	// the phone's active network (none for a negative type), then the menu's SMS item
	void smsOn(int networkType) throws InterruptedException {
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(networkType < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, networkType, 0, true,
						NetworkInfo.State.CONNECTED));
		menu(R.id.MENUITEM_SMS);
	}

	void assertAt(double latitude, double longitude, LatLng at) {
		// A tolerance of 1e-6 degrees (about 0.1 m of latitude) absorbs the rounding of the
		// minutes-to-degrees conversion.
		assertEquals(latitude, at.latitude, 1e-6);
		assertEquals(longitude, at.longitude, 1e-6);
	}

	@Test
	public void startShowsMapMenuAndWaitsForTracker() throws Exception {
		assertEquals("waiting on port:8086", activity.tv1.getText().toString());
		assertEquals(10, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
		assertEquals(View.GONE, activity.linearLayout2.getVisibility());
		// Before any report, the thief marker and the camera sit on one fixed place and the police
		// marker on another.
		assertAt(45.186637, 7.233659, activity.markerLadro.getPosition());
		assertAt(45.067943, 7.641085, activity.markerGps.getPosition());
		assertAt(45.186637, 7.233659, map().getCameraPosition().target);
		assertEquals(10f, map().getCameraPosition().zoom, 0f);
	}

	@Test
	public void trackerLoginHeartbeatAndHangUp() throws Exception {
		connect();
		assertTrue(ShadowToast.showedToast("tracker connected"));
		// A login line is answered LOAD; the bare number that follows is answered ON.
		send("##,imei:359586015829802,A;");
		assertEquals("LOAD", reply(4));
		send("359586015829802;");
		assertEquals("ON", reply(2));
		// a heartbeat, and the tracker hangs up before the app answers it
		tracker.getOutputStream().write("359586015829802;".getBytes(StandardCharsets.US_ASCII));
		tracker.close();
		// Waits, without idling the looper, for the app's socket field to go null, then lets the
		// looper run the queued disconnect toast.
		for (int i = 0; i < 250 && activity.sc != null; i++) Thread.sleep(20);
		waitFor(() -> ShadowToast.showedToast("tracker DISconnected"));
		assertTrue(ShadowToast.showedToast("tracker DISconnected"));
		// Connecting again shows that the listener went back to waiting for a client.
		connect();
		assertTrue(activity.tv1.getText().toString().startsWith("client:"));
	}

	@Test
	public void positionMovesThiefBeepsAndCentresOnTheFirst() throws Exception {
		connect();
		position(TURIN);
		assertAt(45 + 3.4579 / 60, 7 + 38.4639 / 60, activity.markerLadro.getPosition());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// S and W give negative degrees: 33°52.1234' S is -(33 + 52.1234/60) ≈ -33.868723, and
		// 151°12.5678' W is ≈ -151.209463.
		position("3352.1234,S,15112.5678,W");
		assertAt(-(33 + 52.1234 / 60), -(151 + 12.5678 / 60), activity.markerLadro.getPosition());
		// The camera stays on the first report, so only the first report centres the map.
		assertAt(45 + 3.4579 / 60, 7 + 38.4639 / 60, map().getCameraPosition().target);
	}

	@Test
	public void noFixAndUnreadableCoordinatesLeaveTheThief() throws Exception {
		connect();
		// The same report with L in place of F and all coordinate fields empty.
		send("imei:359586015829802,tracker,1306271424,,L,,,,,,,,;");
		assertTrue(activity.tv2.getText().toString().startsWith("coordinates NOT avaible"));
		// 45x3.4579 is not a number, so the app shows a toast and the thief marker keeps its start
		// place.
		position("45x3.4579,N,00738.4639,E");
		assertTrue(ShadowToast.showedToast("wrong coordinates pattern:"));
		assertAt(45.186637, 7.233659, activity.markerLadro.getPosition());
	}

	@Test
	public void gpsFixMovesPolice() throws Exception {
		gps(45.1, 7.7);
		assertAt(45.1, 7.7, activity.markerGps.getPosition());
		assertEquals("gps:0lat:45.1 lon:7.7", activity.tv4.getText().toString());
	}

	@Test
	public void gpsRunsWhenLocationIsGrantedWithoutSmsOrLaterInTheDialog() throws Exception {
		ShadowApplication phone = shadowOf(RuntimeEnvironment.getApplication());
		// Relaunches with SEND_SMS denied; GPS must still start.
		closeApp();
		phone.denyPermissions(Manifest.permission.SEND_SMS);
		launch(Robolectric.buildActivity(MapsActivity.class).setup());
		gps(45.1, 7.7);
		assertAt(45.1, 7.7, activity.markerGps.getPosition());

		closeApp();
		// Relaunches with location denied, so the app asks at start; granting in the permission
		// result must start GPS without another launch.
		phone.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		launch(Robolectric.buildActivity(MapsActivity.class).setup());
		PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		phone.grantPermissions(asked.requestedPermissions);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[asked.requestedPermissions.length]); // all PERMISSION_GRANTED
		gps(45.2, 7.5);
		assertAt(45.2, 7.5, activity.markerGps.getPosition());
	}

	@Test
	public void centreOnPhoneFromMenuAndLastFix() throws Exception {
		// With no fix yet, the menu item centres on the police marker's start place at zoom 15.
		menu(R.id.MENUITEM_CENTRA_MAPPA_GPS);
		assertAt(45.067943, 7.641085, map().getCameraPosition().target);
		assertEquals(15f, map().getCameraPosition().zoom, 0f);
		// b6 centres only on a real fix; with none yet, it shows a toast.
		activity.b6.performClick();
		assertTrue(ShadowToast.showedToast("Turn gps on or waiting for signals"));
		gps(45.2, 7.5);
		activity.b6.performClick();
		assertAt(45.2, 7.5, map().getCameraPosition().target);
	}

	@Test
	public void satelliteAndStreetMap() throws Exception {
		// The title names the type the next tap switches to: after turning hybrid, it offers
		// street, then Satelite.
		assertEquals("street", menu(R.id.MENUITEM_SAT_STREET).getTitle().toString());
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
		assertEquals("Satelite", menu(R.id.MENUITEM_SAT_STREET).getTitle().toString());
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
	}

	@Test
	public void fenceAlarmsOnlyBeyondItsDistanceAndNoTurnsItOff() throws Exception {
		connect();
		menu(R.id.MENUITEM_STOCKADE);
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the dialog unchanged gives a red circle of 100 m centred on the thief.
		assertEquals(100, activity.circle.getRadius(), 0);
		assertEquals(Color.RED, activity.circle.getStrokeColor());
		assertAt(45.186637, 7.233659, activity.circle.getCenter());
		position("4511.2452,N,00714.0195,E"); // about 87 m north
		assertTrue(activity.circle.isVisible());
		assertFalse(ShadowToast.showedToast("motion alarm"));
		// TURIN lies about 35 km from the centre, beyond the radius: this gives the toast, starts
		// the second player (the alarm) and drops the circle.
		position(TURIN);
		assertTrue(ShadowToast.showedToast("motion alarm"));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		assertEquals(null, activity.circle);

		// Arming the fence and then answering No in the next dialog clears it and sets fenceFlag
		// back to 0.
		menu(R.id.MENUITEM_STOCKADE);
		press(DialogInterface.BUTTON_POSITIVE);
		menu(R.id.MENUITEM_STOCKADE);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(null, activity.circle);
		assertEquals(0, activity.fenceFlag);

		// An empty distance is rejected with a toast and arms nothing.
		activity.iba.setText("");
		menu(R.id.MENUITEM_STOCKADE);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast("wrong distance"));
		assertEquals(0, activity.fenceFlag);
	}

	@Test
	public void smsOnWifiSendsTheAdminCommand() throws Exception {
		smsOn(ConnectivityManager.TYPE_WIFI);
		waitFor(() -> activity.etIp.length() > 0);
		assertEquals("adminip123456 127.0.0.1 8086", activity.etIp.getText().toString());
		// A page without the address line is refused and leaves the prepared text unchanged.
		activity.new IpPubblicoHttpGet().onPostExecute("<html>busy</html>");
		assertTrue(ShadowToast.showedToast("wrong address page"));
		assertEquals("adminip123456 127.0.0.1 8086", activity.etIp.getText().toString());
		press(AlertDialog.BUTTON_POSITIVE); // no number typed
		assertEquals(null, shadowOf(activity.smsManager).getLastSentTextMessageParams());
		smsOn(ConnectivityManager.TYPE_WIFI);
		activity.etNum.setText("3331234567");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("3331234567", shadowOf(activity.smsManager).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("adminip123456 127.0.0.1 8086", shadowOf(activity.smsManager).getLastSentTextMessageParams().getText());
		assertTrue(ShadowToast.showedToast("3331234567:adminip123456 127.0.0.1 8086"));
	}

	@Test
	public void smsTextOnMobileDataAndWithoutConnection() throws Exception {
		smsOn(ConnectivityManager.TYPE_MOBILE);
		String text = activity.etIp.getText().toString();
		// The address here is not fixed, so only its shape is checked: wyc, an address made of hex
		// digits, dots, colons or a zone, then the port, and never the word null.
		assertTrue(text, text.matches("wyc[0-9a-fA-F.:%\\w]+ 8086") && !text.contains("null"));
		smsOn(-1);
		assertEquals("NO DATA CONNECTION", activity.etIp.getText().toString());
	}

	@Test
	public void followTrackerRedrawsRouteOnlyPastSevenMetres() throws Exception {
		connect();
		// Turning follow on fetches a route from WebStandIn, which answers with a single straight
		// step, so the blue line runs from the thief to the police.
		assertEquals("Follow the tracker OFF", menu(R.id.MENUITEM_PERCORSO_LADRO).getTitle().toString());
		waitFor(() -> activity.polylin != null);
		Polyline first = activity.polylin;
		assertEquals(Color.BLUE, first.getColor());
		assertAt(45.186637, 7.233659, first.getPoints().get(0));
		assertAt(45.067943, 7.641085, first.getPoints().get(1));
		// Under a metre of movement, below the seven-metre threshold.
		position(NEAR_START);
		// The sleep gives any background route request time to finish before the identity check.
		Thread.sleep(300);
		waitFor(() -> true);
		assertSame(first, activity.polylin);
		// TURIN is far beyond seven metres, so the old line is removed and a new one starts at the
		// thief.
		position(TURIN);
		waitFor(() -> activity.polylin != first);
		assertFalse(first.isVisible());
		assertAt(45 + 3.4579 / 60, 7 + 38.4639 / 60, activity.polylin.getPoints().get(0));
		Polyline second = activity.polylin;
		// A police fix also redraws the route, which now ends at the new fix.
		gps(45.2, 7.5);
		waitFor(() -> activity.polylin != second);
		assertAt(45.2, 7.5, activity.polylin.getPoints().get(1));
		menu(R.id.MENUITEM_PERCORSO_LADRO);
		assertFalse(activity.polylin.isVisible());
	}

	@Test
	public void followTrackerWithoutTheServiceSaysNoDataConnection() throws Exception {
		// With WebStandIn stopped, the route request fails and the app reports no data connection;
		// the next test's start brings the server back, because stop leaves it null.
		WebStandIn.stop();
		menu(R.id.MENUITEM_PERCORSO_LADRO);
		waitFor(() -> ShadowToast.showedToast("NO DATA CONNECTION"));
		assertTrue(ShadowToast.showedToast("NO DATA CONNECTION"));
	}

	@Test
	public void soundOffSilencesTheBeep() throws Exception {
		// After one tap the title offers Audio on, so sound is now off.
		assertEquals("Audio on", menu(R.id.MENUITEM_AUDIO).getTitle().toString());
		connect();
		position(TURIN);
		// The beep player exists but is not started.
		assertNotSame(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void drawTrackInRedAndRemoveIt() throws Exception {
		connect();
		activity.b5.performClick();
		// The label now offers to turn drawing off.
		assertEquals("draw off", activity.b5.getText().toString());
		position(TURIN);
		position("4503.5000,N,00738.5000,E");
		// Each report adds a red segment from the previous thief place, so the second segment runs
		// from TURIN to the new place.
		assertEquals(2, activity.lines_list.size());
		Polyline last = activity.lines_list.get(1);
		assertEquals(Color.RED, last.getColor());
		assertAt(45 + 3.4579 / 60, 7 + 38.4639 / 60, last.getPoints().get(0));
		assertAt(45 + 3.5 / 60, 7 + 38.5 / 60, last.getPoints().get(1));
		menu(R.id.MENUITEM_RIMUOVI_TRACCIA);
		assertFalse(activity.lines_list.get(0).isVisible() || last.isVisible());
	}

	@Test
	public void debugPanelShowsAndHides() throws Exception {
		// One tap shows the panel and changes the title to offer hiding it.
		assertEquals("Hide debug", menu(R.id.MENUITEM_DUBUG).getTitle().toString());
		assertEquals(View.VISIBLE, activity.linearLayout2.getVisibility());
		menu(R.id.MENUITEM_DUBUG);
		assertEquals(View.GONE, activity.linearLayout2.getVisibility());
	}

	@Test
	public void closingWhileWaitingFreesThePortAndStopsGps() throws Exception {
		closeApp();
		// Binding 8086 right after closing shows that the listener released the port.
		new ServerSocket(8086).close();
		assertTrue(shadowOf(activity.lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void closingHangsUpOnTheTracker() throws Exception {
		connect();
		closeApp();
		// Closing with a tracker connected closes its socket, so the tracker reads end of stream.
		assertEquals(-1, tracker.getInputStream().read());
	}
}
