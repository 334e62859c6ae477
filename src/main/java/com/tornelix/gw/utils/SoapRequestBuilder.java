/*
 * Builds the XML request bodies for a SOAP 1.2 ride service as plain strings, one static method
 * per remote operation. Most build methods open the operation element in the service namespace,
 * write the request fields in a fixed order, close the elements and pass the fragment to
 * wrapInSoapEnvelope. buildGetLinkedProfileDetail and buildGetRideFinalActions write the same
 * envelope text themselves. The fields come from plain arguments or from model getters, and text
 * goes through escapeXml in some places and is appended raw in others, so a null raw value is
 * written as the text null while an escaped null becomes an empty element. The class has no
 * fields, and each call builds its own StringBuilder, so the methods share no state and can be
 * called in any order.
 */
package com.tornelix.gw.utils;

import android.annotation.SuppressLint;

import com.tornelix.gw.model.Address2;
import com.tornelix.gw.model.PhoneNumber;
import com.tornelix.gw.model.LineItem;
import com.tornelix.gw.model.NameValue;
import com.tornelix.gw.model.Credentials;
import com.tornelix.gw.model.Passenger;
import com.tornelix.gw.model.Booking;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.BookRideRequest;
import com.tornelix.gw.model.BookingRequest;
import com.tornelix.gw.model.ResetPasswordRequest;
import com.tornelix.gw.model.ReviewAnswer;
import com.tornelix.gw.model.ReviewSubmissionSection;
import com.tornelix.gw.model.RideReviewRatingsRequest;
import com.tornelix.gw.model.SubmitRideFinalActionsRequest;
import com.tornelix.gw.model.UpdateUserInfoRequest;
import com.tornelix.gw.model.UserProfile2;
import com.tornelix.gw.model.UpdateUserLocationRequest;
import com.tornelix.gw.model.UpdatePasswordRequest;
import com.tornelix.gw.model.AddPaymentMethodRequest;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.NewUserLoginRequest;
import com.tornelix.gw.model.NewUserProfileChoiceRequest;
import com.tornelix.gw.model.AutoLoginRequest;
import com.tornelix.gw.model.EmailLoginRequest;
import com.tornelix.gw.model.EmailProfileChoiceRequest;
import com.tornelix.gw.model.CancelRideRequest;
import com.tornelix.gw.model.ChangeRideRequest;
import com.tornelix.gw.model.DeleteUserLocationRequest;
import com.tornelix.gw.model.DeleteUserPaymentMethodRequest;
import com.tornelix.gw.model.ActiveRideStatusRequest;
import com.tornelix.gw.model.AirlinesListRequest;
import com.tornelix.gw.model.AirportsListRequest;
import com.tornelix.gw.model.GetLinkedProfileDetailRequest;
import com.tornelix.gw.model.EmailVerificationRequest;
import com.tornelix.gw.model.RateRequest;
import com.tornelix.gw.model.GetRateMultipleVehicleTypesRequest;

import java.text.SimpleDateFormat;

public class SoapRequestBuilder {

