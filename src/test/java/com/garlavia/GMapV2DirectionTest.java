/*
 * Checks that getDirection turns a Directions XML reply into route points: a three-step reply is
 * parsed in memory by the JDK DOM parser, and the resulting points are compared with exact
 * expected values.
 */
package com.garlavia;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class GMapV2DirectionTest {

	@Test
	public void routeIsEachStepStartThenTheLastEnd() throws Exception {
		// Each step starts where the previous one ends, so the route is the three starts plus the
		// last end; the leg's own start and end (1,1 and 2,2) lie outside every step and must not
		// appear.
		String xml = "<DirectionsResponse><status>OK</status><route><leg>"
				+ "<step><start_location><lat>45.0</lat><lng>7.0</lng></start_location>"
				+ "<end_location><lat>45.1</lat><lng>7.1</lng></end_location></step>"
				+ "<step><start_location><lat>45.1</lat><lng>7.1</lng></start_location>"
				+ "<end_location><lat>45.2</lat><lng>7.3</lng></end_location></step>"
				+ "<step><start_location><lat>45.2</lat><lng>7.3</lng></start_location>"
				+ "<end_location><lat>45.4</lat><lng>7.6</lng></end_location></step>"
				+ "<start_location><lat>1</lat><lng>1</lng></start_location>"
				+ "<end_location><lat>2</lat><lng>2</lng></end_location>"
				+ "</leg></route></DirectionsResponse>";
		List<LatLng> points = new GMapV2Direction().getDirection(DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		// Four points from three steps: the starts 45.0/7.0, 45.1/7.1 and 45.2/7.3, then the third
		// step's end 45.4/7.6.
		double[][] expected = {{45.0, 7.0}, {45.1, 7.1}, {45.2, 7.3}, {45.4, 7.6}};
		assertEquals(expected.length, points.size());
		for (int i = 0; i < expected.length; i++) {
			// Delta 0 is enough, because each value comes from Double.parseDouble of the same
			// decimal text.
			assertEquals(expected[i][0], points.get(i).latitude, 0);
			assertEquals(expected[i][1], points.get(i).longitude, 0);
		}
	}
}
