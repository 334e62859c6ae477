// Part of the local replacement for the booking server (TorneLix.iRideServer SOAP service and the
// Google web services the app calls), used to run and test the app on this machine. The server's
// state, kept in memory: the one configured provider, users, sessions, saved locations, payment
// methods and rides, with the rate and ride-progress rules computed from them.
package bookingserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Static members hold the fixed provider setup and the pricing and ride-progress rules. Instance
 * fields hold the changing users, sessions, rides and outbox that all requests of one server run
 * share.
 */
public final class Store {

    // ---- the provider -------------------------------------------------------------------------

    static final String PROVIDER_ID = "1";
    static final String PROVIDER_NAME = "Tornelix Cars";
    static final String PROVIDER_PHONE = "+1 212 555 0100";
    static final String PROVIDER_EMAIL = "dispatch@tornelix-cars.example";
    static final String PROVIDER_ADDRESS = "350 5th Ave, New York, NY 10118";
    /**
     * Latitude first, then longitude: the same [lat, lng] order that coordinate(), haversine() and
     * along() use.
     */
    static final double[] PROVIDER_LOCATION = {40.7484, -73.9857};
    static final int PASSWORD_TYPE = 1;
    static final int MAX_LOCATIONS = 10;
    static final int MAX_PAYMENT_METHODS = 4;
    static final int MINUTES_AHEAD_TO_BOOK = 0;
    static final int MINUTES_AHEAD_TO_CHANGE = 0;
    /** Average city speed used for durations that the client does not send (metres per second). */
    static final double SPEED = 30 / 3.6;
    /**
     * Amounts in dollars. TAX is a fraction that rate() applies to the fare plus airport fees: a
     * 40.00 fare with one 7.50 airport fee gives 0.08875 × 47.50 = 4.215625, which rounds to 4.22,
     * so the total is 51.72.
     */
    static final double TAX = 0.08875, AIRPORT_FEE = 7.50, STOP_FEE = 5.00, EXTRA_PASSENGER = 2.00,
            MEET_GREET = 15.00, LATE_CANCEL_FEE = 10.00;
    /**
     * Shuttle pricing: each adult seat costs 10.00 plus 0.90 per mile, a child pays half of that,
     * and each bag adds a flat 2.00.
     */
    static final double SHUTTLE_SEAT = 10.00, SHUTTLE_MILE = 0.90, SHUTTLE_BAG = 2.00;
    /** Driver tracking starts this many minutes before pickup; the driver then drives in. */
    static final int EN_ROUTE_MINUTES = 30;

    /**
     * One priced vehicle class. base, perMile and perMinute price point-to-point rides; perHour
     * and minHourlyMinutes price hourly rides. maxPassengers caps non-shuttle bookings.
     */
    static final class VehicleType {
        final String id, name, details;
        final int maxPassengers, maxLuggage, minHourlyMinutes;
        final double base, perMile, perMinute, perHour;

        /**
         * The parameter order differs from the field order. The four prices come before
         * minHourlyMinutes, so the last number in each VEHICLE_TYPES row is the hourly minimum in
         * minutes.
         */
        VehicleType(String id, String name, String details, int maxPassengers, int maxLuggage,
                double base, double perMile, double perMinute, double perHour, int minHourlyMinutes) {
            this.id = id;
            this.name = name;
            this.details = details;
            this.maxPassengers = maxPassengers;
            this.maxLuggage = maxLuggage;
            this.base = base;
            this.perMile = perMile;
            this.perMinute = perMinute;
            this.perHour = perHour;
            this.minHourlyMinutes = minHourlyMinutes;
        }
    }

    /**
     * The first entry also serves as the fallback in rate() when the requested id matches no row.
     * Ids are compared as strings.
     */
    static final VehicleType[] VEHICLE_TYPES = {
        new VehicleType("1", "Sedan", "Up to 4 passengers, 3 bags", 4, 3, 12.00, 3.00, 0.50, 65.00, 120),
        new VehicleType("2", "SUV", "Up to 6 passengers, 5 bags", 6, 5, 18.00, 3.75, 0.60, 85.00, 120),
        new VehicleType("3", "Van", "Up to 10 passengers, 10 bags", 10, 10, 25.00, 4.25, 0.70, 110.00, 180),
    };