    /**
     * Wraps content in a standard SOAP 1.2 envelope
     */
    public static String wrapInSoapEnvelope(String methodContent) {
        // methodContent is placed between the Body tags exactly as given, so callers must pass a
        // fragment that is already well formed and already escaped. A null argument would be
        // appended as the four characters null. The result is a complete document, from the XML
        // declaration to the closing Envelope tag, ready to send as a request body.
        StringBuilder xml = new StringBuilder();
        // The XML declaration has to be the very first text of a document, so it is appended
        // before anything else and nothing may be inserted ahead of it.
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        // The xsi, xsd and soap12 prefixes are declared on the root element so that Body can use
        // the soap12 prefix. Each operation element inside declares its own default namespace
        // instead of relying on these.
        xml.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        xml.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
        xml.append("xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
        xml.append("<soap12:Body>");
        xml.append(methodContent);
        xml.append("</soap12:Body>");
        xml.append("</soap12:Envelope>");
        return xml.toString();
    }

    /**
     * UserLogout - Logs out and invalidates the session token
     */
    public static String buildUserLogout(String apiKey, String sessionToken) {
        // apiKey and sessionToken are appended without escapeXml, so they must not contain markup
        // characters, and a null becomes the text null. Like GetUserLocationsAll,
        // GetSessionProviderInfoForToken and GetUserPaymentMethodsAll, this operation puts its
        // values directly under the operation element, with no ...Input wrapper.
        StringBuilder xml = new StringBuilder();
        xml.append("<UserLogout xmlns=\"TorneLix.iRideServer\">");
        xml.append("<apiKey>").append(apiKey).append("</apiKey>");
        xml.append("<sessionToken>").append(sessionToken).append("</sessionToken>");
        xml.append("</UserLogout>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetUserRideFieldPickList2 - Returns a list of values for a given Ride Field Tag Name
     */
    public static String buildGetUserRideFieldPickList(String apiKey, String sessionToken, String providerRideFieldTagName) {
        // The three values are nested in a getUserRideFieldPickListInput wrapper inside the
        // operation element. Only the tag name is escaped, so a null tag name gives an empty
        // providerRideFieldTagName element, while a null key or token is sent as the text null.
        StringBuilder xml = new StringBuilder();
        xml.append("<GetUserRideFieldPickList2 xmlns=\"TorneLix.iRideServer\">");
        xml.append("<getUserRideFieldPickListInput>");
        xml.append("<apiKey>").append(apiKey).append("</apiKey>");
        xml.append("<sessionToken>").append(sessionToken).append("</sessionToken>");
        xml.append("<providerRideFieldTagName>").append(escapeXml(providerRideFieldTagName)).append("</providerRideFieldTagName>");
        xml.append("</getUserRideFieldPickListInput>");
        xml.append("</GetUserRideFieldPickList2>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetActiveRideStatus - Returns the current status of a given active ride
     */
    public static String buildGetActiveRideStatus(ActiveRideStatusRequest request) {
        // All three values pass through escapeXml, so a null in any of them gives an empty element
        // rather than the text null. For example, a null providerResNo is sent as
        // <providerResNo></providerResNo>.
        StringBuilder xml = new StringBuilder();
        xml.append("<GetActiveRideStatus xmlns=\"TorneLix.iRideServer\">");
        xml.append("<getActiveRideStatusInput>");
        xml.append("<apiKey>").append(escapeXml(request.getApiKey())).append("</apiKey>");
        xml.append("<sessionToken>").append(escapeXml(request.getSessionToken())).append("</sessionToken>");
        xml.append("<providerResNo>").append(escapeXml(request.getProviderResNo())).append("</providerResNo>");
        xml.append("</getActiveRideStatusInput>");
        xml.append("</GetActiveRideStatus>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetRidesList - Returns a list of rides filtered by the given list type and passenger filter
     */
    public static String buildGetRidesList(LineItem lineItem) {
        // The LineItem carries the request values. Its title is written as apiKey, its description
        // as sessionToken and its quantity as rideListType. None of them is escaped.
        StringBuilder xml = new StringBuilder();
        xml.append("<GetRidesList xmlns=\"TorneLix.iRideServer\">");
        xml.append("<getRidesListInput>");
        xml.append("<apiKey>").append(lineItem.getTitle()).append("</apiKey>");
        xml.append("<sessionToken>").append(lineItem.getDescription()).append("</sessionToken>");
        xml.append("<rideListType>").append(lineItem.getQuantity()).append("</rideListType>");
        xml.append("<ridesListFilter>");
        // The four filter values are all read through lineItem.getPayment(), which is called again
        // for each element. It must return a non-null object, or the first of these lines throws a
        // NullPointerException and no request string is returned.
        xml.append("<passengerSearchType>").append(lineItem.getPayment().getPassengerSearchType()).append("</passengerSearchType>");
        xml.append("<passengerProfileId>").append(lineItem.getPayment().getPassengerProfileId()).append("</passengerProfileId>");
        // startDate and endDate are written in whatever string form their getters return. Unlike
        // the pickup time in the rate and booking builders, no date pattern is applied here.
        xml.append("<startDate>").append(lineItem.getPayment().getStartDate()).append("</startDate>");
        xml.append("<endDate>").append(lineItem.getPayment().getEndDate()).append("</endDate>");
        xml.append("</ridesListFilter>");
        xml.append("</getRidesListInput>");
        xml.append("</GetRidesList>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetUserLocationsAll - Returns complete list of all User-defined locations
     */
    public static String buildGetUserLocationsAll(String apiKey, String sessionToken) {
        // Only the two credentials are sent, appended raw directly under the operation element, so
        // the request carries no filter and no Input wrapper.
        StringBuilder xml = new StringBuilder();
        xml.append("<GetUserLocationsAll xmlns=\"TorneLix.iRideServer\">");
        xml.append("<apiKey>").append(apiKey).append("</apiKey>");
        xml.append("<sessionToken>").append(sessionToken).append("</sessionToken>");
        xml.append("</GetUserLocationsAll>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetSessionProviderInfoForToken - Returns the provider information for a given session token
     */
    public static String buildGetSessionProviderInfoForToken(String apiKey, String sessionToken) {
        // Same shape as GetUserLocationsAll: the raw api key and session token sit directly under
        // the operation element with no wrapper.
        StringBuilder xml = new StringBuilder();
        xml.append("<GetSessionProviderInfoForToken xmlns=\"TorneLix.iRideServer\">");
        xml.append("<apiKey>").append(apiKey).append("</apiKey>");
        xml.append("<sessionToken>").append(sessionToken).append("</sessionToken>");
        xml.append("</GetSessionProviderInfoForToken>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetAirlinesList - Returns the list of airlines
     */
    public static String buildGetAirlinesList(AirlinesListRequest request) {
        // Both credentials are escaped inside a getAirlinesListInput wrapper, so a null key or
        // token gives an empty element rather than the text null.
        StringBuilder xml = new StringBuilder();
        xml.append("<GetAirlinesList xmlns=\"TorneLix.iRideServer\">");
        xml.append("<getAirlinesListInput>");
        xml.append("<apiKey>").append(escapeXml(request.getApiKey())).append("</apiKey>");
        xml.append("<sessionToken>").append(escapeXml(request.getSessionToken())).append("</sessionToken>");
        xml.append("</getAirlinesListInput>");
        xml.append("</GetAirlinesList>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetAirportsList - Returns the list of airports
     */
    public static String buildGetAirportsList(AirportsListRequest request) {
        // Same shape as the airlines request, with getAirportsListInput as the wrapper. Both
        // values are escaped.
        StringBuilder xml = new StringBuilder();
        xml.append("<GetAirportsList xmlns=\"TorneLix.iRideServer\">");
        xml.append("<getAirportsListInput>");
        xml.append("<apiKey>").append(escapeXml(request.getApiKey())).append("</apiKey>");
        xml.append("<sessionToken>").append(escapeXml(request.getSessionToken())).append("</sessionToken>");
        xml.append("</getAirportsListInput>");
        xml.append("</GetAirportsList>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetLinkedProfileDetail - Builds the full SOAP 1.2 envelope itself
     */
    public static String buildGetLinkedProfileDetail(GetLinkedProfileDetailRequest request) {
        // The declaration and envelope are written inline instead of through wrapInSoapEnvelope.
        // The opening and closing text is identical to that method, so any change to the envelope
        // must be repeated here and in buildGetRideFinalActions.
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        xml.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
        xml.append("xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
        xml.append("<soap12:Body>");
        xml.append("<GetLinkedProfileDetail xmlns=\"TorneLix.iRideServer\">");
        xml.append("<getLinkedProfileDetailInput>");
        // The api key and session token are appended raw here, although most request-object
        // builders escape at least some of their fields.
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<sessionToken>").append(request.getSessionToken()).append("</sessionToken>");
        xml.append("<linkedProfileIdentifier>");
        // getLinkedProfileIdentifier() is called again for each of the six child values and must
        // return a non-null object. profileId and the two access levels are appended raw, while
        // the first name, last name and email address are escaped.
        xml.append("<profileId>").append(request.getLinkedProfileIdentifier().getProfileId()).append("</profileId>");
        xml.append("<firstName>").append(escapeXml(request.getLinkedProfileIdentifier().getFirstName())).append("</firstName>");
        xml.append("<lastName>").append(escapeXml(request.getLinkedProfileIdentifier().getLastName())).append("</lastName>");
        xml.append("<emailAddress>").append(escapeXml(request.getLinkedProfileIdentifier().getEmailAddress())).append("</emailAddress>");
        xml.append("<locationsAccessLevel>").append(request.getLinkedProfileIdentifier().getLocationsAccessLevel()).append("</locationsAccessLevel>");
        xml.append("<billingAccessLevel>").append(request.getLinkedProfileIdentifier().getBillingAccessLevel()).append("</billingAccessLevel>");
        xml.append("</linkedProfileIdentifier>");
        xml.append("</getLinkedProfileDetailInput>");
        xml.append("</GetLinkedProfileDetail>");
        xml.append("</soap12:Body>");
        xml.append("</soap12:Envelope>");
        return xml.toString();
    }

    /**
     * GetRegistrationRequirements - Returns the registration requirements of a provider
     */
    public static String buildGetRegistrationRequirements(String apiKey, String providerId) {
        // This request carries a providerId where most others carry a session token. Both
        // arguments are appended raw inside the getRegistrationRequirementsInput wrapper.
        StringBuilder xml = new StringBuilder();
        xml.append("<GetRegistrationRequirements xmlns=\"TorneLix.iRideServer\">");
        xml.append("<getRegistrationRequirementsInput>");
        xml.append("<apiKey>").append(apiKey).append("</apiKey>");
        xml.append("<providerId>").append(providerId).append("</providerId>");
        xml.append("</getRegistrationRequirementsInput>");
        xml.append("</GetRegistrationRequirements>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetMeetPointsList - Returns the list of meet points
     */
    public static String buildGetMeetPointsList(EmailVerificationRequest request) {
        // Only the api key and session token are read from the EmailVerificationRequest. Both are
        // escaped, so nulls give empty elements.
        StringBuilder xml = new StringBuilder();
        xml.append("<GetMeetPointsList xmlns=\"TorneLix.iRideServer\">");
        xml.append("<getMeetPointsListInput>");
        xml.append("<apiKey>").append(escapeXml(request.getApiKey())).append("</apiKey>");
        xml.append("<sessionToken>").append(escapeXml(request.getSessionToken())).append("</sessionToken>");
        xml.append("</getMeetPointsListInput>");
        xml.append("</GetMeetPointsList>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetUserPaymentMethodsAll - Returns complete list of all User-saved payment methods
     */
    public static String buildGetUserPaymentMethodsAll(String apiKey, String sessionToken) {
        // Same credential-only shape as GetUserLocationsAll: the two raw values sit directly under
        // the operation element.
        StringBuilder xml = new StringBuilder();
        xml.append("<GetUserPaymentMethodsAll xmlns=\"TorneLix.iRideServer\">");
        xml.append("<apiKey>").append(apiKey).append("</apiKey>");
        xml.append("<sessionToken>").append(sessionToken).append("</sessionToken>");
        xml.append("</GetUserPaymentMethodsAll>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetRate - Returns rate quotes for the given locations and date/time
     */
    @SuppressLint("SimpleDateFormat")
    public static String buildGetRate(RateRequest request) {
        // Every value after the credentials is read through request.getRideDetails(), which must
        // return a non-null object. The elements from paymentMethod to providerSpecificFields are
        // fixed literals (0, blank or empty), so between two quote requests only the route,
        // vehicle, timing and party-size values written around them can differ.
        StringBuilder xml = new StringBuilder();
        xml.append("<GetRate xmlns=\"TorneLix.iRideServer\">");
        xml.append("<getRateInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<sessionToken>").append(request.getSessionToken()).append("</sessionToken>");
        xml.append("<getRateRideDetails>");
        // A new SimpleDateFormat is created on each call, so no formatter is shared between
        // threads. The pattern writes local wall-clock time in the JVM's default time zone with no
        // zone offset. For example, a pickup at 9:05:03 PM ends in T21:05:03 after the
        // year-month-day part.
        xml.append("<pickupDateTimeLocal>").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(request.getRideDetails().getPickupDateTime())).append("</pickupDateTimeLocal>");
        xml.append("<vehicleTypeRequested>").append(request.getRideDetails().getVehicleTypeRequested()).append("</vehicleTypeRequested>");
        // Whatever Location2.toXml returns is placed inside the pickup and dropoff elements as is.
        // The same helper writes every stop below, so all locations in the request have the same
        // inner form.
        xml.append("<pickup>").append(Location2.toXml(request.getRideDetails().getPickup())).append("</pickup>");
        xml.append("<dropoff>").append(Location2.toXml(request.getRideDetails().getDropoff())).append("</dropoff>");
        // A quote always sends 0 for meetGreetRequested, whereas buildBookRide and buildChangeRide
        // send the ride's own value.
        xml.append("<meetGreetRequested>0</meetGreetRequested>");
        xml.append("<PricingMethod>").append(request.getRideDetails().getPricingMethod()).append("</PricingMethod>");
        xml.append("<rideTypeRequested>").append(request.getRideDetails().getRideTypeRequested()).append("</rideTypeRequested>");
        xml.append("<hourlyRideMinutesRequested>").append(request.getRideDetails().getHourlyRideMinutesRequested()).append("</hourlyRideMinutesRequested>");
        xml.append("<numberOfPassengers>").append(request.getRideDetails().getNumberOfPassengers()).append("</numberOfPassengers>");
        xml.append("<paymentMethod>0</paymentMethod>");
        xml.append("<passengerFirstName>blank</passengerFirstName>");
        xml.append("<passengerLastName>blank</passengerLastName>");
        xml.append("<creditCardNo>blank</creditCardNo>");
        xml.append("<creditCardHolderName>blank</creditCardHolderName>");
        xml.append("<creditCardExpMonth>0</creditCardExpMonth>");
        xml.append("<creditCardExpYear>0</creditCardExpYear>");
        xml.append("<creditCardSecurityCode>0</creditCardSecurityCode>");
        xml.append("<creditCardType>0</creditCardType>");
        xml.append("<creditCardPostalCode></creditCardPostalCode>");
        xml.append("<userComments>0</userComments>");
        xml.append("<providerSpecificFields>0</providerSpecificFields>");
        // The route estimate and the shuttle and party-size values are appended in their Java
        // string form, with no formatting or escaping.
        xml.append("<routeEstimateDistanceMeters>").append(request.getRideDetails().getRouteEstimateDistanceMeters()).append("</routeEstimateDistanceMeters>");
        xml.append("<isShuttleShareRide>").append(request.getRideDetails().isShuttleShareRide()).append("</isShuttleShareRide>");
        xml.append("<numberOfAdults>").append(request.getRideDetails().getNumberOfAdults()).append("</numberOfAdults>");
        xml.append("<numberOfChildren>").append(request.getRideDetails().getNumberOfChildren()).append("</numberOfChildren>");
        xml.append("<numberOfBags>").append(request.getRideDetails().getNumberOfBags()).append("</numberOfBags>");
        xml.append("<stops>");
        // With an empty stop list the loop does not run, and an empty <stops></stops> element is
        // still sent. With two stops the output is a stops element holding two Location elements
        // in list order. getStops() must not return null, or the size check throws.
        if (request.getRideDetails().getStops().size() > 0) {
            for (int i = 0; i < request.getRideDetails().getStops().size(); i++) {
                xml.append("<Location>").append(Location2.toXml(request.getRideDetails().getStops().get(i))).append("</Location>");
            }
        }
        xml.append("</stops>");
        xml.append("</getRateRideDetails>");
        xml.append("</getRateInput>");
        xml.append("</GetRate>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetRateMultipleVehicleTypes - Returns rate quotes for the given locations and date/time for several vehicle types
     */
    public static String buildGetRateMultipleVehicleTypes(GetRateMultipleVehicleTypesRequest request) {
        // Writes the same getRateRideDetails block as buildGetRate, field for field and with the
        // same fixed literals, but inside a getRateMultipleVehicleTypesInput wrapper. The two
        // blocks are separate copies, so an edit to one does not reach the other.
        StringBuilder xml = new StringBuilder();
        xml.append("<GetRateMultipleVehicleTypes xmlns=\"TorneLix.iRideServer\">");
        xml.append("<getRateMultipleVehicleTypesInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<sessionToken>").append(request.getSessionToken()).append("</sessionToken>");
        xml.append("<getRateRideDetails>");
        // The pickup time is formatted with the same pattern as the quote and booking builders:
        // local time in the default time zone, with no offset.
        xml.append("<pickupDateTimeLocal>").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(request.getRideDetails().getPickupDateTime())).append("</pickupDateTimeLocal>");
        xml.append("<vehicleTypeRequested>").append(request.getRideDetails().getVehicleTypeRequested()).append("</vehicleTypeRequested>");
        xml.append("<pickup>").append(Location2.toXml(request.getRideDetails().getPickup())).append("</pickup>");
        xml.append("<dropoff>").append(Location2.toXml(request.getRideDetails().getDropoff())).append("</dropoff>");
        xml.append("<meetGreetRequested>0</meetGreetRequested>");
        xml.append("<PricingMethod>").append(request.getRideDetails().getPricingMethod()).append("</PricingMethod>");
        xml.append("<rideTypeRequested>").append(request.getRideDetails().getRideTypeRequested()).append("</rideTypeRequested>");
        xml.append("<hourlyRideMinutesRequested>").append(request.getRideDetails().getHourlyRideMinutesRequested()).append("</hourlyRideMinutesRequested>");
        xml.append("<numberOfPassengers>").append(request.getRideDetails().getNumberOfPassengers()).append("</numberOfPassengers>");
        xml.append("<paymentMethod>0</paymentMethod>");
        xml.append("<passengerFirstName>blank</passengerFirstName>");
        xml.append("<passengerLastName>blank</passengerLastName>");
        xml.append("<creditCardNo>blank</creditCardNo>");
        xml.append("<creditCardHolderName>blank</creditCardHolderName>");
        xml.append("<creditCardExpMonth>0</creditCardExpMonth>");
        xml.append("<creditCardExpYear>0</creditCardExpYear>");
        xml.append("<creditCardSecurityCode>0</creditCardSecurityCode>");
        xml.append("<creditCardType>0</creditCardType>");
        xml.append("<creditCardPostalCode></creditCardPostalCode>");
        xml.append("<userComments>0</userComments>");
        xml.append("<providerSpecificFields>0</providerSpecificFields>");
        xml.append("<routeEstimateDistanceMeters>").append(request.getRideDetails().getRouteEstimateDistanceMeters()).append("</routeEstimateDistanceMeters>");
        xml.append("<isShuttleShareRide>").append(request.getRideDetails().isShuttleShareRide()).append("</isShuttleShareRide>");
        xml.append("<numberOfAdults>").append(request.getRideDetails().getNumberOfAdults()).append("</numberOfAdults>");
        xml.append("<numberOfChildren>").append(request.getRideDetails().getNumberOfChildren()).append("</numberOfChildren>");
        xml.append("<numberOfBags>").append(request.getRideDetails().getNumberOfBags()).append("</numberOfBags>");
        // Stops are written in list order. An empty list still produces an empty stops element,
        // and a null list throws at the size check.
        xml.append("<stops>");
        if (request.getRideDetails().getStops().size() > 0) {
            for (int i = 0; i < request.getRideDetails().getStops().size(); i++) {
                xml.append("<Location>").append(Location2.toXml(request.getRideDetails().getStops().get(i))).append("</Location>");
            }
        }
        xml.append("</stops>");
        // The ride-details element is closed before the vehicle type list is added. The list
        // therefore becomes a sibling of getRateRideDetails inside the input wrapper, and its
        // string must already be one or more complete elements. An empty string sends no list at
        // all, and a null is appended as the text null.
        xml.append("</getRateRideDetails>");
        // the vehicle type list is appended as is, without escaping
        xml.append(request.getVehicleTypeList());
        xml.append("</getRateMultipleVehicleTypesInput>");
        xml.append("</GetRateMultipleVehicleTypes>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * InsertUserPaymentMethod - Inserts a new user-saved payment method to the user's account
     */
    public static String buildInsertUserPaymentMethod(Booking request) {
        // The Booking supplies the api key, the session token and, through getPaymentMethod(), the
        // payment method. getPaymentMethod() is called again for each of the nine fields and must
        // return a non-null object. The capitalised child names match those used by
        // buildUpdateUserPaymentMethod and by the initial payment method in
        // buildUserLoginAsNewUserCheckProfile.
        StringBuilder xml = new StringBuilder();
        xml.append("<InsertUserPaymentMethod xmlns=\"TorneLix.iRideServer\">");
        xml.append("<insertUserPaymentMethodInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<sessionToken>").append(request.getSessionToken()).append("</sessionToken>");
        xml.append("<newUserPaymentMethod>");
        xml.append("<PaymentMethodId>").append(request.getPaymentMethod().getPaymentMethodId()).append("</PaymentMethodId>");
        // IsDefault is written in the Java string form of whatever isDefault() returns.
        xml.append("<IsDefault>").append(request.getPaymentMethod().isDefault()).append("</IsDefault>");
        xml.append("<PaymentMethodType>").append(request.getPaymentMethod().getPaymentMethodType()).append("</PaymentMethodType>");
        xml.append("<CreditCardNumber>").append(request.getPaymentMethod().getCreditCardNumber()).append("</CreditCardNumber>");
        xml.append("<CreditCardHolderName>").append(escapeXml(request.getPaymentMethod().getCreditCardHolderName())).append("</CreditCardHolderName>");
        xml.append("<CreditCardExpMonth>").append(request.getPaymentMethod().getCreditCardExpMonth()).append("</CreditCardExpMonth>");
        xml.append("<CreditCardExpYear>").append(request.getPaymentMethod().getCreditCardExpYear()).append("</CreditCardExpYear>");
        // The card type is passed through AppUtils.cardTypeName before it is written, so the
        // element holds that call's result and not the raw value from getCreditCardType(). Of the
        // nine fields, only the holder name is escaped.
        xml.append("<CreditCardType>").append(AppUtils.cardTypeName(request.getPaymentMethod().getCreditCardType())).append("</CreditCardType>");
        xml.append("<CreditCardPostalCode>").append(request.getPaymentMethod().getCreditCardPostalCode()).append("</CreditCardPostalCode>");
        xml.append("</newUserPaymentMethod>");
        xml.append("</insertUserPaymentMethodInput>");
        xml.append("</InsertUserPaymentMethod>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * DeleteUserPaymentMethod2 - Removes a specified user-saved payment method
     */
    public static String buildDeleteUserPaymentMethod(DeleteUserPaymentMethodRequest request) {
        // The payment method to remove is identified only by its id, which is appended raw next to
        // the two credentials.
        StringBuilder xml = new StringBuilder();
        xml.append("<DeleteUserPaymentMethod2 xmlns=\"TorneLix.iRideServer\">");
        xml.append("<deleteUserPaymentMethodInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<sessionToken>").append(request.getSessionToken()).append("</sessionToken>");
        xml.append("<paymentMethodId>").append(request.getPaymentMethodId()).append("</paymentMethodId>");
        xml.append("</deleteUserPaymentMethodInput>");
        xml.append("</DeleteUserPaymentMethod2>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * BookRide - Books a new ride
     */
    @SuppressLint("SimpleDateFormat")
    public static String buildBookRide(BookRideRequest request) {
        // Unlike the quote builders, every payment, passenger and comment value here comes from
        // the ride details. getRideDetails() is called again for each element and must return a
        // non-null object. Passenger names, the card holder name and the user comments are
        // escaped; the card number, security code, card type and postal code are appended raw.
        StringBuilder xml = new StringBuilder();
        xml.append("<BookRide xmlns=\"TorneLix.iRideServer\">");
        xml.append("<bookRideInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<sessionToken>").append(request.getSessionToken()).append("</sessionToken>");
        xml.append("<bookRideDetails>");
        // The pickup time uses the same pattern and default time zone as the rate builders, so a
        // quote and the booking made from it carry identically formatted times.
        xml.append("<pickupDateTimeLocal>").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(request.getRideDetails().getPickupDateTime())).append("</pickupDateTimeLocal>");
        xml.append("<vehicleTypeRequested>").append(request.getRideDetails().getVehicleTypeRequested()).append("</vehicleTypeRequested>");
        xml.append("<pickup>").append(Location2.toXml(request.getRideDetails().getPickup())).append("</pickup>");
        xml.append("<dropoff>").append(Location2.toXml(request.getRideDetails().getDropoff())).append("</dropoff>");
        // The ride's own meet-and-greet value is sent here, while the rate builders always send
        // the literal 0.
        xml.append("<meetGreetRequested>").append(request.getRideDetails().getMeetGreetRequested()).append("</meetGreetRequested>");
        xml.append("<PricingMethod>").append(request.getRideDetails().getPricingMethod()).append("</PricingMethod>");
        xml.append("<rideTypeRequested>").append(request.getRideDetails().getRideTypeRequested()).append("</rideTypeRequested>");
        xml.append("<hourlyRideMinutesRequested>").append(request.getRideDetails().getHourlyRideMinutesRequested()).append("</hourlyRideMinutesRequested>");
        xml.append("<numberOfPassengers>").append(request.getRideDetails().getNumberOfPassengers()).append("</numberOfPassengers>");
        // The payment method and the card fields are taken from the ride details, whatever their
        // content, and are written whether or not a card is in use.
        xml.append("<paymentMethod>").append(request.getRideDetails().getPaymentMethod()).append("</paymentMethod>");
        xml.append("<passengerFirstName>").append(escapeXml(request.getRideDetails().getPassengerFirstName())).append("</passengerFirstName>");
        xml.append("<passengerLastName>").append(escapeXml(request.getRideDetails().getPassengerLastName())).append("</passengerLastName>");
        xml.append("<creditCardNo>").append(request.getRideDetails().getCreditCardNo()).append("</creditCardNo>");
        xml.append("<creditCardHolderName>").append(escapeXml(request.getRideDetails().getCreditCardHolderName())).append("</creditCardHolderName>");
        xml.append("<creditCardExpMonth>").append(request.getRideDetails().getCreditCardExpMonth()).append("</creditCardExpMonth>");
        xml.append("<creditCardExpYear>").append(request.getRideDetails().getCreditCardExpYear()).append("</creditCardExpYear>");
        xml.append("<creditCardSecurityCode>").append(request.getRideDetails().getCreditCardSecurityCode()).append("</creditCardSecurityCode>");
        xml.append("<creditCardType>").append(request.getRideDetails().getCreditCardType()).append("</creditCardType>");
        xml.append("<creditCardPostalCode>").append(request.getRideDetails().getCreditCardPostalCode()).append("</creditCardPostalCode>");
        xml.append("<userComments>").append(escapeXml(request.getRideDetails().getUserComments())).append("</userComments>");
        // providerSpecificFields is always the literal 0. The tagged per-field values are sent
        // separately in the providerRideFields element below.
        xml.append("<providerSpecificFields>0</providerSpecificFields>");
        // Stops are written in list order, each wrapped in a Location element. An empty list gives
        // an empty stops element.
        xml.append("<stops>");
        if (request.getRideDetails().getStops().size() > 0) {
            for (int i = 0; i < request.getRideDetails().getStops().size(); i++) {
                xml.append("<Location>").append(Location2.toXml(request.getRideDetails().getStops().get(i))).append(" </Location>");
            }
        }
        xml.append("</stops>");
        // Each provider ride field becomes one PRFValue holding TagName, FieldValue and FieldKey,
        // all escaped, so a field with a null key gets an empty FieldKey. An empty list leaves an
        // empty providerRideFields element. The list is fetched again for every value and must not
        // be null.
        xml.append("<providerRideFields>");
        if(request.getRideDetails().getProviderRideFields().size() > 0){
            for(int j = 0; j < request.getRideDetails().getProviderRideFields().size(); j++){
                xml.append("<PRFValue>");
                xml.append("<TagName>").append(escapeXml(request.getRideDetails().getProviderRideFields().get(j).getTagName())).append("</TagName>");
                xml.append("<FieldValue>").append(escapeXml(request.getRideDetails().getProviderRideFields().get(j).getFieldValue())).append("</FieldValue>");
                xml.append("<FieldKey>").append(escapeXml(request.getRideDetails().getProviderRideFields().get(j).getFieldKey())).append("</FieldKey>");
                xml.append("</PRFValue>");
            }
        }
        xml.append("</providerRideFields>");
        // preferredVehicleNo is appended raw. This element appears in the booking request but not
        // in the change request.
        xml.append("<preferredVehicleNo>").append(request.getRideDetails().getPreferredVehicleNo()).append("</preferredVehicleNo>");
        if(String.valueOf(request.getRideDetails().getAuthorizedWait()) != null){
            xml.append("<authorizedWait>").append(request.getRideDetails().getAuthorizedWait()).append("</authorizedWait>");
        }
        if(String.valueOf(request.getRideDetails().getAuthorizedWaitMinutes()) != null){
            xml.append("<authorizedWaitMinutes>").append(request.getRideDetails().getAuthorizedWaitMinutes()).append("</authorizedWaitMinutes>");
        }
        // The passenger mode and profile id follow the wait values. Together with the other
        // trailing elements, they are written in a fixed order after the variable-length lists.
        xml.append("<selectedPassengerMode>").append(request.getRideDetails().getSelectedPassengerMode()).append("</selectedPassengerMode>");
        xml.append("<selectedPassengerProfileId>").append(request.getRideDetails().getSelectedPassengerProfileId()).append("</selectedPassengerProfileId>");
        // Both route estimates are appended in their Java string form. The change request writes
        // the same pair in the same position.
        xml.append("<routeEstimateDistanceMeters>").append(request.getRideDetails().getRouteEstimateDistanceMeters()).append("</routeEstimateDistanceMeters>");
        xml.append("<routeEstimateDurationSeconds>").append(request.getRideDetails().getRouteEstimateDurationSeconds()).append("</routeEstimateDurationSeconds>");
        xml.append("<isShuttleShareRide>").append(request.getRideDetails().isShuttleShareRide()).append("</isShuttleShareRide>");
        xml.append("<numberOfAdults>").append(request.getRideDetails().getNumberOfAdults()).append("</numberOfAdults>");
        xml.append("<numberOfChildren>").append(request.getRideDetails().getNumberOfChildren()).append("</numberOfChildren>");
        xml.append("<numberOfBags>").append(request.getRideDetails().getNumberOfBags()).append("</numberOfBags>");
        xml.append("</bookRideDetails>");
        xml.append("</bookRideInput>");
        xml.append("</BookRide>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetUserInfo2 - Returns User Information
     */
    public static String buildGetUserInfo(NameValue credentials) {
        // The NameValue's key is written as apiKey and its value as sessionToken, both appended
        // raw inside the getUserInfoInput wrapper.
        StringBuilder xml = new StringBuilder();
        xml.append("<GetUserInfo2 xmlns=\"TorneLix.iRideServer\">");
        xml.append("<getUserInfoInput>");
        xml.append("<apiKey>").append(credentials.getKey()).append("</apiKey>");
        xml.append("<sessionToken>").append(credentials.getValue()).append("</sessionToken>");
        xml.append("</getUserInfoInput>");
        xml.append("</GetUserInfo2>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * UpdateUserPaymentMethod2 - Updates a specified user payment method
     */
    public static String buildUpdateUserPaymentMethod(AddPaymentMethodRequest request) {
        // The PaymentMethod is read once into a local variable, so all nine fields come from the
        // same object, which must be non-null. The child names and order match
        // buildInsertUserPaymentMethod; only the wrapper names differ.
        PaymentMethod method = request.getUserPaymentMethod();
        StringBuilder xml = new StringBuilder();
        xml.append("<UpdateUserPaymentMethod2 xmlns=\"TorneLix.iRideServer\">");
        xml.append("<updateUserPaymentMethodInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<sessionToken>").append(request.getSessionToken()).append("</sessionToken>");
        xml.append("<updatedUserPaymentMethod>");
        xml.append("<PaymentMethodId>").append(method.getPaymentMethodId()).append("</PaymentMethodId>");
        // IsDefault is written in the Java string form of isDefault(), exactly as in the insert
        // builder.
        xml.append("<IsDefault>").append(method.isDefault()).append("</IsDefault>");
        xml.append("<PaymentMethodType>").append(method.getPaymentMethodType()).append("</PaymentMethodType>");
        xml.append("<CreditCardNumber>").append(method.getCreditCardNumber()).append("</CreditCardNumber>");
        xml.append("<CreditCardHolderName>").append(escapeXml(method.getCreditCardHolderName())).append("</CreditCardHolderName>");
        xml.append("<CreditCardExpMonth>").append(method.getCreditCardExpMonth()).append("</CreditCardExpMonth>");
        xml.append("<CreditCardExpYear>").append(method.getCreditCardExpYear()).append("</CreditCardExpYear>");
        // As in the insert builder, the card type goes through AppUtils.cardTypeName, and only the
        // holder name is escaped.
        xml.append("<CreditCardType>").append(AppUtils.cardTypeName(method.getCreditCardType())).append("</CreditCardType>");
        xml.append("<CreditCardPostalCode>").append(method.getCreditCardPostalCode()).append("</CreditCardPostalCode>");
        xml.append("</updatedUserPaymentMethod>");
        xml.append("</updateUserPaymentMethodInput>");
        xml.append("</UpdateUserPaymentMethod2>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * UserLoginAsNewUserCheckProfile2 - Creates a new user account or returns existing linked user profiles
     */
    public static String buildUserLoginAsNewUserCheckProfile(NewUserLoginRequest request) {
        // The first name, last name, email address and password are escaped. The phone numbers,
        // device data, provider id, activation code and password-type values are appended raw. An
        // initialUserPaymentMethod block is always written, and getInitialPaymentMethod() is
        // called again for each of its nine fields, so it must return a non-null object.
        StringBuilder xml = new StringBuilder();
        xml.append("<UserLoginAsNewUserCheckProfile2 xmlns=\"TorneLix.iRideServer\">");
        xml.append("<userLoginAsNewUserInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<firstName>").append(escapeXml(request.getFirstName())).append("</firstName>");
        xml.append("<lastName>").append(escapeXml(request.getLastName())).append("</lastName>");
        xml.append("<emailAddress>").append(escapeXml(request.getEmailAddress())).append("</emailAddress>");
        // Because the password is escaped, a password containing & is sent as &amp;, and any XML
        // parser decodes it back, so the server receives the original characters.
        xml.append("<userPassword>").append(escapeXml(request.getUserPassword())).append("</userPassword>");
        xml.append("<devicePhoneNumber>").append(request.getDevicePhoneNumber()).append("</devicePhoneNumber>");
        xml.append("<otherPhoneNumber>").append(request.getOtherPhoneNumber()).append("</otherPhoneNumber>");
        xml.append("<deviceType>").append(request.getDeviceType()).append("</deviceType>");
        xml.append("<deviceId>").append(request.getDeviceId()).append("</deviceId>");
        xml.append("<clientAppVersion>").append(request.getClientAppVersion()).append("</clientAppVersion>");
        xml.append("<defaultProviderId>").append(request.getDefaultProviderId()).append("</defaultProviderId>");
        xml.append("<deviceActivationCode>").append(request.getDeviceActivationCode()).append("</deviceActivationCode>");
        xml.append("<passwordType>").append(request.getPasswordType()).append("</passwordType>");
        xml.append("<supportsPasswordType>").append(request.getSupportsPasswordType()).append("</supportsPasswordType>");
        // The initial payment method has the same nine capitalised children as the insert and
        // update payment builders, and its card type is converted the same way through
        // AppUtils.cardTypeName.
        xml.append("<initialUserPaymentMethod>");
        xml.append("<PaymentMethodId>").append(request.getInitialPaymentMethod().getPaymentMethodId()).append("</PaymentMethodId>");
        xml.append("<IsDefault>").append(request.getInitialPaymentMethod().isDefault()).append("</IsDefault>");
        xml.append("<PaymentMethodType>").append(request.getInitialPaymentMethod().getPaymentMethodType()).append("</PaymentMethodType>");
        xml.append("<CreditCardNumber>").append(request.getInitialPaymentMethod().getCreditCardNumber()).append("</CreditCardNumber>");
        xml.append("<CreditCardHolderName>").append(escapeXml(request.getInitialPaymentMethod().getCreditCardHolderName())).append("</CreditCardHolderName>");
        xml.append("<CreditCardExpMonth>").append(request.getInitialPaymentMethod().getCreditCardExpMonth()).append("</CreditCardExpMonth>");
        xml.append("<CreditCardExpYear>").append(request.getInitialPaymentMethod().getCreditCardExpYear()).append("</CreditCardExpYear>");
        xml.append("<CreditCardType>").append(AppUtils.cardTypeName(request.getInitialPaymentMethod().getCreditCardType())).append("</CreditCardType>");
        xml.append("<CreditCardPostalCode>").append(request.getInitialPaymentMethod().getCreditCardPostalCode()).append("</CreditCardPostalCode>");
        xml.append("</initialUserPaymentMethod>");
        xml.append("</userLoginAsNewUserInput>");
        xml.append("</UserLoginAsNewUserCheckProfile2>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * UserLoginAsNewUserProfileChoice - Completes user registration
     */
    public static String buildUserLoginAsNewUserProfileChoice(NewUserProfileChoiceRequest request) {
        // Repeats the identity and device fields of the check-profile request but leaves out the
        // activation code, the password-type fields and the payment method. It adds a raw
        // profileChoice element at the end.
        StringBuilder xml = new StringBuilder();
        xml.append("<UserLoginAsNewUserProfileChoice xmlns=\"TorneLix.iRideServer\">");
        xml.append("<userLoginAsNewUserProfileChoiceInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<firstName>").append(escapeXml(request.getFirstName())).append("</firstName>");
        xml.append("<lastName>").append(escapeXml(request.getLastName())).append("</lastName>");
        xml.append("<emailAddress>").append(escapeXml(request.getEmailAddress())).append("</emailAddress>");
        xml.append("<userPassword>").append(escapeXml(request.getUserPassword())).append("</userPassword>");
        xml.append("<devicePhoneNumber>").append(request.getDevicePhoneNumber()).append("</devicePhoneNumber>");
        xml.append("<otherPhoneNumber>").append(request.getOtherPhoneNumber()).append("</otherPhoneNumber>");
        xml.append("<deviceType>").append(request.getDeviceType()).append("</deviceType>");
        xml.append("<deviceId>").append(request.getDeviceId()).append("</deviceId>");
        xml.append("<clientAppVersion>").append(request.getClientAppVersion()).append("</clientAppVersion>");
        xml.append("<defaultProviderId>").append(request.getDefaultProviderId()).append("</defaultProviderId>");
        xml.append("<profileChoice>").append(request.getProfileChoice()).append("</profileChoice>");
        xml.append("</userLoginAsNewUserProfileChoiceInput>");
        xml.append("</UserLoginAsNewUserProfileChoice>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * UserLoginWithDeviceIdCheckProfile2 - Logs in with the device id
     */
    public static String buildUserLoginWithDeviceIdCheckProfile(AutoLoginRequest request) {
        // Logs in by device type and id plus the escaped password, with no email address. The
        // password-type values are appended raw after the activation code.
        StringBuilder xml = new StringBuilder();
        xml.append("<UserLoginWithDeviceIdCheckProfile2 xmlns=\"TorneLix.iRideServer\">");
        xml.append("<userLoginWithDeviceIdInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<deviceType>").append(request.getDeviceType()).append("</deviceType>");
        xml.append("<deviceId>").append(request.getDeviceId()).append("</deviceId>");
        xml.append("<userPassword>").append(escapeXml(request.getUserPassword())).append("</userPassword>");
        xml.append("<clientAppVersion>").append(request.getClientAppVersion()).append("</clientAppVersion>");
        xml.append("<sessionProviderId>").append(request.getSessionProviderId()).append("</sessionProviderId>");
        xml.append("<deviceActivationCode>").append(request.getDeviceActivationCode()).append("</deviceActivationCode>");
        xml.append("<passwordType>").append(request.getPasswordType()).append("</passwordType>");
        xml.append("<supportsPasswordType>").append(request.getSupportsPasswordType()).append("</supportsPasswordType>");
        // referenceNumber is always sent as an empty element, whatever the request holds.
        xml.append("<referenceNumber></referenceNumber>");
        xml.append("</userLoginWithDeviceIdInput>");
        xml.append("</UserLoginWithDeviceIdCheckProfile2>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * UserLoginWithEmailAddressCheckProfile2 - Logs in with the email address
     */
    public static String buildUserLoginWithEmailAddressCheckProfile(EmailLoginRequest request) {
        // Only the email address and password are escaped. The passwordType element comes before
        // supportsPasswordType, in the same order as the device-id login.
        StringBuilder xml = new StringBuilder();
        xml.append("<UserLoginWithEmailAddressCheckProfile2 xmlns=\"TorneLix.iRideServer\">");
        xml.append("<userLoginWithEmailAddressInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<emailAddress>").append(escapeXml(request.getEmailAddress())).append("</emailAddress>");
        xml.append("<userPassword>").append(escapeXml(request.getUserPassword())).append("</userPassword>");
        xml.append("<deviceType>").append(request.getDeviceType()).append("</deviceType>");
        xml.append("<deviceId>").append(request.getDeviceId()).append("</deviceId>");
        xml.append("<clientAppVersion>").append(request.getClientAppVersion()).append("</clientAppVersion>");
        xml.append("<sessionProviderId>").append(request.getSessionProviderId()).append("</sessionProviderId>");
        xml.append("<deviceActivationCode>").append(request.getDeviceActivationCode()).append("</deviceActivationCode>");
        xml.append("<passwordType>").append(request.getPasswordType()).append("</passwordType>");
        xml.append("<supportsPasswordType>").append(request.getSupportsPasswordType()).append("</supportsPasswordType>");
        xml.append("</userLoginWithEmailAddressInput>");
        xml.append("</UserLoginWithEmailAddressCheckProfile2>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * UserLoginWithEmailAddressProfileChoice - Completes user sign-in
     */
    public static String buildUserLoginWithEmailAddressProfileChoice(EmailProfileChoiceRequest request) {
        // Carries the same identity, password and device fields as the email check-profile
        // request, minus the activation code and password types, and adds a raw profileChoice at
        // the end.
        StringBuilder xml = new StringBuilder();
        xml.append("<UserLoginWithEmailAddressProfileChoice xmlns=\"TorneLix.iRideServer\">");
        xml.append("<userLoginWithEmailAddressProfileChoiceInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<emailAddress>").append(escapeXml(request.getEmailAddress())).append("</emailAddress>");
        xml.append("<userPassword>").append(escapeXml(request.getUserPassword())).append("</userPassword>");
        xml.append("<deviceType>").append(request.getDeviceType()).append("</deviceType>");
        xml.append("<deviceId>").append(request.getDeviceId()).append("</deviceId>");
        xml.append("<clientAppVersion>").append(request.getClientAppVersion()).append("</clientAppVersion>");
        xml.append("<sessionProviderId>").append(request.getSessionProviderId()).append("</sessionProviderId>");
        xml.append("<profileChoice>").append(request.getProfileChoice()).append("</profileChoice>");
        xml.append("</userLoginWithEmailAddressProfileChoiceInput>");
        xml.append("</UserLoginWithEmailAddressProfileChoice>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * CancelRide - Cancels a ride
     */
    public static String buildCancelRide(CancelRideRequest request) {
        // All three values are escaped, so a null reservation number gives an empty providerResNo
        // element rather than the text null.
        StringBuilder xml = new StringBuilder();
        xml.append("<CancelRide xmlns=\"TorneLix.iRideServer\">");
        xml.append("<cancelRideInput>");
        xml.append("<apiKey>").append(escapeXml(request.getApiKey())).append("</apiKey>");
        xml.append("<sessionToken>").append(escapeXml(request.getSessionToken())).append("</sessionToken>");
        xml.append("<providerResNo>").append(escapeXml(request.getProviderResNo())).append("</providerResNo>");
        xml.append("</cancelRideInput>");
        xml.append("</CancelRide>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * ChangeRide - Changes a ride
     */
    @SuppressLint("SimpleDateFormat")
    public static String buildChangeRide(ChangeRideRequest request) {
        // Sends the raw providerResNo of the ride being changed and then a changeRideDetails
        // block. That block has the same fields, in the same order, as bookRideDetails in
        // buildBookRide, except that no preferredVehicleNo element is written.
        StringBuilder xml = new StringBuilder();
        xml.append("<ChangeRide xmlns=\"TorneLix.iRideServer\">");
        xml.append("<changeRideInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<sessionToken>").append(request.getSessionToken()).append("</sessionToken>");
        xml.append("<providerResNo>").append(request.getProviderResNo()).append("</providerResNo>");
        xml.append("<changeRideDetails>");
        // The pickup time is formatted with the same pattern and default time zone as in the
        // booking request.
        xml.append("<pickupDateTimeLocal>").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(request.getRideDetails().getPickupDateTime())).append("</pickupDateTimeLocal>");
        xml.append("<vehicleTypeRequested>").append(request.getRideDetails().getVehicleTypeRequested()).append("</vehicleTypeRequested>");
        xml.append("<pickup>").append(Location2.toXml(request.getRideDetails().getPickup())).append("</pickup>");
        xml.append("<dropoff>").append(Location2.toXml(request.getRideDetails().getDropoff())).append("</dropoff>");
        xml.append("<meetGreetRequested>").append(request.getRideDetails().getMeetGreetRequested()).append("</meetGreetRequested>");
        xml.append("<PricingMethod>").append(request.getRideDetails().getPricingMethod()).append("</PricingMethod>");
        xml.append("<rideTypeRequested>").append(request.getRideDetails().getRideTypeRequested()).append("</rideTypeRequested>");
        xml.append("<hourlyRideMinutesRequested>").append(request.getRideDetails().getHourlyRideMinutesRequested()).append("</hourlyRideMinutesRequested>");
        xml.append("<numberOfPassengers>").append(request.getRideDetails().getNumberOfPassengers()).append("</numberOfPassengers>");
        xml.append("<paymentMethod>").append(request.getRideDetails().getPaymentMethod()).append("</paymentMethod>");
        xml.append("<passengerFirstName>").append(escapeXml(request.getRideDetails().getPassengerFirstName())).append("</passengerFirstName>");
        xml.append("<passengerLastName>").append(escapeXml(request.getRideDetails().getPassengerLastName())).append("</passengerLastName>");
        xml.append("<creditCardNo>").append(request.getRideDetails().getCreditCardNo()).append("</creditCardNo>");
        xml.append("<creditCardHolderName>").append(escapeXml(request.getRideDetails().getCreditCardHolderName())).append("</creditCardHolderName>");
        xml.append("<creditCardExpMonth>").append(request.getRideDetails().getCreditCardExpMonth()).append("</creditCardExpMonth>");
        xml.append("<creditCardExpYear>").append(request.getRideDetails().getCreditCardExpYear()).append("</creditCardExpYear>");
        // The security code is escaped in this builder, so a null value gives an empty element.
        xml.append("<creditCardSecurityCode>").append(escapeXml(request.getRideDetails().getCreditCardSecurityCode())).append("</creditCardSecurityCode>");
        xml.append("<creditCardType>").append(request.getRideDetails().getCreditCardType()).append("</creditCardType>");
        xml.append("<creditCardPostalCode>").append(request.getRideDetails().getCreditCardPostalCode()).append("</creditCardPostalCode>");
        xml.append("<userComments>").append(escapeXml(request.getRideDetails().getUserComments())).append("</userComments>");
        xml.append("<providerSpecificFields>0</providerSpecificFields>");
        // Stops are written in list order. An empty list still sends an empty stops element, and
        // getStops() must not be null.
        xml.append("<stops>");
        if (request.getRideDetails().getStops().size() > 0) {
            for (int i = 0; i < request.getRideDetails().getStops().size(); i++) {
                xml.append("<Location>").append(Location2.toXml(request.getRideDetails().getStops().get(i))).append(" </Location>");
            }
        }
        xml.append("</stops>");
        // Each provider ride field becomes an escaped PRFValue triple, as in the booking request.
        // An empty list gives an empty providerRideFields element.
        xml.append("<providerRideFields>");
        if(request.getRideDetails().getProviderRideFields().size() > 0){
            for(int j = 0; j < request.getRideDetails().getProviderRideFields().size(); j++){
                xml.append("<PRFValue>");
                xml.append("<TagName>").append(escapeXml(request.getRideDetails().getProviderRideFields().get(j).getTagName())).append("</TagName>");
                xml.append("<FieldValue>").append(escapeXml(request.getRideDetails().getProviderRideFields().get(j).getFieldValue())).append("</FieldValue>");
                xml.append("<FieldKey>").append(escapeXml(request.getRideDetails().getProviderRideFields().get(j).getFieldKey())).append("</FieldKey>");
                xml.append("</PRFValue>");
            }
        }
        xml.append("</providerRideFields>");
        if(String.valueOf(request.getRideDetails().getAuthorizedWait()) != null){
            xml.append("<authorizedWait>").append(request.getRideDetails().getAuthorizedWait()).append("</authorizedWait>");
        }
        if(String.valueOf(request.getRideDetails().getAuthorizedWaitMinutes()) != null){
            xml.append("<authorizedWaitMinutes>").append(request.getRideDetails().getAuthorizedWaitMinutes()).append("</authorizedWaitMinutes>");
        }
        // These trailing elements follow the wait values in the same order as in the booking
        // request.
        xml.append("<selectedPassengerMode>").append(request.getRideDetails().getSelectedPassengerMode()).append("</selectedPassengerMode>");
        xml.append("<selectedPassengerProfileId>").append(request.getRideDetails().getSelectedPassengerProfileId()).append("</selectedPassengerProfileId>");
        xml.append("<routeEstimateDistanceMeters>").append(request.getRideDetails().getRouteEstimateDistanceMeters()).append("</routeEstimateDistanceMeters>");
        xml.append("<routeEstimateDurationSeconds>").append(request.getRideDetails().getRouteEstimateDurationSeconds()).append("</routeEstimateDurationSeconds>");
        xml.append("<isShuttleShareRide>").append(request.getRideDetails().isShuttleShareRide()).append("</isShuttleShareRide>");
        xml.append("<numberOfAdults>").append(request.getRideDetails().getNumberOfAdults()).append("</numberOfAdults>");
        xml.append("<numberOfChildren>").append(request.getRideDetails().getNumberOfChildren()).append("</numberOfChildren>");
        xml.append("<numberOfBags>").append(request.getRideDetails().getNumberOfBags()).append("</numberOfBags>");
        xml.append("</changeRideDetails>");
        xml.append("</changeRideInput>");
        xml.append("</ChangeRide>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * DeleteUserLocation2 - Deletes the specified user location
     */
    public static String buildDeleteUserLocation(DeleteUserLocationRequest request) {
        // The location to delete is identified by its label, which is escaped, so a label
        // containing & or < is still sent as valid XML.
        StringBuilder xml = new StringBuilder();
        xml.append("<DeleteUserLocation2 xmlns=\"TorneLix.iRideServer\">");
        xml.append("<deleteUserLocationInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<sessionToken>").append(request.getSessionToken()).append("</sessionToken>");
        xml.append("<locationLabel>").append(escapeXml(request.getLocationLabel())).append("</locationLabel>");
        xml.append("</deleteUserLocationInput>");
        xml.append("</DeleteUserLocation2>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetUserRecentLocations - Returns the list of locations recently visited by the user
     */
    public static String buildGetUserRecentLocations(Credentials credentials) {
        // The Credentials' username is written as apiKey and escaped, and its password is written
        // as sessionToken and appended raw.
        StringBuilder xml = new StringBuilder();
        xml.append("<GetUserRecentLocations xmlns=\"TorneLix.iRideServer\">");
        xml.append("<getUserRecentLocationsInput>");
        xml.append("<apiKey>").append(escapeXml(credentials.getUsername())).append("</apiKey>");
        xml.append("<sessionToken>").append(credentials.getPassword()).append("</sessionToken>");
        xml.append("</getUserRecentLocationsInput>");
        xml.append("</GetUserRecentLocations>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetVehiclesNearLocation - Returns the list of vehicles close to a specified location
     */
    public static String buildGetVehiclesNearLocation(Passenger passenger) {
        // The coordinate element is built first in a separate builder and inserted after the
        // session token, so it lands between sessionToken and vehicleTypeIds. getSeat() supplies
        // the latitude and longitude and must be non-null; the passenger's first name becomes
        // apiKey, last name sessionToken and email vehicleTypeIds.
        StringBuilder userCoordinateXml = new StringBuilder();
        userCoordinateXml.append("<userCoordinate>");
        // Latitude and longitude are appended in their Java string form, with no rounding or fixed
        // number of decimals.
        userCoordinateXml.append("<Latitude>").append(passenger.getSeat().getLatitude()).append("</Latitude>");
        userCoordinateXml.append("<Longitude>").append(passenger.getSeat().getLongitude()).append("</Longitude>");
        userCoordinateXml.append("</userCoordinate>");

        StringBuilder xml = new StringBuilder();
        xml.append("<GetVehiclesNearLocation xmlns=\"TorneLix.iRideServer\">");
        xml.append("<getVehiclesNearLocationInput>");
        xml.append("<apiKey>").append(escapeXml(passenger.getFirstName())).append("</apiKey>");
        xml.append("<sessionToken>").append(passenger.getLastName()).append("</sessionToken>");
        xml.append(userCoordinateXml.toString());
        // The vehicle type ids arrive as one string taken from getEmail() and are escaped as a
        // single text value, so a null sends an empty vehicleTypeIds element.
        xml.append("<vehicleTypeIds>").append(escapeXml(passenger.getEmail())).append("</vehicleTypeIds>");
        xml.append("</getVehiclesNearLocationInput>");
        xml.append("</GetVehiclesNearLocation>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * RequestRideReceipt2 - Requests a ride receipt sent to an email address
     */
    public static String buildRequestRideReceipt(BookingRequest request) {
        // All four values are escaped, including the receipt's destination address in
        // toEmailAddress.
        StringBuilder xml = new StringBuilder();
        xml.append("<RequestRideReceipt2 xmlns=\"TorneLix.iRideServer\">");
        xml.append("<requestRideReceiptInput>");
        xml.append("<apiKey>").append(escapeXml(request.getApiKey())).append("</apiKey>");
        xml.append("<sessionToken>").append(escapeXml(request.getSessionToken())).append("</sessionToken>");
        xml.append("<providerResNo>").append(escapeXml(request.getProviderResNo())).append("</providerResNo>");
        xml.append("<toEmailAddress>").append(escapeXml(request.getToEmailAddress())).append("</toEmailAddress>");
        xml.append("</requestRideReceiptInput>");
        xml.append("</RequestRideReceipt2>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * ResetUserPassword - Requests a password reset for the user account
     */
    public static String buildResetUserPassword(ResetPasswordRequest request) {
        // This request needs no session token. The account is named by its escaped email address
        // together with the device, app version and provider values. The device type and both
        // password-type values are appended raw.
        StringBuilder xml = new StringBuilder();
        xml.append("<ResetUserPassword xmlns=\"TorneLix.iRideServer\">");
        xml.append("<resetUserPasswordInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<emailAddress>").append(escapeXml(request.getEmailAddress())).append("</emailAddress>");
        xml.append("<deviceType>").append(request.getDeviceType()).append("</deviceType>");
        xml.append("<deviceId>").append(escapeXml(request.getDeviceId())).append("</deviceId>");
        xml.append("<clientAppVersion>").append(escapeXml(request.getClientAppVersion())).append("</clientAppVersion>");
        xml.append("<providerId>").append(escapeXml(request.getProviderId())).append("</providerId>");
        // Here supportsPasswordType comes before passwordType, as in buildUpdateUserPassword,
        // whereas the login builders write passwordType first.
        xml.append("<supportsPasswordType>").append(request.getSupportsPasswordType()).append("</supportsPasswordType>");
        xml.append("<passwordType>").append(request.getPasswordType()).append("</passwordType>");
        xml.append("</resetUserPasswordInput>");
        xml.append("</ResetUserPassword>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * RideReviewSubmitRatings - Posts ride review to the server
     */
    public static String buildRideReviewSubmitRatings(RideReviewRatingsRequest request) {
        // Writes one RideReviewRatingSection per section, and inside it one RideReviewRatingRow
        // per answer, both in list order. For one section with id 3 holding rows with id 7 and
        // rating 5 and id 8 and rating 4, the output has one section with Id 3 and two rows in
        // that order. Empty lists give empty RatingSections or Rows elements, and a null list
        // makes the for-each throw.
        StringBuilder xml = new StringBuilder();
        xml.append("<RideReviewSubmitRatings xmlns=\"TorneLix.iRideServer\">");
        xml.append("<rideReviewSubmitRatingsInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<sessionToken>").append(request.getSessionToken()).append("</sessionToken>");
        xml.append("<providerResNo>").append(request.getProviderResNo()).append("</providerResNo>");
        xml.append("<RatingSections>");
        for(ReviewSubmissionSection section : request.getRatingSections()){
            xml.append("<RideReviewRatingSection>");
            xml.append("<Id>").append(section.getId()).append("</Id>");
            xml.append("<Rows>");
            for(ReviewAnswer row : section.getRows()){
                xml.append("<RideReviewRatingRow>");
                // Row ids and ratings are appended raw in their Java string form, with no range
                // check, so any value the model holds is sent.
                xml.append(" <Id>").append(row.getId()).append("</Id>");
                xml.append("<Rating>").append(row.getRating()).append("</Rating>");
                xml.append("</RideReviewRatingRow>");
            }
            xml.append("</Rows>");
            xml.append("</RideReviewRatingSection>");
        }
        xml.append("</RatingSections>");
        xml.append("</rideReviewSubmitRatingsInput>");
        xml.append("</RideReviewSubmitRatings>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * UpdateUserLocation3 - Creates or updates a user-defined location
     */
    public static String buildUpdateUserLocation(UpdateUserLocationRequest request) {
        // The escaped oldLocationLabel is sent with the new location, which is written by
        // Location2.toXml inside updatedLocation, in the same form used for pickups and stops.
        StringBuilder xml = new StringBuilder();
        xml.append("<UpdateUserLocation3 xmlns=\"TorneLix.iRideServer\">");
        xml.append("<updateUserLocationInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<sessionToken>").append(request.getSessionToken()).append("</sessionToken>");
        xml.append("<oldLocationLabel>").append(escapeXml(request.getOldLocationLabel())).append("</oldLocationLabel>");
        xml.append("<updatedLocation>").append(Location2.toXml(request.getUpdatedLocation())).append("</updatedLocation>");
        xml.append("</updateUserLocationInput>");
        xml.append("</UpdateUserLocation3>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * UpdateUserInfo2 - Updates user information
     */
    public static String buildUpdateUserInfo(UpdateUserInfoRequest request) {
        // The profile is read once into userInfo. canLoginWithoutPin comes from that profile but
        // is written after clientAppVersion, outside userCoreInfo, as a direct child of
        // updateUserInfoInput.
        UserProfile2 userInfo = request.getUserCoreInfo();
        StringBuilder xml = new StringBuilder();
        xml.append("<UpdateUserInfo2 xmlns=\"TorneLix.iRideServer\">");
        xml.append("<updateUserInfoInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<sessionToken>").append(request.getSessionToken()).append("</sessionToken>");
        xml.append("<userCoreInfo>");
        xml.append("<emailAddress>").append(escapeXml(userInfo.getEmailAddress())).append("</emailAddress>");
        xml.append("<firstName>").append(escapeXml(userInfo.getFirstName())).append("</firstName>");
        xml.append("<lastName>").append(escapeXml(userInfo.getLastName())).append("</lastName>");
        // userPhoneNumber and defaultProviderId are appended raw, while the email address, names
        // and device phone number are escaped.
        xml.append("<userPhoneNumber>").append(userInfo.getUserPhoneNumber()).append("</userPhoneNumber>");
        xml.append("<defaultProviderId>").append(userInfo.getDefaultProviderId()).append("</defaultProviderId>");
        xml.append("<devicePhoneNumber>").append(escapeXml(userInfo.getDevicePhoneNumber())).append("</devicePhoneNumber>");
        xml.append("</userCoreInfo>");
        xml.append("<clientAppVersion>").append(escapeXml(request.getClientAppVersion())).append("</clientAppVersion>");
        // String.valueOf turns the flag into its Java string form, for example true or false if it
        // is a boolean.
        xml.append("<canLoginWithoutPin>").append(String.valueOf(userInfo.canLoginWithoutPin())).append("</canLoginWithoutPin>");
        xml.append("</updateUserInfoInput>");
        xml.append("</UpdateUserInfo2>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * UpdateUserPassword2 - Updates the password for the specified user
     */
    public static String buildUpdateUserPassword(UpdatePasswordRequest request) {
        // Both passwords are escaped, so characters such as < or & in either password reach the
        // server unchanged once parsed. The two password-type values are appended raw.
        StringBuilder xml = new StringBuilder();
        xml.append("<UpdateUserPassword2 xmlns=\"TorneLix.iRideServer\">");
        xml.append("<updateUserPasswordInput>");
        xml.append("<apiKey>").append(request.getApiKey()).append("</apiKey>");
        xml.append("<sessionToken>").append(request.getSessionToken()).append("</sessionToken>");
        xml.append("<newUserPassword>").append(escapeXml(request.getNewUserPassword())).append("</newUserPassword>");
        xml.append("<oldUserPassword>").append(escapeXml(request.getOldUserPassword())).append("</oldUserPassword>");
        xml.append("<supportsPasswordType>").append(request.getSupportsPasswordType()).append("</supportsPasswordType>");
        xml.append("<passwordType>").append(request.getPasswordType()).append("</passwordType>");
        xml.append("</updateUserPasswordInput>");
        xml.append("</UpdateUserPassword2>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetRideDetails - Returns details of a given ride
     */
    public static String buildGetRideDetails(Address2 address) {
        // The Address2 fields carry the request values. The street is written raw as apiKey, the
        // city escaped as sessionToken and the postal code escaped as providerResNo.
        StringBuilder xml = new StringBuilder();
        xml.append("<GetRideDetails xmlns=\"TorneLix.iRideServer\">");
        xml.append("<getRideDetailsInput>");
        xml.append("<apiKey>").append(address.getStreet()).append("</apiKey>");
        xml.append("<sessionToken>").append(escapeXml(address.getCity())).append("</sessionToken>");
        xml.append("<providerResNo>").append(escapeXml(address.getPostalCode())).append("</providerResNo>");
        xml.append("</getRideDetailsInput>");
        xml.append("</GetRideDetails>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * GetRideFinalActions - Returns the list of actions for a completed ride; builds the full SOAP 1.2 envelope itself
     */
    public static String buildGetRideFinalActions(PhoneNumber phoneNumber) {
        // Writes the envelope inline, like buildGetLinkedProfileDetail, so its opening and closing
        // text must be kept identical to wrapInSoapEnvelope by hand.
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        xml.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
        xml.append("xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
        xml.append("<soap12:Body>");
        xml.append("<GetRideFinalActions xmlns=\"TorneLix.iRideServer\">");
        xml.append("<getRideFinalActionsInput>");
        // The PhoneNumber parts carry the request values: the country code becomes apiKey, the
        // area code sessionToken and the number providerResNo, all escaped.
        xml.append("<apiKey>").append(escapeXml(phoneNumber.getCountryCode())).append("</apiKey>");
        xml.append("<sessionToken>").append(escapeXml(phoneNumber.getAreaCode())).append("</sessionToken>");
        xml.append("<providerResNo>").append(escapeXml(phoneNumber.getNumber())).append("</providerResNo>");
        xml.append("</getRideFinalActionsInput>");
        xml.append("</GetRideFinalActions>");
        xml.append("</soap12:Body>");
        xml.append("</soap12:Envelope>");
        return xml.toString();
    }

    /**
     * SubmitRideFinalActions - Submits user selected outcomes for ride final actions
     */
    public static String buildSubmitRideFinalActions(SubmitRideFinalActionsRequest request) {
        // Several element names here start with a capital letter, such as ApiKey, TargetResNo,
        // Gratuity, Rating and Comment. XML matches names case-sensitively, so they must be kept
        // exactly as written. providerId comes before sessionToken in this request.
        StringBuilder xml = new StringBuilder();
        xml.append("<SubmitRideFinalActions xmlns=\"TorneLix.iRideServer\">");
        xml.append("<submitRideFinalActionsInput>");
        xml.append("<ApiKey>").append(request.getApiKey()).append("</ApiKey>");
        xml.append("<providerId>").append(request.getProviderId()).append("</providerId>");
        xml.append("<sessionToken>").append(request.getSessionToken()).append("</sessionToken>");
        xml.append("<TargetResNo>").append(request.getTargetResNo()).append("</TargetResNo>");
        // Gratuity and Rating are appended raw in their Java string form, with no formatting or
        // range check; only the free-text Comment is escaped.
        xml.append("<Gratuity>").append(request.getGratuity()).append("</Gratuity>");
        xml.append("<Rating>").append(request.getRating()).append("</Rating>");
        xml.append("<Comment>").append(escapeXml(request.getComment())).append("</Comment>");
        xml.append("</submitRideFinalActionsInput>");
        xml.append("</SubmitRideFinalActions>");
        return wrapInSoapEnvelope(xml.toString());
    }

    /**
     * Escapes special XML characters; null or empty input gives an empty string
     */
    public static String escapeXml(String text) {
        // A null input returns an empty string at once. A zero-length string also yields an empty
        // result, because the loop below never runs for it.
        if (text == null || text == "") {
            return "";
        }
        // Each of the five XML markup characters is replaced by its predefined entity, and every
        // other character is copied unchanged, so the output is never shorter than the input. For
        // example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;. Characters are handled one char
        // at a time, so a surrogate pair is copied through as its two halves, intact.
        StringBuffer sb = new StringBuffer();
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                // Every ampersand is replaced in the same single pass as the other characters, so
                // text that already contains an entity is escaped again. For example, an input of
                // &lt; becomes &amp;lt;, so callers must pass raw text and not text that is
                // already escaped.
                case '&':
                    sb.append("&amp;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
