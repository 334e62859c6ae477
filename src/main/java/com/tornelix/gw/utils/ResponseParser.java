/*
 * Turns the XML text of web-service replies into typed response objects. parseResponse builds an
 * empty result through createResult, parses the string with the DOM parser and finds each element
 * named by the result tag. It reads that element's ResultCode and, for codes 999, 998 and -300,
 * hands the element to the matching private parser, which fills the result in place. Every parser
 * uses the same pattern: take the first descendant with a given tag, read its first child's text
 * and convert it, so an absent or empty element leaves the field unset. Beyond the returned
 * object, parsePaymentMethods writes to AppUtils.userPaymentMethods and parseProviderSettings
 * writes some values into AppConstants.
 */
package com.tornelix.gw.utils;

import android.annotation.SuppressLint;
import android.util.Base64;
import com.google.android.gms.maps.model.LatLng;
import com.tornelix.gw.entity.AddressFormatter;
import com.tornelix.gw.entity.Airline;
import com.tornelix.gw.model.ActionDetail;
import com.tornelix.gw.model.ActiveRideStatusResult;
import com.tornelix.gw.model.AirlinesListResult;
import com.tornelix.gw.model.AirportsListResult;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.BookRideResult;
import com.tornelix.gw.model.CancelRideResult;
import com.tornelix.gw.model.ChangeList;
import com.tornelix.gw.model.ChangeRideResult;
import com.tornelix.gw.model.Choice;
import com.tornelix.gw.model.EntryList;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.GratuityButton;
import com.tornelix.gw.model.GroupList;
import com.tornelix.gw.model.IdNameEntry;
import com.tornelix.gw.model.ItemList;
import com.tornelix.gw.model.Itinerary;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.LoginResult;
import com.tornelix.gw.model.MeetPointsListResult;
import com.tornelix.gw.model.MultipleVehicleRatesResult;
import com.tornelix.gw.model.Option;
import com.tornelix.gw.model.PayloadHolder;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.model.PickListItem;
import com.tornelix.gw.model.Preferences;
import com.tornelix.gw.model.ProfileResponse;
import com.tornelix.gw.model.ProviderSettings;
import com.tornelix.gw.model.ProviderSettingsResponse;
import com.tornelix.gw.model.RateResult;
import com.tornelix.gw.model.Record;
import com.tornelix.gw.model.RecordList;
import com.tornelix.gw.model.RequiredField;
import com.tornelix.gw.model.Result;
import com.tornelix.gw.model.Ride;
import com.tornelix.gw.model.RideDetails;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.model.RideReviewQuestion;
import com.tornelix.gw.model.RideReviewQuestionSection;
import com.tornelix.gw.model.RideReviewSettings;
import com.tornelix.gw.model.SectionList;
import com.tornelix.gw.model.ShuttleShareSettings;
import com.tornelix.gw.model.UserProfile2;
import com.tornelix.gw.model.UserProfile;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.payment.CardTypeCode;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// Creates response objects from a response name and parses XML elements of
// several kinds of response into those objects.
@SuppressLint("SimpleDateFormat")
public class ResponseParser {
	/**
	 * Built once when the class loads. The class holds no other fields, so the parse methods keep
	 * all their working state in locals and this one object serves every caller.
	 */
	private static ResponseParser instance = new ResponseParser();

	/**
	 * Private so that getInstance is the only way to obtain a parser.
	 */
	private ResponseParser() {}

	/**
	 * Returns the same object on every call; nothing is created lazily or reset here.
	 */
	public static ResponseParser getInstance() {
		return instance;
	}

	/**
	 * Fills a BookRideResult from the reply to a booking call. The cast assumes createResult built
	 * a BookRideResult for the "BookRideResult" tag; any other response type throws
	 * ClassCastException. Every lookup searches all descendants of resultElement and takes the
	 * first match in document order. The tag names here start lowercase, and DOM name matching is
	 * case-sensitive, so a capitalised tag would not be found.
	 */
	private void parseBookRideResult(Element resultElement, ApiResponse baseResponse) {
		BookRideResult result = (BookRideResult) baseResponse;
		// One formatter per call: SimpleDateFormat keeps internal parse state, and a local
		// instance keeps it from being shared between threads that parse at the same time. The
		// pattern has no zone field, so the text is read in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		// item(0) returns null when no element of that name exists anywhere under resultElement,
		// which is why every block starts with a null check.
		Node providerResNode = resultElement.getElementsByTagName("providerResNo").item(0);
		if (providerResNode != null) {
			// For an element holding the text ABC, the first child is the text node with ABC. An
			// empty element has no child, so the setter is skipped and the result keeps whatever
			// value it had when it was constructed.
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				result.setProviderResNo(providerResNode.getNodeValue());
			}
		}

