package com.tornelix.gw.utils;

import android.annotation.SuppressLint;
import com.tornelix.gw.entity.AddressFormatter;
import com.tornelix.gw.entity.Airline;
import com.tornelix.gw.model.ActiveRideStatusResult;
import com.tornelix.gw.model.AirlinesListResult;
import com.tornelix.gw.model.AirportsListResult;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.BookRideResult;
import com.tornelix.gw.model.CancelRideResult;
import com.tornelix.gw.model.ChangeList;
import com.tornelix.gw.model.ChangeRideResult;
import com.tornelix.gw.model.EntryList;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.GroupList;
import com.tornelix.gw.model.IdNameEntry;
import com.tornelix.gw.model.Itinerary;
import com.tornelix.gw.model.ItemList;
import com.tornelix.gw.model.LoginResult;
import com.tornelix.gw.model.MeetPointsListResult;
import com.tornelix.gw.model.MultipleVehicleRatesResult;
import com.tornelix.gw.model.PayloadHolder;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.PickListItem;
import com.tornelix.gw.model.ProfileResponse;
import com.tornelix.gw.model.RateResult;
import com.tornelix.gw.model.RecordList;
import com.tornelix.gw.model.Result;
import com.tornelix.gw.model.SectionList;
import com.tornelix.gw.model.SessionProviderInfoResult;
import com.tornelix.gw.model.UserProfile;
import com.tornelix.gw.payment.CardTypes;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Creates response objects from a response name and parses XML elements of
// several kinds of response into those objects.
@SuppressLint("SimpleDateFormat")
public class ResponseParser {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and all callers
	 * share this one parser.
	 */
	private static ResponseParser instance = new ResponseParser();

	/**
	 * Private, so the shared instance is the only one.
	 */
	private ResponseParser() {}

	public static ResponseParser getInstance() {
		return instance;
	}

