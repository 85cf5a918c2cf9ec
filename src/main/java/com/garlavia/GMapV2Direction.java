package com.garlavia;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.google.android.gms.maps.model.LatLng;

// legge il percorso di una risposta XML del servizio Directions
public class GMapV2Direction {

	// punti del percorso in ordine: l'inizio di ogni step, poi la fine dell'ultimo
	public ArrayList<LatLng> getDirection(Document doc) {
		ArrayList<LatLng> punti = new ArrayList<LatLng>();
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Element step = (Element) steps.item(i);
			String[] luoghi = i < steps.getLength() - 1 ? new String[] {"start_location"}
					: new String[] {"start_location", "end_location"};
			for (String luogo : luoghi) {
				Element location = (Element) step.getElementsByTagName(luogo).item(0);
				double lat = Double.parseDouble(location.getElementsByTagName("lat").item(0).getTextContent());
				double lng = Double.parseDouble(location.getElementsByTagName("lng").item(0).getTextContent());
				punti.add(new LatLng(lat, lng));
			}
		}
		return punti;
	}
}
