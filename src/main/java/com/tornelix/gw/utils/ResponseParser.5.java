package com.tornelix.gw.utils;

import android.annotation.SuppressLint;

import com.google.android.gms.maps.model.LatLng;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.PayloadHolder;
import com.tornelix.gw.model.RideDetails;
import com.tornelix.gw.model.RideField;
import java.text.DateFormat;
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
 * Date patterns here are built without an explicit Locale, so they use the device default locale
 * and time zone; the annotation only silences the lint warning about that.
 */
@SuppressLint("SimpleDateFormat")
public class ResponseParser {

	// Reads a ride from the given XML element into the response's payload.
	private void parseRide(Element el, ApiResponse response) {
        // The caller must pass an ApiResponse that also implements PayloadHolder, or this cast
        // throws before anything is parsed.
        PayloadHolder holder = (PayloadHolder) response;

        RideDetails res = new RideDetails();

        // The payload is attached before any field is filled. A NumberFormatException from any
        // unguarded Integer or Double parse below aborts the method but still leaves this partly
        // filled RideDetails on the response.
        holder.setPayload(res);

        // pickup date and time
        Node subNode =  el.getElementsByTagName("PickupDateTimeLocal").item(0);
        Node data;
        if (subNode != null) {
            data = subNode.getFirstChild();

            if (data != null) {
                try {
                    // A new SimpleDateFormat is made per parse, so no instance is shared between
                    // threads. The pattern has no zone, so the text is read in the device default
                    // time zone. Parsing is lenient by default, so an hour of 25 rolls over to
                    // 01:00 on the next day instead of failing.
                    DateFormat dateAndTimeDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Date valueDate;
                    // DateFormat.parse(String) only needs a matching prefix, so fractional seconds
                    // or an offset after the seconds are silently ignored. A non-matching string
                    // is swallowed below and leaves the pickup time unset.
                    valueDate = dateAndTimeDateFormat.parse(data.getNodeValue());
                    res.setPickupDateTimeLocal(valueDate);
                } catch (DOMException e) {
                } catch (ParseException e1) {
                }
            }
        }

        // ride type
        subNode =  el.getElementsByTagName("VehicleTypeRequested").item(0);
        // Stored as raw text with no trimming or validation; an empty or whitespace-only value is
        // kept as is.
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setVehicleTypeRequested(data.getNodeValue());
        }

		// pickup

        Location2 pickup = AppUtils.createEmptyBooking();

        // When there is no Pickup element, the location stays as createEmptyBooking returned it,
        // including its coordinate. It is still set on the ride below, so getPickup is never null
        // from this method.
        subNode =  el.getElementsByTagName("Pickup").item(0);
		if (subNode != null) {
			Element element =  (Element)subNode;


            Node nod = element.getElementsByTagName("LocationLabel").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    pickup.setLocationLabel(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("LocationGeoType").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    // Integer.valueOf accepts only an optional sign and digits. "2.0" or " 2"
                    // throws NumberFormatException, which is not caught here and ends the whole
                    // parse.
                    pickup.setLocationGeoType(Integer.valueOf(data.getNodeValue()));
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
                    pickup.setStreetName(data.getNodeValue());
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
                    pickup.setStateProvince(data.getNodeValue());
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
                    // Same rule as LocationGeoType: non-integer text is not caught and aborts the
                    // parse.
                    pickup.setMeetPointCode(Integer.parseInt(data.getNodeValue()));
                }
            }

