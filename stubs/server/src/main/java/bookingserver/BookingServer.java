// Local replacement for the booking server (the TorneLix.iRideServer SOAP 1.2 service) and the
// Google web services the app calls, used to run and test the app on this machine. It serves on
// loopback with only the JDK: SOAP on POST to any path, the web services (WebServices) on GET.
// All state is in memory (Store); nothing here talks to another machine.
package bookingserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves SOAP over HTTP: each POST names an operation, dispatch runs its handler against the
 * in-memory Store, and soap wraps the result or the Fail in a SOAP 1.2 envelope. Sign-in
 * operations create session tokens that every later operation presents. Handlers then read and
 * change users, locations, payment methods and rides. Every request, SOAP or GET, runs while
 * holding the lock on store, so requests change shared state one at a time.
 */
public final class BookingServer {

    /**
     * The default XML namespace of every response element that envelope builds.
     */
    static final String NS = "TorneLix.iRideServer";
    /**
     * ResultCode values: OK marks success; every negative code reaches the client through a Fail.
     * NOTHING and NO_PROFILE are distinct codes, -1 and -1100.
     */
    static final int OK = 999, BAD_INPUT = -603, BAD_EMAIL = -602, WEAK_PASSWORD = -604, BAD_LOGIN = -600,
            BAD_SESSION = -400, SERVER_ERROR = -500, NOTHING = -1, NO_PROFILE = -1100, NO_DEVICE = -700,
            NOT_AVAILABLE = -9, NO_RATE = -100, OTHER_TIME = -300, OLD_CLIENT = -801, CODE_SENT = -1200, BAD_CODE = -1210;

    /** A reply other than success: its code, its description and any payload the client reads with it. */
    static final class Fail extends RuntimeException {
        /**
         * Written as ResultCode in place of OK when soap catches this Fail.
         */
        final int code;
        /**
         * Raw XML placed after ResultDescription inside the result element, so it must be a
         * well-formed fragment; the two-argument constructor leaves it empty.
         */
        final String payload;

        Fail(int code, String message) {
            this(code, message, "");
        }

        Fail(int code, String message, String payload) {
            super(message);
            this.code = code;
            this.payload = payload;
        }
    }

    /**
     * The lock for all request handling. Code outside that reads or changes this state while the
     * server runs should synchronize on it too.
     */
    public final Store store = new Store();
    private final HttpServer http;
    private final ExecutorService executor;
    /**
     * Shares the same Store, so GET replies see the state the SOAP operations build.
     */
    private final WebServices web = new WebServices(store);

    private BookingServer(int port) throws IOException {
        // Bound to the loopback address only, so only this machine can connect. A backlog of 0
        // lets the JDK use its system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A cached pool makes threads as requests arrive, so exchanges can run at once; hence the
        // synchronized blocks on store. Daemon threads do not keep the JVM running by themselves.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "booking-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        // The root context matches every path, so the path of a request never selects anything;
        // only the method does.
        http.createContext("/", this::exchange);
    }

    /** Starts a server on loopback; port 0 takes any free port (see port()). */
    public static BookingServer start(int port) {
        try {
            BookingServer s = new BookingServer(port);
            // start returns only after the listener is running, so a caller can send requests
            // right away.
            s.http.start();
            return s;
        } catch (IOException ex) {
            // A port that is already taken fails here as an unchecked exception naming the port.
            throw new IllegalStateException("The booking server could not listen on port " + port, ex);
        }
    }

    public int port() {
        // The port actually bound, which differs from the argument when start was given 0.
        return http.getAddress().getPort();
    }

