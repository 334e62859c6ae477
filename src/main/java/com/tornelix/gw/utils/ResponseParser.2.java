package com.tornelix.gw.utils;

import android.annotation.SuppressLint;
import android.util.Base64;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.model.ProviderSettings;
import com.tornelix.gw.model.ProviderSettingsResponse;
import com.tornelix.gw.model.RideReviewQuestion;
import com.tornelix.gw.model.RideReviewQuestionSection;
import com.tornelix.gw.model.RideReviewSettings;
import com.tornelix.gw.model.ShuttleShareSettings;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.shuttle.Airport;
import com.tornelix.gw.payment.AppConstants;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses XML response elements into response objects.
 */
@SuppressLint("SimpleDateFormat")
public class ResponseParser {
	/**
	 * Instance of the Parser
	 */
	private static ResponseParser instance = new ResponseParser();

	
	/**
	 * Copies the provider settings found under item into a new ProviderSettings and attaches it to
	 * response. A scalar setter runs only when its element exists and has a first child. An absent
	 * or empty element leaves the model's default in place. Every lookup uses
	 * getElementsByTagName, which searches all descendants of item, not just direct children, and
	 * takes the first match in document order. A non-numeric value in an integer field throws
	 * NumberFormatException out of this method.
	 */
	private void parseProviderSettings(
			Element item,
			ApiResponse response) {
		// response must be a ProviderSettingsResponse; any other ApiResponse fails this cast with
		// ClassCastException.
		ProviderSettingsResponse providerSettingsResponse = (ProviderSettingsResponse) response;

		ProviderSettings ps = new ProviderSettings();
		
		Node tmpNode;
		// The settings object is attached before any field is read. If parsing throws part way,
		// the response still holds a partly filled ProviderSettings.
		providerSettingsResponse.setProviderSettings(ps);
		// ProviderId
		tmpNode = item.getElementsByTagName("ProviderId").item(0);
		if (tmpNode != null) {
			// Only the first child node is read. A value split across several text or CDATA nodes
			// yields just its first piece.
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode != null) {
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
				ps.setDefaultVehicleTypeId(tmpNode.getNodeValue());				
			}
		}

