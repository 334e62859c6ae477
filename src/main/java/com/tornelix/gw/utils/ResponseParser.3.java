package com.tornelix.gw.utils;

import android.annotation.SuppressLint;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.ItemList;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.LoginResult;
import com.tornelix.gw.model.Preferences;
import com.tornelix.gw.model.RequiredField;
import com.tornelix.gw.model.Result;
import com.tornelix.gw.model.UserProfile2;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Parsers that read login, user profile and location data from XML elements into their result objects.
@SuppressLint("SimpleDateFormat")
public class ResponseParser {

    /**
     * Reads the login fields from rootElem into apiResponse, which must be a LoginResult or the
     * cast throws ClassCastException. Fields whose tags are missing or empty are left untouched.
     */
    private void parseLoginResult(Element rootElem, ApiResponse apiResponse) {
        LoginResult result = (LoginResult) apiResponse;

        Node node;

        // getElementsByTagName searches every descendant, not just direct children, and item(0)
        // takes the first match in document order. A nested element with the same tag name that
        // appears earlier would be the one read.
        node = rootElem.getElementsByTagName("sessionToken").item(0);
        if (node != null)
        {
            String value = null;
            // An empty element such as <sessionToken/> has no first child, so the setter is
            // skipped and the result keeps its prior value. The same skip applies to every field
            // below.
            Node valueNode = node.getFirstChild();
            if (valueNode != null)
            {
                value = valueNode.getNodeValue();
                result.setSessionToken(value);
            }
        }

        node = rootElem.getElementsByTagName("loggedInAsGuest").item(0);
        if (node != null)
        {
            String value = null;
            Node valueNode = node.getFirstChild();
            if (valueNode != null)
            {
                value = valueNode.getNodeValue();
                // Boolean.parseBoolean never throws. Only "true", in any letter case, gives true;
                // "1", "yes" or surrounding whitespace all give false.
                result.setLoggedInAsGuest(Boolean.parseBoolean(value));
            }
        }

        node = rootElem.getElementsByTagName("passwordChangeRequired").item(0);
        if (node != null)
        {
            String value = null;
            Node valueNode = node.getFirstChild();
            if (valueNode != null)
            {
                value = valueNode.getNodeValue();
                result.setPasswordChangeRequired(Boolean.parseBoolean(value));
            }
        }

        node = rootElem.getElementsByTagName("profileType").item(0);
        if (node != null)
        {
            String value = null;
            Node valueNode = node.getFirstChild();
            if (valueNode != null)
            {
                value = valueNode.getNodeValue();
                // Integer.parseInt throws NumberFormatException on non-numeric text or surrounding
                // whitespace. This aborts the whole parse, and the fields after this one are left
                // unset.
                result.setProfileType(Integer.parseInt(value));
            }
        }

        node = rootElem.getElementsByTagName("bookerId").item(0);
        if (node != null)
        {
            String value = null;
            Node valueNode = node.getFirstChild();
            if (valueNode != null)
            {
                value = valueNode.getNodeValue();
                result.setBookerId(value.toString());
            }
        }

        // If linkedProfiles is absent, setLinkedProfiles is not called at all. If it is present
        // but empty, an empty list is set.
        node = rootElem.getElementsByTagName("linkedProfiles").item(0);
        if (node != null)
        {
            NodeList linkedProfilesNodes = node.getChildNodes();

            ArrayList<Preferences> linkedProfiles = new ArrayList<Preferences>();

            for (int i = 0; i < linkedProfilesNodes.getLength(); i++) {
                Preferences linkedProfile = new Preferences();
                // Every child of linkedProfiles is cast to Element. The input must therefore hold
                // only element children here, with no text or whitespace nodes between entries.
                Element elem = (Element)linkedProfilesNodes.item(i);

                // Searching from elem restricts these lookups to the current linked profile entry.
                Node profileIdNode = elem.getElementsByTagName("profileId").item(0);
                if (profileIdNode != null)
                {
                    String value = null;
                    Node valueNode = profileIdNode.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        // Each linked profile is held in a Preferences object. profileId,
                        // firstName, lastName and emailAddress go to language, currency, timezone
                        // and theme; the two access levels go to pageSize and retryCount.
                        linkedProfile.setLanguage(value);
                    }
                }

                Node firstNameNode = elem.getElementsByTagName("firstName").item(0);
                if (firstNameNode != null)
                {
                    String value = null;
                    Node valueNode = firstNameNode.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        linkedProfile.setCurrency(value);
                    }
                }

                Node lastNameNode = elem.getElementsByTagName("lastName").item(0);
                if (lastNameNode != null)
                {
                    String value = null;
                    Node valueNode = lastNameNode.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        linkedProfile.setTimezone(value);
                    }
                }

