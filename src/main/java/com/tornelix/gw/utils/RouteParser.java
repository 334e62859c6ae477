package com.tornelix.gw.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reads a Google Directions reply (routes, each of legs, each of steps with an encoded
 * polyline and distance/duration values).
 */
public class RouteParser {

    /**
     * One list of points per route, in driving order; each point holds "lat" and "lng" as text.
     */
    public List<List<HashMap<String, String>>> parseRoutes(JSONObject reply) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
        JSONArray jRoutes = reply.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
            JSONArray legs = jRoutes.getJSONObject(i).getJSONArray("legs");
            for (int j = 0; j < legs.length(); j++) {
                JSONArray steps = legs.getJSONObject(j).getJSONArray("steps");
                for (int k = 0; k < steps.length(); k++) {
                    String encoded = steps.getJSONObject(k).getJSONObject("polyline").getString("points");
                    for (double[] p : decodePolyline(encoded)) {
                        HashMap<String, String> point = new HashMap<String, String>();
                        point.put("lat", Double.toString(p[0]));
                        point.put("lng", Double.toString(p[1]));
                        path.add(point);
                    }
                }
            }
            routes.add(path);
        }
        return routes;
    }

    /**
     * The first route's [summary text, distance in meters (Integer), duration in seconds
     * (Integer)], its legs added up; empty when the reply has no route.
     */
    public ArrayList<Object> parseRouteInfo(JSONObject reply) throws JSONException {
        ArrayList<Object> info = new ArrayList<Object>();
        JSONArray jRoutes = reply.getJSONArray("routes");
        if (jRoutes.length() == 0) {
            return info;
        }
        JSONArray legs = jRoutes.getJSONObject(0).getJSONArray("legs");
        int meters = 0;
        int seconds = 0;
        for (int j = 0; j < legs.length(); j++) {
            meters += legs.getJSONObject(j).getJSONObject("distance").getInt("value");
            seconds += legs.getJSONObject(j).getJSONObject("duration").getInt("value");
        }
        info.add(String.format(Locale.US, "%.1f mi, %d min", meters / 1609.344, Math.round(seconds / 60.0)));
        info.add(meters);
        info.add(seconds);
        return info;
    }

    /**
     * Decodes Google's encoded polyline format into latitude/longitude pairs.
     */
    private List<double[]> decodePolyline(String encoded) {
        List<double[]> points = new ArrayList<double[]>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int n = 0; n < 2; n++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[n] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new double[]{lat / 1E5, lng / 1E5});
        }
        return points;
    }
}