		// The same variable is reused for each tag; every block reassigns it before use, so
		// nothing from the previous block carries into the next.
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
				// Double.parseDouble trims surrounding whitespace, so " 45.50 " gives 45.5, but
				// text such as "45,50" or "N/A" throws NumberFormatException. Neither this method
				// nor parseResponse catches it, so one bad charge value ends the whole parse and
				// reaches parseResponse's caller.
				result.setEstimatedTotalCharge(Double.parseDouble(providerResNode.getNodeValue()));
			}
		}

		// The hourly rate is stored beside the total; this method does not derive either value
		// from the other.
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

		// Pickup instructions and rate disclaimers are free text, stored exactly as the server
		// sent them.
		providerResNode = resultElement.getElementsByTagName("pickupInstructions").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				result.setPickupInstructions(providerResNode.getNodeValue());
			}
		}

		// The charge components are stored one by one; nothing here adds them up or compares them
		// with estimatedTotalCharge, so the stored total is exactly the server's value whatever
		// the parts sum to.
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

		// Percent and amount are separate tags. The percentage is stored as read, so "15" becomes
		// 15.0; nothing divides it by 100 here.
		providerResNode = resultElement.getElementsByTagName("charges_GratuityPercent").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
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

		// pricingMethod is an integer code stored without checking it against any list of known
		// values.
		providerResNode = resultElement.getElementsByTagName("pricingMethod").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				// Integer.parseInt accepts only a plain integer: "2" gives 2, while "2.0" or " 2"
				// throws NumberFormatException, which is not caught on this path.
				result.setPricingMethod(Integer.parseInt(providerResNode.getNodeValue()));
			}
		}

		providerResNode = resultElement.getElementsByTagName("switchToLocateMyDriver").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				// Boolean.parseBoolean returns true only for the text true in any letter case;
				// "TRUE" gives true, while "1", "yes" or a typo gives false rather than an error.
				result.setSwitchToLocateMyDriver(Boolean.parseBoolean(providerResNode.getNodeValue()));
			}
		}

		// The suggested pickup time uses the same pattern as every other date in this class: year,
		// month and day, a literal T, then hours, minutes and seconds, with no zone.
		providerResNode = resultElement.getElementsByTagName("suggestedPickupDateTimeLocal").item(0);
		if (providerResNode != null) {
			providerResNode = providerResNode.getFirstChild();
			if (providerResNode != null) {
				// Starts as null so that a value the formatter rejects is still passed to the
				// setter below, replacing any earlier suggested time with null instead of leaving
				// it.
				Date theDate = null;
				try {
					// SimpleDateFormat.parse(String) reads from the start and ignores trailing
					// text, so fractional seconds or a zone suffix after the seconds are dropped
					// without adjusting the time. The formatter is lenient by default, so
					// out-of-range fields roll over into the next unit instead of failing.
					theDate = sdf.parse(providerResNode.getNodeValue());
				} catch (DOMException e) {
					// do nothing
				} catch (ParseException e) {
					// do nothing
				}
				// Runs whether or not parsing succeeded; only a missing or empty element leaves
				// the suggested time untouched.
				result.setSuggestedPickupDateTime(theDate);
			}
		}
	}

	/**
	 * Builds the user's saved payment methods for GetUserPaymentMethodsAllResult. Each
	 * UserPaymentMethod element anywhere under resultElement becomes one PaymentMethod, read field
	 * by field inside that element. After the loop the same list object is also assigned to the
	 * static AppUtils.userPaymentMethods, so later code can reach it without the response object.
	 */
	private void parsePaymentMethods(Element resultElement, ApiResponse baseResponse) {
		ChangeList paymentMethodsList = (ChangeList) baseResponse;
		ArrayList<PaymentMethod> payMethodsList = new ArrayList<PaymentMethod>();
		// The empty list is attached before any parsing, so the response always holds a list:
		// empty when there are no UserPaymentMethod elements, and partly filled if a later number
		// parse throws. The static copy is assigned only when the loop completes.
		paymentMethodsList.setChanges(payMethodsList);

		// Matches the name at any depth, not only direct children. getElementsByTagName returns
		// elements only, so the cast to Element inside the loop cannot fail.
		NodeList userPaymentMethods = resultElement.getElementsByTagName("UserPaymentMethod");
		for (int i = 0; i < userPaymentMethods.getLength(); i++) {
			PaymentMethod payMethod = new PaymentMethod();
			Element paymentMethodElement = (Element) userPaymentMethods.item(i);

			// Searches inside the current payment method element only, so tags from one entry
			// never leak into another; if the same tag appears twice in one entry, the first in
			// document order wins.
			Node paymentMethodNode = paymentMethodElement.getElementsByTagName(
					"PaymentMethodId").item(0);
			if (paymentMethodNode != null) {
				paymentMethodNode = paymentMethodNode.getFirstChild();
				if (paymentMethodNode != null) {
					// Ids, types and expiry fields go through Integer.parseInt; a non-integer
					// value throws NumberFormatException out of this method and out of
					// parseResponse.
					payMethod.setPaymentMethodId(Integer.parseInt(paymentMethodNode.getNodeValue()));
				}
			}

			paymentMethodNode = paymentMethodElement.getElementsByTagName("IsDefault")
					.item(0);
			if (paymentMethodNode != null) {
				paymentMethodNode = paymentMethodNode.getFirstChild();
				if (paymentMethodNode != null) {
					// Only the text true, in any case, marks a method as default. Several entries
					// may each be marked default, and nothing here picks one.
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
					// The card number is stored exactly as the server sent it; no characters are
					// removed or checked here.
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
					// Expiry month and year are separate integers; nothing here checks their
					// range, so a month of 13 would be kept as 13.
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
					// The raw text is not stored; CardTypeCode.getCardTypeCode converts it first,
					// so the mapping from text to card type lives in that class.
					payMethod.setCreditCardType(CardTypeCode.getCardTypeCode(paymentMethodNode.getNodeValue()));
				}
			}

			// Wrapping this lookup lets the loop reach the add below even when reading the postal
			// code fails, so the entry is kept without a postal code.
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

			// Added even when none of the tags were present, so a completed pass yields exactly
			// one entry per UserPaymentMethod element.
			payMethodsList.add(payMethod);
		}
		// Also kept in a static location for later reads
		AppUtils.userPaymentMethods = payMethodsList;
	}

	/**
	 * Reads the AirlinesList element into Airline objects in document order. Only the first
	 * AirlinesList is used. Each direct child is cast to Element, so the list must contain element
	 * children only; the default parser keeps whitespace and comment nodes, and such a node
	 * between entries would throw ClassCastException.
	 */
	private void parseAirlines(Element resultElement, ApiResponse baseResponse) {
		AirlinesListResult result = (AirlinesListResult) baseResponse;
		List<Airline> airlinesList = new ArrayList<Airline>();
		// Attached before parsing, so a response without AirlinesList ends with an empty list
		// rather than null.
		result.setAirlines(airlinesList);

		Node airlinesListNode = resultElement.getElementsByTagName("AirlinesList").item(0);
		if (airlinesListNode != null) {
			NodeList airlines = airlinesListNode.getChildNodes();

			for (int i = 0; i < airlines.getLength(); i++) {
				Airline currAirline = new Airline();
				Element currAirlineProperties = ((Element) airlines.item(i));

				// Lookups run inside the current entry; the IATA code and name are both optional
				// and stay unset when missing.
				Node airlineIataNode = currAirlineProperties.getElementsByTagName(
						"AirlineCodeIATA").item(0);
				if (airlineIataNode != null) {
					airlineIataNode = airlineIataNode.getFirstChild();
					if (airlineIataNode != null) {
						currAirline.setIataCode(airlineIataNode.getNodeValue());
					}
				}

				// The variable is reassigned before this lookup, so no value from the IATA block
				// carries over into the name.
				airlineIataNode = currAirlineProperties.getElementsByTagName("AirlineName").item(0);
				if (airlineIataNode != null) {
					airlineIataNode = airlineIataNode.getFirstChild();
					if (airlineIataNode != null) {
						currAirline.setName(airlineIataNode.getNodeValue());
					}
				}

				// Every child is kept, even one with neither code nor name; unlike parseAirports
				// there is no filter on the code.
				airlinesList.add(currAirline);
			}
		}
	}

	/**
	 * Reads AirportsList children into AddressFormatter entries with names, place fields and a
	 * coordinate. As in parseAirlines, every direct child of the list is cast to Element. Entries
	 * are kept only if getCode() is non-null once all setters have run, so the final list can be
	 * shorter than the number of children.
	 */
	private void parseAirports(Element resultElement, ApiResponse baseResponse) {
		AirportsListResult result = (AirportsListResult) baseResponse;
		List<AddressFormatter> airportsList = new ArrayList<AddressFormatter>();
		// The list is attached first, so callers get an empty list rather than null when
		// AirportsList is absent.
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

				// City is the one field given a default: a missing City element and an empty one
				// both yield "", so setCity always receives a non-null string, whereas StateCode
				// and the country fields simply stay unset.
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

				// A fresh point per airport is attached even when there is no Coordinate element,
				// so every kept entry has a coordinate object, holding whatever values GeoPoint
				// starts with.
				GeoPoint currPoint = new GeoPoint();

				airportPropertyNode = currApProperties.getElementsByTagName("Coordinate").item(0);
				if (airportPropertyNode != null) {
					// Coordinates are read by position, not by name: the first child is taken as
					// latitude and the second as longitude, so a response listing them in the
					// other order would swap them without any error.
					NodeList pointProperties = airportPropertyNode.getChildNodes();

					airportPropertyNode = pointProperties.item(0);
					if (airportPropertyNode != null) {
						airportPropertyNode = airportPropertyNode.getFirstChild();
						if (airportPropertyNode != null) {
							currPoint.setLatitude(Double.parseDouble(airportPropertyNode.getNodeValue()));
						} else {
							// An empty latitude element becomes 0 rather than being left unset; a
							// missing child node leaves the setter uncalled.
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
				// The filter runs after all fields are set; entries for which getCode() returns
				// null are dropped from the list.
				if (currAp.getCode() != null) {
					airportsList.add(currAp);
				}
			}
		}
	}

	/**
	 * Reads MeetPointsList children into IdNameEntry objects holding an integer code and a
	 * description. The same rules as the other list parsers apply: only the first MeetPointsList
	 * is read and each direct child must be an element.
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
						// Code must be an integer; "3" gives 3, while a non-numeric code throws
						// NumberFormatException and ends the whole parse.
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

				// Entries keep document order, and duplicate codes are kept as separate entries.
				meetPointsList.add(currMp);
			}
		}
	}

	/**
	 * Reads the children of prfPickListItems into PickListItem key/value pairs for
	 * GetUserRideFieldPickList2Result and stores them through setGroups. Keys and values stay
	 * plain strings, in document order.
	 */
	private void parsePickListItems(Element resultElement, ApiResponse baseResponse) {
		GroupList result = (GroupList) baseResponse;
		List<PickListItem> itemsList = new ArrayList<PickListItem>();
		result.setGroups(itemsList);

		// The local names say airports, but the element read here is prfPickListItems; each of its
		// direct children is one pick-list item and must be an element.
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

				// No de-duplication: two items with the same ItemKey both appear in the list.
				itemsList.add(currItem);
			}
		}
	}

	/**
	 * Reads the registration settings of GetRegistrationRequirementsResult into the UserProfile
	 * that createResult made. Each of the five tags is optional and independent; a missing or
	 * empty one leaves the matching field as UserProfile set it.
	 */
	private void parseRegistrationRequirements(Element resultElement, ApiResponse baseResponse) {
		UserProfile result = (UserProfile) baseResponse;

		Node mustAcceptTncNode = resultElement.getElementsByTagName("mustAcceptTermsAndConditions")
				.item(0);
		if (mustAcceptTncNode != null) {
			mustAcceptTncNode = mustAcceptTncNode.getFirstChild();
			if (mustAcceptTncNode != null) {
				// Anything other than the text true, in any case, leaves the flag false.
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
				// passwordType and userVerificationOption are stored as raw integers; this method
				// gives them no meaning beyond the number.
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
		// Each name is tested with its own if rather than else-if; since no name appears in two
		// checks, at most one branch matches. A name not listed here leaves the method returning
		// null.
		ApiResponse result = null;

		if (resultName.equals("GetRidesListResult")) {
			result = new EntryList();
		}

		if (resultName.equals("GetSessionProviderInfoForTokenResult")) {
			result = new ProviderSettingsResponse();
		}

		if (resultName.equals("GetRegistrationRequirementsResult")) {
			result = new UserProfile();
		}

		// All twelve login variants share one result type, and parseResponse lists the same twelve
		// names when choosing parseLoginResult; a new login call has to appear in both lists to be
		// created and parsed.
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

		// These calls return nothing beyond a result code and description, so a plain ApiResponse
		// is enough, and parseResponse runs no field parser for any of them.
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

		// GetUserInfo2Result uses the generic Result, whose content parseUserProfile sets to a
		// UserProfile2.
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
			// Itinerary is the container parseGratuityPrompts fills with the final ride actions.
			result = new Itinerary();
		}

		if (resultName.equals("BookRideResult")) {
			result = new BookRideResult();
		}

		if (resultName.equals("GetActiveRideStatusResult")) {
			result = new ActiveRideStatusResult();
		}

		if (resultName.equals("GetRideDetailsResult")) {
			// PayloadHolder is filled by parseRide, which stores a RideDetails as its payload.
			result = new PayloadHolder();
		}

		if (resultName.equals("CancelRideResult")) {
			result = new CancelRideResult();
		}

		if (resultName.equals("ChangeRideResult")) {
			result = new ChangeRideResult();
		}

		// Like the group above, this call yields only a result code and description.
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
			// Vehicles near a location are parsed by parseVehicles into Record entries.
			result = new RecordList();
		}

		if (resultName.equals("GetUserRecentLocationsResult")) {
			// Recent locations use SectionList and parseLocations2, not the ItemList used for
			// GetUserLocationsAllResult.
			result = new SectionList();
		}

		if (resultName.equals("GetLinkedProfileDetailResponse")) {
			// Matching is exact and case-sensitive, so callers must pass the tag spelled as here,
			// including the Response suffix.
			result = new ProfileResponse();
		}
		return result;
	}

	/**
	 * Parses XML response elements into response objects.
	 */
	private void parseProviderSettings(
			Element item,
			ApiResponse response) {
		// The cast requires the ProviderSettingsResponse that createResult made for
		// GetSessionProviderInfoForTokenResult.
		ProviderSettingsResponse providerSettingsResponse = (ProviderSettingsResponse) response;

		ProviderSettings ps = new ProviderSettings();
		
		Node tmpNode;
		// The settings object is attached before any field is read, so if a number parse throws
		// midway the response already holds a partly filled ProviderSettings, with fields before
		// the failure set and the rest untouched.
		providerSettingsResponse.setProviderSettings(ps);
		// ProviderId
		tmpNode = item.getElementsByTagName("ProviderId").item(0);
		// Every top-level lookup here searches all descendants of item, so a top-level tag name
		// that also appeared inside a nested block would resolve to whichever comes first in
		// document order.
		if (tmpNode != null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode != null) {
				// ProviderId is kept as text; no numeric parsing is applied.
				ps.setProviderId(tmpNode.getNodeValue());				
			}
		}

		// ProviderName
		tmpNode = item.getElementsByTagName("ProviderName").item(0);
		if (tmpNode != null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode != null) {
				ps.setProviderName(tmpNode.getNodeValue());				
			}
		}

		// DefaultVehicleTypeId
		tmpNode = item.getElementsByTagName("DefaultVehicleTypeId").item(0);
		if (tmpNode != null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode != null) {
				// The default vehicle type id is kept as text, like VehicleTypeId below, so the
				// two can be compared as strings.
				ps.setDefaultVehicleTypeId(tmpNode.getNodeValue());				
			}
		}

		// MinimumMinutesAheadToBookRide
		tmpNode = item.getElementsByTagName("MinimumMinutesAheadToBookRide").item(0);
		if (tmpNode != null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode != null) {
				// Minutes are parsed as an int, so "60" gives 60. The booking and change limits
				// are independent tags and either may be absent.
				ps.setMinimumMinutesAheadToBookRide(Integer.parseInt(tmpNode.getNodeValue()));				
			}
		}

		// MinimumMinutesAheadToChangeRide
		tmpNode = item.getElementsByTagName("MinimumMinutesAheadToChangeRide").item(0);
		if (tmpNode != null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode != null) {
				ps.setMinimumMinutesAheadToChangeRide(Integer.parseInt(tmpNode.getNodeValue()));
			}
		}

		// WebsiteAddress
		tmpNode = item.getElementsByTagName("WebsiteAddress").item(0);
		if (tmpNode != null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode != null) {
				// The website address is stored as received; nothing checks its form here.
				ps.setWebsiteAddress(tmpNode.getNodeValue());			
			}
		}

		// UserProfileIntegrationMethod
		tmpNode = item.getElementsByTagName("UserProfileIntegrationMethod").item(0);
		if (tmpNode != null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode != null) {
				// UserProfileIntegrationMethod is read as text, not as an integer like most of the
				// option fields below.
				ps.setUserProfileIntegrationMethod(tmpNode.getNodeValue());				
			}
		}

		// VehicleTypes
		tmpNode = item.getElementsByTagName("VehicleTypes").item(0);
		if (tmpNode != null) {
			// Each direct child of VehicleTypes is one vehicle type and is cast to Element, so the
			// block must contain element children only.
			NodeList nl = tmpNode.getChildNodes();
			// setVehicleTypes runs only when VehicleTypes is present; without it the settings keep
			// their own default list value.
			List<VehicleType> vtList = new ArrayList<VehicleType>();

			for (int i = 0; i < nl.getLength(); i++) {
				VehicleType vt;
				vt = new VehicleType();
				Element el = (Element) nl.item(i);
				
				// VehicleTypeId
				Node tnode = el.getElementsByTagName("VehicleTypeId").item(0);				
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						vt.setVehicleTypeId(tnode.getNodeValue());							
					}
				}

				// VehicleTypeDescription
				tnode = el.getElementsByTagName("VehicleTypeDescription").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						// VehicleTypeDescription goes to setName and VehicleTypeDetails to
						// setDescription, so the short label and the longer text are stored under
						// names that differ from their tags.
						vt.setName(tnode.getNodeValue());						
					}
				}

				// VehicleTypeDetails
				tnode = el.getElementsByTagName("VehicleTypeDetails").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						vt.setDescription(tnode.getNodeValue());						
					}
				}

				// DisplayOrder
				tnode = el.getElementsByTagName("DisplayOrder").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						// Some VehicleType values are assigned to public fields rather than
						// through setters; the parse rules are the same.
						vt.displayOrder = Integer.parseInt(tnode.getNodeValue());						
					}
				}

				// IsDefault
				tnode = el.getElementsByTagName("IsDefault").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						// Several vehicle types may be marked default; nothing here makes sure
						// only one is.
						vt.isDefault = (Boolean.parseBoolean(tnode.getNodeValue()));						
					}
				}

				// FareInfoHtml
				tnode = el.getElementsByTagName("FareInfoHtml").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						vt.fareInfoHtml = (tnode.getNodeValue());						
					}
				}

				// MaximumPassengers
				tnode = el.getElementsByTagName("MaximumPassengers").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						// Passenger and luggage limits are integers; non-numeric text throws
						// NumberFormatException and stops the whole provider settings parse.
						vt.maximumPassengers = (Integer.parseInt(tnode.getNodeValue()));						
					}
				}

				// MaximumLuggage
				tnode = el.getElementsByTagName("MaximumLuggage").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						vt.maximumLuggage = (Integer.parseInt(tnode.getNodeValue()));						
					}
				}

				// VehicleImageBytes
				tnode = el.getElementsByTagName("VehicleImageBytes").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						// Decode from Base64
						String base64 = tnode.getNodeValue();
						// Android's Base64.decode with DEFAULT accepts line breaks in the text;
						// input that is not valid Base64 throws IllegalArgumentException, which
						// nothing on this path catches.
						vt.vehicleImageBytes = (Base64.decode(base64, Base64.DEFAULT));						
					}
				}

				// Every child yields an entry, in document order; DisplayOrder is stored but the
				// list is not sorted by it here.
				vtList.add(vt);
			}

			ps.setVehicleTypes(vtList);
		}

		// PaymentMethodConfigs
		tmpNode = item.getElementsByTagName("PaymentMethodConfigs").item(0);
		// PaymentMethodConfigs has the same shape as VehicleTypes: one element child per config,
		// each read by name within that child.
		if (tmpNode != null) {
			NodeList nl = tmpNode.getChildNodes();
			ArrayList<PaymentMethodConfig> paymentConfigList = new ArrayList<PaymentMethodConfig>();

			for (int i = 0; i < nl.getLength(); i++) {
				PaymentMethodConfig paymentConfig;
				paymentConfig = new PaymentMethodConfig();
				Element el = (Element) nl.item(i);

				// PaymentMethodType
				Node tnode = el.getElementsByTagName("PaymentMethodType").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						// The type is an integer code; parseProfileData reads the same five config
						// fields for linked profiles.
						paymentConfig.setPaymentMethodType(Integer.parseInt(tnode.getNodeValue()));						
					}
				}

				// Description
				tnode = el.getElementsByTagName("Description").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						paymentConfig.setDescription(tnode.getNodeValue());						
					}
				}

				// IsCreditCard
				tnode = el.getElementsByTagName("IsCreditCard").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						// IsCreditCard and ThisUserCanSelect become true only for the text true,
						// in any case.
						paymentConfig.setCreditCard(Boolean.parseBoolean(tnode.getNodeValue()));						
					}
				}

				// ThisUserCanSelect
				tnode = el.getElementsByTagName("ThisUserCanSelect").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						paymentConfig.setUserCanSelect(Boolean.parseBoolean(tnode.getNodeValue()));						
					}
				}

				// DefaultOrder
				tnode = el.getElementsByTagName("DefaultOrder").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						paymentConfig.setDefaultOrder(Integer.parseInt(tnode.getNodeValue()));						
					}
				}

				// Configs keep document order; DefaultOrder is stored, not applied as a sort here.
				paymentConfigList.add(paymentConfig);
			}

			// Set only when the element exists, so settings without PaymentMethodConfigs keep
			// their default.
			ps.setPaymentMethodConfigs(paymentConfigList);
		}

		// PhoneNumberReservations
		tmpNode = item.getElementsByTagName("PhoneNumberReservations").item(0);
		if (tmpNode != null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode != null) {
				// The reservations phone number is text, so spaces, dashes or a leading plus sign
				// are kept.
				ps.setPhoneNumberReservations(tmpNode.getNodeValue());				
			}
		}

		// ContactUsOption
		tmpNode = item.getElementsByTagName("ContactUsOption").item(0);
		if (tmpNode != null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode != null) {
				ps.setContactUsOption(Integer.parseInt(tmpNode.getNodeValue()));				
			}
		}

		// PaymentMethodTypes
		tmpNode = item.getElementsByTagName("PaymentMethodTypes").item(0);
		if (tmpNode != null) {
			NodeList nl = tmpNode.getChildNodes();
			ArrayList<Integer> payList = new ArrayList<Integer>();

			// Each child is searched for a descendant named int and contributes at most one value;
			// a child without such a descendant adds nothing.
			for (int i = 0; i < nl.getLength(); i++) {
				Element el = (Element)nl.item(i);

				Node tnode = el.getElementsByTagName("int").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						payList.add(Integer.parseInt(tnode.getNodeValue()));						
					}
				}
				
				ps.setPaymentMethodTypes(payList);
			}
		}

		// MaximumLocationsAllowedPerUser
		tmpNode = item.getElementsByTagName("MaximumLocationsAllowedPerUser").item(0);
		// The remaining scalar options share one pattern: a missing or empty tag leaves the option
		// at the ProviderSettings default, and text that is not an integer throws
		// NumberFormatException.
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setMaximumLocationsAllowedPerUser(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// MaximumPaymentMethodsAllowedPerUser
		tmpNode = item.getElementsByTagName("MaximumPaymentMethodsAllowedPerUser").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setMaximumPaymentMethodsAllowedPerUser(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// LocateMyDriverOption
		tmpNode = item.getElementsByTagName("LocateMyDriverOption").item(0);
		if (tmpNode!=null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setLocateMyDriverOption(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// AddressGeocodeOption
		tmpNode = item.getElementsByTagName("AddressGeocodeOption").item(0);
		if (tmpNode!=null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setAddressGeocodeOption(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// CreditCardNumberValidationOption
		tmpNode = item.getElementsByTagName("CreditCardNumberValidationOption").item(0);
		if (tmpNode!=null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setCreditCardNumberValidationOption(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// RateDisplayOption
		tmpNode = item.getElementsByTagName("RateDisplayOption").item(0);
		if (tmpNode!=null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setRateDisplayOption(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// FlightInfoInputOption
		tmpNode = item.getElementsByTagName("FlightInfoInputOption").item(0);
		if (tmpNode!=null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setFlightInfoInputOption(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// BookingPickupTimeUnderThresholdMessage
		tmpNode = item.getElementsByTagName("BookingPickupTimeUnderThresholdMessage").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			// Free-text settings such as this message are stored as sent, with no trimming.
			if (tmpNode!=null)
				ps.setBookingPickupTimeUnderThresholdMessage(tmpNode.getNodeValue());
		}

		// DriverFieldName
		tmpNode = item.getElementsByTagName("DriverFieldName").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setDriverFieldName(tmpNode.getNodeValue());
		}


		// FindACarOption
		tmpNode = item.getElementsByTagName("FindACarOption").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setFindACarOption(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// RideReviewSettings (children are read by position)
		tmpNode = item.getElementsByTagName("RideReviewSettings").item(0);
		// The first four children are taken as review option, title, message and question
		// sections, in that order; a missing child at a position just skips that step.
		if (tmpNode != null) {
			NodeList nl = tmpNode.getChildNodes();

			RideReviewSettings reviewSettings;

			reviewSettings = new RideReviewSettings();

			Node tnode = nl.item(0);
			if (tnode != null) {
				tnode = tnode.getFirstChild();
				if (tnode != null) {
					// Position 0 must hold an integer; other text there throws
					// NumberFormatException.
					reviewSettings.setReviewOption(Integer.parseInt(tnode.getNodeValue()));					
				}
			}

			tnode = nl.item(1);
			if (tnode != null) {
				tnode = tnode.getFirstChild();
				if (tnode != null) {
					reviewSettings.setReviewTitle(tnode.getNodeValue());					
				}
			}

			tnode = nl.item(2);
			if (tnode != null) {
				tnode = tnode.getFirstChild();
				if (tnode != null) {
					// Despite the local name, the text is stored as it arrives; nothing is decoded
					// here, unlike VehicleImageBytes.
					String base64 = tnode.getNodeValue();
					reviewSettings.setReviewMessage(base64);					
				}
			}

			// Question sections
			tnode = nl.item(3);
			// The fourth child holds the question sections; each of its children is one section
			// and is cast to Element.
			if (tnode != null) {
				NodeList questionSectionNodes = tnode.getChildNodes();
				ArrayList<RideReviewQuestionSection> questionSectionList = new ArrayList<RideReviewQuestionSection>(); 

				for (int j=0 ; j<questionSectionNodes.getLength(); j++) {
					RideReviewQuestionSection questionSection = new RideReviewQuestionSection();		

					// Id and Title are searched across the whole section, which also contains its
					// questions, so the section's own Id and Title must come before any question's
					// in document order for item(0) to pick the section's value.
					Element questionSectionItem = (Element)questionSectionNodes.item(j);

					// Id
					Node questionSectionTmpNode = questionSectionItem.getElementsByTagName("Id").item(0);
					if (questionSectionTmpNode != null) {
						questionSectionTmpNode = questionSectionTmpNode.getFirstChild();
						if (questionSectionTmpNode != null) {
							questionSection.setId(questionSectionTmpNode.getNodeValue());							
						}
					}

					// Title
					questionSectionTmpNode = questionSectionItem.getElementsByTagName("Title").item(0);
					if (questionSectionTmpNode != null) {
						questionSectionTmpNode = questionSectionTmpNode.getFirstChild();
						if (questionSectionTmpNode != null) {
							questionSection.setTitle(questionSectionTmpNode.getNodeValue());							
						}
					}

					// Rows
					questionSectionTmpNode = questionSectionItem.getElementsByTagName("Rows").item(0);
					// Rows holds the questions; a section without Rows is still added, with no
					// rows set here.
					if(questionSectionTmpNode != null) {
						ArrayList<RideReviewQuestion> questionsList = new ArrayList<RideReviewQuestion>();

						NodeList questionNodes = questionSectionTmpNode.getChildNodes();

						for (int k=0 ; k<questionNodes.getLength(); k++) {
							RideReviewQuestion question = new RideReviewQuestion();

							// Lookups below are scoped to this one question element, so its Id and
							// Title cannot be taken from a neighbouring question.
							Element questionItem = (Element)questionNodes.item(k);

							// Id
							Node questionTmpNode = questionItem.getElementsByTagName("Id").item(0);
							if (questionTmpNode != null) {
								questionTmpNode = questionTmpNode.getFirstChild();
								if (questionTmpNode != null) {
									question.setId(questionTmpNode.getNodeValue());									
								}
							}

							// Title
							questionTmpNode = questionItem.getElementsByTagName("Title").item(0);
							if (questionTmpNode != null) {
								questionTmpNode = questionTmpNode.getFirstChild();
								if (questionTmpNode != null) {
									question.setTitle(questionTmpNode.getNodeValue());									
								}
							}	

							questionsList.add(question);
							questionSection.setRows(questionsList);					
						}
					}

					questionSectionList.add(questionSection);
				}
				// Set only when the fourth child exists; otherwise the review settings keep their
				// own default sections.
				reviewSettings.setQuestionSections(questionSectionList);
			}

			ps.setRideReviewSettings(reviewSettings);
		} else {
			// When RideReviewSettings is absent an empty settings object is stored, so after this
			// method the review settings are never null.
			ps.setRideReviewSettings(new RideReviewSettings());
		}


		// FindACarVehicleDisplayMethod
		tmpNode = item.getElementsByTagName("FindACarVehicleDisplayMethod").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setFindACarVehicleDisplayMethod(Integer.parseInt(tmpNode.getNodeValue()));
		}


		// FindACarSetPreferredVehicle
		tmpNode = item.getElementsByTagName("FindACarSetPreferredVehicle").item(0);
		// The preferred-vehicle flag is true only for the text true, in any case.
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setFindACarSetPreferredVehicle((Boolean.parseBoolean(tmpNode.getNodeValue())));
		}

		// ProviderRideFieldsName
		tmpNode = item.getElementsByTagName("ProviderRideFieldsName").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setProviderRideFieldsName(tmpNode.getNodeValue());
		}

		// AuthorizedWaitFieldActiveOption
		tmpNode = item.getElementsByTagName("AuthorizedWaitFieldActiveOption").item(0);
		// The authorized-wait field and the number-of-passengers field each have an active option,
		// name, help text and type, read as separate tags.
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setAuthorizedWaitFieldActiveOption(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// AuthorizedWaitFieldHelpText
		tmpNode = item.getElementsByTagName("AuthorizedWaitFieldHelpText").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setAuthorizedWaitFieldHelpText(tmpNode.getNodeValue());
		}

		// AuthorizedWaitFieldName
		tmpNode = item.getElementsByTagName("AuthorizedWaitFieldName").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setAuthorizedWaitFieldName(tmpNode.getNodeValue());
		}

		// AuthorizedWaitFieldType
		tmpNode = item.getElementsByTagName("AuthorizedWaitFieldType").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setAuthorizedWaitFieldType(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// CanEditPRFValuesOption
		tmpNode = item.getElementsByTagName("CanEditPRFValuesOption").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setCanEditPrfValuesOption(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// MeetPointFieldActiveOption
		tmpNode = item.getElementsByTagName("MeetPointFieldActiveOption").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setMeetPointFieldActiveOption(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// PickupDateTimeInputOption
		tmpNode = item.getElementsByTagName("PickupDateTimeInputOption").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setPickupDateTimeInputOption(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// GoogleGeocodingApiKey
		tmpNode = item.getElementsByTagName("GoogleGeocodingApiKey").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null){
				// The key text is stored on ps, and the guarded line below also assigns it to a
				// static AppConstants field, which keeps the value for the life of the process,
				// independent of this response.
				ps.setGoogleGeocodingApiKey(tmpNode.getNodeValue());
				if(tmpNode.getNodeValue() != "")
					AppConstants.USER_NAME = tmpNode.getNodeValue();
			}
		}

		// GoogleDistanceMatrixApiKey
		tmpNode = item.getElementsByTagName("GoogleDistanceMatrixApiKey").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null) {
				// Same two-step store as the geocoding key, into a different static AppConstants
				// field.
				ps.setGoogleDistanceMatrixApiKey(tmpNode.getNodeValue());
				if(tmpNode.getNodeValue() != "")	
					AppConstants.USER_TOKEN = tmpNode.getNodeValue();
			}
		}

		// GooglePlacesApiKey
		tmpNode = item.getElementsByTagName("GooglePlacesApiKey").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null) {
				// Same two-step store again, into a third static AppConstants field.
				ps.setGooglePlacesApiKey(tmpNode.getNodeValue());
				if(tmpNode.getNodeValue() != "")	
					AppConstants.USER_EMAIL = tmpNode.getNodeValue();
			}
		}

		// VehicleTypeInputOption
		tmpNode = item.getElementsByTagName("VehicleTypeInputOption").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setVehicleTypeInputOption(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// ProviderDefaultLocation
		tmpNode = item.getElementsByTagName("ProviderDefaultLocation").item(0);
		if (tmpNode != null) {
			// Position 0 is taken as latitude and position 1 as longitude, as in the other
			// coordinate blocks.
			NodeList nl = tmpNode.getChildNodes();
			GeoPoint loc = new GeoPoint();

			// Latitude
			Node tnode = nl.item(0);
			if (tnode != null) {
				tnode = tnode.getFirstChild();
				// An empty latitude child falls back to a fixed built-in value instead of 0; a
				// missing child leaves the setter uncalled.
				loc.setLatitude((tnode == null) ? 40.7484 : Double.parseDouble(tnode.getNodeValue()));				
			}

			// Longitude
			tnode = nl.item(1);
			if (tnode != null) {
				tnode = tnode.getFirstChild();
				// The same fallback rule applies to longitude, with its own fixed value.
				loc.setLongitude((tnode ==  null) ? -73.9857 : Double.parseDouble(tnode.getNodeValue()));	
			}	
			
			// Set whenever ProviderDefaultLocation exists, even if both children were missing.
			ps.setProviderDefaultLocation(loc);
		}

		// NumberOfPassengersFieldActiveOption
		tmpNode = item.getElementsByTagName("NumberOfPassengersFieldActiveOption").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setNumberOfPassengersFieldActiveOption(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// NumberOfPassengersFieldName
		tmpNode = item.getElementsByTagName("NumberOfPassengersFieldName").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)				
				ps.setNumberOfPassengersFieldName(tmpNode.getNodeValue());
		}

		// NumberOfPassengersFieldHelpText
		tmpNode = item.getElementsByTagName("NumberOfPassengersFieldHelpText").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setNumberOfPassengersFieldHelpText(tmpNode.getNodeValue());
		}

		// NumberOfPassengersFieldType
		tmpNode = item.getElementsByTagName("NumberOfPassengersFieldType").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setNumberOfPassengersFieldType(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// GeneralNotesFieldActiveOption
		tmpNode = item.getElementsByTagName("GeneralNotesFieldActiveOption").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setGeneralNotesFieldActiveOption(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// GetRateMultipleVehicleTypesOption
		tmpNode = item.getElementsByTagName("GetRateMultipleVehicleTypesOption").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setGetRateMultipleVehicleTypesOption(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// DistanceDisplayUnitOption
		tmpNode = item.getElementsByTagName("DistanceDisplayUnitOption").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setDistanceDisplayUnitOption(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// RecentLocationsOption
		tmpNode = item.getElementsByTagName("RecentLocationsOption").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setRecentLocationsOption(Integer.parseInt(tmpNode.getNodeValue()));
		}

		// FlightInfoWebServiceUrl
		tmpNode = item.getElementsByTagName("FlightInfoWebServiceUrl").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			// The flight info service URL, user name and password are plain text settings stored
			// on ps only.
			if (tmpNode!=null)
				ps.setFlightInfoWebServiceUrl(tmpNode.getNodeValue());
		}

		// FlightInfoWebServiceUsername
		tmpNode = item.getElementsByTagName("FlightInfoWebServiceUsername").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setFlightInfoWebServiceUsername(tmpNode.getNodeValue());
		}

		// FlightInfoWebServicePassword
		tmpNode = item.getElementsByTagName("FlightInfoWebServicePassword").item(0);
		if (tmpNode!=null) {				
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode!=null)
				ps.setFlightInfoWebServicePassword(tmpNode.getNodeValue());
		}

		// Shared-shuttle settings are read only when a ShuttleShareSettings element exists;
		// otherwise setShuttleShareSettings is never called.
		NodeList childNodes = item.getElementsByTagName("ShuttleShareSettings");
		if(childNodes.item(0) != null){
			ShuttleShareSettings shuttleShareSettings = new ShuttleShareSettings();
			// The first ShuttleShareSettings element anywhere under item is used.
			Element ssElem = (Element) childNodes.item(0);

			// Shuttleshareoption
			Node node = ssElem.getElementsByTagName("ShuttleShareFeatureOption").item(0);
			if(node != null){
				node = node.getFirstChild();
				// ShuttleShareFeatureOption must be an integer; other text throws
				// NumberFormatException.
				if(node != null)
					shuttleShareSettings.setFeatureOption(Integer.parseInt(node.getNodeValue()));
			}						

			//VehicleTypeListSectionTitle
			node = ssElem.getElementsByTagName("VehicleTypeListSectionTitle").item(0);
			if(node != null){
				node = node.getFirstChild();
				// Empty title text is ignored, so the object keeps its own default title rather
				// than an empty string.
				if(node != null && !node.getNodeValue().isEmpty())
					shuttleShareSettings.setVehicleTypeListSectionTitle(node.getNodeValue());
			}

			ArrayList<AddressFormatter> airports = new ArrayList<AddressFormatter>();
			// The ports list is looked up across the whole result element, not only inside
			// ShuttleShareSettings, so a ShuttleSharePorts element placed beside it is found as
			// well.
			Node airportsNode = item.getElementsByTagName("ShuttleSharePorts").item(0);
			if(airportsNode != null){
				NodeList nl = airportsNode.getChildNodes();	
				// Each port child is cast to Element and read with the same fields as
				// parseAirports, except that the country code goes through setCountryCodeIso.
				for(int i = 0; i<nl.getLength(); i++){
					AddressFormatter airport = new AddressFormatter(); 

					Element el = (Element) nl.item(i);
					Node aNode = el.getElementsByTagName("AirportCodeIATA").item(0);
					if(aNode != null){
						aNode = aNode.getFirstChild();

						if(aNode != null)
							airport.setIataCode(aNode.getNodeValue());
					}

					aNode = el.getElementsByTagName("AirportName").item(0);
					if(aNode != null){
						aNode = aNode.getFirstChild();

						if(aNode != null)
							airport.setName(aNode.getNodeValue());
					}

					aNode = el.getElementsByTagName("City").item(0);
					// City starts as "" so a missing or empty City element still sets a non-null
					// city, matching parseAirports.
					String cityName = "";
					if(aNode != null){
						aNode = aNode.getFirstChild();

						if(aNode != null)
							cityName = aNode.getNodeValue();
					}
					airport.setCity(cityName);

					aNode = el.getElementsByTagName("StateCode").item(0);
					if(aNode != null){
						aNode = aNode.getFirstChild();

						if(aNode != null)
							airport.setStateCode(aNode.getNodeValue());
					}			

					aNode = el.getElementsByTagName("CountryName").item(0);
					if(aNode != null){
						aNode = aNode.getFirstChild();

						if(aNode != null)
							airport.setCountryName(aNode.getNodeValue());
					}

					aNode = el.getElementsByTagName("CountryCodeISO").item(0);
					if(aNode != null){
						aNode = aNode.getFirstChild();

						if(aNode != null)
							airport.setCountryCodeIso(aNode.getNodeValue());
					}

					GeoPoint coord = new GeoPoint();
					aNode = el.getElementsByTagName("Coordinate").item(0);
					if(aNode != null){
						NodeList nodes = aNode.getChildNodes();
						aNode = nodes.item(0);
						if(aNode != null){
							aNode = aNode.getFirstChild();

							// The float literal 0f widens to 0.0 here; an empty coordinate child
							// becomes 0 rather than being skipped.
							if(aNode != null)	coord.setLatitude(Double.parseDouble(aNode.getNodeValue()));
							else				coord.setLatitude(0f);
						}

						aNode = nodes.item(1);
						if(aNode != null){
							aNode = aNode.getFirstChild();

							if(aNode != null) 	coord.setLongitude(Double.parseDouble(aNode.getNodeValue()));
							else				coord.setLongitude(0f);
						}
					}
					airport.setCoordinate(coord);


					// Ports are kept only when getCode() is non-null after all setters ran, the
					// same filter as parseAirports.
					if(airport.getCode() != null)
						airports.add(airport);
				}
			}

			// The list is set even when empty or when no ShuttleSharePorts exists.
			shuttleShareSettings.setAirports(airports);

			ps.setShuttleShareSettings(shuttleShareSettings);
		}
		tmpNode = item.getElementsByTagName("ProviderSpecifiedAirports").item(0);
		// Both conditions are in one test, so an empty element leaves the flag at its default; the
		// text must be true, in any case, for the flag to become true.
		if (tmpNode != null && tmpNode.getFirstChild() != null)
			ps.setProviderSpecifiedAirports(Boolean.parseBoolean(tmpNode.getFirstChild().getNodeValue()));
		tmpNode = item.getElementsByTagName("ProviderSpecifiedAirlines").item(0);
		if (tmpNode != null && tmpNode.getFirstChild() != null)
			ps.setProviderSpecifiedAirlines(Boolean.parseBoolean(tmpNode.getFirstChild().getNodeValue()));
	}

	// Parsers that read login, user profile and location data from XML elements into their result objects.
    private void parseLoginResult(Element rootElem, ApiResponse apiResponse) {
        // Fills the LoginResult created for any of the twelve login tags; the cast assumes
        // parseResponse routed one of those names here.
        LoginResult result = (LoginResult) apiResponse;

        Node node;

        // The token is stored as text with no checks; an empty sessionToken element leaves it
        // unset.
        node = rootElem.getElementsByTagName("sessionToken").item(0);
        if (node != null)
        {
            String value = null;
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
                // Only the text true, in any case, marks a guest login.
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
                // profileType must be an integer or the parse throws NumberFormatException.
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

        // linkedProfiles holds one child element per linked profile, each cast to Element and read
        // by name within that child; the list is stored only when linkedProfiles exists.
        node = rootElem.getElementsByTagName("linkedProfiles").item(0);
        if (node != null)
        {
            NodeList linkedProfilesNodes = node.getChildNodes();

            ArrayList<Preferences> linkedProfiles = new ArrayList<Preferences>();

            // Each lookup in this loop is scoped to the current profile element, so values cannot
            // cross between profiles.
            for (int i = 0; i < linkedProfilesNodes.getLength(); i++) {
                Preferences linkedProfile = new Preferences();
                Element elem = (Element)linkedProfilesNodes.item(i);

                Node profileIdNode = elem.getElementsByTagName("profileId").item(0);
                if (profileIdNode != null)
                {
                    String value = null;
                    Node valueNode = profileIdNode.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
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
                        // The access levels must be integers; other text throws
                        // NumberFormatException from inside the loop, and the list is then never
                        // set.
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

                // Every child becomes an entry, in document order, even when none of its tags were
                // present.
                linkedProfiles.add(linkedProfile);
            }

            result.setLinkedProfiles(linkedProfiles);
        }
    }

    /**
     * Fills the UserProfile2 content of the Result made for GetUserInfo2Result. Scalar fields are
     * read from anywhere under rootElem, and providerRideFields is read into RequiredField
     * entries.
     */
    private void parseUserProfile(Element rootElem, ApiResponse apiResponse) {
        Result result = (Result)apiResponse;
        UserProfile2 userProfile = new UserProfile2();
        // The content is attached first, so the Result holds a profile even if a later parse
        // throws.
        result.setContent(userProfile);

        Node node;

        node = rootElem.getElementsByTagName("emailAddress").item(0);
        if (node != null)
        {
            String value = null;
            Node valueNode = node.getFirstChild();
            if (valueNode != null)
            {
                value = valueNode.getNodeValue();
                // Email, names and phone numbers are stored as sent; a missing or empty element
                // leaves the profile field at its default.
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
                // canLoginWithoutPin and showRecentLocations become true only for the text true,
                // in any case.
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
        // Each child of providerRideFields is one field definition and is cast to Element; the
        // field list is set only when providerRideFields exists.
        node = rootElem.getElementsByTagName("providerRideFields").item(0);
        if (node != null)
        {
            NodeList providerRideFieldNodes = node.getChildNodes();
            List<RequiredField> providerRideFields = new ArrayList<RequiredField>();
            for (int i=0; i < providerRideFieldNodes.getLength(); i++) {
                RequiredField providerRideField = new RequiredField();
                Element elem = (Element) providerRideFieldNodes.item(i);

                // The outer node variable is reused here; the child list was already taken from
                // it, and it is reassigned before every use.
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
                        // FieldType, DisplayOrder, PickListOption, PickListDisplayType and
                        // PickListRestrictionType are integer codes; non-numeric text in any of
                        // them throws NumberFormatException.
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
                        // The regular expression and its error message are stored as text; nothing
                        // compiles or checks the pattern here.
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
     * Builds the user's saved locations for GetUserLocationsAllResult. Each Location element
     * anywhere under rootElem is read into a Location2; entries labelled exactly Home or Work are
     * held aside, and the rest go into the list in document order. After the loop, Home and Work
     * are placed at the front.
     */
    private void parseLocations(Element rootElem, ApiResponse apiResponse) {
        ItemList result = (ItemList)apiResponse;
        List<Location2> locations = new ArrayList<Location2>();
        // The list is attached before parsing, so the response always ends with at least the Home
        // and Work entries inserted at the end.
        result.setItems(locations);
        Node node;

        // Location elements are matched at any depth and visited in document order.
        NodeList locationNodes = rootElem.getElementsByTagName("Location");
        Location2 workLocation = null;
        Location2 homeLocation = null;
        for (int i=0; i < locationNodes.getLength(); i++) {
            // Each entry starts from createEmptyLocation, so any field absent from the XML keeps
            // the value that method returns.
            Location2 location = AppUtils.createEmptyLocation();

            Element elem = (Element) locationNodes.item(i);

            node = elem.getElementsByTagName("LocationLabel").item(0);
            if (node != null)
            {
                String value = null;
                Node valueNode = node.getFirstChild();
                if (valueNode != null)
                {
                    value = valueNode.getNodeValue();
                    // The label decides below whether this entry fills the Home or Work slot, so
                    // its exact text matters.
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
                    // LocationGeoType is an integer code stored through setAddressType;
                    // non-numeric text throws NumberFormatException.
                    location.setAddressType(Integer.parseInt(value));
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
                    location.setStreet(value);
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
                    location.setState(value);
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
            // The point is built up front but attached only if a Coordinate element exists;
            // otherwise the coordinate is set to null below.
            GeoPoint coordinate = new GeoPoint();
            node = elem.getElementsByTagName("Coordinate").item(0);
            if (node != null)
            {
                // As elsewhere, the first child is latitude and the second longitude, read by
                // position.
                NodeList coordinates = node.getChildNodes();
                node = coordinates.item(0);
                if (node != null)
                {
                    String value = null;
                    Node valueNode = node.getFirstChild();
                    if (valueNode != null)
                    {
                        value = valueNode.getNodeValue();
                        coordinate.setLatitude(Double.parseDouble(value));
                    }
                    else {
                        // An empty latitude child is stored as 0 rather than left at the point's
                        // default.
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
                // A missing Coordinate element replaces whatever createEmptyLocation supplied with
                // null, so such entries carry a null coordinate.
                location.setCoordinate(null);
            }

            // The match is exact and case-sensitive, so "home" or "HOME" falls through to the
            // general list. If several entries are labelled Home (or Work), the last one wins and
            // the earlier ones are dropped rather than added to the list. getLabel() must not be
            // null here; a Location without LocationLabel text keeps whatever label
            // createEmptyLocation gave it.
            if (location.getLabel().equals("Home"))
            {
                homeLocation = location;
            }
            else if (location.getLabel().equals("Work"))
            {
                workLocation = location;
            }
            else {
                locations.add(location);
            }
        }

        // Home and Work always lead the list, as empty entries if the response has none
        if (workLocation == null)
        {
            workLocation = AppUtils.createEmptyLocation();
            workLocation.setLabel("Work");
        }
        if (homeLocation == null)
        {
            homeLocation = AppUtils.createEmptyLocation();
            homeLocation.setLabel("Home");
        }
        // Insertion order matters: Work is inserted at index 0 first, then Home at index 0 pushes
        // it to index 1. For labels Office, Home, Gym in that order the list ends as Home, Work
        // (empty), Office, Gym.
        locations.add(0, workLocation);
        locations.add(0, homeLocation);
    }

    /**
     * Reads GetRidesListResult into Ride summaries, one per ProviderRideSummary element found at
     * any depth, each read by name within its own element. The entries list is attached first, so
     * a response with no summaries yields an empty list.
     */
    private void parseRideSummaries(Element e, ApiResponse response) {
        EntryList lst = (EntryList) response;
        List<Ride> entries = new ArrayList<Ride>();
        lst.setEntries(entries);
        Node node;
        NodeList nl = e.getElementsByTagName("ProviderRideSummary");
        for (int i = 0; i < nl.getLength(); i++) {
            Ride s = new Ride();
            Element ee = (Element) nl.item(i);
            node = ee.getElementsByTagName("ResNo").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    // ResNo is kept as text, so leading zeros survive.
                    s.setResNo(n.getNodeValue());
                }
            }

            node = ee.getElementsByTagName("FirstName").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    s.setFirstName(n.getNodeValue());
                }
            }

            node = ee.getElementsByTagName("LastName").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    s.setLastName(n.getNodeValue());
                }
            }

            node = ee.getElementsByTagName("PickupDateTime").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    try {
                        // A new formatter per summary; a value the pattern rejects leaves the
                        // pickup time unset, unlike parseBookRideResult, which stores null.
                        SimpleDateFormat dts = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss");
                        Date dt = dts.parse(n.getNodeValue());
                        s.setPickupDateTime(dt);
                    } catch (DOMException e1) {} catch (ParseException e2) {}
                }
            }

            node = ee.getElementsByTagName("PickupDescription").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    s.setPickupDescription(n.getNodeValue());
                }
            }

            node = ee.getElementsByTagName("DropoffDescription").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    s.setDropoffDescription(n.getNodeValue());
                }
            }

            node = ee.getElementsByTagName("TotalCharges").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    // TotalCharges must be a decimal number, so "25.0" gives 25.0; non-numeric
                    // text throws NumberFormatException, which the date catch blocks above do not
                    // cover.
                    s.setTotalCharges(Double.parseDouble(n.getNodeValue()));
                }
            }

            node = ee.getElementsByTagName("ResStatus").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    s.setResStatus(n.getNodeValue());
                }
            }

            node = ee.getElementsByTagName("CanEdit").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    // Boolean.valueOf(String) follows the same rule as parseBoolean: only true in
                    // any case gives true.
                    s.setCanEdit(Boolean.valueOf(n.getNodeValue()));
                }
            }
            node = ee.getElementsByTagName("CanCancel").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    s.setCanCancel(Boolean.valueOf(n.getNodeValue()));
                }
            }
            node = ee.getElementsByTagName("CanRequestReceipt").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    s.setCanRequestReceipt(Boolean.valueOf(n.getNodeValue()));
                }
            }
            node = ee.getElementsByTagName("VehicleNo").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    // VehicleNo and EtaToPickup are free text; the ETA is not parsed as a number
                    // or time here.
                    s.setVehicleNo(n.getNodeValue());
                }
            }
            node = ee.getElementsByTagName("EtaToPickup").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    s.setEtaToPickup(n.getNodeValue());
                }
            }
            node = ee.getElementsByTagName("RateAvailable").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    s.setRateAvailable(Boolean.valueOf(n.getNodeValue()));
                }
            }
            node = ee.getElementsByTagName("CanLocateMyDriver").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    s.setCanLocateMyDriver(Boolean.valueOf(n.getNodeValue()));
                }
            }
            node = ee.getElementsByTagName("IsBilled").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    s.setBilled(Boolean.valueOf(n.getNodeValue()));
                }
            }
            node = ee.getElementsByTagName("ResStatusInt").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    // ResStatusInt is the numeric status beside the text ResStatus; both are
                    // stored as received.
                    s.setResStatusInt(Integer.parseInt(n.getNodeValue()));
                }
            }
            // Every summary is added, even one with none of the known tags.
            entries.add(s);
        }

    }

    /**
     * Fills the Itinerary for GetRideFinalActionsResult with gratuity prompt items, rating prompt
     * items and a few titles. Scalar values go through the Itinerary's generic setters:
     * TargetResNo via setCode, CurrencySymbol via setName, CurrencyCode via setType, and at the
     * end MainTitle via setSummary, the custom gratuity title via setDetail, the total caption via
     * setNotes, and the submit button title and style via setReference and setFooter.
     */
    private void parseGratuityPrompts(Element e, ApiResponse response) {
        Itinerary gf = (Itinerary) response;
        // These top-level lookups search the whole element, nested prompt items included, so each
        // takes the first match in document order.
        Node node = e.getElementsByTagName("TargetResNo").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                gf.setCode(n.getNodeValue());
            }
        }

        node = e.getElementsByTagName("CurrencySymbol").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                gf.setName(n.getNodeValue());
            }
        }

        node = e.getElementsByTagName("CurrencyCode").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                gf.setType(n.getNodeValue());
            }
        }

        // The cast is applied to item(0), which is null when the tag is missing; casting null is
        // allowed, so the null check below still works.
        Element gratuityPromptItemsNode = (Element) e.getElementsByTagName(
                "GratuityPromptItems").item(0);
        if (gratuityPromptItemsNode != null) {
            ArrayList<ActionDetail> segments = new ArrayList<ActionDetail>();
            NodeList gratuityPromptItems = gratuityPromptItemsNode
                    .getChildNodes();
            // Each child is one prompt item and is cast to Element; the list keeps document order.
            for (int i = 0; i < gratuityPromptItems.getLength(); i++) {
                ActionDetail s = new ActionDetail();
                Element gratuityPromptItemNode = (Element) gratuityPromptItems
                        .item(i);
                node = gratuityPromptItemNode.getElementsByTagName("ItemId")
                        .item(0);
                if (node != null) {
                    Node n = node.getFirstChild();
                    if (n != null) {
                        s.setItemId(n.getNodeValue());
                    }
                }

                node = gratuityPromptItemNode.getElementsByTagName("LayoutType")
                        .item(0);
                if (node != null) {
                    Node n = node.getFirstChild();
                    if (n != null) {
                        // LayoutType is an integer code; other text throws NumberFormatException.
                        s.setLayoutType(Integer.parseInt(n.getNodeValue()));
                    }
                }

                node = gratuityPromptItemNode
                        .getElementsByTagName("CaptionText").item(0);
                if (node != null) {
                    Node n = node.getFirstChild();
                    if (n != null) {
                        // Caption and value styles are stored as text without interpretation.
                        s.setCaptionText(n.getNodeValue());
                    }
                }

                node = gratuityPromptItemNode.getElementsByTagName(
                        "CaptionStyle").item(0);
                if (node != null) {
                    Node n = node.getFirstChild();
                    if (n != null) {
                        s.setCaptionStyle(n.getNodeValue());
                    }
                }

                node = gratuityPromptItemNode.getElementsByTagName(
                        "ValueExpression").item(0);
                if (node != null) {
                    Node n = node.getFirstChild();
                    if (n != null) {
                        // ValueExpression is stored as text; nothing here evaluates it.
                        s.setValueExpression(n.getNodeValue());
                    }
                }
                node = gratuityPromptItemNode.getElementsByTagName(
                        "ValueStyle").item(0);
                if (node != null) {
                    Node n = node.getFirstChild();
                    if (n != null) {
                        s.setValueStyle(n.getNodeValue());
                    }
                }
                {

                    // The bare block only limits the scope of the button list; buttons are set on
                    // the item only when a GratuityButtons element exists, so items without it
                    // keep their default button value.
                    ArrayList<GratuityButton> buttons = new ArrayList<GratuityButton>();
                    Element gratuityButtonsNode = (Element) gratuityPromptItemNode
                            .getElementsByTagName("GratuityButtons").item(0);
                    if (gratuityButtonsNode != null) {
                        NodeList gratuityButtonItems = gratuityButtonsNode
                                .getChildNodes();
                        for (int j = 0; j < gratuityButtonItems.getLength(); j++) {
                            GratuityButton gb = new GratuityButton();
                            Element gratuityButtonNode = (Element) gratuityButtonItems
                                    .item(j);
                            node = gratuityButtonNode.getElementsByTagName(
                                    "TitleLine1").item(0);
                            if (node != null) {
                                Node n = node.getFirstChild();
                                if (n != null) {
                                    gb.setTitleLine1(n.getNodeValue());
                                }
                            }
                            node = gratuityButtonNode.getElementsByTagName(
                                    "TitleLine2").item(0);
                            if (node != null) {
                                Node n = node.getFirstChild();
                                if (n != null) {
                                    gb.setTitleLine2(n.getNodeValue());
                                }
                            }
                            node = gratuityButtonNode.getElementsByTagName(
                                    "UnselectedStyle").item(0);
                            if (node != null) {
                                Node n = node.getFirstChild();
                                if (n != null) {
                                    gb.setUnselectedStyle(n.getNodeValue());
                                }
                            }
                            node = gratuityButtonNode.getElementsByTagName(
                                    "SelectedStyle").item(0);
                            if (node != null) {
                                Node n = node.getFirstChild();
                                if (n != null) {
                                    gb.setSelectedStyle(n.getNodeValue());
                                }
                            }
                            node = gratuityButtonNode.getElementsByTagName(
                                    "ButtonType").item(0);
                            if (node != null) {
                                Node n = node.getFirstChild();
                                if (n != null) {
                                    // ButtonType is an integer and ButtonValue a decimal, for
                                    // example "18" gives 18.0; non-numeric text in either throws
                                    // NumberFormatException.
                                    gb.setButtonType(Integer.parseInt(n
                                            .getNodeValue()));
                                }
                            }
                            node = gratuityButtonNode.getElementsByTagName(
                                    "ButtonValue").item(0);
                            if (node != null) {
                                Node n = node.getFirstChild();
                                if (n != null) {
                                    gb.setButtonValue(Double.parseDouble(n
                                            .getNodeValue()));
                                }
                            }
                            node = gratuityButtonNode.getElementsByTagName(
                                    "IsSelected").item(0);
                            if (node != null) {
                                Node n = node.getFirstChild();
                                if (n != null) {
                                    gb.setSelected(Boolean.parseBoolean(n
                                            .getNodeValue()));
                                }
                            }
                            // Buttons keep document order; several may be marked selected, and
                            // nothing here enforces a single selection.
                            buttons.add(gb);
                        }
                        s.setButtons(buttons);
                    }
                }
                segments.add(s);
            }
            // Set only when GratuityPromptItems exists.
            gf.setSegments(segments);
        }

        // Rating prompt items are read the same way into Choice entries, and the list is set only
        // when RatingPromptItems exists.
        Element ratingPromptItemsNode = (Element) e.getElementsByTagName(
                "RatingPromptItems").item(0);
        if (ratingPromptItemsNode != null) {
            ArrayList<Choice> options = new ArrayList<Choice>();
            NodeList ratingPromptItems = ratingPromptItemsNode.getChildNodes();
            for (int i = 0; i < ratingPromptItems.getLength(); i++) {
                Choice s = new Choice();
                Element ratingPromptItemNode = (Element) ratingPromptItems
                        .item(i);
                node = ratingPromptItemNode.getElementsByTagName("ItemId")
                        .item(0);
                if (node != null) {
                    Node n = node.getFirstChild();
                    if (n != null) {
                        s.setItemId(n.getNodeValue());
                    }
                }

                node = ratingPromptItemNode.getElementsByTagName("LayoutType")
                        .item(0);
                if (node != null) {
                    Node n = node.getFirstChild();
                    if (n != null) {
                        s.setLayoutType(Integer.parseInt(n.getNodeValue()));
                    }
                }

                node = ratingPromptItemNode.getElementsByTagName("ItemText")
                        .item(0);
                if (node != null) {
                    Node n = node.getFirstChild();
                    if (n != null) {
                        s.setItemText(n.getNodeValue());
                    }
                }

                node = ratingPromptItemNode
                        .getElementsByTagName("TextInputStyle").item(0);
                if (node != null) {
                    Node n = node.getFirstChild();
                    if (n != null) {
                        s.setTextInputStyle(n.getNodeValue());
                    }
                }

                options.add(s);
            }
            gf.setOptions(options);
        }

        node = e.getElementsByTagName("MainTitle").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                gf.setSummary(n.getNodeValue());
            }
        }
        node = e.getElementsByTagName("CustomGratuityPromptTitle").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                gf.setDetail(n.getNodeValue());
            }
        }
        node = e.getElementsByTagName("CustomGratuityTotalCaption").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                gf.setNotes(n.getNodeValue());
            }
        }
        node = e.getElementsByTagName("SubmitButtonTitle").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                gf.setReference(n.getNodeValue());
            }
        }
        node = e.getElementsByTagName("SubmitButtonStyle").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                gf.setFooter(n.getNodeValue());
            }
        }
    }

    /**
     * Fills the ActiveRideStatusResult for GetActiveRideStatusResult with driver, vehicle,
     * position and refresh data. All lookups search every descendant of e.
     */
    private void parseDriverStatus(Element e, ApiResponse response) {
        ActiveRideStatusResult r = (ActiveRideStatusResult) response;
        Node node = e.getElementsByTagName("ResStatus").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                // The ResStatus text and the ResStatusInt code are read separately; either may be
                // present without the other.
                r.setResStatus(n.getNodeValue());
            }
        }
        node = e.getElementsByTagName("DriverNo").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                r.setDriverNo(n.getNodeValue());
            }
        }
        node = e.getElementsByTagName("VehicleNo").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                r.setVehicleNo(n.getNodeValue());
            }
        }
        node = e.getElementsByTagName("DriverFirstName").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                r.setDriverFirstName(n.getNodeValue());
            }
        }
        node = e.getElementsByTagName("DriverLastName").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                r.setDriverLastName(n.getNodeValue());
            }
        }
        node = e.getElementsByTagName("DriverPhoneNo").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                // The driver's phone number is stored as sent.
                r.setDriverPhoneNo(n.getNodeValue());
            }
        }
        node = e.getElementsByTagName("EtaToPickup").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                r.setEtaToPickup(n.getNodeValue());
            }
        }
        // The point is attached even when VehicleCoordinate is missing, so the result always
        // carries a coordinate object; a missing Latitude or Longitude leaves the GeoPoint default
        // for that part.
        GeoPoint vcd = new GeoPoint();
        node = e.getElementsByTagName("VehicleCoordinate").item(0);
        if (node != null) {
            // Unlike the other coordinate blocks, this one reads Latitude and Longitude by name,
            // so their order inside VehicleCoordinate does not matter.
            Element ee = (Element) node;
            node = ee.getElementsByTagName("Latitude").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    vcd.setLatitude(Double.parseDouble(n.getNodeValue()));
                }
            }
            node = ee.getElementsByTagName("Longitude").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    vcd.setLongitude(Double.parseDouble(n.getNodeValue()));
                }
            }
        }
        r.setVehicleCoordinate(vcd);
        node = e.getElementsByTagName("VehicleLocationTimestamp").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                SimpleDateFormat dts = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss");
                // dt stays null when the value is rejected, and null is still stored, so a bad
                // timestamp clears an earlier one.
                Date dt = null;
                try {
                    dt = dts.parse(n.getNodeValue());
                } catch (DOMException | ParseException e1) {}
                // An unparsable timestamp is stored as null
                r.setVehicleLocationTimestamp(dt);
            }
        }

        node = e.getElementsByTagName("ResStatusInt").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                // A non-numeric ResStatusInt is ignored here rather than ending the parse, leaving
                // the status code at its previous value.
                try {
                    r.setResStatusInt(Integer.parseInt(n.getNodeValue()));
                } catch (Exception e1) {}
            }
        }

        node = e.getElementsByTagName("RefreshRateSeconds").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                // RefreshRateSeconds goes to setRefreshPeriod as a whole number, so "15" gives 15.
                // Unlike ResStatusInt, a non-numeric value here is not caught.
                r.setRefreshPeriod(Integer.parseInt(n.getNodeValue()));
            }
        }

        node = e.getElementsByTagName("SuppressBlankVehicleMessage").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                // Both suppress flags become true only for the text true, in any case.
                r.setSuppressBlankVehicleMessage(Boolean.parseBoolean(n
                        .getNodeValue()));
            }
        }

        node = e.getElementsByTagName("SuppressBlankDriverMessage").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                r.setSuppressBlankDriverMessage(Boolean.parseBoolean(n
                        .getNodeValue()));
            }
        }
    }

	/**
	 * Date patterns here are built without an explicit Locale, so they use the device default locale
	 * and time zone; the annotation only silences the lint warning about that.
	 */
	// Reads a ride from the given XML element into the response's payload.
	private void parseRide(Element el, ApiResponse response) {
        // Requires the PayloadHolder that createResult made for GetRideDetailsResult.
        PayloadHolder holder = (PayloadHolder) response;

        RideDetails res = new RideDetails();

        // The RideDetails is attached before parsing, so a failure midway still leaves a partly
        // filled payload.
        holder.setPayload(res);

        // pickup date and time
        Node subNode =  el.getElementsByTagName("PickupDateTimeLocal").item(0);
        Node data;
        if (subNode != null) {
            data = subNode.getFirstChild();

            if (data != null) {
                try {
                    // A rejected pickup time is left unset; the catch blocks swallow the error so
                    // the rest of the ride is still parsed.
                    DateFormat dateAndTimeDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Date valueDate;
                    valueDate = dateAndTimeDateFormat.parse(data.getNodeValue());
                    res.setPickupDateTimeLocal(valueDate);
                } catch (DOMException e) {
                } catch (ParseException e1) {
                }
            }
        }

        // ride type
        subNode =  el.getElementsByTagName("VehicleTypeRequested").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            // The requested vehicle type is kept as text, like the string vehicle type ids in
            // ProviderSettings.
            if (data != null)
                res.setVehicleTypeRequested(data.getNodeValue());
        }

		// pickup

        Location2 pickup = AppUtils.createEmptyLocation();

        // When there is no Pickup element, the location stays as createEmptyLocation returned it,
        // including its coordinate. It is still set on the ride below, so getPickup is never null
        // from this method.
        subNode =  el.getElementsByTagName("Pickup").item(0);
		// getElementsByTagName matches whole names, so Pickup does not match PickupDateTimeLocal;
		// the first Pickup element under el is used.
		if (subNode != null) {
			Element element =  (Element)subNode;


            Node nod = element.getElementsByTagName("LocationLabel").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    // The pickup label is stored as sent; no Home or Work handling applies here.
                    pickup.setLabel(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("LocationGeoType").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    // Integer.valueOf unboxes to the setter's value; non-numeric text throws
                    // NumberFormatException, which is not caught.
                    pickup.setAddressType(Integer.valueOf(data.getNodeValue()));
                }
            }

			nod = element.getElementsByTagName("LandmarkName").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setLandmarkName(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("BuildingNumber").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setBuildingNumber(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("StreetName").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setStreet(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("RoomNumber").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setRoomNumber(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("AddressLine2").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setAddressLine2(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("AddressLine3").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setAddressLine3(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("AddressLine4").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setAddressLine4(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("City").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setCity(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("StateProvince").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setState(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("PostalCode").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setPostalCode(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("CountryCode").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setCountryCode(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("AirportCode").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setAirportCode(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("AirportName").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setAirportName(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("AirlineCode").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setAirlineCode(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("AirlineName").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setAirlineName(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("FlightNumber").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    // Flight number is read for pickup and dropoff, but not for stops.
                    pickup.setFlightNumber(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("TrainStationName").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setTrainStationName(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("TrainNumber").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setTrainNumber(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("PhoneNumber").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setPhoneNumber(data.getNodeValue());
                }
            }

			nod = element.getElementsByTagName("MeetPointCode").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    // MeetPointCode is an integer; other text throws NumberFormatException.
                    pickup.setMeetPointCode(Integer.parseInt(data.getNodeValue()));
                }
            }

			nod = element.getElementsByTagName("FlightTimeLocal").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    try {
                        // A rejected flight time leaves the field unset and the parse continues.
                        DateFormat dateAndTimeDateFormatMaxTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date flightTime = dateAndTimeDateFormatMaxTime.parse(data.getNodeValue());
                        pickup.setFlightTime(flightTime);
                    } catch (DOMException e) {
                    } catch (ParseException e1) {
                    }
                }
            }

			GeoPoint coordinate = new GeoPoint();
			nod = element.getElementsByTagName("Coordinate").item(0);
			if (nod != null) {
				// Latitude and longitude are read by position, as in the other coordinate blocks.
				NodeList nodeList = nod.getChildNodes();
				data = nodeList.item(0);
				if (data != null) {
					data = data.getFirstChild();
					if (data != null) {
						coordinate.setLatitude(Double.parseDouble(data.getNodeValue()));
					}
				}
                data = nodeList.item(1);
                if (data != null) {
                    data = data.getFirstChild();
                    if (data != null) {
                        coordinate.setLongitude(Double.parseDouble(data.getNodeValue()));
                    }
                }
               // A point at exactly latitude 0 and longitude 0 counts as no coordinate and is
               // stored as null; latitude 0 with any other longitude keeps the point. A missing
               // latitude or longitude child leaves the GeoPoint default for that part when this
               // check runs.
               pickup.setCoordinate(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()).equals(new LatLng(0, 0)) ? null : coordinate);

			} else {
                // An explicit null here differs from a missing Pickup element, which leaves the
                // createEmptyLocation coordinate untouched.
                pickup.setCoordinate((GeoPoint)null);
            }
		}
        // Always set, so the ride has a pickup location even without a Pickup element.
        res.setPickup(pickup);

		// dropoff
        Location2 dropoff = AppUtils.createEmptyLocation();

        // Dropoff is read with exactly the same tags and rules as Pickup.
        subNode =  el.getElementsByTagName("Dropoff").item(0);
		if (subNode != null) {
			Element element =  (Element)subNode;

            Node nod = element.getElementsByTagName("LocationLabel").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setLabel(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("LocationGeoType").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setAddressType(Integer.valueOf(data.getNodeValue()));
                }
            }

            nod = element.getElementsByTagName("LandmarkName").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setLandmarkName(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("BuildingNumber").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setBuildingNumber(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("StreetName").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setStreet(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("RoomNumber").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setRoomNumber(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("AddressLine2").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setAddressLine2(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("AddressLine3").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setAddressLine3(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("AddressLine4").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setAddressLine4(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("City").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setCity(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("StateProvince").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setState(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("PostalCode").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setPostalCode(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("CountryCode").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setCountryCode(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("AirportCode").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setAirportCode(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("AirportName").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setAirportName(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("AirlineCode").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setAirlineCode(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("AirlineName").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setAirlineName(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("FlightNumber").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setFlightNumber(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("TrainStationName").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setTrainStationName(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("TrainNumber").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setTrainNumber(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("PhoneNumber").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setPhoneNumber(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("MeetPointCode").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setMeetPointCode(Integer.parseInt(data.getNodeValue()));
                }
            }

            nod = element.getElementsByTagName("FlightTimeLocal").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    try {
                        DateFormat dateAndTimeDateFormatMaxTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date flightTime = dateAndTimeDateFormatMaxTime.parse(data.getNodeValue());
                        dropoff.setFlightTime(flightTime);
                    } catch (DOMException e) {
                    } catch (ParseException e1) {
                    }
                }
            }

			GeoPoint coordinate = new GeoPoint();
			nod = element.getElementsByTagName("Coordinate").item(0);
			if (nod != null) {
				NodeList nodeList = nod.getChildNodes();
				data = nodeList.item(0);
				if (data != null) {
					data = data.getFirstChild();
					if (data != null) {
						coordinate.setLatitude(Double.parseDouble(data.getNodeValue()));
					}
				}
                data = nodeList.item(1);
                if (data != null) {
                    data = data.getFirstChild();
                    if (data != null) {
                        coordinate.setLongitude(Double.parseDouble(data.getNodeValue()));
                    }
                }
				// Same 0,0 rule as the pickup: a point at exactly latitude 0 and longitude 0 is
				// stored as null.
				dropoff.setCoordinate(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()).equals(new LatLng(0, 0)) ? null : coordinate);
			} else {
                // Null only when Dropoff exists without a Coordinate; a missing Dropoff element
                // keeps the empty location's coordinate.
                dropoff.setCoordinate((GeoPoint)null);
            }
		}
        // Always set, like the pickup.
        res.setDropoff(dropoff);

		// stops
        List<Location2> stops = new ArrayList<Location2>();
        // Stops holds one element child per intermediate stop, in order; each child is cast to
        // Element.
        subNode =  el.getElementsByTagName("Stops").item(0);
        Node nod;
        if (subNode != null) {
			NodeList nodeList = subNode.getChildNodes();
			int i = 0;
			// Looping until item(i) returns null visits the same children as a length-bounded
			// loop, because item returns null past the last index.
			while (nodeList.item(i) != null) {

                // Stops read the same address fields as pickup and dropoff except FlightNumber and
                // FlightTimeLocal.
                Location2 point = AppUtils.createEmptyLocation();
				Element element =  (Element)nodeList.item(i);
				nod = element.getElementsByTagName("LocationLabel").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setLabel(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("LocationGeoType").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setAddressType(Integer.parseInt(data.getNodeValue()));
                    }
                }

                nod = element.getElementsByTagName("LandmarkName").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setLandmarkName(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("BuildingNumber").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setBuildingNumber(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("StreetName").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setStreet(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("RoomNumber").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setRoomNumber(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("AddressLine2").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setAddressLine2(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("AddressLine3").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setAddressLine3(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("AddressLine4").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setAddressLine4(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("City").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setCity(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("StateProvince").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setState(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("PostalCode").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setPostalCode(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("CountryCode").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setCountryCode(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("AirportCode").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setAirportCode(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("AirportName").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setAirportName(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("AirlineCode").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setAirlineCode(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("AirlineName").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setAirlineName(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("TrainStationName").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setTrainStationName(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("TrainNumber").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setTrainNumber(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("PhoneNumber").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setPhoneNumber(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("MeetPointCode").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setMeetPointCode(Integer.parseInt(data.getNodeValue()));
                    }
                }

				GeoPoint coordinate = new GeoPoint();
				nod = element.getElementsByTagName("Coordinate").item(0);
                if (nod != null) {
                    NodeList nodeList1 = nod.getChildNodes();
                    data = nodeList1.item(0);
                    if (data != null) {
                        data = data.getFirstChild();
                        if (data != null) {
                            coordinate.setLatitude(Double.parseDouble(data.getNodeValue()));
                        }
                    }
                    data = nodeList1.item(1);
                    if (data != null) {
                        data = data.getFirstChild();
                        if (data != null) {
                            coordinate.setLongitude(Double.parseDouble(data.getNodeValue()));
                        }
                    }
                    // Same 0,0 rule as pickup and dropoff.
                    point.setCoordinate(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()).equals(new LatLng(0, 0)) ? null : coordinate);
                } else {
                    point.setCoordinate((GeoPoint)null);
                }

				// Added even when the stop element has none of the known tags; it then holds only
				// createEmptyLocation defaults.
				stops.add(point);
				// The index advances only after the stop is stored, so each child is read exactly
				// once.
				i++;

			}
		}
        // An empty list, not null, when Stops is missing.
        res.setStops(stops);

        // From here on, tags are looked up under the whole ride element; none of these names is
        // among the tags read inside Pickup, Dropoff or Stops, so the first match is expected to
        // be the ride-level value.
        subNode =  el.getElementsByTagName("IsShuttleShareRide").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            // The shuttle-share flag is true only for the text true, in any case.
            if (data != null)
            res.setShuttleShareRide(Boolean.parseBoolean(data.getNodeValue()));
        }



		subNode =  el.getElementsByTagName("NumberOfAdults").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            // Passenger, child and bag counts are whole numbers; text such as "2.0" throws
            // NumberFormatException.
            if (data != null)
            res.setNumberOfAdults(Integer.valueOf(data.getNodeValue()));
        }



		subNode =  el.getElementsByTagName("NumberOfChildren").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setNumberOfChildren(Integer.valueOf(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("NumberOfBags").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setNumberOfBags(Integer.valueOf(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("MeetGreetRequested").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            // MeetGreetRequested is stored as an integer, not a boolean, so the tag must hold a
            // number.
            if (data != null)
            res.setMeetGreetRequested(Integer.valueOf(data.getNodeValue()));
        }

		subNode =  el.getElementsByTagName("CanGetRideFinalActions").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setCanGetRideFinalActions(Boolean.parseBoolean(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("PricingMethod").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setPricingMethod(Integer.valueOf(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("HourlyRideMinutesRequested").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setHourlyRideMinutesRequested(Integer.valueOf(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("NumberOfPassengers").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setNumberOfPassengers(Integer.valueOf(data.getNodeValue()));
        }


		// PaymentMethod here is the ride's numeric payment code, unlike the full PaymentMethod
		// objects built in parsePaymentMethods.
		subNode =  el.getElementsByTagName("PaymentMethod").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setPaymentMethod(Integer.valueOf(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("AccountNo").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            // Account and department numbers are text, so leading zeros and letters survive.
            if (data != null)
            res.setAccountNo(data.getNodeValue());
        }


		subNode =  el.getElementsByTagName("DeptNo").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setDeptNo(data.getNodeValue());
        }




		subNode =  el.getElementsByTagName("PassengerFirstName").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            // Passenger names, phone and email are stored as sent.
            if (data != null)
            res.setPassengerFirstName(data.getNodeValue());
        }


		subNode =  el.getElementsByTagName("PassengerLastName").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setPassengerLastName(data.getNodeValue());
        }


		subNode =  el.getElementsByTagName("PassengerPhoneNo").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setPassengerPhoneNo(data.getNodeValue());
        }


		subNode =  el.getElementsByTagName("PassengerEmailAddress").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setPassengerEmailAddress(data.getNodeValue());
        }


		// Card details are stored as sent; the security code is kept as text, so a leading zero
		// survives.
		subNode =  el.getElementsByTagName("CreditCardNo").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setCreditCardNo(data.getNodeValue());
        }


		subNode =  el.getElementsByTagName("CreditCardHolderName").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setCreditCardHolderName(data.getNodeValue());
        }


		subNode =  el.getElementsByTagName("CreditCardExpMonth").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setCreditCardExpMonth(Integer.valueOf(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("CreditCardExpYear").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setCreditCardExpYear(Integer.valueOf(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("CreditCardSecurityCode").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setCreditCardSecurityCode(data.getNodeValue());
        }


		subNode =  el.getElementsByTagName("CreditCardType").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            // Here CreditCardType is parsed as an integer, whereas parsePaymentMethods passes the
            // same tag's text to CardTypeCode.getCardTypeCode.
            if (data != null)
            res.setCreditCardType(Integer.valueOf(data.getNodeValue()));
        }

        // A failure while reading the postal code is ignored, so the remaining ride fields are
        // still parsed.
        try {
            subNode =  el.getElementsByTagName("CreditCardPostalCode").item(0);
            if (subNode != null) {
                data = subNode.getFirstChild();
                if (data != null) {
                    res.setCreditCardPostalCode(data.getNodeValue());
                }
            }
        }
        catch (Exception e) {

        }



		subNode =  el.getElementsByTagName("UserComments").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setUserComments(data.getNodeValue());
        }

		subNode =  el.getElementsByTagName("CurrencyCode").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            // The currency code is kept as text.
            if (data != null)
            res.setCurrencyCode(data.getNodeValue());
        }



		subNode =  el.getElementsByTagName("EstimatedTotalCharge").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setEstimatedTotalCharge(Double.parseDouble(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("EstimatedRatePerHour").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setEstimatedRatePerHour(Double.parseDouble(data.getNodeValue()));
        }


		// These charge tags start with a capital C, unlike the charges_ tags read in
		// parseBookRideResult and parseRate; tag matching is case-sensitive, so the two spellings
		// are not interchangeable.
		subNode =  el.getElementsByTagName("Charges_FlatRate").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setFlatRateCharge(Double.parseDouble(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("Charges_Parking").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setParkingCharge(Double.parseDouble(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("Charges_Tolls").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setTollsCharge(Double.parseDouble(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("Charges_AirportFee").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setAirportFeeCharge(Double.parseDouble(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("Charges_Taxes").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setTaxesCharge(Double.parseDouble(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("Charges_GratuityPercent").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setGratuityPercent(Double.parseDouble(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("Charges_Gratuity").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setGratuityCharge(Double.parseDouble(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("PricingMethod").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setPricingMethod(Integer.valueOf(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("ResStatus").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setResStatus(data.getNodeValue());
        }

		subNode =  el.getElementsByTagName("CanEditRide").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            // The edit, cancel, receipt and locate flags come from Boolean.valueOf, so only true
            // in any case gives true.
            if (data != null)
                res.setCanEditRide(Boolean.valueOf(data.getNodeValue()));
        }

        subNode =  el.getElementsByTagName("CanCancelRide").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setCanCancelRide(Boolean.valueOf(data.getNodeValue()));
        }

        subNode =  el.getElementsByTagName("CanRequestReceipt").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setCanRequestReceipt(Boolean.valueOf(data.getNodeValue()));
        }

        subNode =  el.getElementsByTagName("CanLocateMyDriver").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setCanLocateMyDriver(Boolean.valueOf(data.getNodeValue()));
        }


		subNode =  el.getElementsByTagName("VehicleNo").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setVehicleNo(data.getNodeValue());
        }

        subNode =  el.getElementsByTagName("EtaToPickup").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setEtaToPickup(data.getNodeValue());
        }

        subNode =  el.getElementsByTagName("RateAvailable").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setRateAvailable(Boolean.valueOf(data.getNodeValue()));
        }

        subNode =  el.getElementsByTagName("IsBilled").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setBilled(Boolean.valueOf(data.getNodeValue()));
        }

        subNode =  el.getElementsByTagName("RateDisclaimers").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            // Rate disclaimers are free text.
            if (data != null)
                res.setRateDisclaimers(data.getNodeValue());
        }

        // AuthorizedWait becomes true only for the text true; the minutes come from a separate
        // integer tag.
        subNode =  el.getElementsByTagName("AuthorizedWait").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setAuthorizedWait(Boolean.parseBoolean(data.getNodeValue()));
        }

        subNode =  el.getElementsByTagName("AuthorizedWaitMinutes").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setAuthorizedWaitMinutes(Integer.parseInt(data.getNodeValue()));
        }



        ArrayList<RideField> fields = new ArrayList<RideField>();

        // Each child of ProviderRideFields carries a TagName and FieldValue pair; the list is set
        // even when the element is missing, so it is never null.
        subNode =  el.getElementsByTagName("ProviderRideFields").item(0);
        if (subNode != null) {
            NodeList nodeList = subNode.getChildNodes();
            int i = 0;
            while (nodeList.item(i) != null) {

                RideField field = new RideField();

                Element element =  (Element)nodeList.item(i);
                nod = element.getElementsByTagName("TagName").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        field.setTagName(data.getNodeValue());
                    }
                }
                nod = element.getElementsByTagName("FieldValue").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        // FieldValue is stored as text whatever the field's type.
                        field.setFieldValue(data.getNodeValue());
                    }
                }
                // Entries are kept even with no TagName, so the list has one entry per child.
                fields.add(field);

                i++;
            }
        }

        res.setProviderRideFields(fields);

        subNode =  el.getElementsByTagName("SelectedPassengerMode").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setSelectedPassengerMode(Integer.parseInt(data.getNodeValue()));
        }

        subNode =  el.getElementsByTagName("SelectedPassengerProfileId").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            // The selected passenger profile id is kept as text.
            if (data != null)
                res.setSelectedPassengerProfileId(data.getNodeValue());
        }

        // ResStatusInt must be an integer; unlike parseDriverStatus, a bad value here is not
        // caught.
        subNode =  el.getElementsByTagName("ResStatusInt").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setResStatusInt(Integer.parseInt(data.getNodeValue()));
        }


    }

	/**
	 * Fills the CancelRideResult: a cancellation policy and number read from lowercase tags, then
	 * a Ride built from the capitalised summary tags. All lookups search every descendant of
	 * element.
	 */
	private void parseCancellationReservation(Element element,
			ApiResponse data) {
		CancelRideResult localData = (CancelRideResult) data;
		Node cancellationPolicyNode = element.getElementsByTagName(
				"cancellationPolicy").item(0);
		if (cancellationPolicyNode != null) {
			Node cancellationPolicyFirst = cancellationPolicyNode
					.getFirstChild();
			if (cancellationPolicyFirst != null) {
				String cancellationPolicy = cancellationPolicyFirst
						.getNodeValue();
				// The cancellation policy is free text.
				localData.setCancellationPolicy(cancellationPolicy);
			}
		}
		Node cacellationNoNode = element
				.getElementsByTagName("cancellationNo").item(0);
		if (cacellationNoNode != null) {
			Node cancellationNoFirst = cacellationNoNode.getFirstChild();
			if (cancellationNoFirst != null) {
				String cancellationNo = cancellationNoFirst.getNodeValue();
				// The cancellation number is kept as text.
				localData.setCancellationNo(cancellationNo);
			}
		}
		// The Ride is always created and is attached at the end even when none of its tags appear,
		// so a completed parse always leaves a reservation object.
		Ride reservation = new Ride();
		// Optional
		Node reservationNoNode = element.getElementsByTagName("ResNo").item(0);
		if (reservationNoNode != null) {
			Node reservationNoFirst = reservationNoNode.getFirstChild();
			if (reservationNoFirst != null) {
				String reservationNo = reservationNoFirst.getNodeValue();
				// Ride tags here are capitalised while the cancellation tags above are lowercase;
				// matching is case-sensitive.
				reservation.setResNo(reservationNo);
			}
		}
		// Optional
		Node firstNameNode = element.getElementsByTagName("FirstName").item(0);
		if (firstNameNode != null) {
			Node firstNameFirst = firstNameNode.getFirstChild();
			if (firstNameFirst != null) {
				String firstName = firstNameFirst.getNodeValue();
				reservation.setFirstName(firstName);
			}
		}
		// Optional
		Node lastNameNode = element.getElementsByTagName("LastName").item(0);
		if (lastNameNode != null) {
			Node lastNameFirst = lastNameNode.getFirstChild();
			if (lastNameFirst != null) {
				String lastName = lastNameFirst.getNodeValue();
				reservation.setLastName(lastName);
			}
		}
		// Optional
		Node pickupTimeNode = element.getElementsByTagName("PickupDateTime")
				.item(0);
		if (pickupTimeNode != null) {
			Node pickupTimeFirst = pickupTimeNode.getFirstChild();
			if (pickupTimeFirst != null) {
				// A rejected pickup time leaves the Ride field unset.
				SimpleDateFormat ft = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss");
				Date pickUpTime;
				try {
					pickUpTime = ft.parse(pickupTimeFirst.getNodeValue());
					reservation.setPickupDateTime(pickUpTime);
				} catch (DOMException e) {
				} catch (ParseException e) {
				}
			}
		}
		// Optional
		Node pickupLocationtNode = element.getElementsByTagName(
				"PickupDescription").item(0);
		if (pickupLocationtNode != null) {
			Node pickupLocationFirst = pickupLocationtNode.getFirstChild();
			if (pickupLocationFirst != null) {
				String pickupLocation = pickupLocationFirst.getNodeValue();
				reservation.setPickupDescription(pickupLocation);
			}
		}
		// Optional
		Node dropOffLocationNode = element.getElementsByTagName(
				"DropoffDescription").item(0);
		if (dropOffLocationNode != null) {
			Node dropOffLocationFirst = dropOffLocationNode.getFirstChild();
			if (dropOffLocationFirst != null) {
				String dropoffLocation = dropOffLocationFirst.getNodeValue();
				reservation.setDropoffDescription(dropoffLocation);
			}
		}
		// Optional
		Node totalChargesNode = element.getElementsByTagName("TotalCharges")
				.item(0);
		if (totalChargesNode != null) {
			Node totalChargesFirst = totalChargesNode.getFirstChild();
			if (totalChargesFirst != null) {
				// TotalCharges must be numeric; other text throws NumberFormatException and the
				// reservation is never attached.
				double totalCharges = Double.parseDouble(totalChargesFirst
						.getNodeValue());
				reservation.setTotalCharges(totalCharges);
			}
		}
		// Optional
		Node reservationStatusNode = element.getElementsByTagName("ResStatus")
				.item(0);
		if (reservationStatusNode != null) {
			Node reservationStatusFirst = reservationStatusNode.getFirstChild();
			if (reservationStatusFirst != null) {
				String reservationStatus = reservationStatusFirst
						.getNodeValue();
				reservation.setResStatus(reservationStatus);
			}
		}
		// Optional
		Node canEdittNode = element.getElementsByTagName("CanEdit").item(0);
		if (canEdittNode != null) {
			Node canEdittFirst = canEdittNode.getFirstChild();
			if (canEdittFirst != null) {
				boolean canEdit = Boolean.parseBoolean(canEdittFirst
						.getNodeValue());
				reservation.setCanEdit(canEdit);
			}
		}
		// Optional
		Node canCancellNode = element.getElementsByTagName("CanCancel").item(0);
		if (canCancellNode != null) {
			Node canCancellFirst = canCancellNode.getFirstChild();
			if (canCancellFirst != null) {
				boolean canCancel = Boolean.parseBoolean(canCancellFirst
						.getNodeValue());
				// Ride flags become true only for the text true, in any case.
				reservation.setCanCancel(canCancel);
			}
		}
		// Optional
		Node canRequestReceiptNode = element.getElementsByTagName(
				"CanRequestReceipt").item(0);
		if (canRequestReceiptNode != null) {
			Node canRequestReceiptFirst = canRequestReceiptNode.getFirstChild();
			if (canRequestReceiptFirst != null) {
				boolean canRequestReceipt = Boolean
						.parseBoolean(canRequestReceiptFirst.getNodeValue());
				reservation.setCanRequestReceipt(canRequestReceipt);
			}
		}
		// Optional
		Node vehicleNoNode = element.getElementsByTagName("VehicleNo").item(0);
		if (vehicleNoNode != null) {
			Node vehicleNoFirst = vehicleNoNode.getFirstChild();
			if (vehicleNoFirst != null) {
				String vehicleNo = vehicleNoFirst.getNodeValue();
				reservation.setVehicleNo(vehicleNo);
			}
		}
		// Optional
		Node etaToPickupNode = element.getElementsByTagName("EtaToPickup")
				.item(0);
		if (etaToPickupNode != null) {
			Node etaToPickupFirst = etaToPickupNode.getFirstChild();
			if (etaToPickupFirst != null) {
				String etaToPickUp = etaToPickupFirst.getNodeValue();
				reservation.setEtaToPickup(etaToPickUp);
			}
		}

		// Optional
		Node rateAvailableNode = element.getElementsByTagName("RateAvailable")
				.item(0);
		if (rateAvailableNode != null) {
			Node rateAvailableFirst = rateAvailableNode.getFirstChild();
			if (rateAvailableFirst != null) {
				boolean rateAvailable = Boolean
						.parseBoolean(rateAvailableFirst.getNodeValue());
				reservation.setRateAvailable(rateAvailable);
			}
		}

		// Optional
		Node canLocateMyDriverNode = element.getElementsByTagName(
				"CanLocateMyDriver").item(0);
		if (canLocateMyDriverNode != null) {
			Node canLocateMyDriverFirst = canLocateMyDriverNode.getFirstChild();
			if (canLocateMyDriverFirst != null) {
				boolean canLocateMyDriver = Boolean
						.parseBoolean(canLocateMyDriverFirst.getNodeValue());
				reservation.setCanLocateMyDriver(canLocateMyDriver);
			}
		}
		// Optional
		Node isBilledNode = element.getElementsByTagName("IsBilled").item(0);
		if (isBilledNode != null) {
			Node isBilledFirst = isBilledNode.getFirstChild();
			if (isBilledFirst != null) {
				boolean isBilled = Boolean.parseBoolean(isBilledFirst
						.getNodeValue());
				// IsBilled is the last Ride field read; the reservation is attached right after
				// it.
				reservation.setBilled(isBilled);
			}
		}
		// setReservation runs after all Ride fields have been read.
		localData.setReservation(reservation);
	}

	/**
	 * Fills the ChangeRideResult with the new rate quote, then a Ride summary read with the same
	 * tags as parseCancellationReservation. Tag names are matched exactly as written here.
	 */
	private void parseRateQuote(Element element, ApiResponse data) {
		ChangeRideResult localData = (ChangeRideResult) data;
		Node currentCodeNode = element.getElementsByTagName("currentcyCode")
				.item(0);
		if (currentCodeNode != null) {
			Node currentCodeFirst = currentCodeNode.getFirstChild();
			if (currentCodeFirst != null) {
				String currentCode = currentCodeFirst.getNodeValue();
				localData.setCurrencyCode(currentCode);
			}
		}

		Node suggestedPickUpNode = element.getElementsByTagName(
				"suggestedPickupDateTimeLocal").item(0);
		if (suggestedPickUpNode != null) {
			Node suggestedPickUpFirst = suggestedPickUpNode.getFirstChild();
			if (suggestedPickUpFirst != null) {
				SimpleDateFormat ft = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss");
				// Null on a rejected value, and still stored, so a bad suggested time clears an
				// earlier one.
				Date pickUpTime = null;
				try {
					pickUpTime = ft.parse(suggestedPickUpFirst.getNodeValue());
				} catch (DOMException e) {
				} catch (ParseException e) {
				}
				localData.setSuggestedPickupDateTime(pickUpTime);
			}
		}

		Node estimatedTotalChargeNode = element.getElementsByTagName(
				"etimatedTotalCharge").item(0);
		if (estimatedTotalChargeNode != null) {
			Node estimatedTotalChargeFirst = estimatedTotalChargeNode
					.getFirstChild();
			if (estimatedTotalChargeFirst != null) {
				double estimatedTotalCharge = Double
						.parseDouble(estimatedTotalChargeFirst.getNodeValue());
				localData.setEstimatedTotalCharge(estimatedTotalCharge);
			}
		}

		Node estimatedRatePerHourNode = element.getElementsByTagName(
				"estimatedRatePerHour").item(0);
		if (estimatedRatePerHourNode != null) {
			Node estimatedRatePerHourFirst = estimatedRatePerHourNode
					.getFirstChild();
			if (estimatedRatePerHourFirst != null) {
				double estimatedRatePerHour = Double
						.parseDouble(estimatedRatePerHourFirst.getNodeValue());
				// Hourly rate and total are stored separately; neither is derived from the other
				// here.
				localData.setEstimatedRatePerHour(estimatedRatePerHour);
			}
		}

		Node hourlyRideMinimumNode = element.getElementsByTagName(
				"hourlyRideMinimumMinutes").item(0);
		if (hourlyRideMinimumNode != null) {
			Node hourlyRideMinimumFirst = hourlyRideMinimumNode.getFirstChild();
			if (hourlyRideMinimumFirst != null) {
				int hourlyRideMinimum = Integer
						.parseInt(hourlyRideMinimumFirst.getNodeValue());
				// Minimum minutes must be an integer.
				localData.setHourlyRideMinimumMinutes(hourlyRideMinimum);
			}
		}

		Node rateDisclaimersNode = element
				.getElementsByTagName("rateDisclaimers").item(0);
		if (rateDisclaimersNode != null) {
			Node rateDisclaimersFirst = rateDisclaimersNode.getFirstChild();
			if (rateDisclaimersFirst != null) {
				String rateDisclaimers = rateDisclaimersFirst.getNodeValue();
				localData.setRateDisclaimers(rateDisclaimers);
			}
		}

		Node pickupInstructionsNode = element.getElementsByTagName(
				"pickupInstructions").item(0);
		if (pickupInstructionsNode != null) {
			Node pickupInstructionsFirst = pickupInstructionsNode
					.getFirstChild();
			if (pickupInstructionsFirst != null) {
				String pickupInstructions = pickupInstructionsFirst
						.getNodeValue();
				// Pickup instructions are free text.
				localData.setPickupInstructions(pickupInstructions);
			}
		}

		Node chargesFlatRateNode = element.getElementsByTagName(
				"charges_FlatRate").item(0);
		if (chargesFlatRateNode != null) {
			Node chargesFlatRateFirst = chargesFlatRateNode.getFirstChild();
			if (chargesFlatRateFirst != null) {
				double flatRate = Double.parseDouble(chargesFlatRateFirst
						.getNodeValue());
				localData.setFlatRateCharge(flatRate);
			}
		}

		Node chargesParkingNode = element.getElementsByTagName(
				"charges_Parking").item(0);
		if (chargesParkingNode != null) {
			Node chargesParkingFirst = chargesParkingNode.getFirstChild();
			if (chargesParkingFirst != null) {
				double parking = Double.parseDouble(chargesParkingFirst
						.getNodeValue());
				localData.setParkingCharge(parking);
			}
		}

		Node chargesTollsNode = element.getElementsByTagName("charges_Tolls")
				.item(0);
		if (chargesTollsNode != null) {
			Node chargesTollsFirst = chargesTollsNode.getFirstChild();
			if (chargesTollsFirst != null) {
				double tolls = Double.parseDouble(chargesTollsFirst
						.getNodeValue());
				localData.setTollsCharge(tolls);
			}
		}

		Node chargesAirportFeeNode = element.getElementsByTagName(
				"charges_AirportFee").item(0);
		if (chargesAirportFeeNode != null) {
			Node chargesAirportFeeFirst = chargesAirportFeeNode.getFirstChild();
			if (chargesAirportFeeFirst != null) {
				double airportFee = Double.parseDouble(chargesAirportFeeFirst
						.getNodeValue());
				// Airport fee, taxes and gratuity use setters named differently from
				// parseBookRideResult's, though they come from the same lowercase charges_ tags.
				localData.setAirportFee(airportFee);
			}
		}

		Node chargesTaxesNode = element
				.getElementsByTagName("charges_Taxes").item(0);
		if (chargesTaxesNode != null) {
			Node chargesTaxesFirst = chargesTaxesNode.getFirstChild();
			if (chargesTaxesFirst != null) {
				double taxes = Double.parseDouble(chargesTaxesFirst
						.getNodeValue());
				localData.setTaxes(taxes);
			}
		}

		Node chargesGratuityPercentNode = element.getElementsByTagName(
				"charges_GratuityPercent").item(0);
		if (chargesGratuityPercentNode != null) {
			Node chargesGratuityPercentFirst = chargesGratuityPercentNode
					.getFirstChild();
			if (chargesGratuityPercentFirst != null) {
				double gratuityPercent = Double
						.parseDouble(chargesGratuityPercentFirst
								.getNodeValue());
				localData.setGratuityPercent(gratuityPercent);
			}
		}

		Node chargesGratuityNode = element.getElementsByTagName(
				"charges_Gratuity").item(0);
		if (chargesGratuityNode != null) {
			Node chargesGratuityFirst = chargesGratuityNode.getFirstChild();
			if (chargesGratuityFirst != null) {
				double gratuity = Double.parseDouble(chargesGratuityFirst
						.getNodeValue());
				localData.setGratuity(gratuity);
			}
		}

		Node pricingMethodNode = element.getElementsByTagName("pricingMethod")
				.item(0);
		if (pricingMethodNode != null) {
			Node pricingMethodFirst = pricingMethodNode.getFirstChild();
			if (pricingMethodFirst != null) {
				int pricingMethod = Integer.parseInt(pricingMethodFirst
						.getNodeValue());
				// pricingMethod is an integer code stored without checking.
				localData.setPricingMethod(pricingMethod);
			}
		}

		// The Ride summary is built from the same capitalised tags as in
		// parseCancellationReservation.
		Ride reservation = new Ride();
		// Optional
		Node reservationNoNode = element.getElementsByTagName("ResNo").item(0);
		if (reservationNoNode != null) {
			Node reservationNoFirst = reservationNoNode.getFirstChild();
			if (reservationNoFirst != null) {
				String reservationNo = reservationNoFirst.getNodeValue();
				reservation.setResNo(reservationNo);
			}
		}
		// Optional
		Node firstNameNode = element.getElementsByTagName("FirstName").item(0);
		if (firstNameNode != null) {
			Node firstNameFirst = firstNameNode.getFirstChild();
			if (firstNameFirst != null) {
				String firstName = firstNameFirst.getNodeValue();
				reservation.setFirstName(firstName);
			}
		}
		// Optional
		Node lastNameNode = element.getElementsByTagName("LastName").item(0);
		if (lastNameNode != null) {
			Node lastNameFirst = lastNameNode.getFirstChild();
			if (lastNameFirst != null) {
				String lastName = lastNameFirst.getNodeValue();
				reservation.setLastName(lastName);
			}
		}
		// Optional
		Node pickupTimeNode = element.getElementsByTagName("PickupDateTime")
				.item(0);
		if (pickupTimeNode != null) {
			Node pickupTimeFirst = pickupTimeNode.getFirstChild();
			if (pickupTimeFirst != null) {
				SimpleDateFormat ft = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss");
				Date pickUpTime;
				try {
					pickUpTime = ft.parse(pickupTimeFirst.getNodeValue());
					reservation.setPickupDateTime(pickUpTime);
				} catch (DOMException e) {
				} catch (ParseException e) {
				}
			}
		}
		// Optional
		Node pickupLocationtNode = element.getElementsByTagName(
				"PickupDescription").item(0);
		if (pickupLocationtNode != null) {
			Node pickupLocationFirst = pickupLocationtNode.getFirstChild();
			if (pickupLocationFirst != null) {
				String pickupLocation = pickupLocationFirst.getNodeValue();
				reservation.setPickupDescription(pickupLocation);
			}
		}
		// Optional
		Node dropOffLocationNode = element.getElementsByTagName(
				"DropoffDescription").item(0);
		if (dropOffLocationNode != null) {
			Node dropOffLocationFirst = dropOffLocationNode.getFirstChild();
			if (dropOffLocationFirst != null) {
				String dropoffLocation = dropOffLocationFirst.getNodeValue();
				reservation.setDropoffDescription(dropoffLocation);
			}
		}
		// Optional
		Node totalChargesNode = element.getElementsByTagName("TotalCharges")
				.item(0);
		if (totalChargesNode != null) {
			Node totalChargesFirst = totalChargesNode.getFirstChild();
			if (totalChargesFirst != null) {
				// Double.valueOf unboxes to the same value parseDouble would give.
				double totalCharges = Double.valueOf(totalChargesFirst
						.getNodeValue());
				reservation.setTotalCharges(totalCharges);
			}
		}
		// Optional
		Node reservationStatusNode = element.getElementsByTagName("ResStatus")
				.item(0);
		if (reservationStatusNode != null) {
			Node reservationStatusFirst = reservationStatusNode.getFirstChild();
			if (reservationStatusFirst != null) {
				String reservationStatus = reservationStatusFirst
						.getNodeValue();
				reservation.setResStatus(reservationStatus);
			}
		}
		// Optional
		Node canEdittNode = element.getElementsByTagName("CanEdit").item(0);
		if (canEdittNode != null) {
			Node canEdittFirst = canEdittNode.getFirstChild();
			if (canEdittFirst != null) {
				boolean canEdit = Boolean.parseBoolean(canEdittFirst
						.getNodeValue());
				reservation.setCanEdit(canEdit);
			}
		}
		// Optional
		Node canCancellNode = element.getElementsByTagName("CanCancel").item(0);
		if (canCancellNode != null) {
			Node canCancellFirst = canCancellNode.getFirstChild();
			if (canCancellFirst != null) {
				boolean canCancel = Boolean.parseBoolean(canCancellFirst
						.getNodeValue());
				reservation.setCanCancel(canCancel);
			}
		}
		// Optional
		Node canRequestReceiptNode = element.getElementsByTagName(
				"CanRequestReceipt").item(0);
		if (canRequestReceiptNode != null) {
			Node canRequestReceiptFirst = canRequestReceiptNode.getFirstChild();
			if (canRequestReceiptFirst != null) {
				boolean canRequestReceipt = Boolean
						.parseBoolean(canRequestReceiptFirst.getNodeValue());
				reservation.setCanRequestReceipt(canRequestReceipt);
			}
		}
		// Optional
		Node vehicleNoNode = element.getElementsByTagName("VehicleNo").item(0);
		if (vehicleNoNode != null) {
			Node vehicleNoFirst = vehicleNoNode.getFirstChild();
			if (vehicleNoFirst != null) {
				String vehicleNo = vehicleNoFirst.getNodeValue();
				reservation.setVehicleNo(vehicleNo);
			}
		}
		// Optional
		Node etaToPickupNode = element.getElementsByTagName("EtaToPickup")
				.item(0);
		if (etaToPickupNode != null) {
			Node etaToPickupFirst = etaToPickupNode.getFirstChild();
			if (etaToPickupFirst != null) {
				String etaToPickUp = etaToPickupFirst.getNodeValue();
				reservation.setEtaToPickup(etaToPickUp);
			}
		}

		// Optional
		Node rateAvailableNode = element.getElementsByTagName("RateAvailable")
				.item(0);
		if (rateAvailableNode != null) {
			Node rateAvailableFirst = rateAvailableNode.getFirstChild();
			if (rateAvailableFirst != null) {
				boolean rateAvailable = Boolean
						.parseBoolean(rateAvailableFirst.getNodeValue());
				reservation.setRateAvailable(rateAvailable);
			}
		}
		// Optional
		Node canLocateMyDriverNode = element.getElementsByTagName(
				"CanLocateMyDriver").item(0);
		if (canLocateMyDriverNode != null) {
			Node canLocateMyDriverFirst = canLocateMyDriverNode.getFirstChild();
			if (canLocateMyDriverFirst != null) {
				boolean canLocateMyDriver = Boolean
						.parseBoolean(canLocateMyDriverFirst.getNodeValue());
				reservation.setCanLocateMyDriver(canLocateMyDriver);
			}
		}
		// Optional
		Node isBilledNode = element.getElementsByTagName("IsBilled").item(0);
		if (isBilledNode != null) {
			Node isBilledFirst = isBilledNode.getFirstChild();
			if (isBilledFirst != null) {
				boolean isBilled = Boolean.parseBoolean(isBilledFirst
						.getNodeValue());
				reservation.setBilled(isBilled);
			}
		}

		// Attached last, so if an earlier parse throws, the result gets no reservation from this
		// call.
		localData.setReservation(reservation);
	}
	
	/**
	 * Reads GetUserRecentLocationsResult into Location2 entries stored with setSections. Unlike
	 * parseLocations, labels get no special treatment: every Location element, found at any depth,
	 * is added in document order and no Home or Work entry is inserted.
	 */
	private void parseLocations2(Element element, ApiResponse data) {
		
		SectionList localData = (SectionList) data;
		List<Location2> locations = new ArrayList<Location2>();		
		// Attached first, so a response with no Location elements ends with an empty list.
		localData.setSections(locations);
		NodeList nodeList = element.getElementsByTagName("Location");
		
		
		// Check all the sections.
		for (int index = 0; index < nodeList.getLength(); index++) {
			Location2 sectionItem = AppUtils.createEmptyLocation();
			Element sectionElement = (Element) nodeList.item(index);
			
			
			Node sectionLocationLabel = sectionElement.getElementsByTagName("LocationLabel").item(0);
			if (sectionLocationLabel != null) {
				Node sectionLocationLabelFirst = sectionLocationLabel.getFirstChild();
				if (sectionLocationLabelFirst != null) {
					String label = sectionLocationLabelFirst.getNodeValue();
					// Recent location labels are stored as sent.
					sectionItem.setLabel(label);
				}
			}
			
			Node sectionLocationType = sectionElement.getElementsByTagName("LocationGeoType").item(0);
			if (sectionLocationType != null) {
				Node sectionLocationTypeFirst = sectionLocationType.getFirstChild();
				if (sectionLocationTypeFirst != null) {
					// LocationGeoType must be an integer; non-numeric text throws
					// NumberFormatException and stops the parse.
					int label = Integer.parseInt(sectionLocationTypeFirst.getNodeValue());
					sectionItem.setAddressType(label);
				}
			}
			
			Node sectionLocationName = sectionElement.getElementsByTagName("LandmarkName").item(0);
			if (sectionLocationName != null) {
				Node sectionLocationNameFirst = sectionLocationName.getFirstChild();
				if (sectionLocationNameFirst != null) {
					String name = sectionLocationNameFirst.getNodeValue();
					sectionItem.setLandmarkName(name);
				}
			}
			
			Node buildingNumber = sectionElement.getElementsByTagName("BuildingNumber").item(0);
			if (buildingNumber != null) {
				Node buildingNumberFirst = buildingNumber.getFirstChild();
				if (buildingNumberFirst != null) {
					String landmarkName = buildingNumberFirst.getNodeValue();
					sectionItem.setBuildingNumber(landmarkName);
				}
			}
			
			Node streetName = sectionElement.getElementsByTagName("StreetName").item(0);
			if (streetName != null) {
				Node streetNameFirst = streetName.getFirstChild();
				if (streetNameFirst != null) {
					String streetNameResult = streetNameFirst.getNodeValue();
					sectionItem.setStreet(streetNameResult);
				}
			}
			
			Node roomNumber = sectionElement.getElementsByTagName("RoomNumber").item(0);
			if (roomNumber != null) {
				Node roomNumberFirst = roomNumber.getFirstChild();
				if (roomNumberFirst != null) {
					String roomNumberResult = roomNumberFirst.getNodeValue();
					sectionItem.setRoomNumber(roomNumberResult);
				}
			}
			
			Node addressLine2 = sectionElement.getElementsByTagName("AddressLine2").item(0);
			if (addressLine2 != null) {
				Node addressLine2FIst = addressLine2.getFirstChild();
				if (addressLine2FIst != null) {
					String addressLine2Result = addressLine2FIst.getNodeValue();
					sectionItem.setAddressLine2(addressLine2Result);
				}
			}
			
			Node addressLine3 = sectionElement.getElementsByTagName("AddressLine3").item(0);
			if (addressLine3 != null) {
				Node addressLine3Fist = addressLine3.getFirstChild();
				if (addressLine3Fist != null) {
					String addressLine3Result = addressLine3Fist.getNodeValue();
					sectionItem.setAddressLine3(addressLine3Result);
				}
			}
			
			Node addressLine4 = sectionElement.getElementsByTagName("AddressLine4").item(0);
			if (addressLine4 != null) {
				Node addressLine4Fist = addressLine4.getFirstChild();
				if (addressLine4Fist != null) {
					String addressLine4Result = addressLine4Fist.getNodeValue();
					sectionItem.setAddressLine4(addressLine4Result);
				}
			}
			
			Node city = sectionElement.getElementsByTagName("City").item(0);
			if (city != null) {
				Node cityFist = city.getFirstChild();
				if (cityFist != null) {
					String cityResult = cityFist.getNodeValue();
					sectionItem.setCity(cityResult);
				}
			}
			
			Node state = sectionElement.getElementsByTagName("StateProvince").item(0);
			if (state != null) {
				Node stateFist = state.getFirstChild();
				if (stateFist != null) {
					String stateResult = stateFist.getNodeValue();
					sectionItem.setState(stateResult);
				}
			}
			
			Node postalCode = sectionElement.getElementsByTagName("PostalCode").item(0);
			if (postalCode != null) {
				Node postalCodeFist = postalCode.getFirstChild();
				if (postalCodeFist != null) {
					String postalCodeResult = postalCodeFist.getNodeValue();
					sectionItem.setPostalCode(postalCodeResult);
				}
			}
			
			Node countryCode = sectionElement.getElementsByTagName("CountryCode").item(0);
			if (countryCode != null) {
				Node countryCodeFist = countryCode.getFirstChild();
				if (countryCodeFist != null) {
					String countryCodeResult = countryCodeFist.getNodeValue();
					sectionItem.setCountryCode(countryCodeResult);
				}
			}
			
			Node airportCode = sectionElement.getElementsByTagName("AirportCode").item(0);
			if (airportCode != null) {
				Node airportCodeFirst = airportCode.getFirstChild();
				if (airportCodeFirst != null) {
					String result = airportCodeFirst.getNodeValue();
					sectionItem.setAirportCode(result);
				}
			}

			Node airportName = sectionElement.getElementsByTagName("AirportName").item(0);
			if (airportName != null) {
				Node airportNameFirst = airportName.getFirstChild();
				if (airportNameFirst != null) {
					String result = airportNameFirst.getNodeValue();
					sectionItem.setAirportName(result);
				}
			}

			Node airlineCode = sectionElement.getElementsByTagName("AirlineCode").item(0);
			if (airlineCode != null) {
				Node airlineCodeFirst = airlineCode.getFirstChild();
				if (airlineCodeFirst != null) {
					String result = airlineCodeFirst.getNodeValue();
					sectionItem.setAirlineCode(result);
				}
			}

			
			Node airlineName = sectionElement.getElementsByTagName("AirlineName").item(0);
			if (airlineName != null) {
				Node airlineNameFirst = airlineName.getFirstChild();
				if (airlineNameFirst != null) {
					String result = airlineNameFirst.getNodeValue();
					sectionItem.setAirlineName(result);
				}
			}

			

			Node trainStationName = sectionElement.getElementsByTagName("TrainStationName").item(0);
			if (trainStationName != null) {
				Node trainStationNameFirst = trainStationName.getFirstChild();
				if (trainStationNameFirst != null) {
					String result = trainStationNameFirst.getNodeValue();
					sectionItem.setTrainStationName(result);
				}
			}

			Node trainNumber = sectionElement.getElementsByTagName("TrainNumber").item(0);
			if (trainNumber != null) {
				Node trainNumberFirst = trainNumber.getFirstChild();
				if (trainNumberFirst != null) {
					String result = trainNumberFirst.getNodeValue();
					sectionItem.setTrainNumber(result);
				}
			}
			
			Node phoneNumber = sectionElement.getElementsByTagName("PhoneNumber").item(0);
			if (phoneNumber != null) {
				Node phoneNumberFirst = phoneNumber.getFirstChild();
				if (phoneNumberFirst != null) {
					String phoneNumberResult = phoneNumberFirst.getNodeValue();
					sectionItem.setPhoneNumber(phoneNumberResult);
				}
			}
			
			GeoPoint geoPoint = new GeoPoint();
			Node coordinateNode = sectionElement.getElementsByTagName("Coordinate").item(0);
			if (coordinateNode != null) {
				// First child holds the latitude, second the longitude.
				NodeList coordinateeNodeList = coordinateNode.getChildNodes();	
					
					Node latitude = coordinateeNodeList.item(0);
					if (latitude != null) {
						Node latitudeFirst = latitude.getFirstChild();
						if (latitudeFirst != null) {
							double alatitudeResult = Double.parseDouble(latitudeFirst.getNodeValue());
							geoPoint.setLatitude(alatitudeResult);
						}
						else{
							// An empty latitude child becomes 0; a missing one leaves the point's
							// default.
							geoPoint.setLatitude(0);
						}
					}
					
					Node longitude = coordinateeNodeList.item(1);
					if (longitude != null) {
						Node longitudeFirst = longitude.getFirstChild();
						if (longitudeFirst != null) {
							double longitudeResult = Double.parseDouble(longitudeFirst.getNodeValue());
							geoPoint.setLongitude(longitudeResult);
						}
						else{
							geoPoint.setLongitude(0);
						}
					}
					
				
				// The point is set even if both children were missing.
				sectionItem.setCoordinate(geoPoint);
			}
			else{
				// No Coordinate element means a null coordinate, replacing the createEmptyLocation
				// value.
				sectionItem.setCoordinate((GeoPoint)null);
			}
			
			locations.add(sectionItem);
		}
	}

	/**
	 * Reads the Vehicles element of GetVehiclesNearLocationResult into Record entries with number,
	 * type, position and timestamp. Each direct child of Vehicles is one vehicle, cast to Element.
	 */
	private void parseVehicles(Element root, ApiResponse result)
	{
		final RecordList plv = (RecordList)result;
		List<Record> vl = new ArrayList<Record>();
		// Attached first, so a missing Vehicles element gives an empty list.
		plv.setRecords(vl);
		Element vehiclesRoot = (Element)root.getElementsByTagName("Vehicles").item(0);
		if (vehiclesRoot != null) {
			NodeList children = vehiclesRoot.getChildNodes();
			for(int i = 0 ; i < children.getLength() ; i++) {
				Record v = new Record();
				Element vRoot = (Element)children.item(i);
				Node item = vRoot.getElementsByTagName("VehicleNo").item(0);
				if (item != null) {
					item = item.getFirstChild();
					// VehicleNo and VehicleTypeId are kept as text.
					if (item != null)
						v.setVehicleNo(item.getNodeValue());
				}
				item = vRoot.getElementsByTagName("VehicleTypeId").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						v.setVehicleTypeId(item.getNodeValue());
				}
				item = vRoot.getElementsByTagName("VehicleCoordinate").item(0);
				if (item != null) {
					// the coordinate's first two child nodes hold its two values
					NodeList nl = item.getChildNodes();
					GeoPoint vc = new GeoPoint();
					item = nl.item(0);
					if (item != null) {
						item = item.getFirstChild();
						// Decimal values only; non-numeric text throws NumberFormatException.
						if (item != null)
							vc.setLatitude(Double.parseDouble(item.getNodeValue()));
					}
					item = nl.item(1);
					if (item != null) {
						item = item.getFirstChild();
						if (item != null)
							vc.setLongitude(Double.parseDouble(item.getNodeValue()));
					}
					// The coordinate is set only when VehicleCoordinate exists; otherwise the
					// Record keeps its default.
					v.setCoordinate(vc);
				}
				item = vRoot.getElementsByTagName("VehicleLocationTimestamp").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null) {
						// Same pattern and default time zone as the other timestamps in this
						// class.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						Date d = null;
						try {
							d = sdf.parse(item.getNodeValue());
						}
						catch (DOMException e) {
						}
						catch (ParseException e) {
						}
						// Stored even when null, which is what a rejected timestamp gives.
						v.setLocationTimestamp(d);
					}
				}
				vl.add(v);
			}
		}
	}
	
	/**
	 * Fills the ProfileResponse for GetLinkedProfileDetailResponse from four optional blocks: the
	 * profile identifier, payment method configs, ride fields, and locations together with payment
	 * methods. Each block is read, and its setter called, only when its element exists.
	 */
	private void parseProfileData(Element root, ApiResponse result)
	{
		final ProfileResponse res = (ProfileResponse)result;
		Node prefRoot = root.getElementsByTagName("linkedProfileIdentifier").item(0);
		if (prefRoot != null) {
			Element prefEl = (Element)prefRoot;
			Preferences pref = new Preferences();
			// Preferences is attached before its fields are read; the two access levels are set
			// through res.getPreferences() and the rest through pref directly.
			res.setPreferences(pref);
			Node item = prefEl.getElementsByTagName("locationsAccessLevel").item(0);
			if (item != null) {
				item = item.getFirstChild();
				// Access levels must be integers; Integer.valueOf throws NumberFormatException
				// otherwise.
				if (item != null)
					res.getPreferences().setLocationsAccessLevel(Integer.valueOf(item.getNodeValue()));
			}
			item = prefEl.getElementsByTagName("billingAccessLevel").item(0);
			if (item != null) {
				item = item.getFirstChild();
				if (item != null)
					res.getPreferences().setBillingAccessLevel(Integer.valueOf(item.getNodeValue()));
			}				
			item = prefEl.getElementsByTagName("profileId").item(0);
			if (item != null) {
				item = item.getFirstChild();
				// Profile id, names and email are stored as text.
				if (item != null)
					pref.setProfileId(item.getNodeValue());
			}				
			item = prefEl.getElementsByTagName("firstName").item(0);
			if (item != null) {
				item = item.getFirstChild();
				if (item != null)
					pref.setFirstName(item.getNodeValue());
			}
			item = prefEl.getElementsByTagName("lastName").item(0);
			if (item != null) {
				item = item.getFirstChild();
				if (item != null)
					pref.setLastName(item.getNodeValue());
			}
			item = prefEl.getElementsByTagName("emailAddress").item(0);
			if (item != null
					) {
				item = item.getFirstChild();
				if (item != null)
					pref.setEmailAddress(item.getNodeValue());
			}
		}

		prefRoot = root.getElementsByTagName("linkedProfilePaymentMethodConfigs").item(0);
		if (prefRoot != null) {
			NodeList nl = prefRoot.getChildNodes();
			ArrayList<PaymentMethodConfig> methods = new ArrayList<PaymentMethodConfig>();
			// Each child is one config with the same five fields as the provider-level
			// PaymentMethodConfigs.
			for(int i = 0 ; i < nl.getLength() ; i++) {			
				PaymentMethodConfig method = new PaymentMethodConfig();
				Element paymentEl = (Element)nl.item(i);
				Node item = paymentEl.getElementsByTagName("PaymentMethodType").item(0);
				if (item != null) {
					item = item.getFirstChild();
					// The type must be an integer; DefaultOrder below follows the same rule.
					if (item != null)
						method.setPaymentMethodType(Integer.parseInt(item.getNodeValue()));
				}
				item = paymentEl.getElementsByTagName("Description").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						method.setDescription(item.getNodeValue());
				}
				item = paymentEl.getElementsByTagName("IsCreditCard").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						method.setCreditCard(Boolean.parseBoolean(item.getNodeValue()));
				}
				item = paymentEl.getElementsByTagName("ThisUserCanSelect").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						method.setUserCanSelect(Boolean.parseBoolean(item.getNodeValue()));
				}
				item = paymentEl.getElementsByTagName("DefaultOrder").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						method.setDefaultOrder(Integer.parseInt(item.getNodeValue()));
				}
				methods.add(method);
			}
			
			res.setPaymentMethodConfigs(methods);
		}

		// Ride fields for a linked profile read ForPaymentMethodTypes as text, which
		// parseUserProfile does not read; every child is kept, with no caption filter.
		prefRoot = root.getElementsByTagName("linkedProfileRideFields").item(0);
		if (prefRoot != null) {
			NodeList nl = prefRoot.getChildNodes();
			ArrayList<RequiredField> fields = new ArrayList<RequiredField>();
			for(int i = 0 ; i < nl.getLength() ; i++) {			
				RequiredField field = new RequiredField();
				Element paymentEl = (Element)nl.item(i);
				Node item = paymentEl.getElementsByTagName("TagName").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						field.setTagName(item.getNodeValue());
				}
				item = paymentEl.getElementsByTagName("Caption").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						field.setCaption(item.getNodeValue());
				}
				item = paymentEl.getElementsByTagName("FieldType").item(0);
				if (item != null) {
					// FieldType and DisplayOrder must be integers.
					item = item.getFirstChild();
					if (item != null)
						field.setFieldType(Integer.parseInt(item.getNodeValue()));
				}
				item = paymentEl.getElementsByTagName("DisplayOrder").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						field.setDisplayOrder(Integer.parseInt(item.getNodeValue()));
				}
				item = paymentEl.getElementsByTagName("DefaultValue").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						field.setDefaultValue(item.getNodeValue());
				}
				item = paymentEl.getElementsByTagName("ForPaymentMethodTypes").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						field.setForPaymentMethodTypes(item.getNodeValue());
				}
				item = paymentEl.getElementsByTagName("IsRequired").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						field.setRequired(Boolean.parseBoolean(item.getNodeValue()));
				}
				fields.add(field);
			}
			
			res.setRequiredFields(fields);
		}
		
		prefRoot = root.getElementsByTagName("linkedProfileLocations").item(0);
		if (prefRoot != null) {
			ArrayList<Location2> locations = new ArrayList<Location2>();
			res.setLocations(locations);
			// Location elements are searched across the whole root, not only inside
			// linkedProfileLocations, and each is added in document order.
			NodeList nl = root.getElementsByTagName("Location");
			for(int i = 0 ; i < nl.getLength() ; i++) {
				Location2 location = AppUtils.createEmptyLocation();
				Element locEl = (Element)nl.item(i);
				Node item = locEl.getElementsByTagName("LocationLabel").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setLabel(item.getNodeValue());
				}
				item = locEl.getElementsByTagName("LocationGeoType").item(0);
				if (item != null) {
					// LocationGeoType must be an integer. Linked-profile locations read no
					// Coordinate, unlike parseLocations.
					item = item.getFirstChild();
					if (item != null)
						location.setAddressType(Integer.parseInt(item.getNodeValue()));
				}
				item = locEl.getElementsByTagName("LandmarkName").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setLandmarkName(item.getNodeValue());
				}
				item = locEl.getElementsByTagName("BuildingNumber").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setBuildingNumber(item.getNodeValue());
				}				
				item = locEl.getElementsByTagName("StreetName").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setStreet(item.getNodeValue());
				}				
				item = locEl.getElementsByTagName("RoomNumber").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setRoomNumber(item.getNodeValue());
				}				
				item = locEl.getElementsByTagName("AddressLine2").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setAddressLine2(item.getNodeValue());
				}				
				item = locEl.getElementsByTagName("AddressLine3").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setAddressLine3(item.getNodeValue());
				}				
				item = locEl.getElementsByTagName("AddressLine4").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setAddressLine4(item.getNodeValue());
				}				
				item = locEl.getElementsByTagName("City").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setCity(item.getNodeValue());
				}				
				item = locEl.getElementsByTagName("StateProvince").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setState(item.getNodeValue());
				}				
				item = locEl.getElementsByTagName("PostalCode").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setPostalCode(item.getNodeValue());
				}				
				item = locEl.getElementsByTagName("CountryCode").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setCountryCode(item.getNodeValue());
				}				
				item = locEl.getElementsByTagName("AirportCode").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setAirportCode(item.getNodeValue());
				}				
				item = locEl.getElementsByTagName("AirportName").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setAirportName(item.getNodeValue());
				}				
				item = locEl.getElementsByTagName("AirlineCode").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setAirlineCode(item.getNodeValue());
				}				
				item = locEl.getElementsByTagName("AirlineName").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setAirlineName(item.getNodeValue());
				}				
				item = locEl.getElementsByTagName("TrainStationName").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setTrainStationName(item.getNodeValue());
				}				
				item = locEl.getElementsByTagName("TrainNumber").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setTrainNumber(item.getNodeValue());
				}				
				item = locEl.getElementsByTagName("PhoneNumber").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setPhoneNumber(item.getNodeValue());
				}				
				// There is no Home or Work handling here; the list keeps the order of the
				// elements.
				locations.add(location);
			}
			
			// Payment methods are read only inside this block, so they are set only when
			// linkedProfileLocations exists.
			ArrayList<PaymentMethod> methods = new ArrayList<PaymentMethod>();
			res.setPaymentMethods(methods);
			// Each linkedProfilePaymentMethods element found anywhere under root is read as one
			// payment method, with the same tags as parsePaymentMethods.
			nl = root.getElementsByTagName("linkedProfilePaymentMethods");
			for(int k = 0 ; k < nl.getLength() ; ++k) {
				PaymentMethod pm = new PaymentMethod();
				Element pmEl = (Element)nl.item(k);
				Node item = pmEl.getElementsByTagName("PaymentMethodId").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						pm.setPaymentMethodId(Integer.parseInt(item.getNodeValue()));
				}
				item = pmEl.getElementsByTagName("IsDefault").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						pm.setDefault(Boolean.parseBoolean(item.getNodeValue()));
				}
				item = pmEl.getElementsByTagName("PaymentMethodType").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						pm.setPaymentMethodType(Integer.parseInt(item.getNodeValue()));
				}				
				item = pmEl.getElementsByTagName("CreditCardNumber").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						pm.setCreditCardNumber(item.getNodeValue());
				}				
				item = pmEl.getElementsByTagName("CreditCardHolderName").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						pm.setCreditCardHolderName(item.getNodeValue());
				}				
				item = pmEl.getElementsByTagName("CreditCardExpMonth").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						pm.setCreditCardExpMonth(Integer.parseInt(item.getNodeValue()));
				}				
				item = pmEl.getElementsByTagName("CreditCardExpYear").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						pm.setCreditCardExpYear(Integer.parseInt(item.getNodeValue()));
				}				
				item = pmEl.getElementsByTagName("CreditCardType").item(0);
				if (item != null) {
					item = item.getFirstChild();
					// Card type text goes through CardTypeCode.getCardTypeCode, as in
					// parsePaymentMethods.
					if (item != null)
						pm.setCreditCardType(CardTypeCode.getCardTypeCode(item.getNodeValue()));
				}				
				// A failure reading the postal code is ignored so the method is still added.
				try {
					item = pmEl.getElementsByTagName("CreditCardPostalCode").item(0);
					if (item != null) {
						item = item.getFirstChild();
						if (item != null)
							pm.setCreditCardPostalCode(item.getNodeValue());
					}
				}				
				catch (Exception e)
				{}
				// Every linkedProfilePaymentMethods element adds one entry.
				methods.add(pm);
			}
		}
	}

	/**
	 * Entry point: builds the typed result for resultTag, parses responseStr as XML, and for each
	 * element named resultTag records its ResultCode, then either fills the result through the
	 * matching parser or records a description. The returned object is the one createResult made,
	 * filled in place.
	 */
	public ApiResponse parseResponse(String responseStr, String resultTag) {
		// The result is created before the null check so even a missing response returns an object
		// of the expected type.
		ApiResponse ret = createResult(resultTag);
		if ( responseStr == null ) {
			// -1000 marks a null response, and its description comes from ResultMessages for that
			// code.
			ret.setResultCode(-1000);
			ret.setResultDescription(ResultMessages.getMessage(-1000));
			return ret;
		}
		
		try {
			// The string is encoded as UTF-8 bytes so the DOM parser can read it from memory.
			InputStream input = new ByteArrayInputStream(responseStr.getBytes("UTF-8"));
			// A default factory, which is not namespace-aware, so the tag names below are compared
			// with each element's name exactly as written.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
	
			Document doc = builder.parse(input);
	
			Element rootElement = doc.getDocumentElement();
	
			// Every element named resultTag at any depth is processed. Each one sets the result
			// code again, so with several matches the last one's code remains, while their parsed
			// fields build up on the same result object.
			NodeList resultNodes = rootElement.getElementsByTagName(resultTag);
			for ( int i = 0; i < resultNodes.getLength(); i++ ) {
				Element resultNode = (Element) resultNodes.item(i);
				
				// -999 is used when ResultCode is missing or empty; it is not one of the payload
				// codes, so the else branch below runs.
				int resultCode = -999;
				Element resultCodeElement = (Element) resultNode.getElementsByTagName("ResultCode").item(0);
				if ( resultCodeElement != null ) {
					Node codeNode = resultCodeElement.getFirstChild();
					if ( codeNode != null ) {
						// A non-integer ResultCode throws NumberFormatException, which the catch
						// blocks below do not cover.
						resultCode = Integer.parseInt(codeNode.getNodeValue());
					}
				}
				// Recorded before the payload branch, so the code is set even if a parser below
				// throws.
				ret.setResultCode(resultCode);
				
				// 999, 998 and -300 are the codes that carry a payload
				if ( resultCode == 999 ||
						resultCode == 998 ||
						resultCode == -300 ) {
					// Each following if is checked on its own; because the tag names are distinct,
					// at most one parser runs per result element.
					if ( resultTag.equals("UserLoginWithDeviceId2Result") ||
							resultTag.equals("UserLoginWithDeviceIdProfileChoiceResult") ||
							resultTag.equals("UserLoginWithDeviceIdCheckProfileResult") ||
							resultTag.equals("UserLoginWithDeviceIdCheckProfile2Result") ||
							resultTag.equals("UserLoginWithEmailAddress2Result") ||
							resultTag.equals("UserLoginWithEmailAddressCheckProfileResult") ||
							resultTag.equals("UserLoginWithEmailAddressCheckProfile2Result") ||
							resultTag.equals("UserLoginWithEmailAddressProfileChoiceResult") ||
							resultTag.equals("UserLoginAsNewUser2Result") ||
							resultTag.equals("UserLoginAsNewUserCheckProfileResult") ||
							resultTag.equals("UserLoginAsNewUserCheckProfile2Result") ||
							resultTag.equals("UserLoginAsNewUserProfileChoiceResponse")) {
						// Login results carry the session token, guest and password flags, and
						// linked profiles.
						parseLoginResult(resultNode,ret);
					}
					if ( resultTag.equals("UserLogoutResult") ||
							resultTag.equals("UpdateUserInfo2Result") ||
							resultTag.equals("UpdateUserPassword2Result") ||
							resultTag.equals("ResetUserPasswordResult") ||
							resultTag.equals("InsertUserLocationResult") ||
							resultTag.equals("InsertUserPaymentMethodResult") ||
							resultTag.equals("DeleteUserLocation2Result") ||
							resultTag.equals("DeleteUserPaymentMethod2Result") ||
							resultTag.equals("UpdateUserPaymentMethod2Result") ||
							resultTag.equals("UpdateUserLocation3Result") ||
							resultTag.equals("RequestRideReceipt2Result")) {
						// these results carry nothing beyond the result code and description
					}
					if ( resultTag.equals("GetUserInfo2Result") ) {
						parseUserProfile(resultNode,ret);
					}
					if ( resultTag.equals("GetUserLocationsAllResult") ) {
						parseLocations(resultNode,ret);
					}
					if ( resultTag.equals("GetRidesListResult") ) {
						parseRideSummaries(resultNode,ret);
					}
					if ( resultTag.equals("GetSessionProviderInfoForTokenResult") ) {
						parseProviderSettings(resultNode,ret);
					}
					if ( resultTag.equals("GetRegistrationRequirementsResult") ) {
						parseRegistrationRequirements(resultNode,ret);
					}
					if ( resultTag.equals("GetUserPaymentMethodsAllResult") ) {
						parsePaymentMethods(resultNode,ret);
					}
					if ( resultTag.equals("GetRateResult") ) {
						// GetRateResult is also parsed on code -100 in the else branch below.
						parseRate(resultNode,ret);
					}
					if ( resultTag.equals("GetRateMultipleVehicleTypesResult") ) {
						// Multiple vehicle rates are parsed item by item through parseRate.
						parseRateVehicleTypes(resultNode,ret);
					}
					if ( resultTag.equals("BookRideResult") ) {
						parseBookRideResult(resultNode,ret);
					}
					if ( resultTag.equals("ChangeRideResult") ) {
						// ChangeRideResult uses parseRateQuote, which also builds a Ride summary.
						parseRateQuote(resultNode,ret);
					}
					if ( resultTag.equals("GetActiveRideStatusResult") ) {
						parseDriverStatus(resultNode,ret);
					}
					if ( resultTag.equals("GetRideFinalActionsResult") ) {
						parseGratuityPrompts(resultNode,ret);
					}
					if ( resultTag.equals("GetRideDetailsResult") ) {
						// Ride details go into the PayloadHolder as a RideDetails.
						parseRide(resultNode,ret);
					}
					if ( resultTag.equals("CancelRideResult") ) {
						parseCancellationReservation(resultNode,ret);
					}
					if ( resultTag.equals("GetAirlinesListResult") ) {
						parseAirlines(resultNode,ret);
					}
					if ( resultTag.equals("GetAirportsListResult") ) {
						parseAirports(resultNode,ret);
					}
					if ( resultTag.equals("GetMeetPointsListResult") ) {
						parseMeetPoints(resultNode,ret);
					}
					if ( resultTag.equals("GetUserRideFieldPickList2Result") ) {
						parsePickListItems(resultNode,ret);
					}
					if ( resultTag.equals("GetVehiclesNearLocationResult") ) {
						parseVehicles(resultNode,ret);
					}
					if ( resultTag.equals("GetUserRecentLocationsResult") ) {
						// Recent locations use parseLocations2, which has no Home or Work
						// handling.
						parseLocations2(resultNode,ret);
					}
					if ( resultTag.equals("GetLinkedProfileDetailResponse") ) {
						parseProfileData(resultNode,ret);
					}
				} else {
					// For any other code the description is taken from the response; payload codes
					// never set a description in this method.
					Element resultDescriptionElement = (Element) resultNode.getElementsByTagName("ResultDescription").item(0);
					// For GetRateResult, code -100 still has its rate fields read, so a
					// rate-not-available message or partial quote reaches the caller along with
					// the failure code.
					if ( resultCode == -100 &&
							resultTag.equals("GetRateResult") ) {
						parseRate(resultNode,ret);
					}
					// If ResultDescription exists but is empty, the local message table supplies
					// the text for the code; if the element is missing altogether, no description
					// is set.
					if ( resultDescriptionElement != null ) {
						Node desNode = resultDescriptionElement.getFirstChild();
						if ( desNode != null ) {
							// The server's own text takes precedence over the local message table.
							ret.setResultDescription(desNode.getNodeValue());
						} else {
							ret.setResultDescription(ResultMessages.getMessage(resultCode));
						}
					}
				}
			}
			
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
		}

		// Parser, SAX and I/O errors are swallowed by the catch blocks above, so malformed XML
		// returns the fresh result with no code set by this method, while anything parsed before
		// an error stays on the object.
		return ret;
	}
	
	/**
	 * Public, so it can be called directly with any element holding getRateVehicleTypeResultItems.
	 * Each child of that element becomes an Option: selected holds the shuttle-share flag, text
	 * the requested vehicle type, and target a new RateResult filled by parseRate from that child
	 * alone, so rates from different vehicle types never mix.
	 */
	public void parseRateVehicleTypes(Element resultNode, ApiResponse target) {
		MultipleVehicleRatesResult result = (MultipleVehicleRatesResult) target;
		Element itemsElement = (Element) resultNode.getElementsByTagName("getRateVehicleTypeResultItems").item(0);
		// vehicleTypes is assigned only when the items element exists; otherwise the result keeps
		// its default.
		if ( itemsElement != null ) {
			NodeList itemNodes = itemsElement.getChildNodes();
			ArrayList<Option> items = new ArrayList<Option>();
			for ( int i = 0; i < itemNodes.getLength(); i++ ) {
				Option item = new Option();
				Element itemElement = (Element) itemNodes.item(i);
				
				Element shuttleElement = (Element) itemElement.getElementsByTagName("isShuttleShareRide").item(0);
				if ( shuttleElement != null ) {
					Node shuttleNode = shuttleElement.getFirstChild();
					if ( shuttleNode != null ) {
						// The shuttle-share flag is stored in Option.selected; only the text true,
						// in any case, gives true.
						item.selected = Boolean.parseBoolean(shuttleNode.getNodeValue());
					}
				}
				
				Element typeElement = (Element) itemElement.getElementsByTagName("vehicleTypeRequested").item(0);
				if ( typeElement != null ) {
					Node typeNode = typeElement.getFirstChild();
					if ( typeNode != null ) {
						item.text = typeNode.getNodeValue().toString();
					}
				}
				
				item.target = new RateResult();
				// parseRate searches only inside this item element, so each Option gets its own
				// currency, charges and disclaimers.
				parseRate(itemElement,item.target);
				items.add(item);
			}
			result.vehicleTypes = items;
		}
	}
	
	/**
	 * Fills a RateResult from lowercase tags under resultNode. parseResponse calls it for
	 * GetRateResult on the payload codes and on code -100, and parseRateVehicleTypes calls it once
	 * per vehicle type. Each field is optional: a missing or empty element leaves it unset, and
	 * numeric tags throw NumberFormatException on non-numeric text.
	 */
	public void parseRate(Element resultNode, ApiResponse target) {
		RateResult result = (RateResult) target;
		
		Element currencyCodeElement = (Element) resultNode.getElementsByTagName("currencyCode").item(0);
		if ( currencyCodeElement != null ) {
			Node node = currencyCodeElement.getFirstChild();
			// The currency code is stored as text.
			if ( node != null )
				result.setCurrencyCode(node.getNodeValue());
		}
		
		Element chargeElement = (Element) resultNode.getElementsByTagName("estimatedTotalCharge").item(0);
		if ( chargeElement != null ) {
			Node node = chargeElement.getFirstChild();
			if ( node != null )
				result.setEstimatedTotalCharge(Double.parseDouble(node.getNodeValue()));
		}
		
		Element rateElement = (Element) resultNode.getElementsByTagName("estimatedRatePerHour").item(0);
		if ( rateElement != null ) {
			Node node = rateElement.getFirstChild();
			if ( node != null )
				result.setEstimatedRatePerHour(Double.parseDouble(node.getNodeValue()));
		}
		
		Element minElement = (Element) resultNode.getElementsByTagName("hourlyRideMinimumMinutes").item(0);
		if ( minElement != null ) {
			Node node = minElement.getFirstChild();
			// Minimum minutes for hourly rides must be an integer.
			if ( node != null )
				result.setHourlyRideMinimumMinutes(Integer.parseInt(node.getNodeValue()));
		}
		
		Element disclaimersElement = (Element) resultNode.getElementsByTagName("rateDisclaimers").item(0);
		if ( disclaimersElement != null ) {
			Node node = disclaimersElement.getFirstChild();
			if ( node != null )
				result.setRateDisclaimers(node.getNodeValue());
		}
		
		Element flatElement = (Element) resultNode.getElementsByTagName("charges_FlatRate").item(0);
		if ( flatElement != null ) {
			Node node = flatElement.getFirstChild();
			// The flat-rate charge goes through setChargesFlatRate here, while the booking and
			// quote parsers use setFlatRateCharge for the same tag.
			if ( node != null )
				result.setChargesFlatRate(Double.parseDouble(node.getNodeValue()));
		}
		
		Element rateNotAvailableElement = (Element) resultNode.getElementsByTagName("rateNotAvailableMessage").item(0);
		if ( rateNotAvailableElement != null ) {
			Node node = rateNotAvailableElement.getFirstChild();
			// The not-available message is read on every call, which is what lets the -100 path in
			// parseResponse pass it on.
			if ( node != null )
				result.setRateNotAvailableMessage(node.getNodeValue());
		}
	}
}
