package com.tornelix.gw.utils;

import android.annotation.SuppressLint;
import com.tornelix.gw.model.Option;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.MultipleVehicleRatesResult;
import com.tornelix.gw.model.RateResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint("SimpleDateFormat")
public class ResponseParser {
	private static ResponseParser instance = new ResponseParser();
	
	public ApiResponse parseResponse(String responseStr, String resultTag) {
		ApiResponse ret = createResult(resultTag);
		if ( responseStr == null ) {
			ret.setResultCode(-1000);
			ret.setResultDescription(ResultMessages.getMessage(-1000));
			return ret;
		}
		
		try {
			InputStream input = new ByteArrayInputStream(responseStr.getBytes("UTF-8"));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
	
			Document doc = builder.parse(input);
	
			Element rootElement = doc.getDocumentElement();
	
			NodeList resultNodes = rootElement.getElementsByTagName(resultTag);
			for ( int i = 0; i < resultNodes.getLength(); i++ ) {
				Element resultNode = (Element) resultNodes.item(i);
				
				int resultCode = -999;
				Element resultCodeElement = (Element) resultNode.getElementsByTagName("ResultCode").item(0);
				if ( resultCodeElement != null ) {
					Node codeNode = resultCodeElement.getFirstChild();
					if ( codeNode != null ) {
						resultCode = Integer.parseInt(codeNode.getNodeValue());
					}
				}
				ret.setResultCode(resultCode);
				
				// 999, 998 and -300 are the codes that carry a payload
				if ( resultCode == 999 ||
						resultCode == 998 ||
						resultCode == -300 ) {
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
						parseRate(resultNode,ret);
					}
					if ( resultTag.equals("GetRateMultipleVehicleTypesResult") ) {
						parseRateVehicleTypes(resultNode,ret);
					}
					if ( resultTag.equals("BookRideResult") ) {
						parseBookRideResult(resultNode,ret);
					}
					if ( resultTag.equals("ChangeRideResult") ) {
						parseRateQuote(resultNode,ret);
					}
					if ( resultTag.equals("GetActiveRideStatusResult") ) {
						parseDriverStatus(resultNode,ret);
					}
					if ( resultTag.equals("GetRideFinalActionsResult") ) {
						parseGratuityPrompts(resultNode,ret);
					}
					if ( resultTag.equals("GetRideDetailsResult") ) {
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
						parseLocations2(resultNode,ret);
					}
					if ( resultTag.equals("GetLinkedProfileDetailResponse") ) {
						parseProfileData(resultNode,ret);
					}
				} else {
					Element resultDescriptionElement = (Element) resultNode.getElementsByTagName("ResultDescription").item(0);
					if ( resultCode == -100 &&
							resultTag.equals("GetRateResult") ) {
						parseRate(resultNode,ret);
					}
					if ( resultDescriptionElement != null ) {
						Node desNode = resultDescriptionElement.getFirstChild();
						if ( desNode != null ) {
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

		return ret;
	}
	
	public void parseRateVehicleTypes(Element resultNode, ApiResponse target) {
		MultipleVehicleRatesResult result = (MultipleVehicleRatesResult) target;
		Element itemsElement = (Element) resultNode.getElementsByTagName("getRateVehicleTypeResultItems").item(0);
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
				
				parseRate(itemElement,item.target);
				items.add(item);
			}
			result.vehicleTypes = items;
		}
	}
	
	public void parseRate(Element resultNode, ApiResponse target) {
		RateResult result = (RateResult) target;
		
		Element currencyCodeElement = (Element) resultNode.getElementsByTagName("currencyCode").item(0);
		if ( currencyCodeElement != null ) {
			Node node = currencyCodeElement.getFirstChild();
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
			if ( node != null )
				result.setChargesFlatRate(Double.parseDouble(node.getNodeValue()));
		}
		
		Element rateNotAvailableElement = (Element) resultNode.getElementsByTagName("rateNotAvailableMessage").item(0);
		if ( rateNotAvailableElement != null ) {
			Node node = rateNotAvailableElement.getFirstChild();
			if ( node != null )
				result.setRateNotAvailableMessage(node.getNodeValue());
		}
	}
	
}