			nod = element.getElementsByTagName("FlightTimeLocal").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    try {
                        // Parsed with the same pattern and lenient rules as the pickup date. A bad
                        // value is dropped and the flight time stays unset rather than failing the
                        // ride.
                        DateFormat dateAndTimeDateFormatMaxTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date flightTime = dateAndTimeDateFormatMaxTime.parse(data.getNodeValue());
                        pickup.setFlightTimeLocal(flightTime);
                    } catch (DOMException e) {
                    } catch (ParseException e1) {
                    }
                }
            }

			// A fresh GeoPoint per location keeps pickup, dropoff and each stop from sharing one
			// mutable instance.
			GeoPoint coordinate = new GeoPoint();
			nod = element.getElementsByTagName("Coordinate").item(0);
			if (nod != null) {
				// Latitude and longitude are taken by position, first child then second, and their
				// tag names are never checked. Whitespace text between the child elements would
				// shift these positions, and item(0) would then be a text node whose first child
				// is null, so no value is read.
				NodeList nodeList = nod.getChildNodes();
				data = nodeList.item(0);
				if (data != null) {
					data = data.getFirstChild();
					if (data != null) {
						// Double.parseDouble trims surrounding whitespace and accepts "NaN" and
						// "Infinity". Any other non-numeric text throws and aborts the parse.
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
               // A point at exactly (0, 0) counts as no coordinate and is stored as null. The test
               // goes through LatLng, which clamps latitude to ±90 and wraps longitude into [-180,
               // 180). So a longitude of 360 with latitude 0 wraps to (0, 0) and is also stored as
               // null.
               pickup.setCoordinate(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()).equals(new LatLng(0, 0)) ? null : coordinate);

			} else {
                // An explicit null here differs from a missing Pickup element, which leaves the
                // createEmptyBooking coordinate untouched.
                pickup.setCoordinate((GeoPoint)null);
            }
		}
        // Set whether or not a Pickup element was found.
        res.setPickup(pickup);

		// dropoff
        Location2 dropoff = AppUtils.createEmptyBooking();

        // Mirrors the pickup block field for field. A change to one usually has to be made in the
        // other and in the stops loop.
        subNode =  el.getElementsByTagName("Dropoff").item(0);
		if (subNode != null) {
			Element element =  (Element)subNode;

            Node nod = element.getElementsByTagName("LocationLabel").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setLocationLabel(data.getNodeValue());
                }
            }

            nod = element.getElementsByTagName("LocationGeoType").item(0);
            if (nod != null) {
                data = nod.getFirstChild();
                if (data != null) {
                    dropoff.setLocationGeoType(Integer.valueOf(data.getNodeValue()));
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
                    dropoff.setStreetName(data.getNodeValue());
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
                    dropoff.setStateProvince(data.getNodeValue());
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
                        dropoff.setFlightTimeLocal(flightTime);
                    } catch (DOMException e) {
                    } catch (ParseException e1) {
                    }
                }
            }

			// A separate GeoPoint from the pickup's; the (0, 0) and positional-child rules are the
			// same as for pickup.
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
				dropoff.setCoordinate(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()).equals(new LatLng(0, 0)) ? null : coordinate);
			} else {
                // Null only when Dropoff exists without a Coordinate; a missing Dropoff element
                // keeps the empty booking's coordinate.
                dropoff.setCoordinate((GeoPoint)null);
            }
		}
        // Set even when no Dropoff element exists, so getDropoff is never null from this method.
        res.setDropoff(dropoff);

		// stops
        List<Location2> stops = new ArrayList<Location2>();
        // Only the first Stops element under the ride is read; any later one is ignored.
        subNode =  el.getElementsByTagName("Stops").item(0);
        Node nod;
        if (subNode != null) {
			// getChildNodes returns direct children only, in document order, so stops keep the
			// order they have in the XML.
			NodeList nodeList = subNode.getChildNodes();
			int i = 0;
			// item(i) returns null once i reaches getLength(), which ends the loop. An empty Stops
			// element yields no stops.
			while (nodeList.item(i) != null) {

                Location2 point = AppUtils.createEmptyBooking();
				// Every direct child of Stops must be an Element. A whitespace or comment node
				// between stops makes this cast throw ClassCastException, which aborts the parse.
				Element element =  (Element)nodeList.item(i);
				nod = element.getElementsByTagName("LocationLabel").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        point.setLocationLabel(data.getNodeValue());
                    }
                }

                nod = element.getElementsByTagName("LocationGeoType").item(0);
                if (nod != null) {
                    data = nod.getFirstChild();
                    if (data != null) {
                        // parseInt here behaves the same as Integer.valueOf on pickup and dropoff;
                        // bad text throws.
                        point.setLocationGeoType(Integer.parseInt(data.getNodeValue()));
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
                        point.setStreetName(data.getNodeValue());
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
                        point.setStateProvince(data.getNodeValue());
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
                    // Same (0, 0)-means-absent rule as pickup and dropoff, applied per stop.
                    point.setCoordinate(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()).equals(new LatLng(0, 0)) ? null : coordinate);
                } else {
                    point.setCoordinate((GeoPoint)null);
                }

				// Added even when the stop element has none of the known tags; it then holds only
				// createEmptyBooking defaults.
				stops.add(point);
				i++;

			}
		}
        // Always a list, empty when Stops is missing or has no children, never null.
        res.setStops(stops);

        // Boolean.parseBoolean is true only for "true" in any letter case. "1", "yes" or " true"
        // with a space all give false, never an error.
        subNode =  el.getElementsByTagName("IsShuttleShareRide").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setShuttleShareRide(Boolean.parseBoolean(data.getNodeValue()));
        }



		// Integer.valueOf does not trim. " 2" throws, while "+2" parses as 2.
		subNode =  el.getElementsByTagName("NumberOfAdults").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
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


		// Read as an integer, not a boolean, so "true" here throws NumberFormatException.
		subNode =  el.getElementsByTagName("MeetGreetRequested").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setMeetGreetRequested(Integer.valueOf(data.getNodeValue()));
        }

		// Same parseBoolean rule: anything but "true" in any case gives false.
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


		subNode =  el.getElementsByTagName("PaymentMethod").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setPaymentMethod(Integer.valueOf(data.getNodeValue()));
        }


		// Kept as text, so leading zeros survive; an integer parse would drop them.
		subNode =  el.getElementsByTagName("AccountNo").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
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


		// Kept as text, so leading zeros and separators in the value are preserved exactly as
		// sent.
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


		// Month and year are parsed as plain integers with no range check; "13" is stored as 13.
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


		// Kept as text so leading zeros are not lost.
		subNode =  el.getElementsByTagName("CreditCardSecurityCode").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setCreditCardSecurityCode(data.getNodeValue());
        }


		subNode =  el.getElementsByTagName("CreditCardType").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setCreditCardType(Integer.valueOf(data.getNodeValue()));
        }

        // Unlike every other field, any exception while reading this element is swallowed, so it
        // can never abort the parse; the postal code just stays unset.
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
            if (data != null)
            res.setCurrencyCode(data.getNodeValue());
        }



		// Double.parseDouble trims whitespace, so " 12.50 " parses as 12.5, but "12,50" throws and
		// ends the parse. No rounding is applied.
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


		// Stored as the raw number from the XML, with no scaling between percent and fraction.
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


		// The status text is stored separately from ResStatusInt read further down; neither is
		// checked against the other.
		subNode =  el.getElementsByTagName("ResStatus").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
            res.setResStatus(data.getNodeValue());
        }

		// Boolean.valueOf follows the same rule as parseBoolean: only "true", in any case, gives
		// true.
		subNode =  el.getElementsByTagName("CanEditRide").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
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

        // Only "true" in any case gives true; a value of "1" gives false.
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
            if (data != null)
                res.setRateDisclaimers(data.getNodeValue());
        }

        // Parsed on its own; it is not derived from whether AuthorizedWaitMinutes is present or
        // non-zero.
        subNode =  el.getElementsByTagName("AuthorizedWait").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setAuthorizedWait(Boolean.parseBoolean(data.getNodeValue()));
        }

        // Unlike the boolean fields above, non-integer text here throws and aborts the parse.
        subNode =  el.getElementsByTagName("AuthorizedWaitMinutes").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setAuthorizedWaitMinutes(Integer.parseInt(data.getNodeValue()));
        }



        // Always set on the ride, empty when ProviderRideFields is missing, never null.
        ArrayList<RideField> fields = new ArrayList<RideField>();

        subNode =  el.getElementsByTagName("ProviderRideFields").item(0);
        if (subNode != null) {
            // Direct children only, in document order. As with Stops, each child must be an
            // Element or the cast below throws.
            NodeList nodeList = subNode.getChildNodes();
            int i = 0;
            while (nodeList.item(i) != null) {

                RideField field = new RideField();

                Element element =  (Element)nodeList.item(i);
                // These lookups search the whole field element, so a nested TagName or FieldValue
                // deeper inside would also match if it comes first.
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
                        field.setFieldValue(data.getNodeValue());
                    }
                }
                // Added even when TagName or FieldValue is missing or empty, so entries may carry
                // unset values. Duplicate tag names are kept, not merged.
                fields.add(field);

                i++;
            }
        }

        res.setProviderRideFields(fields);

        // parseInt rules apply: whitespace or a decimal point throws.
        subNode =  el.getElementsByTagName("SelectedPassengerMode").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setSelectedPassengerMode(Integer.parseInt(data.getNodeValue()));
        }

        // Kept as text, not parsed, so any identifier format is accepted.
        subNode =  el.getElementsByTagName("SelectedPassengerProfileId").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setSelectedPassengerProfileId(data.getNodeValue());
        }

        // Parsed after all other fields, so a bad value here throws only after everything else has
        // already been written to the payload.
        subNode =  el.getElementsByTagName("ResStatusInt").item(0);
        if (subNode != null) {
            data = subNode.getFirstChild();
            if (data != null)
                res.setResStatusInt(Integer.parseInt(data.getNodeValue()));
        }


    }
}