                Node emailAddressNode = elem.getElementsByTagName("emailAddress").item(0);
                if (emailAddressNode != null)
                {
                    String value = null;
                    Node valueNode = emailAddressNode.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        linkedProfile.setTheme(value);
                    }
                }

                Node locationsAccessLevelNode = elem.getElementsByTagName("locationsAccessLevel").item(0);
                if (locationsAccessLevelNode != null)
                {
                    String value = null;
                    Node valueNode = locationsAccessLevelNode.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        linkedProfile.setPageSize(Integer.parseInt(value));
                    }
                }

                Node billingAccessLevelNode = elem.getElementsByTagName("billingAccessLevel").item(0);
                if (billingAccessLevelNode != null)
                {
                    String value = null;
                    Node valueNode = billingAccessLevelNode.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        linkedProfile.setRetryCount(Integer.parseInt(value));
                    }
                }

                // Every child entry is added, even one whose fields were all missing, so the list
                // length equals the child count.
                linkedProfiles.add(linkedProfile);
            }

            result.setLinkedProfiles(linkedProfiles);
        }
    }

    /**
     * Reads profile fields into a new UserProfile2 and attaches it to apiResponse, which must be a
     * Result. The profile is attached before any field is read.
     */
    private void parseUserProfile(Element rootElem, ApiResponse apiResponse) {
        Result result = (Result)apiResponse;
        UserProfile2 userProfile = new UserProfile2();
        result.setContent(userProfile);

        Node node;

        // These lookups search all descendants of rootElem, so each takes the first element with
        // that name anywhere below it.
        node = rootElem.getElementsByTagName("emailAddress").item(0);
        if (node != null)
        {
            String value = null;
            Node valueNode = node.getFirstChild();
            if (valueNode != null)
            {
                value = valueNode.getNodeValue();
                userProfile.setEmailAddress(value);
            }
        }
        node = rootElem.getElementsByTagName("firstName").item(0);
        if (node != null)
        {
            String value = null;
            Node valueNode = node.getFirstChild();
            if (valueNode != null)
            {
                value = valueNode.getNodeValue();
                userProfile.setFirstName(value);
            }
        }
        node = rootElem.getElementsByTagName("lastName").item(0);
        if (node != null)
        {
            String value = null;
            Node valueNode = node.getFirstChild();
            if (valueNode != null)
            {
                value = valueNode.getNodeValue();
                userProfile.setLastName(value);
            }
        }
        node = rootElem.getElementsByTagName("userPhoneNumber").item(0);
        if (node != null)
        {
            String value = null;
            Node valueNode = node.getFirstChild();
            if (valueNode != null)
            {
                value = valueNode.getNodeValue();
                userProfile.setUserPhoneNumber(value);
            }
        }
        node = rootElem.getElementsByTagName("canLoginWithoutPin").item(0);
        if (node != null)
        {
            String value = null;
            Node valueNode = node.getFirstChild();
            if (valueNode != null)
            {
                value = valueNode.getNodeValue();
                // Any text other than "true", ignoring case, gives false.
                userProfile.setCanLoginWithoutPin(Boolean.parseBoolean(value));
            }
        }
        node = rootElem.getElementsByTagName("showRecentLocations").item(0);
        if (node != null)
        {
            String value = null;
            Node valueNode = node.getFirstChild();
            if (valueNode != null)
            {
                value = valueNode.getNodeValue();
                userProfile.setShowRecentLocations(Boolean.parseBoolean(value));
            }
        }
        node = rootElem.getElementsByTagName("devicePhoneNumber").item(0);
        if (node != null)
        {
            String value = null;
            Node valueNode = node.getFirstChild();
            if (valueNode != null)
            {
                value = valueNode.getNodeValue();
                userProfile.setDevicePhoneNumber(value);
            }
        }
        node = rootElem.getElementsByTagName("providerRideFields").item(0);
        if (node != null)
        {
            // If providerRideFields is absent, setProviderRideFields is not called at all. If it
            // is present with no children, an empty list is set.
            NodeList providerRideFieldNodes = node.getChildNodes();
            List<RequiredField> providerRideFields = new ArrayList<RequiredField>();
            for (int i=0; i < providerRideFieldNodes.getLength(); i++) {
                RequiredField providerRideField = new RequiredField();
                // Every child of providerRideFields is cast to Element, so the list must contain
                // only elements, with no text or whitespace nodes between them.
                Element elem = (Element) providerRideFieldNodes.item(i);

                // The outer node variable is reused inside the loop. This does not change the
                // iteration, because the child list was already taken into providerRideFieldNodes.
                node = elem.getElementsByTagName("TagName").item(0);
                if (node != null)
                {
                    String value = null;
                    Node valueNode = node.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        providerRideField.setTagName(value);
                    }
                }
                node = elem.getElementsByTagName("Caption").item(0);
                if (node != null)
                {
                    String value = null;
                    Node valueNode = node.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        providerRideField.setCaption(value);
                    }
                }
                node = elem.getElementsByTagName("FieldType").item(0);
                if (node != null)
                {
                    String value = null;
                    Node valueNode = node.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        // This parseInt, like the other integer fields in this loop, throws on
                        // non-numeric text. That ends parsing of the whole profile.
                        providerRideField.setFieldType(Integer.parseInt(value));
                    }
                }
                node = elem.getElementsByTagName("DisplayOrder").item(0);
                if (node != null)
                {
                    String value = null;
                    Node valueNode = node.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        providerRideField.setDisplayOrder(Integer.parseInt(value));
                    }
                }
                node = elem.getElementsByTagName("DefaultValue").item(0);
                if (node != null)
                {
                    String value = null;
                    Node valueNode = node.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        providerRideField.setDefaultValue(value);
                    }
                }
                node = elem.getElementsByTagName("IsRequired").item(0);
                if (node != null)
                {
                    String value = null;
                    Node valueNode = node.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        providerRideField.setRequired(Boolean.parseBoolean(value));
                    }
                }
                node = elem.getElementsByTagName("PickListOption").item(0);
                if (node != null)
                {
                    String value = null;
                    Node valueNode = node.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        providerRideField.setPickListOption(Integer.parseInt(value));
                    }
                }
                node = elem.getElementsByTagName("FormatRegularExpression").item(0);
                if (node != null)
                {
                    String value = null;
                    Node valueNode = node.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        providerRideField.setFormatRegularExpression(value);
                    }
                }
                node = elem.getElementsByTagName("FormatErrorMessage").item(0);
                if (node != null)
                {
                    String value = null;
                    Node valueNode = node.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        providerRideField.setFormatErrorMessage(value);
                    }
                }
                node = elem.getElementsByTagName("PickListDisplayType").item(0);
                if (node != null)
                {
                    String value = null;
                    Node valueNode = node.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        providerRideField.setPickListDisplayType(Integer.parseInt(value));
                    }
                }
                node = elem.getElementsByTagName("PickListRestrictionType").item(0);
                if (node != null)
                {
                    String value = null;
                    Node valueNode = node.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        providerRideField.setPickListRestrictionType(Integer.parseInt(value));
                    }
                }

                if (providerRideField.getCaption() != "")
                {
                    providerRideFields.add(providerRideField);
                }
            }
            userProfile.setProviderRideFields(providerRideFields);
        }
    }

    /**
     * Collects every Location element into apiResponse, which must be an ItemList. Home and Work
     * are pulled out of document order and placed at the front.
     */
    private void parseLocations(Element rootElem, ApiResponse apiResponse) {
        ItemList result = (ItemList)apiResponse;
        List<Location2> locations = new ArrayList<Location2>();
        result.setItems(locations);
        Node node;

        // This finds Location elements at any depth below rootElem, not only direct children.
        NodeList locationNodes = rootElem.getElementsByTagName("Location");
        Location2 workLocation = null;
        Location2 homeLocation = null;
        for (int i=0; i < locationNodes.getLength(); i++) {
            // Each entry starts from createEmptyBooking, so any field absent from the XML keeps
            // the value that method returns.
            Location2 location = AppUtils.createEmptyBooking();

            Element elem = (Element) locationNodes.item(i);

            node = elem.getElementsByTagName("LocationLabel").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setLabel(value);
                }
            }
            node = elem.getElementsByTagName("LocationGeoType").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    // Non-numeric LocationGeoType text throws NumberFormatException and stops the
                    // whole location list from being built.
                    location.setGeoType(Integer.parseInt(value));
                }
            }
            node = elem.getElementsByTagName("LandmarkName").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setLandmarkName(value);
                }
            }
            node = elem.getElementsByTagName("BuildingNumber").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setBuildingNumber(value);
                }
            }
            node = elem.getElementsByTagName("StreetName").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setStreetName(value);
                }
            }
            node = elem.getElementsByTagName("RoomNumber").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setRoomNumber(value);
                }
            }
            node = elem.getElementsByTagName("AddressLine2").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setAddressLine2(value);
                }
            }
            node = elem.getElementsByTagName("AddressLine3").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setAddressLine3(value);
                }
            }
            node = elem.getElementsByTagName("AddressLine4").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setAddressLine4(value);
                }
            }
            node = elem.getElementsByTagName("City").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setCity(value);
                }
            }
            node = elem.getElementsByTagName("StateProvince").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setStateProvince(value);
                }
            }
            node = elem.getElementsByTagName("PostalCode").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setPostalCode(value);
                }
            }
            node = elem.getElementsByTagName("CountryCode").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setCountryCode(value);
                }
            }
            node = elem.getElementsByTagName("AirportCode").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setAirportCode(value);
                }
            }
            node = elem.getElementsByTagName("AirportName").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setAirportName(value);
                }
            }
            node = elem.getElementsByTagName("AirlineCode").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setAirlineCode(value);
                }
            }
            node = elem.getElementsByTagName("AirlineName").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setAirlineName(value);
                }
            }
            node = elem.getElementsByTagName("TrainStationName").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setTrainStationName(value);
                }
            }
            node = elem.getElementsByTagName("TrainNumber").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setTrainNumber(value);
                }
            }
            node = elem.getElementsByTagName("PhoneNumber").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    location.setPhoneNumber(value);
                }
            }
            GeoPoint coordinate = new GeoPoint();
            node = elem.getElementsByTagName("Coordinate").item(0);
            if (node != null)
            {
                // Latitude and longitude are taken by position, the first and second child nodes
                // of Coordinate, not by tag name. Any text or whitespace node between them shifts
                // the positions. If there are fewer than two children, the missing setter is never
                // called.
                NodeList coordinates = node.getChildNodes();
                node = coordinates.item(0);
                if (node != null)
                {
                    String value = null;
                    Node valueNode = node.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        // Double.parseDouble throws NumberFormatException on non-numeric text.
                        coordinate.setLatitude(Double.parseDouble(value));
                    }
                    else {
                        // An empty first child gives latitude 0 rather than leaving it unset. The
                        // same rule applies to longitude below.
                        coordinate.setLatitude(0d);
                    }
                }
                node = coordinates.item(1);
                if (node != null)
                {
                    String value = null;
                    Node valueNode = node.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        coordinate.setLongitude(Double.parseDouble(value));
                    }
                    else {
                        coordinate.setLongitude(0d);
                    }
                }

                location.setCoordinate(coordinate);
            }
            else {
                // A Location with no Coordinate element gets a null coordinate. This is kept
                // distinct from a present but empty Coordinate, which gives 0, 0.
                location.setCoordinate(null);
            }

            // The match is exact and case-sensitive, so "home" or "HOME" falls through to the
            // general list. If several entries are labelled Home (or Work), the last one wins and
            // the earlier ones are dropped rather than added to the list. getLabel() must not be
            // null here; a Location without LocationLabel text keeps whatever label
            // createEmptyBooking gave it.
            if (location.getLabel().equals("Home"))
            {
                homeLocation = location;
            }
            else if (location.getLabel().equals("Work"))
            {
                workLocation = location;
            }
            else {
                // Entries other than Home and Work keep their document order after the two front
                // entries.
                locations.add(location);
            }
        }

        // Home and Work always lead the list, as empty entries if the response has none
        if (workLocation == null)
        {
            workLocation = AppUtils.createEmptyBooking();
            workLocation.setLabel("Work");
        }
        if (homeLocation == null)
        {
            homeLocation = AppUtils.createEmptyBooking();
            homeLocation.setLabel("Home");
        }
        // Work is inserted at index 0 first and Home at index 0 after it, so Home ends up first
        // and Work second. For example, other entries [A, B] become [Home, Work, A, B]. Swapping
        // these two calls swaps Home and Work.
        locations.add(0, workLocation);
        locations.add(0, homeLocation);
    }
}
