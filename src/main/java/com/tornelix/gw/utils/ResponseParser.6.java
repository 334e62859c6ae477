package com.tornelix.gw.utils;

import android.annotation.SuppressLint;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.CancelRideResult;
import com.tornelix.gw.model.ChangeRideResult;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.Ride;
import com.tornelix.gw.model.SectionList;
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
 * Lint's SimpleDateFormat check is suppressed, so every formatter in this class uses the device's
 * default locale.
 */
@SuppressLint("SimpleDateFormat")
public class ResponseParser {

	/**
	 * Fills a CancelRideResult with its cancellation fields and the reservation details found
	 * anywhere below element.
	 */
	private void parseCancellationReservation(Element element,
			ApiResponse data) {
		// The caller must pass a CancelRideResult, or this cast throws ClassCastException.
		CancelRideResult localData = (CancelRideResult) data;
		// item(0) takes the first matching descendant, and any later duplicates are ignored. A
		// missing tag leaves the field untouched.
		Node cancellationPolicyNode = element.getElementsByTagName(
				"cancellationPolicy").item(0);
		if (cancellationPolicyNode != null) {
			// getFirstChild is null for an empty element such as <cancellationPolicy/>, so the
			// field stays unset. If the parser leaves the text split across several nodes, only
			// the first part is read.
			Node cancellationPolicyFirst = cancellationPolicyNode
					.getFirstChild();
			if (cancellationPolicyFirst != null) {
				String cancellationPolicy = cancellationPolicyFirst
						.getNodeValue();
				localData.setCancellationPolicy(cancellationPolicy);
			}
		}
		Node cacellationNoNode = element
				.getElementsByTagName("cancellationNo").item(0);
		if (cacellationNoNode != null) {
			Node cancellationNoFirst = cacellationNoNode.getFirstChild();
			if (cancellationNoFirst != null) {
				String cancellationNo = cancellationNoFirst.getNodeValue();
				localData.setCancellationNo(cancellationNo);
			}
		}
		Ride reservation = new Ride();
		// Optional
		Node reservationNoNode = element.getElementsByTagName("ResNo").item(0);
		if (reservationNoNode != null) {
			Node reservationNoFirst = reservationNoNode.getFirstChild();
			if (reservationNoFirst != null) {
				String reservationNo = reservationNoFirst.getNodeValue();
				reservation.setReservationNo(reservationNo);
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
				// A fresh formatter is built here because SimpleDateFormat keeps mutable state and
				// is not thread-safe. The pattern has no zone field, so the text is read in the
				// device's default time zone. Parsing stops after the seconds, so trailing text
				// such as fractional seconds is ignored.
				SimpleDateFormat ft = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss");
				Date pickUpTime;
				try {
					// A DOMException from getNodeValue and a ParseException both leave the pickup
					// time unset on the Ride.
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
				// Double.parseDouble accepts surrounding whitespace, but any other non-numeric
				// text throws NumberFormatException. That exception is not caught, so the fields
				// after this one are never read.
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
				reservation.setReservationStatus(reservationStatus);
			}
		}
		// Optional
		Node canEdittNode = element.getElementsByTagName("CanEdit").item(0);
		if (canEdittNode != null) {
			Node canEdittFirst = canEdittNode.getFirstChild();
			if (canEdittFirst != null) {
				// parseBoolean gives true only for "true" in any letter case. Values such as "1",
				// "yes" or "TRUE " with a trailing space all give false.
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
				// setReservation is reached only inside the IsBilled branch, after all other Ride
				// fields have been read.
				localData.setReservation(reservation);
			}
		}
	}

	/**
	 * Fills a ChangeRideResult with the rate quote and charges, then attaches the reservation
	 * found in the same element.
	 */
	private void parseRateQuote(Element element, ApiResponse data) {
		// The caller must pass a ChangeRideResult, or this cast throws ClassCastException.
		ChangeRideResult localData = (ChangeRideResult) data;
		// Tag names match case-sensitively and by exact spelling, so this reads the element named
		// "currentcyCode" exactly as written.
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
				Date pickUpTime = null;
				try {
					pickUpTime = ft.parse(suggestedPickUpFirst.getNodeValue());
				} catch (DOMException e) {
				} catch (ParseException e) {
				}
				// This runs even when parsing failed, so a bad or unparsable value sets the
				// suggested pickup time to null.
				localData.setSuggestedPickupDateTime(pickUpTime);
			}
		}

