/*
 * Stand-in for the simpleKML library, which no registry serves: a small KML reader with only the
 * members that the app calls. It reads Document, Folder and Placemark features in order, with their
 * name, description and styleUrl, and the Point, LineString and MultiGeometry geometries.
 */
package com.calnetro.simpleKML;

import com.calnetro.simpleKML.model.Coordinate;
import com.calnetro.simpleKML.model.Coordinates;
import com.calnetro.simpleKML.model.Document;
import com.calnetro.simpleKML.model.Feature;
import com.calnetro.simpleKML.model.Folder;
import com.calnetro.simpleKML.model.Geometry;
import com.calnetro.simpleKML.model.Kml;
import com.calnetro.simpleKML.model.LineString;
import com.calnetro.simpleKML.model.MultiGeometry;
import com.calnetro.simpleKML.model.Placemark;
import com.calnetro.simpleKML.model.Point;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class Serializer {

	/** Throws when the file is not KML. */
	public Kml read(File file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		if (!"kml".equals(name(root))) throw new IllegalArgumentException("Not a KML file: " + file);
		Kml kml = new Kml();
		for (Element e : children(root)) {
			Feature f = readFeature(e);
			if (f != null) { kml.setFeature(f); break; }
		}
		return kml;
	}

	private Feature readFeature(Element e) {
		Feature f;
		String n = name(e);
		if ("Document".equals(n)) f = new Document();
		else if ("Folder".equals(n)) f = new Folder();
		else if ("Placemark".equals(n)) f = new Placemark();
		else return null;
		for (Element c : children(e)) {
			String cn = name(c);
			if ("name".equals(cn)) f.setName(c.getTextContent().trim());
			else if ("description".equals(cn)) f.setDescription(c.getTextContent().trim());
			else if ("styleUrl".equals(cn)) f.setStyleUrl(c.getTextContent().trim());
			else if (f instanceof Folder) {
				Feature child = readFeature(c);
				if (child != null) ((Folder) f).getFeatureList().add(child);
			} else if (f instanceof Placemark) {
				Geometry g = readGeometry(c);
				if (g != null) ((Placemark) f).getGeometryList().add(g);
			}
		}
		return f;
	}

	private Geometry readGeometry(Element e) {
		String n = name(e);
		if ("MultiGeometry".equals(n)) {
			MultiGeometry m = new MultiGeometry();
			for (Element c : children(e)) {
				Geometry g = readGeometry(c);
				if (g != null) m.getGeometryList().add(g);
			}
			return m;
		}
		// Polygon and any other geometry give null here and are dropped from the placemark,
		// whereas the simpleKML library models Polygon too.
		if (!"Point".equals(n) && !"LineString".equals(n)) return null;
		Coordinates coords = new Coordinates();
		for (Element c : children(e))
			if ("coordinates".equals(name(c)))
				for (String tuple : c.getTextContent().trim().split("\\s+"))
					if (!tuple.isEmpty()) coords.getList().add(parseTuple(tuple));
		if ("LineString".equals(n)) return new LineString(coords);
		if (coords.getList().isEmpty()) throw new IllegalArgumentException("Point without coordinates");
		return new Point(coords.getList().get(0));
	}

	/** "longitude,latitude[,altitude]"; the altitude is not used. */
	private static Coordinate parseTuple(String tuple) {
		String[] v = tuple.split(",");
		return new Coordinate(Double.parseDouble(v[0]), Double.parseDouble(v[1]));
	}

	private static String name(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName().replaceFirst(".*:", "");
	}

	private static List<Element> children(Element e) {
		List<Element> res = new java.util.ArrayList<Element>();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element) res.add((Element) c);
		return res;
	}
}