    public void stop() {
        // stop(0) does not wait for exchanges in progress, and shutdownNow interrupts the worker
        // threads.
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        // Port 8085 unless the first argument gives one; an argument that is not an integer throws
        // NumberFormatException before anything listens.
        BookingServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Booking server: http://localhost:" + s.port() + "/iRideServer.asmx"
                + " (Google web services under http://localhost:" + s.port() + "/maps/api/)");
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + port());
            String[] reply;
            // Any POST is SOAP whatever its path; every other method goes to the web services.
            if (ex.getRequestMethod().equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // SOAP replies always have HTTP status 200; a failure shows only in ResultCode
                // inside the envelope.
                reply = new String[] {"200", "application/soap+xml; charset=utf-8", soap(body, base)};
            } else {
                // GET handling takes the same lock as SOAP dispatch.
                synchronized (store) {
                    // The reply array holds the HTTP status as text, the content type and the
                    // body, in that order.
                    reply = web.get(ex.getRequestURI(), base);
                }
            }
            // The length sent is that of the UTF-8 bytes, not the characters, so text with
            // non-ASCII characters is framed correctly.
            byte[] bytes = reply[2].getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply[1]);
            // A length of 0 makes HttpExchange use chunked encoding for an empty body; the stream
            // is then ended by closing it.
            ex.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            // Closing in finally releases the exchange even when writing fails or web.get throws.
            ex.close();
        }
    }

    // ---- SOAP ---------------------------------------------------------------------------------

    /** Answers one SOAP request: the operation is the first element in soap12:Body. */
    String soap(String body, String base) {
        String op;
        Element in;
        try {
            // Any parse failure, or a Body without child elements (get(0) throws), falls through
            // to the catch below.
            Element envelope = Xml.parse(body);
            Element soapBody = Xml.find(envelope, "Body");
            in = Xml.children(soapBody).get(0);
            op = Xml.localName(in);
        } catch (Exception e) {
            // Names the failed reply from the raw text: for "<soap12:Body><GetRate xmlns=..." the
            // group is GetRate, so the fault arrives as GetRateResponse. Text with no match is
            // answered as Unknown.
            Matcher m = Pattern.compile("Body>\\s*<(?:\\w+:)?(\\w+)").matcher(body);
            op = m.find() ? m.group(1) : "Unknown";
            // A request that cannot be read gets -500 and the parser's message.
            return envelope(op, SERVER_ERROR, "The request could not be read: " + e.getMessage(), "");
        }
        Xml out = Xml.create();
        try {
            // The whole operation runs under the store lock, because handlers read and update
            // shared maps and counters such as nextUserId and nextResNo.
            synchronized (store) {
                dispatch(op, in, out, base);
            }
            // Success returns code 999, the description OK and whatever the handler wrote into
            // out.
            return envelope(op, OK, "OK", out.toString());
        } catch (Fail f) {
            return envelope(op, f.code, f.getMessage(), f.payload);
        } catch (RuntimeException e) {
            // Any other runtime exception becomes -500 with its toString as the description.
            return envelope(op, SERVER_ERROR, "Server internal error: " + e, "");
        }
    }

    /**
     * Builds op + "Response" in the NS namespace, holding op + "Result" with ResultCode,
     * ResultDescription and then the payload. For op GetRate the result element is GetRateResult.
     */
    static String envelope(String op, int code, String description, String payload) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap12:Body><" + op + "Response xmlns=\"" + NS + "\"><" + op + "Result>"
                + Xml.create().el("ResultCode", code).el("ResultDescription", description) + payload
                + "</" + op + "Result></" + op + "Response></soap12:Body></soap12:Envelope>";
    }

    /**
     * Maps each operation name to its handler. Pairs such as CheckProfile2 and ProfileChoice share
     * one handler, told apart by the boolean. A name not listed fails with -500.
     */
    private void dispatch(String op, Element in, Xml out, String base) {
        switch (op) {
            case "UserLoginWithEmailAddressCheckProfile2": emailLogin(in, out, false); break;
            case "UserLoginWithEmailAddressProfileChoice": emailLogin(in, out, true); break;
            case "UserLoginAsNewUserCheckProfile2": register(in, out, false); break;
            case "UserLoginAsNewUserProfileChoice": register(in, out, true); break;
            case "UserLoginWithDeviceIdCheckProfile2": deviceLogin(in, out); break;
            // session() runs first, so logging out with an unknown token gets -400 rather than
            // silently succeeding.
            case "UserLogout": store.sessions.remove(session(in).token()); break;
            case "GetRegistrationRequirements": registrationRequirements(out, base); break;
            // The session is checked only to reject a bad token; the settings written are the same
            // for every user.
            case "GetSessionProviderInfoForToken": session(in); providerSettings(out, base); break;
            case "ResetUserPassword": resetPassword(in); break;
            case "UpdateUserPassword2": updatePassword(in); break;
            case "GetUserInfo2": userInfo(session(in).user(), out); break;
            case "UpdateUserInfo2": updateUserInfo(in); break;
            case "GetAirlinesList": airlines(in, out); break;
            case "GetAirportsList": airports(in, out); break;
            case "GetMeetPointsList": meetPoints(in, out); break;
            case "GetUserRideFieldPickList2": pickList(in, out); break;
            case "GetLinkedProfileDetail": linkedProfile(in, out); break;
            case "GetUserLocationsAll": locations(session(in).user(), out); break;
            case "UpdateUserLocation3": updateLocation(in); break;
            case "DeleteUserLocation2": deleteLocation(in); break;
            case "GetUserRecentLocations": recentLocations(in, out); break;
            case "GetUserPaymentMethodsAll": paymentMethods(session(in).user(), out); break;
            case "InsertUserPaymentMethod": savePaymentMethod(in, true); break;
            case "UpdateUserPaymentMethod2": savePaymentMethod(in, false); break;
            case "DeleteUserPaymentMethod2": deletePaymentMethod(in); break;
            case "GetRate": getRate(in, out); break;
            case "GetRateMultipleVehicleTypes": getRates(in, out); break;
            case "BookRide": bookRide(in, out); break;
            case "ChangeRide": changeRide(in, out); break;
            case "CancelRide": cancelRide(in, out); break;
            case "GetRidesList": ridesList(in, out); break;
            case "GetRideDetails": rideDetails(in, out); break;
            case "GetActiveRideStatus": activeRideStatus(in, out); break;
            case "GetVehiclesNearLocation": vehiclesNear(in, out); break;
            case "RequestRideReceipt2": receipt(in); break;
            case "GetRideFinalActions": finalActions(in, out); break;
            case "SubmitRideFinalActions": submitFinalActions(in); break;
            case "RideReviewSubmitRatings": review(in); break;
            default: throw new Fail(SERVER_ERROR, "Unknown operation " + op + ".");
        }
    }

    // ---- sessions and sign-in -----------------------------------------------------------------

    record Session(String token, Store.User user) {}

    /**
     * Every operation that acts for a user starts here. A token that is not in store.sessions,
     * including an empty or missing one, ends the request with -400 before anything is changed.
     */
    private Session session(Element in) {
        String token = Xml.text(in, "sessionToken");
        Store.User u = store.sessions.get(token);
        if (u == null) {
            throw new Fail(BAD_SESSION, "Your session has ended. Please sign in again.");
        }
        return new Session(token, u);
    }

    /**
     * Each sign-in adds a new random token; tokens from earlier sign-ins are not removed and stay
     * valid. A non-empty deviceId is bound to this user, replacing any earlier owner, which is
     * what deviceLogin and verifyDevice later look up.
     */
    private void startSession(Store.User u, boolean guest, Element in, Xml out) {
        String token = UUID.randomUUID().toString();
        store.sessions.put(token, u);
        String device = Xml.text(in, "deviceId");
        if (!device.isEmpty()) {
            store.devices.put(device, u);
        }
        // profileType is always 1. bookerId is the user's numeric id, the same value linkedProfile
        // matches against profileId.
        out.el("sessionToken", token).el("loggedInAsGuest", guest).el("passwordChangeRequired", u.passwordChangeRequired)
                .el("profileType", 1).el("bookerId", u.id).open("linkedProfiles");
        // One LinkedProfile per user that store.linked returns for this user.
        for (Store.User l : store.linked(u)) {
            out.open("LinkedProfile");
            linkedIdentifier(out, l);
            out.close("LinkedProfile");
        }
        out.close("linkedProfiles");
    }

    private static void linkedIdentifier(Xml out, Store.User l) {
        // Both access levels are always reported as 1.
        out.el("profileId", l.id).el("firstName", l.firstName).el("lastName", l.lastName)
                .el("emailAddress", l.email).el("locationsAccessLevel", 1).el("billingAccessLevel", 1);
    }

    /**
     * Used for mandatory inputs: an empty value ends the request with -603 before later checks
     * run.
     */
    private static String require(Element in, String name) {
        String v = Xml.text(in, name);
        if (v.isEmpty()) {
            throw new Fail(BAD_INPUT, "Please fill in all required fields.");
        }
        return v;
    }

    private Store.User authenticate(Element in) {
        String email = require(in, "emailAddress"), password = require(in, "userPassword");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(BAD_EMAIL, "The e-mail address is not valid.");
        }
        Store.User u = store.userByEmail(email);
        if (u == null || !u.password.equals(password)) {
            throw new Fail(BAD_LOGIN, "Email Address and/or Passcode are invalid.");
        }
        return u;
    }

    /** -801 for a client older than the oldest version the provider serves (versions compared number by number). */
    private void checkClientVersion(Element in) {
        // Splits both versions at dots. An empty client version gives one empty part, which the
        // next line reads as 0.
        String[] have = Xml.text(in, "clientAppVersion").split("\\."), least = store.minimumClientVersion.split("\\.");
        // Compares part by part up to the length of the minimum; missing or non-numeric parts
        // count as 0. With minimum "2.10", client "2.9" gets -801 (9 < 10), "3" passes at the
        // first part, and "2.10.1" passes because every compared part is equal. An empty minimum
        // skips the check.
        for (int i = 0; !store.minimumClientVersion.isEmpty() && i < least.length; i++) {
            int a = i < have.length ? Xml.integer(have[i], 0) : 0, b = Xml.integer(least[i], 0);
            if (a != b) {
                if (a < b) {
                    // -801 is sent with an empty description.
                    throw new Fail(OLD_CLIENT, "");
                }
                return;
            }
        }
    }

    /** With device verification on, a device new to the user needs the code e-mailed on the first try (-1200; -1210 wrong). */
    private void verifyDevice(Element in, String email) {
        // The code key joins the lower-cased e-mail and the device id, so codes match whatever
        // case the address is typed in.
        String device = Xml.text(in, "deviceId"), code = Xml.text(in, "deviceActivationCode"), key = email.toLowerCase() + "|" + device;
        Store.User known = store.devices.get(device);
        // Nothing to verify when verification is off, or when this device is already bound to a
        // user with this e-mail (ignoring case). && binds tighter than ||, so both parts of the
        // second condition must hold.
        if (!store.verifyDevices || known != null && known.email.equalsIgnoreCase(email)) {
            return;
        }
        // An empty code, or the literal text "null", counts as no code and starts a new
        // verification.
        if (code.isEmpty() || code.equals("null")) {
            // A six-digit code from 100000 to 999999.
            String sent = String.valueOf(100000 + new java.util.Random().nextInt(900000));
            // Replaces any earlier code for the same e-mail and device, so only the latest code is
            // accepted.
            store.deviceCodes.put(key, sent);
            // The message is only appended to store.outbox; nothing is sent.
            store.outbox.add("To: " + email + "\nSubject: Your " + Store.PROVIDER_NAME + " verification code\n\nYour verification code is " + sent);
            throw new Fail(CODE_SENT, "A verification code has been e-mailed to " + email + ".");
        }
        // A wrong code gets -1210 and stays stored, so the user can try again with the code
        // already sent.
        if (!code.equals(store.deviceCodes.get(key))) {
            throw new Fail(BAD_CODE, "The verification code is not correct.");
        }
        // Each code works once. The device is bound here only when an account already exists; for
        // a new registration startSession binds it later.
        store.deviceCodes.remove(key);
        if (store.userByEmail(email) != null) {
            store.devices.put(device, store.userByEmail(email));
        }
    }

    /** E-mail sign-in; with a profile choice (0 create a profile with the provider, 1 guest) after -1100. */
    private void emailLogin(Element in, Xml out, boolean choice) {
        checkClientVersion(in);
        Store.User u = authenticate(in);
        verifyDevice(in, u.email);
        boolean guest = false;
        if (choice) {
            guest = Xml.integer(Xml.text(in, "profileChoice"), 0) == 1;
            // |= means a guest sign-in never removes a profile the user already has.
            u.hasProfile |= !guest;
        } else if (!u.hasProfile) {
            // The description names the provider, so the client can offer the choice and call the
            // ProfileChoice operation.
            throw new Fail(NO_PROFILE, "You have no profile with " + Store.PROVIDER_NAME + " yet.");
        }
        startSession(u, guest, in, out);
    }

    /**
     * Returns the message to show, or null when the password is strong enough. With PASSWORD_TYPE
     * 1 it needs more than 6 characters, a digit, a character changed by lower-casing, and one
     * outside letters, digits and space: "Secret1!" passes, "secret1!" fails for lack of an
     * uppercase letter. Any other type needs only 4 characters.
     */
    static String weakPassword(String password) {
        if (Store.PASSWORD_TYPE == 1 ? password.length() <= 6 || !password.matches(".*\\d.*")
                || password.equals(password.toLowerCase()) || password.matches("[A-Za-z0-9 ]*") : password.length() < 4) {
            return Store.PASSWORD_TYPE == 1
                    ? "The password needs more than 6 characters, a digit, an uppercase letter and a special character."
                    : "The passcode needs at least 4 characters.";
        }
        return null;
    }

    /** Registration: a new account with a profile; after -1100 the profile choice for an existing one. */
    private void register(Element in, Xml out, boolean choice) {
        String first = require(in, "firstName"), last = require(in, "lastName");
        String email = require(in, "emailAddress"), password = require(in, "userPassword");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(BAD_EMAIL, "The e-mail address is not valid.");
        }
        checkClientVersion(in);
        verifyDevice(in, email);
        Store.User u = store.userByEmail(email);
        // A guest is possible only in the ProfileChoice call, and only with profileChoice 1.
        boolean guest = choice && Xml.integer(Xml.text(in, "profileChoice"), 0) == 1;
        if (u != null) {
            if (!u.password.equals(password)) {
                throw new Fail(BAD_LOGIN, "Invalid login credentials.");
            }
            // An existing account with a profile gets -1 in the plain call. Without a profile it
            // gets -1100, so the client can ask for the choice.
            if (u.hasProfile && !choice) {
                throw new Fail(NOTHING, "This Email Address is already registered.");
            }
            if (!choice) {
                throw new Fail(NO_PROFILE, "You have no profile with " + Store.PROVIDER_NAME + " yet.");
            }
            // For an existing account the password strength is not checked again; its stored
            // password is kept.
            u.hasProfile |= !guest;
            startSession(u, guest, in, out);
            return;
        }
        String weak = weakPassword(password);
        if (weak != null) {
            throw new Fail(WEAK_PASSWORD, weak);
        }
        // The new user takes the current nextUserId and the counter moves on, so ids are never
        // reused.
        u = new Store.User(store.nextUserId++);
        u.email = email;
        u.password = password;
        u.firstName = first;
        u.lastName = last;
        u.phone = Xml.text(in, "otherPhoneNumber");
        u.devicePhone = Xml.text(in, "devicePhoneNumber");
        // With no other phone given, the device phone number is used as the user's phone.
        if (u.phone.isEmpty()) {
            u.phone = u.devicePhone;
        }
        u.hasProfile = !guest;
        // An initial card is read only when it has a card number. It gets the user's first payment
        // id and becomes the default.
        Element card = Xml.find(in, "initialUserPaymentMethod");
        if (card != null && !Xml.text(card, "CreditCardNumber").isEmpty()) {
            Store.PaymentMethod pm = paymentMethod(card);
            pm.id = u.nextPaymentId++;
            pm.isDefault = true;
            u.paymentMethods.add(pm);
        }
        // The user is stored only after every check has passed, so a failed registration creates
        // no account. Device codes and outbox entries it made remain.
        store.users.put(u.id, u);
        startSession(u, guest, in, out);
    }

    /** Auto-login with the device id and the PIN (the password), unless the user allowed login without PIN. */
    private void deviceLogin(Element in, Xml out) {
        checkClientVersion(in);
        Store.User u = store.devices.get(Xml.text(in, "deviceId"));
        if (u == null) {
            throw new Fail(NO_DEVICE, "Device not registered. Use 'With Email' instead.");
        }
        if (!u.canLoginWithoutPin && !u.password.equals(Xml.text(in, "userPassword"))) {
            throw new Fail(BAD_LOGIN, "Email Address and/or Passcode are invalid.");
        }
        if (!u.hasProfile) {
            throw new Fail(NO_PROFILE, "You have no profile with " + Store.PROVIDER_NAME + " yet.");
        }
        startSession(u, false, in, out);
    }

    /**
     * An unknown address gets -600 and names the address.
     */
    private void resetPassword(Element in) {
        String email = require(in, "emailAddress");
        Store.User u = store.userByEmail(email);
        if (u == null) {
            throw new Fail(BAD_LOGIN, "There is no account with the e-mail address " + email + ".");
        }
        // A temporary password of "Tmp", four digits from 1000 to 9999 and "#x", such as
        // Tmp4821#x. It meets both rules in weakPassword.
        u.password = "Tmp" + (1000 + new java.util.Random().nextInt(9000)) + "#x";
        // startSession reports this flag, and updatePassword then accepts a new password without
        // the old one. Existing session tokens remain valid.
        u.passwordChangeRequired = true;
        store.outbox.add("To: " + u.email + "\nSubject: Your " + Store.PROVIDER_NAME + " password\n\n"
                + "Your temporary password is " + u.password + "\nYou will be asked to choose a new one when you sign in.");
    }

    /**
     * The session is checked before the new password, so a bad token gets -400 even with the field
     * missing. The old password is needed only when no change is required; the new one must pass
     * weakPassword.
     */
    private void updatePassword(Element in) {
        Store.User u = session(in).user();
        String password = require(in, "newUserPassword");
        if (!u.passwordChangeRequired && !u.password.equals(Xml.text(in, "oldUserPassword"))) {
            throw new Fail(BAD_LOGIN, "The current password is not correct.");
        }
        String weak = weakPassword(password);
        if (weak != null) {
            throw new Fail(WEAK_PASSWORD, weak);
        }
        u.password = password;
        u.passwordChangeRequired = false;
    }

    // ---- provider and user settings -----------------------------------------------------------

    private static void registrationRequirements(Xml out, String base) {
        // Fixed sign-in settings; the terms URL uses base, so it points at this server's GET
        // handler.
        out.el("mustAcceptTermsAndConditions", true)
                .el("loginInformationalMessage", "Sign in or register to book rides with " + Store.PROVIDER_NAME + ".")
                .el("termsAndConditionsUrl", base + "/terms").el("passwordType", Store.PASSWORD_TYPE)
                .el("userVerificationOption", 0);
    }

    private static void providerSettings(Xml out, String base) {
        // Mostly fixed values and Store constants. DefaultVehicleTypeId is the first vehicle type,
        // the same one marked IsDefault below. The URLs are built from base.
        out.el("ProviderId", Store.PROVIDER_ID).el("ProviderName", Store.PROVIDER_NAME)
                .el("DefaultVehicleTypeId", Store.VEHICLE_TYPES[0].id)
                .el("MinimumMinutesAheadToBookRide", Store.MINUTES_AHEAD_TO_BOOK)
                .el("MinimumMinutesAheadToChangeRide", Store.MINUTES_AHEAD_TO_CHANGE)
                .el("WebsiteAddress", base + "/company").el("UserProfileIntegrationMethod", 0)
                .el("PhoneNumberReservations", Store.PROVIDER_PHONE).el("ContactUsOption", 1)
                .el("MaximumLocationsAllowedPerUser", Store.MAX_LOCATIONS)
                .el("MaximumPaymentMethodsAllowedPerUser", Store.MAX_PAYMENT_METHODS)
                .el("LocateMyDriverOption", 1).el("AddressGeocodeOption", 1).el("CreditCardNumberValidationOption", 1)
                .el("RateDisplayOption", 1).el("FlightInfoInputOption", 1)
                .el("BookingPickupTimeUnderThresholdMessage", "The pickup time has passed. Please choose a later time.")
                .el("DriverFieldName", "Driver").el("FindACarOption", 1).el("FindACarVehicleDisplayMethod", 0)
                .el("FindACarSetPreferredVehicle", true).el("ProviderRideFieldsName", "Billing details")
                .el("AuthorizedWaitFieldActiveOption", 1)
                .el("AuthorizedWaitFieldHelpText", "Minutes the driver may wait for you, charged by the minute.")
                .el("AuthorizedWaitFieldName", "Authorized wait").el("AuthorizedWaitFieldType", 0)
                .el("CanEditPRFValuesOption", 1).el("MeetPointFieldActiveOption", 1).el("PickupDateTimeInputOption", 1)
                .el("GoogleGeocodingApiKey", "local").el("GoogleDistanceMatrixApiKey", "local")
                .el("GooglePlacesApiKey", "local").el("VehicleTypeInputOption", 1)
                .el("NumberOfPassengersFieldActiveOption", 1).el("NumberOfPassengersFieldName", "Passengers")
                .el("NumberOfPassengersFieldHelpText", "How many people ride, you included.")
                .el("NumberOfPassengersFieldType", 0).el("GeneralNotesFieldActiveOption", 1)
                .el("GetRateMultipleVehicleTypesOption", 1).el("DistanceDisplayUnitOption", 0)
                .el("RecentLocationsOption", 1).el("FlightInfoWebServiceUrl", base + "/flightinfo")
                .el("FlightInfoWebServiceUsername", "").el("FlightInfoWebServicePassword", "")
                .el("ProviderSpecifiedAirports", true).el("ProviderSpecifiedAirlines", true)
                .coordinate("ProviderDefaultLocation", Store.PROVIDER_LOCATION[0], Store.PROVIDER_LOCATION[1]);
        out.open("VehicleTypes");
        // DisplayOrder is the 1-based array position and only the first type is the default. The
        // fare text uses Locale.ROOT, so amounts always print with a decimal point: a base of 5
        // prints as $5.00.
        for (int i = 0; i < Store.VEHICLE_TYPES.length; i++) {
            Store.VehicleType v = Store.VEHICLE_TYPES[i];
            out.open("VehicleType").el("VehicleTypeId", v.id).el("VehicleTypeDescription", v.name)
                    .el("VehicleTypeDetails", v.details).el("DisplayOrder", i + 1).el("IsDefault", i == 0)
                    .el("FareInfoHtml", String.format(java.util.Locale.ROOT, "%s: $%.2f base, $%.2f per mile, $%.2f per minute; hourly $%.2f,"
                            + " at least %d minutes.", v.name, v.base, v.perMile, v.perMinute, v.perHour, v.minHourlyMinutes))
                    .el("MaximumPassengers", v.maxPassengers).el("MaximumLuggage", v.maxLuggage)
                    .el("VehicleImageBytes", null).close("VehicleType");
        }
        out.close("VehicleTypes");
        paymentConfigs(out, "PaymentMethodConfigs");
        out.open("PaymentMethodTypes");
        // Lists only the type numbers, element 0 of each PAYMENT_TYPES row.
        for (Object[] p : Store.PAYMENT_TYPES) {
            out.open("Type").el("int", p[0]).close("Type");
        }
        out.close("PaymentMethodTypes");
        out.open("RideReviewSettings").el("ReviewOption", 1).el("ReviewTitle", "Review your ride")
                .el("ReviewMessage", "Tell us how " + Store.PROVIDER_NAME + " did on this ride.").open("Sections");
        // A REVIEW_SECTIONS row holds the section id, its title, then row ids and titles in pairs
        // from index 2. A row of six strings gives two rows; review() reads the same layout.
        for (String[] s : Store.REVIEW_SECTIONS) {
            out.open("Section").el("Id", s[0]).el("Title", s[1]).open("Rows");
            for (int i = 2; i < s.length; i += 2) {
                out.open("Row").el("Id", s[i]).el("Title", s[i + 1]).close("Row");
            }
            out.close("Rows").close("Section");
        }
        out.close("Sections").close("RideReviewSettings");
        out.open("ShuttleShareSettings").el("ShuttleShareFeatureOption", 1)
                .el("VehicleTypeListSectionTitle", "Shared airport shuttle").open("ShuttleSharePorts");
        // The first SHUTTLE_PORTS entries of AIRPORTS are offered as shuttle ports.
        for (int i = 0; i < Store.SHUTTLE_PORTS; i++) {
            airport(out, "ShuttleSharePort", Store.AIRPORTS[i]);
        }
        out.close("ShuttleSharePorts").close("ShuttleShareSettings");
    }

    /**
     * A PAYMENT_TYPES row is the type number, description, is-credit-card flag, user-can-select
     * flag and default order. validate and checkRide cast elements 2 and 3 to Boolean, so those
     * must hold Booleans.
     */
    private static void paymentConfigs(Xml out, String container) {
        out.open(container);
        for (Object[] p : Store.PAYMENT_TYPES) {
            out.open("PaymentMethodConfig").el("PaymentMethodType", p[0]).el("Description", p[1])
                    .el("IsCreditCard", p[2]).el("ThisUserCanSelect", p[3]).el("DefaultOrder", p[4])
                    .close("PaymentMethodConfig");
        }
        out.close(container);
    }

    /**
     * An AIRPORTS row holds code, name, city, state, country, ISO country code, latitude and
     * longitude as text. A coordinate that does not parse throws, which soap turns into -500.
     */
    private static void airport(Xml out, String tag, String[] a) {
        out.open(tag).el("AirportCodeIATA", a[0]).el("AirportName", a[1]).el("City", a[2]).el("StateCode", a[3])
                .el("CountryName", a[4]).el("CountryCodeISO", a[5])
                .coordinate("Coordinate", Double.parseDouble(a[6]), Double.parseDouble(a[7])).close(tag);
    }

    /**
     * Elements 0 to 10 of each RIDE_FIELDS row are written here. linkedProfile also reads element
     * 11, so every row needs at least 12 elements.
     */
    private static void userInfo(Store.User u, Xml out) {
        out.el("emailAddress", u.email).el("firstName", u.firstName).el("lastName", u.lastName)
                .el("userPhoneNumber", u.phone).el("canLoginWithoutPin", u.canLoginWithoutPin)
                .el("showRecentLocations", u.showRecentLocations).el("devicePhoneNumber", u.devicePhone)
                .open("providerRideFields");
        for (String[] f : Store.RIDE_FIELDS) {
            out.open("ProviderRideField").el("TagName", f[0]).el("Caption", f[1]).el("FieldType", f[2])
                    .el("DisplayOrder", f[3]).el("DefaultValue", f[4]).el("IsRequired", f[5]).el("PickListOption", f[6])
                    .el("FormatRegularExpression", f[7]).el("FormatErrorMessage", f[8]).el("PickListDisplayType", f[9])
                    .el("PickListRestrictionType", f[10]).close("ProviderRideField");
        }
        out.close("providerRideFields");
    }

    /** Changes only what is given (the call after sign-in sends empty core info). */
    private void updateUserInfo(Element in) {
        Store.User u = session(in).user();
        String email = Xml.text(in, "emailAddress");
        if (!email.isEmpty() && !email.equalsIgnoreCase(u.email)) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Fail(BAD_EMAIL, "The e-mail address is not valid.");
            }
            if (store.userByEmail(email) != null) {
                throw new Fail(NOTHING, "This Email Address is already registered.");
            }
            u.email = email;
        }
        String v;
        if (!(v = Xml.text(in, "firstName")).isEmpty()) {
            u.firstName = v;
        }
        if (!(v = Xml.text(in, "lastName")).isEmpty()) {
            u.lastName = v;
        }
        if (!(v = Xml.text(in, "userPhoneNumber")).isEmpty()) {
            u.phone = v;
        }
        if (!(v = Xml.text(in, "devicePhoneNumber")).isEmpty()) {
            u.devicePhone = v;
        }
        if (!(v = Xml.text(in, "canLoginWithoutPin")).isEmpty()) {
            u.canLoginWithoutPin = Xml.bool(v);
        }
        if (!(v = Xml.text(in, "showRecentLocations")).isEmpty()) {
            u.showRecentLocations = Xml.bool(v);
        }
    }

    // ---- lists --------------------------------------------------------------------------------

    private void airlines(Element in, Xml out) {
        // The list is the same for every user; the session is checked only to reject bad tokens.
        session(in);
        pairs(out, "AirlinesList", "Airline", "AirlineCodeIATA", "AirlineName", Store.AIRLINES);
    }

    /** A list of code/text pairs, each an item element holding its two values. */
    private static void pairs(Xml out, String list, String item, String key, String value, String[][] rows) {
        out.open(list);
        for (String[] r : rows) {
            out.open(item).el(key, r[0]).el(value, r[1]).close(item);
        }
        out.close(list);
    }

    private void airports(Element in, Xml out) {
        session(in);
        out.open("AirportsList");
        for (String[] a : Store.AIRPORTS) {
            airport(out, "Airport", a);
        }
        out.close("AirportsList");
    }

    private void meetPoints(Element in, Xml out) {
        session(in);
        pairs(out, "MeetPointsList", "MeetPoint", "Code", "Description", Store.MEET_POINTS);
    }

    private void pickList(Element in, Xml out) {
        session(in);
        // A tag name without a pick list gives an empty list rather than a failure.
        pairs(out, "prfPickListItems", "PickListItem", "ItemKey", "ItemValue",
                Store.PICK_LISTS.getOrDefault(Xml.text(in, "providerRideFieldTagName"), new String[0][]));
    }

    /**
     * The requested id is compared as text with the ids of the linked profiles; an id that matches
     * none gets -1. The reply carries the profile's identity, payment configurations, ride fields,
     * saved locations and payment methods.
     */
    private void linkedProfile(Element in, Xml out) {
        Store.User u = session(in).user();
        String id = Xml.text(Xml.find(in, "linkedProfileIdentifier"), "profileId");
        Store.User l = null;
        for (Store.User o : store.linked(u)) {
            if (String.valueOf(o.id).equals(id)) {
                l = o;
            }
        }
        if (l == null) {
            throw new Fail(NOTHING, "This profile is not linked to your account.");
        }
        out.open("linkedProfileIdentifier");
        linkedIdentifier(out, l);
        out.close("linkedProfileIdentifier");
        paymentConfigs(out, "linkedProfilePaymentMethodConfigs");
        out.open("linkedProfileRideFields");
        for (String[] f : Store.RIDE_FIELDS) {
            out.open("RideField").el("TagName", f[0]).el("Caption", f[1]).el("FieldType", f[2]).el("DisplayOrder", f[3])
                    .el("DefaultValue", f[4]).el("ForPaymentMethodTypes", f[11]).el("IsRequired", f[5]).close("RideField");
        }
        out.close("linkedProfileRideFields").open("linkedProfileLocations");
        for (Map<String, String> loc : l.locations.values()) {
            location(out, "Location", loc);
        }
        out.close("linkedProfileLocations");
        // Each payment method is its own linkedProfilePaymentMethods element, repeated, with no
        // wrapper element around them.
        for (Store.PaymentMethod pm : l.paymentMethods) {
            paymentMethod(out, "linkedProfilePaymentMethods", pm);
        }
    }

    // ---- locations ----------------------------------------------------------------------------

    static void location(Xml out, String tag, Map<String, String> loc) {
        // Writes only the fields the map holds, in LOCATION_FIELDS order, then a Coordinate when
        // Store.coordinate finds one.
        out.open(tag);
        for (String name : Store.LOCATION_FIELDS) {
            if (loc.containsKey(name)) {
                out.el(name, loc.get(name));
            }
        }
        double[] c = Store.coordinate(loc);
        if (c != null) {
            out.coordinate("Coordinate", c[0], c[1]);
        }
        out.close(tag);
    }

    private static void locations(Store.User u, Xml out) {
        out.open("Locations");
        for (Map<String, String> loc : u.locations.values()) {
            location(out, "Location", loc);
        }
        out.close("Locations");
    }

    /** Adds a location (no old label) or replaces the one under the old label; Home and Work always stay. */
    private void updateLocation(Element in) {
        Store.User u = session(in).user();
        String old = Xml.text(in, "oldLocationLabel");
        Map<String, String> loc = Store.location(Xml.find(in, "updatedLocation"));
        String label = loc.getOrDefault("LocationLabel", "");
        if (label.isEmpty()) {
            throw new Fail(BAD_INPUT, "Please give the location a name.");
        }
        if (!old.isEmpty() && !u.locations.containsKey(old)) {
            throw new Fail(NOT_AVAILABLE, "There is no saved location named " + old + ".");
        }
        // A label already in use under another name is refused. The exception is an add onto a
        // label whose entry Store.isEmpty reports empty; that entry is filled in place.
        if (!label.equals(old) && u.locations.containsKey(label)
                && !(old.isEmpty() && Store.isEmpty(u.locations.get(label)))) {
            throw new Fail(BAD_INPUT, "A location named " + label + " already exists.");
        }
        // The limit applies only when a new label is added; replacing or filling an entry never
        // hits it.
        if (old.isEmpty() && !u.locations.containsKey(label) && u.locations.size() >= Store.MAX_LOCATIONS) {
            throw new Fail(BAD_INPUT, "You can save at most " + Store.MAX_LOCATIONS + " locations.");
        }
        // Rebuilds the map in its current order. The old entry's place takes the new label, so a
        // rename keeps its position: Home, Work, Gym with Gym renamed to Pool gives Home, Work,
        // Pool. When adding onto an existing label, its entry is replaced where it stands.
        Map<String, Map<String, String>> copy = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> e : u.locations.entrySet()) {
            if (e.getKey().equals(old)) {
                copy.put(label, loc);
            } else if (!e.getKey().equals(label)) {
                copy.put(e.getKey(), e.getValue());
            } else if (old.isEmpty()) {
                copy.put(label, loc);
            }
        }
        // A label not placed by the loop, a plain add, goes at the end: adding Cafe to Home, Work,
        // Pool gives Home, Work, Pool, Cafe.
        copy.putIfAbsent(label, loc);
        u.locations.clear();
        // Home and Work are put back first and exist after every update. Renaming Home to Parents
        // leaves Parents in the map and puts a fresh Store.label("Home") under Home.
        u.locations.put("Home", copy.getOrDefault("Home", Store.label("Home")));
        u.locations.put("Work", copy.getOrDefault("Work", Store.label("Work")));
        // putAll does not re-add Home and Work as new keys, since they are already present; it
        // only sets their values again.
        u.locations.putAll(copy);
    }

    /**
     * An unknown label gets -1. Home and Work are reset with Store.label instead of removed, so
     * those two keys stay in the map.
     */
    private void deleteLocation(Element in) {
        Store.User u = session(in).user();
        String label = Xml.text(in, "locationLabel");
        if (!u.locations.containsKey(label)) {
            throw new Fail(NOTHING, "There is no saved location named " + label + ".");
        }
        if (label.equals("Home") || label.equals("Work")) {
            u.locations.put(label, Store.label(label));
        } else {
            u.locations.remove(label);
        }
    }

    private void recentLocations(Element in, Xml out) {
        Store.User u = session(in).user();
        out.open("Locations");
        // When the user turned recent locations off the list is empty, but bookRide and changeRide
        // still record rides with Store.addRecent.
        if (u.showRecentLocations) {
            for (Map<String, String> loc : u.recentLocations) {
                location(out, "Location", loc);
            }
        }
        out.close("Locations");
    }

    // ---- payment methods ----------------------------------------------------------------------

    static Store.PaymentMethod paymentMethod(Element e) {
        Store.PaymentMethod pm = new Store.PaymentMethod();
        pm.id = Xml.integer(Xml.text(e, "PaymentMethodId"), 0);
        pm.isDefault = Xml.bool(Xml.text(e, "IsDefault"));
        pm.type = Xml.integer(Xml.text(e, "PaymentMethodType"), 0);
        // Spaces and hyphens are dropped: "4111 1111-1111 1111" becomes "4111111111111111".
        pm.number = Xml.text(e, "CreditCardNumber").replaceAll("[\\s-]", "");
        pm.holder = Xml.text(e, "CreditCardHolderName");
        pm.expMonth = Xml.integer(Xml.text(e, "CreditCardExpMonth"), 0);
        pm.expYear = Xml.integer(Xml.text(e, "CreditCardExpYear"), 0);
        // A two-digit year is taken as 20xx (27 becomes 2027). A missing year stays 0, so validate
        // treats the card as expired.
        if (pm.expYear > 0 && pm.expYear < 100) {
            pm.expYear += 2000;
        }
        pm.cardType = Xml.text(e, "CreditCardType");
        pm.postalCode = Xml.text(e, "CreditCardPostalCode");
        return pm;
    }

    static void paymentMethod(Xml out, String tag, Store.PaymentMethod pm) {
        // Writes the fields in the same order and under the same names that the reader above
        // parses.
        out.open(tag).el("PaymentMethodId", pm.id).el("IsDefault", pm.isDefault).el("PaymentMethodType", pm.type)
                .el("CreditCardNumber", pm.number).el("CreditCardHolderName", pm.holder)
                .el("CreditCardExpMonth", pm.expMonth).el("CreditCardExpYear", pm.expYear)
                .el("CreditCardType", pm.cardType).el("CreditCardPostalCode", pm.postalCode).close(tag);
    }

    /**
     * Luhn check: from the right, every second digit is doubled, minus 9 when the result exceeds
     * 9. "79927398713" sums to 70, which ends in 0, so it is valid. Non-digit characters give
     * meaningless values, so validate runs this only after its 12–19-digit pattern.
     */
    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    /** Refuses a method the provider does not offer, and a card with a bad number, no holder or past expiry. */
    private void validate(Store.PaymentMethod pm) {
        // An unknown type, or one the user cannot select, is refused with -603 before any card
        // check.
        Object[] type = Store.paymentType(pm.type);
        if (type == null || !(Boolean) type[3]) {
            throw new Fail(BAD_INPUT, "This payment method is not offered.");
        }
        // Types not marked as credit cards need no number, holder or expiry.
        if (!(Boolean) type[2]) {
            return;
        }
        if (!pm.number.matches("\\d{12,19}") || !luhn(pm.number)) {
            throw new Fail(BAD_INPUT, "The card number is not valid.");
        }
        if (pm.holder.isEmpty()) {
            throw new Fail(BAD_INPUT, "Please enter the card holder's name.");
        }
        Calendar c = Calendar.getInstance();
        // Uses the store's clock, not the system time, together with the default time zone of the
        // JVM.
        c.setTimeInMillis(store.now());
        // Months are counted from year zero so that comparing one number covers both year and
        // month. In month 3 of year Y, now is 12Y+3: a card of month 2 of Y (12Y+2) is refused,
        // one of month 3 is accepted.
        int now = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH) + 1;
        if (pm.expMonth < 1 || pm.expMonth > 12 || pm.expYear * 12 + pm.expMonth < now) {
            throw new Fail(BAD_INPUT, "The card has expired.");
        }
    }

    private static void paymentMethods(Store.User u, Xml out) {
        out.open("UserPaymentMethods");
        for (Store.PaymentMethod pm : u.paymentMethods) {
            paymentMethod(out, "UserPaymentMethod", pm);
        }
        out.close("UserPaymentMethods");
    }

    /**
     * Parses, validates, then inserts or replaces. An insert always gets a new id, whatever id was
     * sent; the list limit is checked after validation, so a bad card at the limit gets the card
     * error. An update must name an existing id (-9) and keeps its list position.
     */
    private void savePaymentMethod(Element in, boolean insert) {
        Store.User u = session(in).user();
        Store.PaymentMethod pm = paymentMethod(Xml.find(in, insert ? "newUserPaymentMethod" : "updatedUserPaymentMethod"));
        validate(pm);
        int index = -1;
        for (int i = 0; i < u.paymentMethods.size(); i++) {
            if (u.paymentMethods.get(i).id == pm.id) {
                index = i;
            }
        }
        if (insert) {
            if (u.paymentMethods.size() >= Store.MAX_PAYMENT_METHODS) {
                throw new Fail(BAD_INPUT, "You can save at most " + Store.MAX_PAYMENT_METHODS + " payment methods.");
            }
            pm.id = u.nextPaymentId++;
            u.paymentMethods.add(pm);
        } else if (index < 0) {
            throw new Fail(NOT_AVAILABLE, "This payment method no longer exists.");
        } else {
            u.paymentMethods.set(index, pm);
        }
        // A method saved as default clears the flag on all others; a non-default save leaves the
        // others as they were.
        for (Store.PaymentMethod o : u.paymentMethods) {
            o.isDefault = pm.isDefault ? o == pm : o.isDefault;
        }
        ensureDefault(u);
    }

    /**
     * When no method is the default, the first one in the list becomes it; an empty list stays
     * empty.
     */
    private static void ensureDefault(Store.User u) {
        for (Store.PaymentMethod o : u.paymentMethods) {
            if (o.isDefault) {
                return;
            }
        }
        if (!u.paymentMethods.isEmpty()) {
            u.paymentMethods.get(0).isDefault = true;
        }
    }

    private void deletePaymentMethod(Element in) {
        Store.User u = session(in).user();
        // A missing or unreadable id defaults to -1. removeIf returns false when nothing matched,
        // which gives -9; deleting the default moves the default to the first remaining method.
        int id = Xml.integer(Xml.text(in, "paymentMethodId"), -1);
        if (!u.paymentMethods.removeIf(pm -> pm.id == id)) {
            throw new Fail(NOT_AVAILABLE, "This payment method no longer exists.");
        }
        ensureDefault(u);
    }

    // ---- rates and rides ----------------------------------------------------------------------

    /** Reads a ride-details block: its scalar children, the locations and the provider ride fields. */
    static void readTrip(Element d, Store.Trip t) {
        // Both the rate and booking operations need this block; without it they get -603.
        if (d == null) {
            throw new Fail(BAD_INPUT, "The ride details are missing.");
        }
        for (Element c : Xml.children(d)) {
            // Only leaf children are kept as scalar fields, under lower-cased names; this is why
            // handlers store overrides with lower-case keys such as "vehicletyperequested".
            if (Xml.children(c).isEmpty()) {
                t.f.put(Xml.localName(c).toLowerCase(), Xml.value(c));
            }
        }
        t.pickup = Store.location(Xml.find(d, "pickup"));
        t.dropoff = Store.location(Xml.find(d, "dropoff"));
        for (Element s : Xml.children(Xml.find(d, "stops"))) {
            Map<String, String> loc = Store.location(s);
            // Empty stops are dropped, so blank stop entries sent by the client do not become part
            // of the trip.
            if (!Store.isEmpty(loc)) {
                t.stops.add(loc);
            }
        }
        for (Element p : Xml.children(Xml.find(d, "providerRideFields"))) {
            // Each provider ride field is stored as [TagName, FieldValue, FieldKey]; rideDetails
            // sends back only the first two.
            t.fields.add(new String[] {Xml.text(p, "TagName"), Xml.text(p, "FieldValue"), Xml.text(p, "FieldKey")});
        }
    }

    static void rateFields(Xml out, Store.Rate r, boolean changeRide) {
        out.el("currencyCode", "$");
        // A change-ride reply carries these two extra elements, under exactly these names, ahead
        // of the usual ones.
        if (changeRide) {
            out.el("currentcyCode", "$").el("etimatedTotalCharge", r.total);
        }
        // Parking, tolls and gratuity are always 0 in a rate; pricingMethod is 1 for an hourly
        // rate and 0 otherwise.
        out.el("estimatedTotalCharge", r.total).el("estimatedRatePerHour", r.perHour)
                .el("hourlyRideMinimumMinutes", r.minMinutes).el("rateDisclaimers", r.disclaimer)
                .el("charges_FlatRate", r.flat).el("charges_Parking", 0.0).el("charges_Tolls", 0.0)
                .el("charges_AirportFee", r.airportFee).el("charges_Taxes", r.taxes).el("charges_GratuityPercent", 0.0)
                .el("charges_Gratuity", 0.0).el("pricingMethod", r.hourly ? 1 : 0);
    }

    private void getRate(Element in, Xml out) {
        session(in);
        Store.Trip t = new Store.Trip();
        readTrip(Xml.find(in, "getRateRideDetails"), t);
        Store.Rate r = Store.rate(t);
        // An unavailable rate fails with -100, and its message is repeated as
        // rateNotAvailableMessage in the payload. Unlike bookRide, an unknown vehicle type is not
        // replaced here.
        if (r.unavailable != null) {
            throw new Fail(NO_RATE, r.unavailable, Xml.create().el("rateNotAvailableMessage", r.unavailable).toString());
        }
        rateFields(out, r, false);
    }

    /** Rates for each vehicle type listed after the ride details (every type when none is listed). */
    private void getRates(Element in, Xml out) {
        session(in);
        Element details = Xml.find(in, "getRateRideDetails");
        Set<String> ids = new HashSet<>();
        // Every leaf value in any element after the ride-details block is taken as a vehicle type
        // id, so <vehicleTypeIds><string>SD</string><string>SU</string></vehicleTypeIds> gives
        // {SD, SU}. A missing details block starts the scan at null and finds no ids.
        for (org.w3c.dom.Node n = details == null ? null : details.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                collectLeaves((Element) n, ids);
            }
        }
        out.open("getRateVehicleTypeResultItems");
        for (Store.VehicleType v : Store.VEHICLE_TYPES) {
            // No ids means every type. Ids that match no type yield an empty list, because ids is
            // then non-empty.
            if (!ids.isEmpty() && !ids.contains(v.id)) {
                continue;
            }
            // The trip is read again for each type, so the vehicle type set below never carries
            // over to the next type. A missing ride-details block fails here with -603.
            Store.Trip t = new Store.Trip();
            readTrip(details, t);
            t.f.put("vehicletyperequested", v.id);
            Store.Rate r = Store.rate(t);
            out.open("RateVehicleTypeResultItem").el("isShuttleShareRide", Xml.bool(t.get("isShuttleShareRide")))
                    .el("vehicleTypeRequested", v.id);
            // Per type, an unavailable rate is reported inside its item instead of failing the
            // whole call.
            if (r.unavailable != null) {
                out.el("rateNotAvailableMessage", r.unavailable);
            } else {
                rateFields(out, r, false);
            }
            out.close("RateVehicleTypeResultItem");
        }
        out.close("getRateVehicleTypeResultItems");
    }

    /**
     * Values of leaf elements are collected at any depth; elements with children add only their
     * leaves.
     */
    private static void collectLeaves(Element e, Set<String> ids) {
        if (Xml.children(e).isEmpty()) {
            ids.add(Xml.value(e));
        }
        for (Element c : Xml.children(e)) {
            collectLeaves(c, ids);
        }
    }

    /** Checks the pickup time; a past time gets -300 with the first time that can be booked. */
    private long pickupTime(Store.Trip t, int minutesAhead, Store.Rate r, boolean changeRide) {
        Date d = Store.parseDate(t.get("pickupDateTimeLocal"));
        if (d == null) {
            throw new Fail(BAD_INPUT, "The pickup date and time are not valid.");
        }
        // The earliest accepted time is minutesAhead from now, less one minute of grace: with 30
        // minutes, a pickup 29½ minutes ahead is still accepted. Multiplying by 60000L keeps the
        // arithmetic in long.
        long earliest = store.now() + minutesAhead * 60000L - 60000;
        if (d.getTime() < earliest) {
            // Suggests the next 5-minute boundary (of epoch time) strictly after now +
            // minutesAhead. If that is 10:02:30 the suggestion is 10:05; if it is exactly 10:05:00
            // the suggestion is 10:10.
            long suggested = ((earliest + 60000) / 300000 + 1) * 300000;
            Xml payload = Xml.create();
            // The -300 payload repeats the rate when one exists, in the change-ride form for
            // ChangeRide, so the client can show it with the suggested time.
            if (r.unavailable == null) {
                rateFields(payload, r, changeRide);
            }
            payload.el("suggestedPickupDateTimeLocal", Store.formatDate(suggested));
            throw new Fail(OTHER_TIME, "The pickup time has passed. The first time available is "
                    + Store.formatDate(suggested).replace('T', ' ') + ".", payload.toString());
        }
        return d.getTime();
    }

    /**
     * Checks run in order: a pickup location, an available rate (-100), a selectable payment type,
     * then for card types a number of at least 4 characters. The literal text "blank" counts as no
     * card.
     */
    private void checkRide(Store.Trip t, Store.Rate r) {
        if (Store.isEmpty(t.pickup)) {
            throw new Fail(BAD_INPUT, "Please choose a pickup location.");
        }
        if (r.unavailable != null) {
            throw new Fail(NO_RATE, r.unavailable);
        }
        Object[] type = Store.paymentType(t.num("paymentMethod"));
        if (type == null || !(Boolean) type[3]) {
            throw new Fail(BAD_INPUT, "Please choose how to pay for the ride.");
        }
        String card = t.get("creditCardNo");
        if ((Boolean) type[2] && (card.length() < 4 || card.equals("blank"))) {
            throw new Fail(BAD_INPUT, "Please enter the credit card for this ride.");
        }
    }

    /** A ride keeps only the last four digits of its card, and no security code. */
    private static void maskCard(Store.Trip t) {
        String card = t.get("creditCardNo");
        // Only numbers longer than 4 characters are masked: "4111111111111111" becomes
        // "XXXXXXXXXXXX1111". The security code is dropped in every case.
        if (card.length() > 4) {
            t.f.put("creditcardno", "X".repeat(card.length() - 4) + card.substring(card.length() - 4));
        }
        t.f.remove("creditcardsecuritycode");
    }

    private void bookRide(Element in, Xml out) {
        Store.User u = session(in).user();
        // The ride takes the current nextResNo, but the counter only advances after every check
        // has passed, so a failed booking does not use up a number.
        Store.Ride ride = new Store.Ride(String.valueOf(store.nextResNo), u);
        readTrip(Xml.find(in, "bookRideDetails"), ride);
        // A missing or unknown vehicle type becomes the first type, which is also the provider's
        // default.
        if (Store.vehicleType(ride.get("vehicleTypeRequested")) == null) {
            ride.f.put("vehicletyperequested", Store.VEHICLE_TYPES[0].id);
        }
        ride.rate = Store.rate(ride);
        // The rate is computed first because checkRide needs it, and pickupTime puts it into a
        // -300 payload.
        checkRide(ride, ride.rate);
        ride.pickupTime = pickupTime(ride, Store.MINUTES_AHEAD_TO_BOOK, ride.rate, false);
        maskCard(ride);
        store.nextResNo++;
        // Drivers are assigned round-robin by reservation number: with four drivers, reservation
        // 1005 gets index 1. resNo must parse as an int.
        ride.driver = Store.DRIVERS[Integer.parseInt(ride.resNo) % Store.DRIVERS.length];
        assignVehicle(ride);
        store.rides.put(ride.resNo, ride);
        Store.addRecent(u, ride);
        out.el("providerResNo", ride.resNo);
        rateFields(out, ride.rate, false);
        // Tells the client to go straight to tracking when Store.status already reports the new
        // ride as en route.
        out.el("pickupInstructions", pickupInstructions(ride))
                .el("switchToLocateMyDriver", Store.status(ride, store.now()) == Store.EN_ROUTE);
    }

    /** The car chosen on the find-a-car map, else one of the three cars of the requested type. */
    private static void assignVehicle(Store.Ride r) {
        // Without a preferred car, the car is the type id, "0" and resNo mod 3 plus 1: type SD
        // with reservation 1001 gives SD03. These are the same numbers vehiclesNear shows for that
        // type.
        String preferred = r.get("preferredVehicleNo");
        r.vehicleNo = !preferred.isEmpty() ? preferred
                : r.get("vehicleTypeRequested") + "0" + (Integer.parseInt(r.resNo) % 3 + 1);
    }

    private static String pickupInstructions(Store.Ride r) {
        // A pickup whose MeetPointCode matches a configured meet point gets that point's
        // description; otherwise, including when there is no code, the pickup address is used.
        String meet = r.pickup.get("MeetPointCode");
        for (String[] m : Store.MEET_POINTS) {
            if (m[0].equals(meet)) {
                return "Your driver will meet you at: " + m[1] + ".";
            }
        }
        return "Your driver will pick you up at " + Store.describe(r.pickup) + ".";
    }

    private Store.Ride ride(Element in, Store.User u) {
        // The final-action operations send TargetResNo instead of providerResNo, so both are
        // accepted.
        String resNo = Xml.text(in, "providerResNo");
        if (resNo.isEmpty()) {
            resNo = Xml.text(in, "TargetResNo");
        }
        Store.Ride r = store.rides.get(resNo);
        // Another user's ride is reported exactly like a missing one (-9). Users are compared by
        // identity, as store.users holds one object per user.
        if (r == null || r.user != u) {
            throw new Fail(NOT_AVAILABLE, "Reservation " + resNo + " was not found.");
        }
        return r;
    }

    /**
     * Only a ride still in the confirmed state can be changed. The new details go through the same
     * checks as a booking, but with MINUTES_AHEAD_TO_CHANGE. A missing vehicle type keeps the
     * ride's current type, not the default.
     */
    private void changeRide(Element in, Xml out) {
        Store.User u = session(in).user();
        Store.Ride ride = ride(in, u);
        if (Store.status(ride, store.now()) != Store.CONFIRMED) {
            throw new Fail(NOT_AVAILABLE, "Reservation " + ride.resNo + " can no longer be changed.");
        }
        Store.Ride changed = new Store.Ride(ride.resNo, u);
        readTrip(Xml.find(in, "changeRideDetails"), changed);
        if (Store.vehicleType(changed.get("vehicleTypeRequested")) == null) {
            changed.f.put("vehicletyperequested", ride.get("vehicleTypeRequested"));
        }
        Store.Rate r = Store.rate(changed);
        checkRide(changed, r);
        long time = pickupTime(changed, Store.MINUTES_AHEAD_TO_CHANGE, r, true);
        maskCard(changed);
        // The stored ride is overwritten only after every check has passed, so a failed change
        // leaves it as it was. Driver, user, gratuity and reservation number are kept.
        ride.f.clear();
        ride.f.putAll(changed.f);
        ride.pickup = changed.pickup;
        ride.dropoff = changed.dropoff;
        ride.stops.clear();
        ride.stops.addAll(changed.stops);
        ride.fields.clear();
        ride.fields.addAll(changed.fields);
        ride.rate = r;
        ride.pickupTime = time;
        // A new car is chosen only when the current one does not belong to the new type: car SD02
        // with new type SU is replaced, with type SD it stays.
        if (!ride.vehicleNo.startsWith(ride.get("vehicleTypeRequested") + "0")) {
            assignVehicle(ride);
        }
        Store.addRecent(u, ride);
        rateFields(out, r, true);
        out.el("pickupInstructions", pickupInstructions(ride));
        summary(out, ride);
    }

    /** Cancels a ride that has not started; less than 30 minutes before pickup a late fee is billed. */
    private void cancelRide(Element in, Xml out) {
        Store.Ride ride = ride(in, session(in).user());
        int status = Store.status(ride, store.now());
        if (status != Store.CONFIRMED && status != Store.EN_ROUTE) {
            throw new Fail(NOT_AVAILABLE, "Reservation " + ride.resNo + " can no longer be cancelled.");
        }
        ride.cancelled = true;
        ride.cancellationNo = "C" + ride.resNo;
        ride.lateFee = status == Store.EN_ROUTE ? Store.LATE_CANCEL_FEE : 0;
        out.el("cancellationPolicy", String.format(java.util.Locale.ROOT, "Free cancellation up to %d minutes before pickup; later a $%.2f fee applies.%s",
                Store.EN_ROUTE_MINUTES, Store.LATE_CANCEL_FEE, ride.lateFee > 0 ? " The fee was charged." : ""))
                .el("cancellationNo", ride.cancellationNo);
        summary(out, ride);
    }

    /**
     * A cancelled ride costs only its late fee, 0 when cancelled in time; otherwise the fare total
     * plus any tip, passed through Store.cents.
     */
    private double total(Store.Ride r) {
        return r.cancelled ? r.lateFee : Store.cents(r.rate.total + r.gratuity);
    }

    /**
     * The name stored on the ride wins unless it is empty or the literal "blank"; then the
     * passenger's profile supplies it.
     */
    private String passenger(Store.Ride r, String name) {
        String v = r.get("passenger" + name);
        if (!v.isEmpty() && !v.equals("blank")) {
            return v;
        }
        Store.User p = passengerUser(r);
        return name.equals("FirstName") ? p.firstName : p.lastName;
    }

    /**
     * Mode 1 names another user by profile id. An unknown or unreadable id (read as -1) falls back
     * to the booking user, as do all other modes.
     */
    private Store.User passengerUser(Store.Ride r) {
        if (r.num("selectedPassengerMode") == 1) {
            Store.User p = store.users.get(Xml.integer(r.get("selectedPassengerProfileId"), -1));
            if (p != null) {
                return p;
            }
        }
        return r.user;
    }

    private String eta(Store.Ride r, int status) {
        // Minutes left, rounded up: 90 seconds gives (90000 + 59999) / 60000 = 2. Past times
        // truncate toward zero and give 0 or less.
        long minutes = (r.pickupTime - store.now() + 59999) / 60000;
        // Only an en-route ride with time left shows an ETA; every other case sends "0".
        return status == Store.EN_ROUTE && minutes > 0 ? minutes + " min" : "0";
    }

    private void summary(Xml out, Store.Ride r) {
        int s = Store.status(r, store.now());
        out.el("ResNo", r.resNo).el("FirstName", passenger(r, "FirstName")).el("LastName", passenger(r, "LastName"))
                .el("PickupDateTime", Store.formatDate(r.pickupTime)).el("PickupDescription", Store.describe(r.pickup))
                .el("DropoffDescription", Store.describe(r.dropoff)).el("TotalCharges", total(r))
                .el("ResStatus", Store.statusText(s)).el("CanEdit", s == Store.CONFIRMED)
                .el("CanCancel", s == Store.CONFIRMED || s == Store.EN_ROUTE).el("CanRequestReceipt", s == Store.COMPLETED)
                .el("VehicleNo", r.vehicleNo).el("EtaToPickup", eta(r, s)).el("RateAvailable", true)
                .el("CanLocateMyDriver", s == Store.EN_ROUTE || s == Store.ARRIVED || s == Store.ON_BOARD)
                .el("IsBilled", s == Store.COMPLETED || s == Store.CANCELLED && r.lateFee > 0).el("ResStatusInt", s);
    }

    /** Type 0: rides to come or under way, soonest first; type 1: completed and cancelled, latest first. */
    private void ridesList(Element in, Xml out) {
        Store.User u = session(in).user();
        boolean past = Xml.integer(Xml.text(in, "rideListType"), 0) == 1;
        Date from = parseDay(Xml.text(in, "startDate")), to = parseDay(Xml.text(in, "endDate"));
        List<Store.Ride> list = new ArrayList<>();
        for (Store.Ride r : store.rides.values()) {
            int s = Store.status(r, store.now());
            boolean done = s == Store.COMPLETED || s == Store.CANCELLED;
            boolean inWindow = from == null || to == null
                    || r.pickupTime >= from.getTime() && r.pickupTime < to.getTime() + 86400000L;
            if (r.user == u && done == past && inWindow) {
                list.add(r);
            }
        }
        list.sort((a, b) -> past ? Long.compare(b.pickupTime, a.pickupTime) : Long.compare(a.pickupTime, b.pickupTime));
        out.open("ProviderRideSummaries");
        for (Store.Ride r : list) {
            out.open("ProviderRideSummary");
            summary(out, r);
            out.close("ProviderRideSummary");
        }
        out.close("ProviderRideSummaries");
    }

    /**
     * Uses the JVM's default time zone and a lenient parser, so out-of-range fields roll over
     * instead of failing, and text after the day is ignored. An empty or unparseable value gives
     * null, which turns the window off.
     */
    private static Date parseDay(String s) {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (java.text.ParseException ex) {
            return null;
        }
    }

    /**
     * The full ride for editing and display. The security code is always empty, since maskCard
     * removed it. Phone and e-mail come from the passenger's profile, except in mode 3, where both
     * are empty.
     */
    private void rideDetails(Element in, Xml out) {
        Store.Ride r = ride(in, session(in).user());
        int s = Store.status(r, store.now());
        Store.User p = passengerUser(r);
        out.el("PickupDateTimeLocal", Store.formatDate(r.pickupTime)).el("VehicleTypeRequested", r.get("vehicleTypeRequested"));
        location(out, "Pickup", r.pickup);
        location(out, "Dropoff", r.dropoff);
        out.open("Stops");
        for (Map<String, String> stop : r.stops) {
            location(out, "Location", stop);
        }
        out.close("Stops").el("IsShuttleShareRide", Xml.bool(r.get("isShuttleShareRide")))
                .el("NumberOfAdults", r.num("numberOfAdults")).el("NumberOfChildren", r.num("numberOfChildren"))
                .el("NumberOfBags", r.num("numberOfBags")).el("MeetGreetRequested", r.num("meetGreetRequested"))
                .el("CanGetRideFinalActions", s == Store.COMPLETED && !r.finalActionsDone)
                .el("PricingMethod", r.rate.hourly ? 1 : 0).el("HourlyRideMinutesRequested", r.num("hourlyRideMinutesRequested"))
                .el("NumberOfPassengers", r.num("numberOfPassengers")).el("PaymentMethod", r.num("paymentMethod"))
                .el("AccountNo", "").el("DeptNo", "")
                .el("PassengerFirstName", passenger(r, "FirstName")).el("PassengerLastName", passenger(r, "LastName"))
                .el("PassengerPhoneNo", r.num("selectedPassengerMode") == 3 ? "" : p.phone)
                .el("PassengerEmailAddress", r.num("selectedPassengerMode") == 3 ? "" : p.email)
                .el("CreditCardNo", r.get("creditCardNo")).el("CreditCardHolderName", r.get("creditCardHolderName"))
                .el("CreditCardExpMonth", r.num("creditCardExpMonth")).el("CreditCardExpYear", r.num("creditCardExpYear"))
                .el("CreditCardSecurityCode", "").el("CreditCardType", r.num("creditCardType"))
                .el("CreditCardPostalCode", r.get("creditCardPostalCode")).el("UserComments", r.get("userComments"))
                .el("CurrencyCode", "$").el("EstimatedTotalCharge", total(r)).el("EstimatedRatePerHour", r.rate.perHour)
                .el("Charges_FlatRate", r.rate.flat).el("Charges_Parking", 0.0).el("Charges_Tolls", 0.0)
                .el("Charges_AirportFee", r.rate.airportFee).el("Charges_Taxes", r.rate.taxes)
                .el("Charges_GratuityPercent", r.rate.total > 0 ? Store.cents(100 * r.gratuity / r.rate.total) : 0.0)
                .el("Charges_Gratuity", r.gratuity).el("ResStatus", Store.statusText(s))
                .el("CanEditRide", s == Store.CONFIRMED).el("CanCancelRide", s == Store.CONFIRMED || s == Store.EN_ROUTE)
                .el("CanRequestReceipt", s == Store.COMPLETED)
                .el("CanLocateMyDriver", s == Store.EN_ROUTE || s == Store.ARRIVED || s == Store.ON_BOARD)
                .el("VehicleNo", r.vehicleNo).el("EtaToPickup", eta(r, s)).el("RateAvailable", true)
                .el("IsBilled", s == Store.COMPLETED).el("RateDisclaimers", r.rate.disclaimer)
                .el("AuthorizedWait", Xml.bool(r.get("authorizedWait"))).el("AuthorizedWaitMinutes", r.num("authorizedWaitMinutes"))
                .open("ProviderRideFields");
        for (String[] f : r.fields) {
            out.open("PRFValue").el("TagName", f[0]).el("FieldValue", f[1]).close("PRFValue");
        }
        out.close("ProviderRideFields").el("SelectedPassengerMode", r.num("selectedPassengerMode"))
                .el("SelectedPassengerProfileId", r.get("selectedPassengerProfileId")).el("ResStatusInt", s);
    }

    private void activeRideStatus(Element in, Xml out) {
        Store.Ride r = ride(in, session(in).user());
        long now = store.now();
        int s = Store.status(r, now);
        // Tracking is refused while the ride is only confirmed, and for completed or cancelled
        // rides; other states report the driver and car.
        if (s == Store.CONFIRMED) {
            throw new Fail(NOT_AVAILABLE, "Your driver can be followed from " + Store.EN_ROUTE_MINUTES + " minutes before pickup.");
        }
        if (s == Store.COMPLETED || s == Store.CANCELLED) {
            throw new Fail(NOT_AVAILABLE, "Reservation " + r.resNo + " is " + Store.statusText(s).toLowerCase() + ".");
        }
        double[] pos = Store.vehiclePosition(r, now);
        // A driver row holds number, first name, last name and phone, in that order. A null
        // vehicle position is sent as 0,0.
        out.el("ResStatus", Store.statusText(s)).el("DriverNo", r.driver[0]).el("VehicleNo", r.vehicleNo)
                .el("DriverFirstName", r.driver[1]).el("DriverLastName", r.driver[2]).el("DriverPhoneNo", r.driver[3])
                .el("EtaToPickup", eta(r, s))
                .coordinate("VehicleCoordinate", pos == null ? 0 : pos[0], pos == null ? 0 : pos[1])
                .el("VehicleLocationTimestamp", Store.formatDate(now)).el("ResStatusInt", s).el("RefreshRateSeconds", 15)
                .el("SuppressBlankVehicleMessage", false).el("SuppressBlankDriverMessage", false);
    }

    /** A simulated fleet: three cars of each asked type circling within about 3 km of the user. */
    private void vehiclesNear(Element in, Xml out) {
        session(in);
        Element c = Xml.find(in, "userCoordinate");
        // A coordinate of exactly 0,0 is treated as unknown and yields an empty Vehicles list.
        double lat = Xml.number(Xml.text(c, "Latitude"), 0), lng = Xml.number(Xml.text(c, "Longitude"), 0);
        Set<String> types = new HashSet<>();
        // Type ids are separated by "|" and trimmed; blank parts are skipped, and an empty set
        // means every type.
        for (String t : Xml.text(in, "vehicleTypeIds").split("\\|")) {
            if (!t.isBlank()) {
                types.add(t.trim());
            }
        }
        long now = store.now();
        double minutes = now / 60000.0;
        out.open("Vehicles");
        for (int i = 0; (lat != 0 || lng != 0) && i < Store.VEHICLE_TYPES.length; i++) {
            Store.VehicleType v = Store.VEHICLE_TYPES[i];
            // The inner condition stops at once for a type that was not asked for, so such a type
            // gets no cars.
            for (int k = 0; k < 3 && (types.isEmpty() || types.contains(v.id)); k++) {
                // Distance is 0.4 km plus ((7k + 3i) mod 10) × 0.28, so 0.4 to 2.92 km: type 0,
                // car 1 is at 0.4 + 7 × 0.28 = 2.36 km. The bearing turns 6 degrees per minute of
                // store time, one full circle an hour, and fractional minutes keep cars moving
                // between calls.
                double km = 0.4 + ((k * 7 + i * 3) % 10) * 0.28, a = Math.toRadians(k * 120 + i * 40 + minutes * 6);
                // Kilometres become degrees at 111.32 km per degree of latitude; longitude is
                // divided by cos(latitude) as well. Car numbers match those of assignVehicle.
                out.open("Vehicle").el("VehicleNo", v.id + "0" + (k + 1)).el("VehicleTypeId", v.id)
                        .coordinate("VehicleCoordinate", lat + km / 111.32 * Math.cos(a),
                                lng + km / (111.32 * Math.cos(Math.toRadians(lat))) * Math.sin(a))
                        .el("VehicleLocationTimestamp", Store.formatDate(now)).close("Vehicle");
            }
        }
        out.close("Vehicles");
    }

    /**
     * Receipts exist only for completed rides. An empty toEmailAddress sends to the user's own
     * address; the text goes only to store.outbox, with amounts formatted using Locale.ROOT.
     */
    private void receipt(Element in) {
        Store.User u = session(in).user();
        Store.Ride r = ride(in, u);
        if (Store.status(r, store.now()) != Store.COMPLETED) {
            throw new Fail(NOT_AVAILABLE, "A receipt is available once the ride is completed.");
        }
        String to = Xml.text(in, "toEmailAddress");
        store.outbox.add(String.format(java.util.Locale.ROOT, "To: %s\nSubject: %s receipt for reservation %s\n\n%s\nFrom: %s\nTo: %s\n"
                + "Fare: $%.2f\nAirport fees: $%.2f\nTaxes: $%.2f\nGratuity: $%.2f\nTotal: $%.2f",
                to.isEmpty() ? u.email : to, Store.PROVIDER_NAME, r.resNo, Store.formatDate(r.pickupTime).replace('T', ' '),
                Store.describe(r.pickup), Store.describe(r.dropoff), r.rate.flat, r.rate.airportFee, r.rate.taxes,
                r.gratuity, total(r)));
    }

    /** The tip and rating screen for a completed ride: its charges, tip buttons (15/18/20 %), stars and comments. */
    private void finalActions(Element in, Xml out) {
        Store.Ride r = ride(in, session(in).user());
        if (Store.status(r, store.now()) != Store.COMPLETED || r.finalActionsDone) {
            throw new Fail(NOT_AVAILABLE, "There is nothing to add to reservation " + r.resNo + ".");
        }
        double fees = Store.cents(r.rate.airportFee + r.rate.taxes);
        out.el("TargetResNo", r.resNo).el("CurrencySymbol", "$").el("CurrencyCode", "USD").open("GratuityPromptItems");
        prompt(out, "Header", 0, "Thank you for riding with " + Store.PROVIDER_NAME, "", "");
        prompt(out, "Fare", 3, "Fare", String.format(java.util.Locale.ROOT, "$%.2f", r.rate.flat), "");
        prompt(out, "Fees", 3, "Fees and taxes", String.format(java.util.Locale.ROOT, "$%.2f", fees), "");
        prompt(out, "TotalWithoutTip", 3, "Total before tip", String.format(java.util.Locale.ROOT, "$%.2f", r.rate.total), "");
        prompt(out, "TipCaption", 1, "Add a tip for your driver", "", "");
        out.open("Prompt").el("ItemId", "Tip").el("LayoutType", 4).open("GratuityButtons");
        // Tip buttons use a share of the fare total before tip: a fare of 40.00 gives 6.00, 7.20
        // and 8.00.
        for (int pct : new int[] {15, 18, 20}) {
            out.open("Button").el("TitleLine1", pct + "%").el("TitleLine2", String.format(java.util.Locale.ROOT, "$%.2f", r.rate.total * pct / 100))
                    .el("UnselectedStyle", "").el("SelectedStyle", "").el("ButtonType", 0)
                    .el("ButtonValue", Store.cents(r.rate.total * pct / 100)).el("IsSelected", false).close("Button");
        }
        // ButtonType 1 is the custom-amount button, so it has no preset value.
        out.open("Button").el("TitleLine1", "Custom").el("TitleLine2", "").el("UnselectedStyle", "").el("SelectedStyle", "")
                .el("ButtonType", 1).el("ButtonValue", 0.0).el("IsSelected", false).close("Button");
        out.close("GratuityButtons").close("Prompt");
        // The ValueExpression refers to the ItemIds Fare, Fees and Tip defined above, so renaming
        // those items breaks the total.
        prompt(out, "Total", 3, "Total", "Fare+Fees+Tip", "FFFFFF;000000;bold");
        out.close("GratuityPromptItems").open("RatingPromptItems")
                .open("Rating").el("ItemId", "Stars").el("LayoutType", 0).el("ItemText", "Rate your ride").el("TextInputStyle", "").close("Rating")
                .open("Rating").el("ItemId", "Comments").el("LayoutType", 1).el("ItemText", "Comments").el("TextInputStyle", "").close("Rating")
                .close("RatingPromptItems").el("MainTitle", "Tip and rating").el("CustomGratuityPromptTitle", "Custom tip")
                .el("CustomGratuityTotalCaption", "Total with tip").el("SubmitButtonTitle", "Submit")
                .el("SubmitButtonStyle", "2E7D32;FFFFFF;bold");
    }

    private static void prompt(Xml out, String id, int layout, String caption, String value, String valueStyle) {
        out.open("Prompt").el("ItemId", id).el("LayoutType", layout).el("CaptionText", caption).el("CaptionStyle", "")
                .el("ValueExpression", value).el("ValueStyle", valueStyle).close("Prompt");
    }

    /**
     * Same guard as finalActions, so tip and rating can be submitted only once. A missing tip or
     * rating reads as 0. A negative tip, or a rating outside 0 to 5, gets -603.
     */
    private void submitFinalActions(Element in) {
        Store.Ride r = ride(in, session(in).user());
        if (Store.status(r, store.now()) != Store.COMPLETED || r.finalActionsDone) {
            throw new Fail(NOT_AVAILABLE, "There is nothing to add to reservation " + r.resNo + ".");
        }
        double gratuity = Xml.number(Xml.text(in, "Gratuity"), 0);
        int rating = Xml.integer(Xml.text(in, "Rating"), 0);
        if (gratuity < 0 || rating < 0 || rating > 5) {
            throw new Fail(BAD_INPUT, "The tip or the rating is not valid.");
        }
        // After this the tip counts in total() and in the receipts, and CanGetRideFinalActions
        // turns false.
        r.gratuity = Store.cents(gratuity);
        r.rating = rating;
        r.comment = Xml.text(in, "Comment");
        r.finalActionsDone = true;
    }

    /** Stores the answers to the provider's review questions; every id must be one of the configured ones. */
    private void review(Element in) {
        Store.Ride r = ride(in, session(in).user());
        Map<String, Integer> answers = new java.util.LinkedHashMap<>();
        for (Element section : Xml.children(Xml.find(in, "RatingSections"))) {
            String sectionId = Xml.text(section, "Id");
            String[] known = null;
            for (String[] s : Store.REVIEW_SECTIONS) {
                known = s[0].equals(sectionId) ? s : known;
            }
            if (known == null) {
                throw new Fail(BAD_INPUT, "Unknown review section " + sectionId + ".");
            }
            for (Element row : Xml.children(Xml.find(section, "Rows"))) {
                String rowId = Xml.text(row, "Id");
                // A missing or unreadable rating reads as -1 and is therefore refused; valid
                // ratings run from 0 to 5.
                int rating = Xml.integer(Xml.text(row, "Rating"), -1);
                boolean knownRow = false;
                for (int i = 2; i < known.length; i += 2) {
                    knownRow |= known[i].equals(rowId);
                }
                if (!knownRow || rating < 0 || rating > 5) {
                    throw new Fail(BAD_INPUT, "The answer to question " + rowId + " is not valid.");
                }
                // Answers are keyed by row id alone; a repeated row id keeps the last rating
                // given.
                answers.put(rowId, rating);
            }
        }
        if (answers.isEmpty()) {
            throw new Fail(BAD_INPUT, "Please answer at least one question.");
        }
        // Merged into earlier answers for this ride, so a later review overwrites only the rows it
        // answers.
        r.review.putAll(answers);
    }
}