    /** Payment method configs: type, description, is a credit card, the user can select it, order. */
    static final Object[][] PAYMENT_TYPES = {
        {1, "Credit Card", true, true, 1},
        {2, "Cash", false, true, 2},
        {3, "Invoice to account", false, false, 3},
    };

    static final String[][] AIRLINES = {
        {"AA", "American Airlines"}, {"AS", "Alaska Airlines"}, {"B6", "JetBlue Airways"},
        {"DL", "Delta Air Lines"}, {"F9", "Frontier Airlines"}, {"NK", "Spirit Airlines"},
        {"UA", "United Airlines"}, {"WN", "Southwest Airlines"}, {"AC", "Air Canada"},
        {"BA", "British Airways"}, {"LH", "Lufthansa"}, {"AF", "Air France"},
    };

    /** Airports: IATA code, name, city, state, country, ISO country, latitude, longitude. */
    static final String[][] AIRPORTS = {
        {"JFK", "John F. Kennedy International Airport", "New York", "NY", "United States", "US", "40.6413", "-73.7781"},
        {"LGA", "LaGuardia Airport", "New York", "NY", "United States", "US", "40.7769", "-73.8740"},
        {"EWR", "Newark Liberty International Airport", "Newark", "NJ", "United States", "US", "40.6895", "-74.1745"},
        {"HPN", "Westchester County Airport", "White Plains", "NY", "United States", "US", "41.0670", "-73.7076"},
        {"BOS", "Boston Logan International Airport", "Boston", "MA", "United States", "US", "42.3656", "-71.0096"},
        {"ORD", "Chicago O'Hare International Airport", "Chicago", "IL", "United States", "US", "41.9742", "-87.9073"},
        {"ATL", "Hartsfield-Jackson Atlanta International Airport", "Atlanta", "GA", "United States", "US", "33.6407", "-84.4277"},
        {"MIA", "Miami International Airport", "Miami", "FL", "United States", "US", "25.7959", "-80.2870"},
        {"LAX", "Los Angeles International Airport", "Los Angeles", "CA", "United States", "US", "33.9416", "-118.4085"},
        {"SFO", "San Francisco International Airport", "San Francisco", "CA", "United States", "US", "37.6213", "-122.3790"},
    };
    /** The airports the shuttle serves. */
    static final int SHUTTLE_PORTS = 3;

    /**
     * Rows are code and text. location() keeps a MeetPointCode only when it is an integer.
     */
    static final String[][] MEET_POINTS = {
        {"1", "Curbside at arrivals"}, {"2", "Baggage claim"}, {"3", "Inside terminal with name sign"},
    };

    /** Ride-field definitions: tag, caption, field type, order, default, required, pick-list option,
     *  format expression, format message, pick-list display type, restriction type, payment types. */
    static final String[][] RIDE_FIELDS = {
        {"PONumber", "PO Number", "0", "1", "", "false", "0", "^[A-Za-z0-9-]*$", "Letters, digits and dashes only", "0", "0", "1|2|3"},
        {"CostCenter", "Cost Center", "1", "2", "", "false", "1", "", "", "0", "0", "3"},
        {"Purpose", "Trip Purpose", "1", "3", "", "false", "1", "", "", "2", "0", "1|2|3"},
    };

    /**
     * Keyed by the tags of the RIDE_FIELDS rows whose pick-list column is "1". Each list holds
     * code and label pairs. Map.of makes the map immutable.
     */
    static final Map<String, String[][]> PICK_LISTS = Map.of(
        "CostCenter", new String[][] {{"CC100", "Sales"}, {"CC200", "Engineering"}, {"CC300", "Marketing"}, {"CC400", "Operations"}},
        "Purpose", new String[][] {{"MEET", "Client meeting"}, {"AIR", "Airport transfer"}, {"EVT", "Event"}, {"OTH", "Other"}});