		// MinimumMinutesAheadToBookRide
		tmpNode = item.getElementsByTagName("MinimumMinutesAheadToBookRide").item(0);
		if (tmpNode != null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode != null) {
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
				ps.setWebsiteAddress(tmpNode.getNodeValue());			
			}
		}

		// UserProfileIntegrationMethod
		tmpNode = item.getElementsByTagName("UserProfileIntegrationMethod").item(0);
		if (tmpNode != null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode != null) {
				ps.setUserProfileIntegrationMethod(tmpNode.getNodeValue());				
			}
		}

		// VehicleTypes
		tmpNode = item.getElementsByTagName("VehicleTypes").item(0);
		// When VehicleTypes is present but has no children, an empty list is set. When it is
		// absent, the setter is never called.
		if (tmpNode != null) {
			NodeList nl = tmpNode.getChildNodes();
			List<VehicleType> vtList = new ArrayList<VehicleType>();

			for (int i = 0; i < nl.getLength(); i++) {
				VehicleType vt;
				vt = new VehicleType();
				// Every child of VehicleTypes is cast to Element, so the list must hold element
				// children only. A text node, such as indentation whitespace between elements,
				// would throw ClassCastException here.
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
						vt.setDescription(tnode.getNodeValue());						
					}
				}

				// VehicleTypeDetails
				tnode = el.getElementsByTagName("VehicleTypeDetails").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						vt.setDetails(tnode.getNodeValue());						
					}
				}

				// DisplayOrder
				tnode = el.getElementsByTagName("DisplayOrder").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						vt.displayOrder = Integer.parseInt(tnode.getNodeValue());						
					}
				}

				// IsDefault
				tnode = el.getElementsByTagName("IsDefault").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						// Boolean.parseBoolean yields true only for "true" in any letter case, so
						// "1" or "yes" read as false.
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
						// Base64.decode throws IllegalArgumentException on malformed input, which
						// ends the whole parse.
						vt.vehicleImageBytes = (Base64.decode(base64, Base64.DEFAULT));						
					}
				}

				// A VehicleType is added for every child, even one whose fields were all missing.
				vtList.add(vt);
			}

			ps.setVehicleTypes(vtList);
		}

		// PaymentMethodConfigs
		tmpNode = item.getElementsByTagName("PaymentMethodConfigs").item(0);
		if (tmpNode != null) {
			NodeList nl = tmpNode.getChildNodes();
			ArrayList<PaymentMethodConfig> paymentConfigList = new ArrayList<PaymentMethodConfig>();

			for (int i = 0; i < nl.getLength(); i++) {
				PaymentMethodConfig paymentConfig;
				paymentConfig = new PaymentMethodConfig();
				// Same element-only precondition as for VehicleTypes: a non-element child throws
				// ClassCastException.
				Element el = (Element) nl.item(i);

				// PaymentMethodType
				Node tnode = el.getElementsByTagName("PaymentMethodType").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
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
						paymentConfig.setCreditCard(Boolean.parseBoolean(tnode.getNodeValue()));						
					}
				}

				// ThisUserCanSelect
				tnode = el.getElementsByTagName("ThisUserCanSelect").item(0);
				if (tnode != null) {
					tnode = tnode.getFirstChild();
					if (tnode != null) {
						paymentConfig.setThisUserCanSelect(Boolean.parseBoolean(tnode.getNodeValue()));						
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

				// One config is added per child, with unset fields left at their defaults.
				paymentConfigList.add(paymentConfig);
			}

			ps.setPaymentMethodConfigs(paymentConfigList);
		}

		// PhoneNumberReservations
		tmpNode = item.getElementsByTagName("PhoneNumberReservations").item(0);
		if (tmpNode != null) {
			tmpNode = tmpNode.getFirstChild();
			if (tmpNode != null) {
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

			for (int i = 0; i < nl.getLength(); i++) {
				Element el = (Element)nl.item(i);

				// getElementsByTagName looks beneath el, not at el itself. Each child of
				// PaymentMethodTypes contributes a value only if an int element sits inside it.
				// With no children, the setter is never called.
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
		// The four children are taken by position: 0 review option, 1 title, 2 message, 3 question
		// sections. Reordering them in the XML moves values into the wrong fields, or makes
		// parseInt fail when it reads the title.
		if (tmpNode != null) {
			NodeList nl = tmpNode.getChildNodes();

			RideReviewSettings reviewSettings;

			reviewSettings = new RideReviewSettings();

			Node tnode = nl.item(0);
			if (tnode != null) {
				tnode = tnode.getFirstChild();
				if (tnode != null) {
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
					String base64 = tnode.getNodeValue();
					// The message is stored as received; nothing here decodes it.
					reviewSettings.setReviewMessage(base64);					
				}
			}

			// Question sections
			tnode = nl.item(3);
			if (tnode != null) {
				NodeList questionSectionNodes = tnode.getChildNodes();
				ArrayList<RideReviewQuestionSection> questionSectionList = new ArrayList<RideReviewQuestionSection>(); 

				for (int j=0 ; j<questionSectionNodes.getLength(); j++) {
					RideReviewQuestionSection questionSection = new RideReviewQuestionSection();		

					// Each section, and each row below, is cast to Element, so these lists must
					// also hold element children only.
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
					if(questionSectionTmpNode != null) {
						ArrayList<RideReviewQuestion> questionsList = new ArrayList<RideReviewQuestion>();

						NodeList questionNodes = questionSectionTmpNode.getChildNodes();

						for (int k=0 ; k<questionNodes.getLength(); k++) {
							RideReviewQuestion question = new RideReviewQuestion();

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
							// setRows runs inside the loop, so a Rows element with no children
							// leaves the section's rows unset rather than an empty list.
							questionSection.setRows(questionsList);					
						}
					}

					questionSectionList.add(questionSection);
				}
				reviewSettings.setQuestionSections(questionSectionList);
			}

			ps.setRideReviewSettings(reviewSettings);
		} else {
			// An absent RideReviewSettings element still yields an empty object, so review
			// settings are non-null whenever this method completes.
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
			NodeList nl = tmpNode.getChildNodes();
			Coordinate loc = new Coordinate();

			// Latitude
			Node tnode = nl.item(0);
			if (tnode != null) {
				tnode = tnode.getFirstChild();
				// Latitude comes from the first child and longitude from the second, by position.
				// An empty element falls back to the fixed pair 40.7484, -73.9857. A missing child
				// leaves the Coordinate default untouched.
				loc.setLatitude((tnode == null) ? 40.7484 : Double.parseDouble(tnode.getNodeValue()));				
			}

			// Longitude
			tnode = nl.item(1);
			if (tnode != null) {
				tnode = tnode.getFirstChild();
				loc.setLongitude((tnode ==  null) ? -73.9857 : Double.parseDouble(tnode.getNodeValue()));	
			}	
			
			// Set whenever ProviderDefaultLocation exists, even if both children are missing.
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

		NodeList childNodes = item.getElementsByTagName("ShuttleShareSettings");
		if(childNodes != null){
			ShuttleShareSettings shuttleShareSettings = new ShuttleShareSettings();
			Element ssElem = (Element) childNodes.item(0);

			// Shuttleshareoption
			Node node = ssElem.getElementsByTagName("ShuttleShareFeatureOption").item(0);
			if(node != null){
				node = node.getFirstChild();
				if(node != null)
					shuttleShareSettings.setFeatureOption(Integer.parseInt(node.getNodeValue()));
			}						

			//VehicleTypeListSectionTitle
			node = ssElem.getElementsByTagName("VehicleTypeListSectionTitle").item(0);
			if(node != null){
				node = node.getFirstChild();
				// An empty title is skipped, keeping whatever default the settings object holds.
				if(node != null && !node.getNodeValue().isEmpty())
					shuttleShareSettings.setVehicleTypeListSectionTitle(node.getNodeValue());
			}

			ArrayList<Airport> airports = new ArrayList<Airport>();
			// This searches under item, not under ssElem, so a ShuttleSharePorts element anywhere
			// in the provider settings is used.
			Node airportsNode = item.getElementsByTagName("ShuttleSharePorts").item(0);
			if(airportsNode != null){
				NodeList nl = airportsNode.getChildNodes();	
				for(int i = 0; i<nl.getLength(); i++){
					Airport airport = new Airport(); 

					// Each port child is cast to Element; a non-element child throws
					// ClassCastException.
					Element el = (Element) nl.item(i);
					Node aNode = el.getElementsByTagName("AirportCodeIATA").item(0);
					if(aNode != null){
						aNode = aNode.getFirstChild();

						if(aNode != null)
							airport.setCode(aNode.getNodeValue());
					}

					aNode = el.getElementsByTagName("AirportName").item(0);
					if(aNode != null){
						aNode = aNode.getFirstChild();

						if(aNode != null)
							airport.setName(aNode.getNodeValue());
					}

					aNode = el.getElementsByTagName("City").item(0);
					// City defaults to an empty string, so an airport's city is never null. The
					// other text fields stay unset when missing.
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

					Coordinate coord = new Coordinate();
					aNode = el.getElementsByTagName("Coordinate").item(0);
					if(aNode != null){
						NodeList nodes = aNode.getChildNodes();
						aNode = nodes.item(0);
						if(aNode != null){
							aNode = aNode.getFirstChild();

							// An empty latitude element becomes 0. A missing one leaves the
							// Coordinate default.
							if(aNode != null)	coord.setLatitude(Double.parseDouble(aNode.getNodeValue()));
							else				coord.setLatitude(0f);
						}

						aNode = nodes.item(1);
						if(aNode != null){
							aNode = aNode.getFirstChild();

							// Same rule for longitude: an empty element gives 0, a missing one
							// keeps the default.
							if(aNode != null) 	coord.setLongitude(Double.parseDouble(aNode.getNodeValue()));
							else				coord.setLongitude(0f);
						}
					}
					airport.setCoordinate(coord);


					// Airports without an AirportCodeIATA value are dropped, so every listed
					// airport has a code.
					if(airport.getCode() != null)
						airports.add(airport);
				}
			}

			shuttleShareSettings.setAirports(airports);

			ps.setShuttleShareSettings(shuttleShareSettings);
		}
		ps.setProviderSpecifiedAirports(Boolean.parseBoolean(item.getElementsByTagName("ProviderSpecifiedAirports").item(0).getFirstChild().getNodeValue()));
		ps.setProviderSpecifiedAirlines(Boolean.parseBoolean(item.getElementsByTagName("ProviderSpecifiedAirlines").item(0).getFirstChild().getNodeValue()));
	}
}
