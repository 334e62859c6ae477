package com.tornelix.gw.utils;

import android.annotation.SuppressLint;
import com.tornelix.gw.payment.CardTypeCode;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.model.Preferences;
import com.tornelix.gw.model.ProfileResponse;
import com.tornelix.gw.model.Record;
import com.tornelix.gw.model.RecordList;
import com.tornelix.gw.model.RequiredField;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fills response models from an already parsed DOM tree. Each field is looked up with
 * getElementsByTagName, which searches all descendants, and item(0) takes the first match in
 * document order. A missing tag or an empty element leaves that field unset.
 */
@SuppressLint("SimpleDateFormat") public class ResponseParser {

	/**
	 * result must be a RecordList, or the cast throws ClassCastException.
	 */
	private void parseVehicles(Element root, ApiResponse result)
	{
		final RecordList plv = (RecordList)result;
		List<Record> vl = new ArrayList<Record>();
		// The list is attached before it is filled, so a response without Vehicles yields an empty
		// list rather than none. If a number fails to parse, the records added so far stay
		// attached.
		plv.setRecords(vl);
		Element vehiclesRoot = (Element)root.getElementsByTagName("Vehicles").item(0);
		if (vehiclesRoot != null) {
			NodeList children = vehiclesRoot.getChildNodes();
			for(int i = 0 ; i < children.getLength() ; i++) {
				Record v = new Record();
				// Every child of Vehicles is cast to Element, so that element is expected to hold
				// only element children.
				Element vRoot = (Element)children.item(i);
				Node item = vRoot.getElementsByTagName("VehicleNo").item(0);
				if (item != null) {
					item = item.getFirstChild();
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
					// Latitude and longitude are taken by position, not by tag name, so the first
					// child must be latitude. A non-numeric value throws NumberFormatException out
					// of the method.
					item = nl.item(0);
					if (item != null) {
						item = item.getFirstChild();
						if (item != null)
							vc.setLatitude(Double.parseDouble(item.getNodeValue()));
					}
					item = nl.item(1);
					if (item != null) {
						item = item.getFirstChild();
						if (item != null)
							vc.setLongitude(Double.parseDouble(item.getNodeValue()));
					}
					v.setCoordinate(vc);
				}
				item = vRoot.getElementsByTagName("VehicleLocationTimestamp").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null) {
						// The time is read in the device's default time zone. Trailing text after
						// the seconds is ignored, so "2020-01-02T03:04:05Z" parses with the "Z"
						// dropped.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						Date d = null;
						try {
							d = sdf.parse(item.getNodeValue());
						}
						catch (DOMException e) {
						}
						catch (ParseException e) {
						}
						// When parsing fails, d is still null and the timestamp is explicitly set
						// to null.
						v.setLocationTimestamp(d);
					}
				}
				vl.add(v);
			}
		}
	}
	
	private void parseProfileData(Element root, ApiResponse result)
	{
		// result must be a ProfileResponse, or the cast throws ClassCastException.
		final ProfileResponse res = (ProfileResponse)result;
		Node prefRoot = root.getElementsByTagName("linkedProfileIdentifier").item(0);
		if (prefRoot != null) {
			Element prefEl = (Element)prefRoot;
			Preferences pref = new Preferences();
			// Preferences is attached before it is filled, so res.getPreferences() below returns
			// this same pref object.
			res.setPreferences(pref);
			Node item = prefEl.getElementsByTagName("locationsAccessLevel").item(0);
			if (item != null) {
				item = item.getFirstChild();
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
			// The list is set on res only after the loop. If a number fails to parse, no configs
			// are stored at all.
			ArrayList<PaymentMethodConfig> methods = new ArrayList<PaymentMethodConfig>();
			for(int i = 0 ; i < nl.getLength() ; i++) {			
				PaymentMethodConfig method = new PaymentMethodConfig();
				Element paymentEl = (Element)nl.item(i);
				Node item = paymentEl.getElementsByTagName("PaymentMethodType").item(0);
				if (item != null) {
					item = item.getFirstChild();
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
					// parseBoolean yields true only for "true" in any case. Any other text gives
					// false and never throws.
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

		prefRoot = root.getElementsByTagName("linkedProfileRideFields").item(0);
		if (prefRoot != null) {
			NodeList nl = prefRoot.getChildNodes();
			// As with payment configs, fields are stored only if every entry parses.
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
			// The list is attached before filling, so entries parsed before a failure remain.
			res.setLocations(locations);
			// This collects every Location element anywhere under root, not only those inside
			// linkedProfileLocations. That element only decides whether locations are parsed at
			// all.
			NodeList nl = root.getElementsByTagName("Location");
			for(int i = 0 ; i < nl.getLength() ; i++) {
				Location2 location = AppUtils.createEmptyBooking();
				Element locEl = (Element)nl.item(i);
				Node item = locEl.getElementsByTagName("LocationLabel").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setLocationLabel(item.getNodeValue());
				}
				item = locEl.getElementsByTagName("LocationGeoType").item(0);
				if (item != null) {
					item = item.getFirstChild();
					if (item != null)
						location.setLocationGeoType(Integer.parseInt(item.getNodeValue()));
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
						location.setStreetName(item.getNodeValue());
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
						location.setStateProvince(item.getNodeValue());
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
				locations.add(location);
			}
			
			// Payment methods are parsed only when linkedProfileLocations is present. Without it,
			// setPaymentMethods is never called.
			ArrayList<PaymentMethod> methods = new ArrayList<PaymentMethod>();
			res.setPaymentMethods(methods);
			// Each linkedProfilePaymentMethods element becomes one PaymentMethod. The tag is
			// matched directly, unlike the configs, whose children are iterated.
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
					if (item != null)
						pm.setCreditCardType(CardTypeCode.getCardTypeCode(item.getNodeValue()));
				}				
				// Any exception while reading the postal code is swallowed. The code stays unset
				// and the method is still added.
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
				methods.add(pm);
			}
		}
	}
}