    /** Review questions: section id and title, then row id and title pairs. */
    static final String[][] REVIEW_SECTIONS = {
        {"1", "Your driver", "11", "Courtesy", "12", "Driving", "13", "Punctuality"},
        {"2", "The vehicle", "21", "Cleanliness", "22", "Comfort"},
    };

    static final String[][] DRIVERS = {
        {"D17", "Maria", "Lopez", "+1 212 555 0147"}, {"D23", "James", "Chen", "+1 212 555 0183"},
        {"D31", "Aisha", "Khan", "+1 212 555 0129"}, {"D42", "Tomasz", "Nowak", "+1 212 555 0164"},
        {"D56", "Grace", "Okafor", "+1 212 555 0172"},
    };

    /** Ride status codes; the client colours 11 red, 10/12/13 orange, 220 dark blue, others green. */
    static final int CONFIRMED = 1, EN_ROUTE = 10, ARRIVED = 12, ON_BOARD = 13, COMPLETED = 220, CANCELLED = 11;

    /**
     * Any code not listed here, CONFIRMED included, reads as "Confirmed".
     */
    static String statusText(int status) {
        switch (status) {
            case EN_ROUTE: return "Driver En Route";
            case ARRIVED: return "Driver Arrived";
            case ON_BOARD: return "Passenger On Board";
            case COMPLETED: return "Completed";
            case CANCELLED: return "Cancelled";
            default: return "Confirmed";
        }
    }