		// As with every lookup here, only an element spelled exactly "etimatedTotalCharge" is
		// read.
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
				localData.setEstimatedRatePerHour(estimatedRatePerHour);
			}
		}

		Node hourlyRideMinimumNode = element.getElementsByTagName(
				"hourlyRideMinimumMinutes").item(0);
		if (hourlyRideMinimumNode != null) {
			Node hourlyRideMinimumFirst = hourlyRideMinimumNode.getFirstChild();
			if (hourlyRideMinimumFirst != null) {
				// Integer.parseInt does not trim, so whitespace around the number throws an
				// uncaught NumberFormatException.
				int hourlyRideMinimum = Integer
						.parseInt(hourlyRideMinimumFirst.getNodeValue());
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
				// Decimal text such as "1.0" also throws here, because parseInt accepts only an
				// optionally signed integer.
				int pricingMethod = Integer.parseInt(pricingMethodFirst
						.getNodeValue());
				localData.setPricingMethod(pricingMethod);
			}
		}

		// Reservation tags are searched across the whole element, so the first ResNo, FirstName
		// and similar tags anywhere below it are used.
		Ride reservation = new Ride();
		// Optional
		Node reservationNoNode = element.getElementsByTagName("ResNo").item(0);
		if (reservationNoNode != null) {
			Node reservationNoFirst = reservationNoNode.getFirstChild();
			if (reservationNoFirst != null) {
				String reservationNo = reservationNoFirst.getNodeValue();
				reservation.setReservationNo(reservationNo);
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
				// Double.valueOf is unboxed to the same value parseDouble would give, and it
				// throws the same exception on bad text.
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
				reservation.setReservationStatus(reservationStatus);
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

		// This call is unconditional, so a Ride object is passed even when none of the reservation
		// tags is present.
		localData.setReservation(reservation);
	}
	
	/**
	 * Builds one Location2 for each Location element and collects them into the section list of
	 * data.
	 */
	private void parseLocations2(Element element, ApiResponse data) {
		
		// The caller must pass a SectionList, or this cast throws ClassCastException.
		SectionList localData = (SectionList) data;
		List<Location2> locations = new ArrayList<Location2>();		
		// The list is handed over before it is filled, so every Location2 built below is added to
		// this same list instance.
		localData.setSections(locations);
		// This matches Location elements at any depth, in document order. With none, the list
		// passed to setSections stays empty.
		NodeList nodeList = element.getElementsByTagName("Location");
		
		
		// Check all the sections.
		for (int index = 0; index < nodeList.getLength(); index++) {
			// Each Location starts from its own new Location2, so fields missing in one element
			// are never carried over from a previous one.
			Location2 sectionItem = AppUtils.createEmptyBooking();
			// The cast cannot fail, because getElementsByTagName returns only Element nodes.
			Element sectionElement = (Element) nodeList.item(index);
			
			
			// getElementsByTagName searches all descendants, not just direct children. If Location
			// elements nest, an outer item can pick up the first matching field of an inner one.
			Node sectionLocationLabel = sectionElement.getElementsByTagName("LocationLabel").item(0);
			if (sectionLocationLabel != null) {
				Node sectionLocationLabelFirst = sectionLocationLabel.getFirstChild();
				if (sectionLocationLabelFirst != null) {
					String label = sectionLocationLabelFirst.getNodeValue();
					sectionItem.setLocationLabel(label);
				}
			}
			
			Node sectionLocationType = sectionElement.getElementsByTagName("LocationGeoType").item(0);
			if (sectionLocationType != null) {
				Node sectionLocationTypeFirst = sectionLocationType.getFirstChild();
				if (sectionLocationTypeFirst != null) {
					// Integer.parseInt does not trim, so a value such as " 3" throws
					// NumberFormatException. Nothing here catches it, and the whole parse stops
					// with the remaining locations unread.
					int label = Integer.parseInt(sectionLocationTypeFirst.getNodeValue());
					sectionItem.setLocationGeoType(label);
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
					sectionItem.setStreetName(streetNameResult);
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
					sectionItem.setStateProvince(stateResult);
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
			
			// A new GeoPoint is made for each Location, so coordinates are never shared between
			// items.
			GeoPoint geoPoint = new GeoPoint();
			Node coordinateNode = sectionElement.getElementsByTagName("Coordinate").item(0);
			if (coordinateNode != null) {
				// First child holds the latitude, second the longitude.
				NodeList coordinateeNodeList = coordinateNode.getChildNodes();	
					
					// Children are taken by position and their names are never checked, and
					// whitespace text between tags counts as a child. A compact
					// <Coordinate><A>40.7</A><B>-74.0</B></Coordinate> yields 40.7 and -74.0. An
					// indented Coordinate makes item(0) a whitespace text node with no child, so
					// latitude becomes 0 and the real latitude element is read as longitude.
					Node latitude = coordinateeNodeList.item(0);
					if (latitude != null) {
						Node latitudeFirst = latitude.getFirstChild();
						if (latitudeFirst != null) {
							double alatitudeResult = Double.parseDouble(latitudeFirst.getNodeValue());
							geoPoint.setLatitude(alatitudeResult);
						}
						else{
							// An empty latitude element sets 0 explicitly. When there is no child
							// at position 0 at all, setLatitude is not called.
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
					
				
				sectionItem.setCoordinate(geoPoint);
			}
			else{
				// A missing Coordinate element gives a null coordinate, while a present but empty
				// one still gives a GeoPoint.
				sectionItem.setCoordinate((GeoPoint)null);
			}
			
			locations.add(sectionItem);
		}
	}


}