	/**
	 * baseResponse must be a BookRideResult, or the cast throws ClassCastException. A missing tag
	 * or an empty element leaves its setter uncalled, so that field keeps the result's own
	 * default.
	 */
	private void parseBookRideResult(Element resultElement, ApiResponse baseResponse) {
		BookRideResult result = (BookRideResult) baseResponse;
		// A new formatter on each call, since SimpleDateFormat keeps parse state and cannot be
		// shared between threads. The pattern has no zone, so the text is read in the device's
		// default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		// getElementsByTagName searches all descendants, so this takes the first match in document
		// order, even one nested deeper than a direct child. getFirstChild is the text node, and
		// it is null when the element is empty.
		Node providerResNode = resultElement.getElementsByTagName("providerResNo").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				result.setProviderResNo(providerResNode.getNodeValue());
			}
		}

		providerResNode = resultElement.getElementsByTagName("currencyCode").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				result.setCurrencyCode(providerResNode.getNodeValue());
			}
		}

		providerResNode = resultElement.getElementsByTagName("estimatedTotalCharge").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				// Numeric fields are not guarded. Text that is not a number throws
				// NumberFormatException out of this method, and every field after this one stays
				// unset.
				result.setEstimatedTotalCharge(Double.parseDouble(providerResNode.getNodeValue()));
			}
		}

		providerResNode = resultElement.getElementsByTagName("estimatedRatePerHour").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				result.setEstimatedRatePerHour(Double.parseDouble(providerResNode.getNodeValue()));
			}
		}

		providerResNode = resultElement.getElementsByTagName("rateDisclaimers").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				result.setRateDisclaimers(providerResNode.getNodeValue());
			}
		}

		providerResNode = resultElement.getElementsByTagName("pickupInstructions").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				result.setPickupInstructions(providerResNode.getNodeValue());
			}
		}

		providerResNode = resultElement.getElementsByTagName("charges_FlatRate").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				result.setFlatRateCharge(Double.parseDouble(providerResNode.getNodeValue()));
			}
		}

		providerResNode = resultElement.getElementsByTagName("charges_Parking").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				result.setParkingCharge(Double.parseDouble(providerResNode.getNodeValue()));
			}
		}

		providerResNode = resultElement.getElementsByTagName("charges_Tolls").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				result.setTollsCharge(Double.parseDouble(providerResNode.getNodeValue()));
			}
		}

		providerResNode = resultElement.getElementsByTagName("charges_AirportFee").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				result.setAirportFeeCharge(Double.parseDouble(providerResNode.getNodeValue()));
			}
		}

		providerResNode = resultElement.getElementsByTagName("charges_Taxes").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				result.setTaxesCharge(Double.parseDouble(providerResNode.getNodeValue()));
			}
		}

		providerResNode = resultElement.getElementsByTagName("charges_GratuityPercent").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				// Tag matching is exact, so the lookup for charges_Gratuity below does not pick up
				// this charges_GratuityPercent element. Both values are stored as read; neither is
				// derived from the other here.
				result.setGratuityPercent(Double.parseDouble(providerResNode.getNodeValue()));
			}
		}

		providerResNode = resultElement.getElementsByTagName("charges_Gratuity").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				result.setGratuityCharge(Double.parseDouble(providerResNode.getNodeValue()));
			}
		}

		providerResNode = resultElement.getElementsByTagName("pricingMethod").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				// Parsed as a plain int with no mapping here. Text such as "1.0" throws
				// NumberFormatException.
				result.setPricingMethod(Integer.parseInt(providerResNode.getNodeValue()));
			}
		}

		providerResNode = resultElement.getElementsByTagName("switchToLocateMyDriver").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				// Boolean.parseBoolean gives true only for "true" in any letter case. Any other
				// text, such as "1" or "yes", gives false.
				result.setSwitchToLocateMyDriver(Boolean.parseBoolean(providerResNode.getNodeValue()));
			}
		}

		providerResNode = resultElement.getElementsByTagName("suggestedPickupDateTimeLocal").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				Date theDate = null;
				try {
					theDate = sdf.parse(providerResNode.getNodeValue());
				} catch (DOMException e) {
					// do nothing
				} catch (ParseException e) {
					// do nothing
				}
				// A value that does not match the pattern is swallowed and null is stored. A
				// present but malformed date therefore clears the field instead of leaving it
				// untouched.
				result.setSuggestedPickupDateTime(theDate);
			}
		}
	}

	/**
	 * baseResponse must be a ChangeList. The list is attached before filling, so the response sees
	 * every method added below. One UserPaymentMethod gives one PaymentMethod, in document order,
	 * and none gives an empty list, never null.
	 */
	private void parsePaymentMethods(Element resultElement, ApiResponse baseResponse) {
		ChangeList paymentMethodsList = (ChangeList) baseResponse;
		ArrayList<PaymentMethod> payMethodsList = new ArrayList<PaymentMethod>();
		paymentMethodsList.setChanges(payMethodsList);

		NodeList userPaymentMethods = resultElement.getElementsByTagName("UserPaymentMethod");
		for (int i = 0; i < userPaymentMethods.getLength(); i++) {
			PaymentMethod payMethod = new PaymentMethod();
			Element paymentMethodElement = (Element) userPaymentMethods.item(i);

			Node paymentMethodNode = paymentMethodElement.getElementsByTagName(
					"PaymentMethodId").item(0);
			if (paymentMethodNode != null) {
				paymentMethodNode = paymentMethodNode.getFirstChild();
				if (paymentMethodNode != null) {
					payMethod.setPaymentMethodId(Integer.parseInt(paymentMethodNode.getNodeValue()));
				}
			}

			paymentMethodNode = paymentMethodElement.getElementsByTagName("IsDefault")
					.item(0);
			if (paymentMethodNode != null) {
				paymentMethodNode = paymentMethodNode.getFirstChild();
				if (paymentMethodNode != null) {
					payMethod.setDefault(Boolean.parseBoolean(paymentMethodNode.getNodeValue()));
				}
			}

			paymentMethodNode = paymentMethodElement.getElementsByTagName("PaymentMethodType")
					.item(0);
			if (paymentMethodNode != null) {
				paymentMethodNode = paymentMethodNode.getFirstChild();
				if (paymentMethodNode != null) {
					payMethod.setPaymentMethodType(Integer.parseInt(paymentMethodNode.getNodeValue()));
				}
			}

			paymentMethodNode = paymentMethodElement.getElementsByTagName("CreditCardNumber")
					.item(0);
			if (paymentMethodNode != null) {
				paymentMethodNode = paymentMethodNode.getFirstChild();
				if (paymentMethodNode != null) {
					payMethod.setCreditCardNumber(paymentMethodNode.getNodeValue());
				}
			}

			paymentMethodNode = paymentMethodElement.getElementsByTagName("CreditCardHolderName")
					.item(0);
			if (paymentMethodNode != null) {
				paymentMethodNode = paymentMethodNode.getFirstChild();
				if (paymentMethodNode != null) {
					payMethod.setCreditCardHolderName(paymentMethodNode.getNodeValue());
				}
			}

			paymentMethodNode = paymentMethodElement.getElementsByTagName("CreditCardExpMonth")
					.item(0);
			if (paymentMethodNode != null) {
				paymentMethodNode = paymentMethodNode.getFirstChild();
				if (paymentMethodNode != null) {
					payMethod.setCreditCardExpMonth(Integer.parseInt(paymentMethodNode.getNodeValue()));
				}
			}

			paymentMethodNode = paymentMethodElement.getElementsByTagName("CreditCardExpYear")
					.item(0);
			if (paymentMethodNode != null) {
				paymentMethodNode = paymentMethodNode.getFirstChild();
				if (paymentMethodNode != null) {
					payMethod.setCreditCardExpYear(Integer.parseInt(paymentMethodNode.getNodeValue()));
				}
			}

			paymentMethodNode = paymentMethodElement.getElementsByTagName("CreditCardType")
					.item(0);
			if (paymentMethodNode != null) {
				paymentMethodNode = paymentMethodNode.getFirstChild();
				if (paymentMethodNode != null) {
					payMethod.setCreditCardType(CardTypes.CardTypeCode.getCardTypeCode(paymentMethodNode.getNodeValue()));
				}
			}

			// Only the postal code is guarded. A non-numeric value in any field above throws out
			// of the whole parse, and the list keeps only the methods completed before it.
			try {
				// Any exception while reading the postal code is silently ignored
				paymentMethodNode = paymentMethodElement.getElementsByTagName(
						"CreditCardPostalCode").item(0);
				if (paymentMethodNode != null) {
					paymentMethodNode = paymentMethodNode.getFirstChild();
					if (paymentMethodNode != null) {
						payMethod.setCreditCardPostalCode(paymentMethodNode.getNodeValue());
					}
				}
			} catch (Exception e) {
				// do nothing
			}

			// Added even when every field was missing, so a method may carry only defaults.
			payMethodsList.add(payMethod);
		}
		// Also kept in a static location for later reads
		AppUtils.routeList = payMethodsList;
	}

	/**
	 * baseResponse must be an AirlinesListResult. The list is empty, not null, when AirlinesList
	 * is absent.
	 */
	private void parseAirlines(Element resultElement, ApiResponse baseResponse) {
		AirlinesListResult result = (AirlinesListResult) baseResponse;
		List<Airline> airlinesList = new ArrayList<Airline>();
		result.setAirlines(airlinesList);

		Node airlinesListNode = resultElement.getElementsByTagName("AirlinesList").item(0);
		if (airlinesListNode != null) {
			// Every child node is cast to Element, so AirlinesList must hold only element
			// children. A text or comment node between them throws ClassCastException.
			NodeList airlines = airlinesListNode.getChildNodes();

			for (int i = 0; i < airlines.getLength(); i++) {
				Airline currAirline = new Airline();
				Element currAirlineProperties = ((Element) airlines.item(i));

				Node airlineIataNode = currAirlineProperties.getElementsByTagName(
						"AirlineCodeIATA").item(0);
				if (airlineIataNode != null) {
					airlineIataNode = airlineIataNode.getFirstChild();
					if (airlineIataNode != null) {
						currAirline.setIataCode(airlineIataNode.getNodeValue());
					}
				}

				airlineIataNode = currAirlineProperties.getElementsByTagName("AirlineName").item(0);
				if (airlineIataNode != null) {
					airlineIataNode = airlineIataNode.getFirstChild();
					if (airlineIataNode != null) {
						currAirline.setName(airlineIataNode.getNodeValue());
					}
				}

				airlinesList.add(currAirline);
			}
		}
	}

	/**
	 * baseResponse must be an AirportsListResult. The list is empty, not null, when AirportsList
	 * is absent.
	 */
	private void parseAirports(Element resultElement, ApiResponse baseResponse) {
		AirportsListResult result = (AirportsListResult) baseResponse;
		List<AddressFormatter> airportsList = new ArrayList<AddressFormatter>();
		result.setAirports(airportsList);

		Node airportsListNode = resultElement.getElementsByTagName("AirportsList").item(0);
		if (airportsListNode != null) {
			NodeList airports = airportsListNode.getChildNodes();

			for (int i = 0; i < airports.getLength(); i++) {
				AddressFormatter currAp = new AddressFormatter();
				Element currApProperties = ((Element) airports.item(i));

				Node airportPropertyNode = currApProperties.getElementsByTagName(
						"AirportCodeIATA").item(0);
				if (airportPropertyNode != null) {
					airportPropertyNode = airportPropertyNode.getFirstChild();
					if (airportPropertyNode != null) {
						currAp.setIataCode(airportPropertyNode.getNodeValue());
					}
				}

				airportPropertyNode = currApProperties.getElementsByTagName("AirportName").item(0);
				if (airportPropertyNode != null) {
					airportPropertyNode = airportPropertyNode.getFirstChild();
					if (airportPropertyNode != null) {
						currAp.setName(airportPropertyNode.getNodeValue());
					}
				}

				// City falls back to "" whether the tag is missing or empty, so setCity always
				// receives a non-null string. StateCode, CountryName and CountryCodeISO get no
				// such default.
				airportPropertyNode = currApProperties.getElementsByTagName("City").item(0);
				if (airportPropertyNode != null) {
					airportPropertyNode = airportPropertyNode.getFirstChild();
					if (airportPropertyNode != null) {
						currAp.setCity(airportPropertyNode.getNodeValue());
					} else {
						currAp.setCity("");
					}
				} else {
					currAp.setCity("");
				}

				airportPropertyNode = currApProperties.getElementsByTagName("StateCode").item(0);
				if (airportPropertyNode != null) {
					airportPropertyNode = airportPropertyNode.getFirstChild();
					if (airportPropertyNode != null) {
						currAp.setStateCode(airportPropertyNode.getNodeValue());
					}
				}

				airportPropertyNode = currApProperties.getElementsByTagName("CountryName").item(0);
				if (airportPropertyNode != null) {
					airportPropertyNode = airportPropertyNode.getFirstChild();
					if (airportPropertyNode != null) {
						currAp.setCountryName(airportPropertyNode.getNodeValue());
					}
				}

				airportPropertyNode = currApProperties.getElementsByTagName("CountryCodeISO").item(0);
				if (airportPropertyNode != null) {
					airportPropertyNode = airportPropertyNode.getFirstChild();
					if (airportPropertyNode != null) {
						currAp.setCountryCode(airportPropertyNode.getNodeValue());
					}
				}

				// A point is attached to every airport even without a Coordinate element. In that
				// case it keeps GeoPoint's own defaults.
				GeoPoint currPoint = new GeoPoint();

				airportPropertyNode = currApProperties.getElementsByTagName("Coordinate").item(0);
				if (airportPropertyNode != null) {
					// Latitude and longitude are read by position, not by tag name. The first
					// child is the latitude and the second the longitude, so the element order in
					// the response decides which is which. An empty child gives 0.
					NodeList pointProperties = airportPropertyNode.getChildNodes();

					airportPropertyNode = pointProperties.item(0);
					if (airportPropertyNode != null) {
						airportPropertyNode = airportPropertyNode.getFirstChild();
						if (airportPropertyNode != null) {
							currPoint.setLatitude(Double.parseDouble(airportPropertyNode.getNodeValue()));
						} else {
							currPoint.setLatitude(0);
						}
					}

					airportPropertyNode = pointProperties.item(1);
					if (airportPropertyNode != null) {
						airportPropertyNode = airportPropertyNode.getFirstChild();
						if (airportPropertyNode != null) {
							currPoint.setLongitude(Double.parseDouble(airportPropertyNode.getNodeValue()));
						} else {
							currPoint.setLongitude(0);
						}
					}
				}

				currAp.setCoordinate(currPoint);
				// Airports with no AirportCodeIATA text are dropped after being built. The
				// airline, meet point and pick list parsers keep every entry.
				if (currAp.getIataCode() != null) {
					airportsList.add(currAp);
				}
			}
		}
	}

	/**
	 * baseResponse must be a MeetPointsListResult. The list is empty, not null, when
	 * MeetPointsList is absent, and each child must be an element.
	 */
	private void parseMeetPoints(Element resultElement, ApiResponse baseResponse) {
		MeetPointsListResult result = (MeetPointsListResult) baseResponse;
		List<IdNameEntry> meetPointsList = new ArrayList<IdNameEntry>();
		result.setMeetPoints(meetPointsList);

		Node meetPointsListNode = resultElement.getElementsByTagName(
				"MeetPointsList").item(0);
		if (meetPointsListNode != null) {
			NodeList meetPoints = meetPointsListNode.getChildNodes();

			for (int i = 0; i < meetPoints.getLength(); i++) {
				IdNameEntry currMp = new IdNameEntry();
				Element currMpProperties = ((Element) meetPoints.item(i));

				Node meetPointPropertyNode = currMpProperties.getElementsByTagName(
						"Code").item(0);
				if (meetPointPropertyNode != null) {
					meetPointPropertyNode = meetPointPropertyNode.getFirstChild();
					if (meetPointPropertyNode != null) {
						// Code must be integer text, or NumberFormatException ends the parse.
						currMp.setCode(Integer.parseInt(meetPointPropertyNode.getNodeValue()));
					}
				}

				meetPointPropertyNode = currMpProperties.getElementsByTagName("Description").item(0);
				if (meetPointPropertyNode != null) {
					meetPointPropertyNode = meetPointPropertyNode.getFirstChild();
					if (meetPointPropertyNode != null) {
						currMp.setDescription(meetPointPropertyNode.getNodeValue());
					}
				}

				meetPointsList.add(currMp);
			}
		}
	}

	/**
	 * baseResponse must be a GroupList. Items come from the children of prfPickListItems, and
	 * ItemKey and ItemValue are kept as strings.
	 */
	private void parsePickListItems(Element resultElement, ApiResponse baseResponse) {
		GroupList result = (GroupList) baseResponse;
		List<PickListItem> itemsList = new ArrayList<PickListItem>();
		result.setItems(itemsList);

		Node airportsListNode = resultElement.getElementsByTagName(
				"prfPickListItems").item(0);
		if (airportsListNode != null) {
			NodeList airports = airportsListNode.getChildNodes();

			for (int i = 0; i < airports.getLength(); i++) {
				PickListItem currItem = new PickListItem();
				Element currItemProperties = ((Element) airports.item(i));

				Node itemPropertyNode = currItemProperties.getElementsByTagName("ItemKey").item(0);
				if (itemPropertyNode != null) {
					itemPropertyNode = itemPropertyNode.getFirstChild();
					if (itemPropertyNode != null) {
						currItem.setKey(itemPropertyNode.getNodeValue());
					}
				}

				itemPropertyNode = currItemProperties.getElementsByTagName("ItemValue").item(0);
				if (itemPropertyNode != null) {
					itemPropertyNode = itemPropertyNode.getFirstChild();
					if (itemPropertyNode != null) {
						currItem.setValue(itemPropertyNode.getNodeValue());
					}
				}

				itemsList.add(currItem);
			}
		}
	}

	/**
	 * baseResponse must be a UserProfile. passwordType and userVerificationOption are integer
	 * codes with no mapping here, and non-numeric text throws.
	 */
	private void parseRegistrationRequirements(Element resultElement, ApiResponse baseResponse) {
		UserProfile result = (UserProfile) baseResponse;

		Node mustAcceptTncNode = resultElement.getElementsByTagName("mustAcceptTermsAndConditions")
				.item(0);
		if (mustAcceptTncNode != null) {
			mustAcceptTncNode = mustAcceptTncNode.getFirstChild();
			if (mustAcceptTncNode != null) {
				result.setMustAcceptTermsAndConditions(Boolean.parseBoolean(mustAcceptTncNode.getNodeValue()));
			}
		}

		Node loginInfoNode = resultElement.getElementsByTagName("loginInformationalMessage").item(0);
		if (loginInfoNode != null) {
			loginInfoNode = loginInfoNode.getFirstChild();
			if (loginInfoNode != null) {
				result.setLoginInformationalMessage(loginInfoNode.getNodeValue());
			}
		}

		Node tncUrlNode = resultElement.getElementsByTagName("termsAndConditionsUrl").item(0);
		if (tncUrlNode != null) {
			tncUrlNode = tncUrlNode.getFirstChild();
			if (tncUrlNode != null) {
				result.setTermsAndConditionsUrl(tncUrlNode.getNodeValue());
			}
		}

		Node passwordTypeNode = resultElement.getElementsByTagName("passwordType").item(0);
		if (passwordTypeNode != null) {
			passwordTypeNode = passwordTypeNode.getFirstChild();
			if (passwordTypeNode != null) {
				result.setPasswordType(Integer.parseInt(passwordTypeNode.getNodeValue()));
			}
		}

		Node verificationOptionNode = resultElement.getElementsByTagName("userVerificationOption").item(0);
		if (verificationOptionNode != null) {
			verificationOptionNode = verificationOptionNode.getFirstChild();
			if (verificationOptionNode != null) {
				result.setUserVerificationOption(Integer.parseInt(verificationOptionNode.getNodeValue()));
			}
		}
	}

	// Creates a response of the appropriate type, based on the result name
	private ApiResponse createResult(String resultName) {
		// Returns null when no name matches. A null resultName throws NullPointerException at the
		// first equals.
		ApiResponse result = null;

		// These are independent ifs, not else-if. At most one matches only because every name is
		// distinct; a name listed twice would let the later branch win.
		if (resultName.equals("GetRidesListResult")) {
			result = new EntryList();
		}

		if (resultName.equals("GetSessionProviderInfoForTokenResult")) {
			result = new SessionProviderInfoResult();
		}

		if (resultName.equals("GetRegistrationRequirementsResult")) {
			result = new UserProfile();
		}

		// Matching is exact and case-sensitive. The last name ends in Response, not Result, and
		// must be spelled that way to match.
		if (resultName.equals("UserLoginWithDeviceId2Result") ||
				resultName.equals("UserLoginWithDeviceIdProfileChoiceResult") ||
				resultName.equals("UserLoginWithDeviceIdCheckProfileResult") ||
				resultName.equals("UserLoginWithDeviceIdCheckProfile2Result") ||
				resultName.equals("UserLoginWithEmailAddress2Result") ||
				resultName.equals("UserLoginWithEmailAddressCheckProfileResult") ||
				resultName.equals("UserLoginWithEmailAddressCheckProfile2Result") ||
				resultName.equals("UserLoginWithEmailAddressProfileChoiceResult") ||
				resultName.equals("UserLoginAsNewUser2Result") ||
				resultName.equals("UserLoginAsNewUserCheckProfileResult") ||
				resultName.equals("UserLoginAsNewUserCheckProfile2Result") ||
				resultName.equals("UserLoginAsNewUserProfileChoiceResponse")) {
			result = new LoginResult();
		}

		// These operations need only the base ApiResponse fields. RideReviewSubmitRatingsResponse
		// also ends in Response, not Result.
		if ((resultName.equals("UserLogoutResult")) ||
				(resultName.equals("UpdateUserInfo2Result")) ||
				(resultName.equals("UpdateUserPassword2Result")) ||
				(resultName.equals("ResetUserPasswordResult")) ||
				(resultName.equals("InsertUserLocationResult")) ||
				(resultName.equals("InsertUserPaymentMethodResult")) ||
				(resultName.equals("DeleteUserLocation2Result")) ||
				(resultName.equals("DeleteUserPaymentMethod2Result")) ||
				(resultName.equals("UpdateUserPaymentMethod2Result")) ||
				(resultName.equals("RideReviewSubmitRatingsResponse")) ||
				(resultName.equals("SubmitRideFinalActionsResult")) ||
				(resultName.equals("UpdateUserLocation3Result"))) {
			result = new ApiResponse();
		}

		if (resultName.equals("GetUserInfo2Result")) {
			result = new Result();
		}

		if (resultName.equals("GetUserLocationsAllResult")) {
			result = new ItemList();
		}

		if (resultName.equals("GetUserPaymentMethodsAllResult")) {
			result = new ChangeList();
		}

		if (resultName.equals("GetRateResult")) {
			result = new RateResult();
		}

		if (resultName.equals("GetRateMultipleVehicleTypesResult")) {
			result = new MultipleVehicleRatesResult();
		}

		if (resultName.equals("GetRideFinalActionsResult")) {
			result = new Itinerary();
		}

		if (resultName.equals("BookRideResult")) {
			result = new BookRideResult();
		}

		if (resultName.equals("GetActiveRideStatusResult")) {
			result = new ActiveRideStatusResult();
		}

		if (resultName.equals("GetRideDetailsResult")) {
			result = new PayloadHolder();
		}

		if (resultName.equals("CancelRideResult")) {
			result = new CancelRideResult();
		}

		if (resultName.equals("ChangeRideResult")) {
			result = new ChangeRideResult();
		}

		// Also a plain ApiResponse, listed apart from the group above with the same outcome.
		if (resultName.equals("RequestRideReceipt2Result")) {
			result = new ApiResponse();
		}

		if (resultName.equals("GetAirportsListResult")) {
			result = new AirportsListResult();
		}

		if (resultName.equals("GetMeetPointsListResult")) {
			result = new MeetPointsListResult();
		}

		if (resultName.equals("GetAirlinesListResult")) {
			result = new AirlinesListResult();
		}

		if (resultName.equals("GetUserRideFieldPickList2Result")) {
			result = new GroupList();
		}

		if (resultName.equals("GetVehiclesNearLocationResult")) {
			result = new RecordList();
		}

		if (resultName.equals("GetUserRecentLocationsResult")) {
			result = new SectionList();
		}

		// Ends in Response rather than Result and must match exactly.
		if (resultName.equals("GetLinkedProfileDetailResponse")) {
			result = new ProfileResponse();
		}
		return result;
	}
}