    /**
     * Linear search by id. It gives null for an unknown or null id, because equals(null) is false.
     */
    static VehicleType vehicleType(String id) {
        for (VehicleType v : VEHICLE_TYPES) {
            if (v.id.equals(id)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Unboxes the first column for the comparison and returns the whole row, whose columns follow
     * the PAYMENT_TYPES comment. It gives null when no row has that type.
     */
    static Object[] paymentType(int type) {
        for (Object[] p : PAYMENT_TYPES) {
            if ((Integer) p[0] == type) {
                return p;
            }
        }
        return null;
    }

    // ---- state --------------------------------------------------------------------------------

    /** Location children as the client reads them; a location is a map of these plus Latitude/Longitude. */
    static final String[] LOCATION_FIELDS = {"LocationLabel", "LocationGeoType", "LandmarkName", "BuildingNumber",
        "StreetName", "RoomNumber", "AddressLine2", "AddressLine3", "AddressLine4", "City", "StateProvince",
        "PostalCode", "CountryCode", "AirportCode", "AirportName", "AirlineCode", "AirlineName", "FlightNumber",
        "FlightTimeLocal", "TrainStationName", "TrainNumber", "PhoneNumber", "MeetPointCode"};

    /**
     * A user starts with "Home" and "Work" entries that hold only a label, so isEmpty() counts
     * them as unset. locations keeps insertion order.
     */
    public static final class User {
        public final int id;
        public String email, password, firstName, lastName, phone = "", devicePhone = "";
        public boolean hasProfile, canLoginWithoutPin, showRecentLocations = true, passwordChangeRequired;
        public final Map<String, Map<String, String>> locations = new LinkedHashMap<>();
        public final List<Map<String, String>> recentLocations = new ArrayList<>();
        public final List<PaymentMethod> paymentMethods = new ArrayList<>();
        /**
         * Per-user counter for payment method ids, starting at 1.
         */
        int nextPaymentId = 1;

        User(int id) {
            this.id = id;
            locations.put("Home", label("Home"));
            locations.put("Work", label("Work"));
        }

        /**
         * The text after the first '@', lower-cased. With no '@', indexOf gives -1 and the whole
         * address is used. linked() groups users by this value.
         */
        String domain() {
            return email.substring(email.indexOf('@') + 1).toLowerCase();
        }
    }

    /**
     * The string fields start as empty strings, not null.
     */
    public static final class PaymentMethod {
        public int id, type, expMonth, expYear;
        public boolean isDefault;
        public String number = "", holder = "", cardType = "", postalCode = "";
    }

    /** What the client sends for a ride (the ride-details block of GetRate, BookRide, ChangeRide). */
    public static class Trip {
        /** Scalar children of the details block, by lower-case name. */
        public final Map<String, String> f = new HashMap<>();
        /**
         * Either end may be null; coordinate(), isEmpty() and isAirport() all accept null.
         */
        public Map<String, String> pickup, dropoff;
        public final List<Map<String, String>> stops = new ArrayList<>();
        /** Provider ride-field values: tag, value, key. */
        public final List<String[]> fields = new ArrayList<>();

        /**
         * Keys are stored lower-case, so get("vehicleTypeRequested") reads "vehicletyperequested".
         * An absent key gives "".
         */
        String get(String name) {
            return f.getOrDefault(name.toLowerCase(), "");
        }

        /**
         * Passes the text to Xml.integer with 0 as the fallback. rate() treats 0 as "not sent" for
         * distance and duration.
         */
        int num(String name) {
            return Xml.integer(get(name), 0);
        }
    }

    /**
     * Extends Trip, so path() and rate() work on a booked ride as on a quote. pickupTime is in
     * epoch milliseconds on the same clock as now().
     */
    public static final class Ride extends Trip {
        public final String resNo;
        public final User user;
        public long pickupTime;
        public Rate rate;
        public String[] driver;
        public String vehicleNo;
        public boolean cancelled, finalActionsDone;
        public String cancellationNo = "";
        public double lateFee, gratuity;
        public int rating;
        public String comment = "";
        public final Map<String, Integer> review = new LinkedHashMap<>();

        Ride(String resNo, User user) {
            this.resNo = resNo;
            this.user = user;
        }
    }

    /**
     * flat is the fare before airport fees and tax. unavailable stays null when the trip could be
     * priced; otherwise the numbers stay zero.
     */
    public static final class Rate {
        public double meters, seconds, flat, airportFee, taxes, total, perHour;
        public int minMinutes;
        public boolean hourly;
        public String disclaimer = "", unavailable;
    }

    /**
     * Insertion-ordered, so userByEmail() and linked() scan users in the order they were added.
     */
    public final Map<Integer, User> users = new LinkedHashMap<>();
    /** Session token to user. */
    public final Map<String, User> sessions = new HashMap<>();
    final Map<String, User> devices = new HashMap<>();
    /**
     * Rides by reservation number, in booking order.
     */
    public final Map<String, Ride> rides = new LinkedHashMap<>();
    /** Mail the server "sends": password resets and receipts, as "To: ...\nSubject: ...\n\nbody". */
    public final List<String> outbox = new ArrayList<>();
    /** Provider options: a device new to a user is verified with an e-mailed code; the oldest client version served ("" any). */
    public boolean verifyDevices;
    public String minimumClientVersion = "";
    /** The verification codes sent, by e-mail address and device id. */
    final Map<String, String> deviceCodes = new HashMap<>();
    /**
     * Reservation numbers are handed out counting up from 100001.
     */
    int nextUserId = 1, nextResNo = 100001;
    /**
     * Sum of every shift, positive or negative, in milliseconds.
     */
    private long clockOffset;

    /** The wall clock (read through java.time, which Robolectric leaves real) plus any shift. */
    long now() {
        // Example: a ride with pickup 45 minutes away, after shiftClock(3600000), is 15 minutes
        // past pickup. status() then says on board if its duration is over 10 minutes, else
        // completed.
        return java.time.Instant.now().toEpochMilli() + clockOffset;
    }

    /** Moves the server's clock, so that rides progress (en route, on board, completed) without waiting. */
    public synchronized void shiftClock(long millis) {
        clockOffset += millis;
    }

    /**
     * Case-insensitive match. The first user in insertion order wins; null when none matches.
     */
    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** Linked profiles: the other users of the same e-mail domain (one company account). */
    List<User> linked(User u) {
        // Skips u itself and users without a profile. u needs no profile of its own to get a list.
        List<User> list = new ArrayList<>();
        for (User o : users.values()) {
            if (o != u && o.hasProfile && o.domain().equals(u.domain())) {
                list.add(o);
            }
        }
        return list;
    }

    // ---- locations ----------------------------------------------------------------------------

    static Map<String, String> label(String label) {
        // A location holding only a label. isEmpty() treats it as unset.
        Map<String, String> loc = new LinkedHashMap<>();
        loc.put("LocationLabel", label);
        return loc;
    }

    /** Reads a location sent by the client, by the names the replies use, ignoring case and unknown children. */
    static Map<String, String> location(Element e) {
        // A null element gives an empty map, which isEmpty() counts as no location.
        Map<String, String> loc = new LinkedHashMap<>();
        if (e == null) {
            return loc;
        }
        // A field is kept only when its text is non-empty. LocationGeoType and MeetPointCode must
        // be integers (an optional minus is allowed), and FlightTimeLocal must parse with DATE.
        // Other values are copied as sent.
        for (String name : LOCATION_FIELDS) {
            String v = Xml.text(e, name);
            boolean ok = !v.isEmpty();
            if (ok && (name.equals("LocationGeoType") || name.equals("MeetPointCode"))) {
                ok = v.matches("-?\\d+");
            } else if (ok && name.equals("FlightTimeLocal")) {
                ok = parseDate(v) != null;
            }
            if (ok) {
                loc.put(name, v);
            }
        }
        // Position sources, in order: Latitude/Longitude children, then a Coordinate element with
        // exactly two children (first latitude, second longitude), then lat/lng children.
        Element c = Xml.find(e, "Coordinate");
        List<Element> parts = Xml.children(c);
        String lat = Xml.text(e, "Latitude"), lng = Xml.text(e, "Longitude");
        // The fallbacks apply only while Latitude is empty. A Latitude without a Longitude leaves
        // lng empty, and the longitude becomes 0.
        if (lat.isEmpty() && parts.size() == 2) {
            lat = Xml.value(parts.get(0));
            lng = Xml.value(parts.get(1));
        }
        if (lat.isEmpty()) {
            lat = Xml.text(e, "lat");
            lng = Xml.text(e, "lng");
        }
        // Unparsable text becomes 0. A point at exactly 0,0 is stored with no position, so
        // coordinate() returns null for it.
        double la = Xml.number(lat, 0), ln = Xml.number(lng, 0);
        if (la != 0 || ln != 0) {
            loc.put("Latitude", String.valueOf(la));
            loc.put("Longitude", String.valueOf(ln));
        }
        return loc;
    }

    static double[] coordinate(Map<String, String> loc) {
        // Checks only the Latitude key, because location() always stores Latitude and Longitude
        // together.
        if (loc == null || !loc.containsKey("Latitude")) {
            return null;
        }
        return new double[] {Double.parseDouble(loc.get("Latitude")), Double.parseDouble(loc.get("Longitude"))};
    }

    /**
     * A map with nothing but LocationLabel and LocationGeoType is empty, as with the Home/Work
     * placeholders from label().
     */
    static boolean isEmpty(Map<String, String> loc) {
        if (loc == null) {
            return true;
        }
        for (String k : loc.keySet()) {
            if (!k.equals("LocationLabel") && !k.equals("LocationGeoType")) {
                return false;
            }
        }
        return true;
    }

    static boolean isAirport(Map<String, String> loc) {
        // Either a geo type of "1" or an airport code makes it an airport. rate() charges
        // AIRPORT_FEE once for each end that passes.
        return loc != null && ("1".equals(loc.get("LocationGeoType")) || loc.containsKey("AirportCode"));
    }

    /** One line for lists: landmark or airport name, else number, street and city. */
    static String describe(Map<String, String> loc) {
        // Order of preference: nothing for an empty location, then airport name and code, then
        // landmark with street and city, then the raw coordinates.
        if (isEmpty(loc)) {
            return "";
        }
        if (loc.containsKey("AirportName") || loc.containsKey("AirportCode")) {
            // The trim drops the joining space when the name or the code is absent, so a code
            // alone comes back bare.
            return (loc.getOrDefault("AirportName", "") + " " + loc.getOrDefault("AirportCode", "")).trim();
        }
        // BuildingNumber "7" and StreetName "Oak Rd" with no landmark and no city give "7 Oak Rd".
        // Parts are joined with ", " only between non-empty pieces.
        String street = (loc.getOrDefault("BuildingNumber", "") + " " + loc.getOrDefault("StreetName", "")).trim();
        StringBuilder b = new StringBuilder(loc.getOrDefault("LandmarkName", ""));
        for (String part : new String[] {street, loc.getOrDefault("City", "")}) {
            if (!part.isEmpty()) {
                b.append(b.length() > 0 ? ", " : "").append(part);
            }
        }
        if (b.length() == 0 && loc.containsKey("Latitude")) {
            b.append(loc.get("Latitude")).append(", ").append(loc.get("Longitude"));
        }
        return b.toString();
    }

    /** Puts a ride's locations at the front of the user's recent list, without duplicates, ten at most. */
    static void addRecent(User u, Trip t) {
        // Built as pickup, drop-off, then stops. Unlike path(), the drop-off comes before the
        // stops.
        List<Map<String, String>> all = new ArrayList<>(t.stops);
        all.add(0, t.dropoff);
        all.add(0, t.pickup);
        // Walks backwards and inserts each location at the front, so the list starts pickup,
        // drop-off, stops. An entry with the same describe() text is removed first. If pickup and
        // drop-off read alike, only the pickup copy remains.
        for (int i = all.size() - 1; i >= 0; i--) {
            Map<String, String> loc = all.get(i);
            if (isEmpty(loc)) {
                continue;
            }
            String d = describe(loc);
            u.recentLocations.removeIf(r -> describe(r).equals(d));
            Map<String, String> recent = new LinkedHashMap<>(loc);
            // Stores a copy, keeping any label it has and otherwise labelling it with its
            // description.
            recent.putIfAbsent("LocationLabel", d);
            u.recentLocations.add(0, recent);
        }
        // Keeps the ten newest; the older ones at the tail are dropped.
        while (u.recentLocations.size() > 10) {
            u.recentLocations.remove(10);
        }
    }

    // ---- rates and ride progress --------------------------------------------------------------

    /** Great-circle distance in metres. */
    static double haversine(double[] a, double[] b) {
        // Uses a mean Earth radius of 6371000 m. A 0.01° change in latitude alone gives about 1112
        // m.
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /**
     * Ordered pickup, stops, drop-off. Locations without a position are skipped, so the list may
     * hold zero or one point.
     */
    static List<double[]> path(Trip t) {
        List<double[]> pts = new ArrayList<>();
        List<Map<String, String>> all = new ArrayList<>(t.stops);
        all.add(0, t.pickup);
        all.add(t.dropoff);
        for (Map<String, String> loc : all) {
            double[] c = coordinate(loc);
            if (c != null) {
                pts.add(c);
            }
        }
        return pts;
    }

    /**
     * Sum of consecutive legs; 0 for fewer than two points.
     */
    static double length(List<double[]> pts) {
        double m = 0;
        for (int i = 1; i < pts.size(); i++) {
            m += haversine(pts.get(i - 1), pts.get(i));
        }
        return m;
    }

    /** The point at fraction f (0..1) of the way along pts. */
    static double[] along(List<double[]> pts, double f) {
        // f is clamped to 0..1. For legs of 1000 m and 3000 m with f = 0.5, the target is 2000 m.
        // The first leg leaves 1000 m, and the result lies one third along the second leg,
        // interpolated linearly in degrees. Zero-length legs are passed over.
        double target = length(pts) * Math.max(0, Math.min(1, f));
        for (int i = 1; i < pts.size(); i++) {
            double seg = haversine(pts.get(i - 1), pts.get(i));
            if (target <= seg && seg > 0) {
                double g = target / seg;
                double[] a = pts.get(i - 1), b = pts.get(i);
                return new double[] {a[0] + (b[0] - a[0]) * g, a[1] + (b[1] - a[1]) * g};
            }
            target -= seg;
        }
        return pts.get(pts.size() - 1);
    }

    /**
     * Rounds to the nearest cent, halves upward: 4.215625 becomes 4.22.
     */
    static double cents(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** Prices a trip from what the client sends; rate.unavailable tells why when it can't be priced. */
    static Rate rate(Trip t) {
        // The first failing check sets unavailable and returns with all prices zero.
        Rate r = new Rate();
        VehicleType vt = vehicleType(t.get("vehicleTypeRequested"));
        if (vt == null) {
            vt = VEHICLE_TYPES[0];
        }
        // Either field equal to 1 makes the ride hourly. Hourly rides need no drop-off position.
        r.hourly = t.num("rideTypeRequested") == 1 || t.num("PricingMethod") == 1;
        boolean shuttle = Xml.bool(t.get("isShuttleShareRide"));
        // A shuttle counts adults plus children and may reach 0, which is refused below. Other
        // rides count at least one passenger even when none is sent.
        int passengers = shuttle ? t.num("numberOfAdults") + t.num("numberOfChildren") : Math.max(1, t.num("numberOfPassengers"));
        if (coordinate(t.pickup) == null) {
            r.unavailable = "A rate needs the pickup location on the map.";
        } else if (!r.hourly && coordinate(t.dropoff) == null) {
            r.unavailable = "A rate needs the drop-off location on the map.";
        } else if (shuttle && passengers < 1) {
            r.unavailable = "A shuttle ride needs at least one passenger.";
        } else if (!shuttle && passengers > vt.maxPassengers) {
            r.unavailable = "The " + vt.name + " takes at most " + vt.maxPassengers + " passengers.";
        }
        if (r.unavailable != null) {
            return r;
        }
        // Positive client estimates win. Otherwise the distance is the straight-leg path length
        // and the time comes from SPEED, about 8.33 m/s: 5000 m gives 600 s.
        r.meters = t.num("routeEstimateDistanceMeters") > 0 ? t.num("routeEstimateDistanceMeters") : length(path(t));
        r.seconds = t.num("routeEstimateDurationSeconds") > 0 ? t.num("routeEstimateDurationSeconds") : r.meters / SPEED;
        double miles = r.meters / 1609.344, minutes = r.seconds / 60;
        if (shuttle) {
            // 2 adults, 1 child, 3 miles and 1 bag give 2.5 × (10 + 2.70) + 2 = 33.75.
            r.flat = (t.num("numberOfAdults") + 0.5 * t.num("numberOfChildren")) * (SHUTTLE_SEAT + SHUTTLE_MILE * miles)
                    + SHUTTLE_BAG * t.num("numberOfBags");
            r.disclaimer = String.format(java.util.Locale.ROOT, "Shared shuttle estimate for %.1f miles; children ride at half fare.", miles);
        } else if (r.hourly) {
            r.minMinutes = vt.minHourlyMinutes;
            r.perHour = vt.perHour;
            // Requested minutes are raised to the class minimum: a Sedan asked for 90 minutes
            // bills 120, so 65 × 2 = 130.00. seconds is replaced by the billed time, which
            // status() then uses as the on-board duration.
            minutes = Math.max(t.num("hourlyRideMinutesRequested"), vt.minHourlyMinutes);
            r.seconds = minutes * 60;
            r.flat = vt.perHour * minutes / 60;
            r.disclaimer = String.format(java.util.Locale.ROOT, "Hourly estimate for %.1f hours (minimum %d minutes).", minutes / 60, vt.minHourlyMinutes);
        } else {
            // A Sedan for 5 miles and 15 minutes with no stops and 1 passenger costs 12 + 15 +
            // 7.50 = 34.50. Each extra passenger adds 2.00 and each stop 5.00.
            r.flat = vt.base + vt.perMile * miles + vt.perMinute * minutes + STOP_FEE * t.stops.size()
                    + EXTRA_PASSENGER * (passengers - 1);
            r.disclaimer = String.format(java.util.Locale.ROOT, "Estimate for %.1f miles and %d minutes; tolls and waiting time are extra.",
                    miles, Math.round(minutes));
        }
        // Meet-and-greet is added for every ride type, shuttle and hourly included, before
        // rounding.
        if (t.num("meetGreetRequested") > 0) {
            r.flat += MEET_GREET;
        }
        r.flat = cents(r.flat);
        // Both ends at airports give 15.00. Tax is taken on the fare plus these fees.
        r.airportFee = (isAirport(t.pickup) ? AIRPORT_FEE : 0) + (isAirport(t.dropoff) ? AIRPORT_FEE : 0);
        r.taxes = cents(TAX * (r.flat + r.airportFee));
        r.total = cents(r.flat + r.airportFee + r.taxes);
        return r;
    }

    /** Status of a ride at time now: confirmed, then en route from 30 minutes before pickup, arrived,
     *  on board for the trip's duration, completed. */
    static int status(Ride r, long now) {
        // Cancellation overrides the clock.
        if (r.cancelled) {
            return CANCELLED;
        }
        // With pickup at T: confirmed before T−30 min, en route until T, arrived until T+5 min, on
        // board for max(5 min, rate.seconds), then completed. With rate.seconds = 1200 the ride
        // completes at T+25 min. From T+5 min on, r.rate is read.
        long t = r.pickupTime, min = 60000;
        if (now < t - EN_ROUTE_MINUTES * min) {
            return CONFIRMED;
        }
        if (now < t) {
            return EN_ROUTE;
        }
        if (now < t + 5 * min) {
            return ARRIVED;
        }
        if (now < t + 5 * min + Math.max(5 * min, (long) (r.rate.seconds * 1000))) {
            return ON_BOARD;
        }
        return COMPLETED;
    }

    /** Where the ride's vehicle is at time now, or null when the pickup has no position. */
    static double[] vehiclePosition(Ride r, long now) {
        // For confirmed, arrived, completed and cancelled rides the vehicle sits at the pickup.
        double[] p = coordinate(r.pickup);
        if (p == null) {
            return null;
        }
        long min = 60000;
        switch (status(r, now)) {
            case EN_ROUTE: {
                // Fraction of the 30-minute window gone by. The vehicle starts 0.03° north and
                // east of the pickup and moves straight in, so 15 minutes before pickup it is
                // halfway.
                double f = (now - (r.pickupTime - EN_ROUTE_MINUTES * min)) / (double) (EN_ROUTE_MINUTES * min);
                List<double[]> in = List.of(new double[] {p[0] + 0.03, p[1] + 0.03}, p);
                return along(in, f);
            }
            case ON_BOARD: {
                List<double[]> pts = path(r);
                // Uses the same on-board duration as status(). With fewer than two positioned
                // points the vehicle stays at the pickup.
                double f = (now - r.pickupTime - 5 * min) / Math.max(5 * min, r.rate.seconds * 1000);
                return pts.size() < 2 ? p : along(pts, f);
            }
            default:
                return p;
        }
    }

    /**
     * The pattern has no zone, so parsing and formatting use the JVM's default time zone.
     */
    static final String DATE = "yyyy-MM-dd'T'HH:mm:ss";

    static java.util.Date parseDate(String s) {
        try {
            // A parse failure gives null; location() relies on that to drop a bad FlightTimeLocal.
            return new SimpleDateFormat(DATE).parse(s);
        } catch (java.text.ParseException ex) {
            return null;
        }
    }

    static String formatDate(long t) {
        // Formats epoch milliseconds in the default zone to whole seconds, the text form
        // parseDate() reads back.
        return new SimpleDateFormat(DATE).format(new java.util.Date(t));
    }
}
