package com.tornelix.gw.utils;

import android.annotation.SuppressLint;
import com.tornelix.gw.model.ActionDetail;
import com.tornelix.gw.model.ActiveRideStatusResult;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.Choice;
import com.tornelix.gw.model.EntryList;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.GratuityButton;
import com.tornelix.gw.model.Itinerary;
import com.tornelix.gw.model.Ride;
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
 * Turns DOM elements from API responses into model objects. Every field follows one rule: find the
 * first descendant with the tag, then take the value of its first child node. If the tag is
 * missing or the element is empty, the setter is never called, so the model keeps whatever it held
 * before. The lint suppression covers the date formats, which are built without an explicit
 * Locale.
 */
@SuppressLint("SimpleDateFormat")
public class ResponseParser {
    /**
     * Builds one Ride for each ProviderRideSummary found anywhere under e, in document order. The
     * response must be an EntryList, or the cast fails.
     */
    private void parseRideSummaries(Element e, ApiResponse response) {
        EntryList lst = (EntryList) response;
        List<Ride> entries = new ArrayList<Ride>();
        // The list is attached before it is filled. If a number fails to parse, the exception
        // leaves this method and the response keeps the rides completed before it.
        lst.setEntries(entries);
        Node node;
        // getElementsByTagName matches descendants at any depth, not only direct children. Each
        // item(0) below therefore takes the first match inside the summary, wherever it sits.
        NodeList nl = e.getElementsByTagName("ProviderRideSummary");
        for (int i = 0; i < nl.getLength(); i++) {
            Ride s = new Ride();
            Element ee = (Element) nl.item(i);
            node = ee.getElementsByTagName("ResNo").item(0);
            if (node != null) {
                // getFirstChild returns only the first child node. Text split across several nodes
                // is cut off, and a child element or comment yields a null value.
                Node n = node.getFirstChild();
                if (n != null) {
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
                    // A pickup time that does not parse leaves the date unset, and the rest of the
                    // summary is still read.
                    try {
                        // The pattern has no zone, so the text is read in the device's default
                        // time zone. parse(String) ignores trailing text, so a suffix after the
                        // seconds, such as fractional seconds or an offset, is dropped and not
                        // rejected.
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
                    // Double.parseDouble throws NumberFormatException on text that is not a
                    // number, including blank text. That aborts the whole list from this ride on.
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
                    // Boolean.valueOf gives true only for "true" in any letter case. Any other
                    // text, such as "1" or "yes", gives false.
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
                    s.setCanLocateDriver(Boolean.valueOf(n.getNodeValue()));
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
                    // Integer.parseInt throws on blank, decimal or out-of-range text, with the
                    // same abort as TotalCharges.
                    s.setResStatusInt(Integer.parseInt(n.getNodeValue()));
                }
            }
            entries.add(s);
        }

    }

    /**
     * Fills an Itinerary from a gratuity-prompt element. The XML names map onto generic setters:
     * TargetResNo to code, CurrencySymbol to name, CurrencyCode to type. The title fields at the
     * end follow the same kind of mapping.
     */
    private void parseGratuityPrompts(Element e, ApiResponse response) {
        Itinerary gf = (Itinerary) response;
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

        // Segments are replaced only when GratuityPromptItems is present. If it is absent, the
        // itinerary's earlier segments stay in place.
        Element gratuityPromptItemsNode = (Element) e.getElementsByTagName(
                "GratuityPromptItems").item(0);
        if (gratuityPromptItemsNode != null) {
            ArrayList<ActionDetail> segments = new ArrayList<ActionDetail>();
            NodeList gratuityPromptItems = gratuityPromptItemsNode
                    .getChildNodes();
            for (int i = 0; i < gratuityPromptItems.getLength(); i++) {
                ActionDetail s = new ActionDetail();
                // Every child node of the container is cast to Element, so the container is
                // expected to hold only element children and no text nodes such as indentation
                // whitespace.
                Element gratuityPromptItemNode = (Element) gratuityPromptItems
                        .item(i);
                // Lookups are scoped to this item, so its ItemId and LayoutType never come from a
                // neighbouring item or from RatingPromptItems.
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
                        // A LayoutType that is not an integer throws and abandons the rest of the
                        // prompt parse, including rating items and titles.
                        s.setLayoutType(Integer.parseInt(n.getNodeValue()));
                    }
                }

                node = gratuityPromptItemNode
                        .getElementsByTagName("CaptionText").item(0);
                if (node != null) {
                    Node n = node.getFirstChild();
                    if (n != null) {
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

                    ArrayList<GratuityButton> buttons = new ArrayList<GratuityButton>();
                    Element gratuityButtonsNode = (Element) gratuityPromptItemNode
                            .getElementsByTagName("GratuityButtons").item(0);
                    // Buttons are set only when GratuityButtons exists. An item without that
                    // element keeps the ActionDetail's own buttons value, not an empty list.
                    if (gratuityButtonsNode != null) {
                        NodeList gratuityButtonItems = gratuityButtonsNode
                                .getChildNodes();
                        for (int j = 0; j < gratuityButtonItems.getLength(); j++) {
                            GratuityButton gb = new GratuityButton();
                            // The same rule applies here: every child node of GratuityButtons must
                            // be an element.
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
                                    // Boolean.parseBoolean, like valueOf, is true only for "true"
                                    // in any case.
                                    gb.setSelected(Boolean.parseBoolean(n
                                            .getNodeValue()));
                                }
                            }
                            buttons.add(gb);
                        }
                        s.setButtons(buttons);
                    }
                }
                segments.add(s);
            }
            gf.setSegments(segments);
        }

        // Rating options are replaced only when RatingPromptItems is present, and they are read
        // with the same child-element rule as the gratuity items.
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

        // These lookups search all of e. If a prompt item held an element with the same tag, the
        // first match in document order would win.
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
     * Fills an ActiveRideStatusResult from a driver-status element. The response must be of that
     * type. Number errors are handled differently per field: ResStatusInt failures are swallowed,
     * while coordinate and RefreshRateSeconds failures propagate.
     */
    private void parseDriverStatus(Element e, ApiResponse response) {
        ActiveRideStatusResult r = (ActiveRideStatusResult) response;
        Node node = e.getElementsByTagName("ResStatus").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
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
        // The coordinate is always set, even when VehicleCoordinate is absent. Callers get a fresh
        // GeoPoint, never null, and must not treat its presence as proof that a position was sent.
        GeoPoint vcd = new GeoPoint();
        node = e.getElementsByTagName("VehicleCoordinate").item(0);
        if (node != null) {
            // Latitude and Longitude are looked up only inside VehicleCoordinate. Reusing node
            // here is harmless, because the next lookup below overwrites it.
            Element ee = (Element) node;
            node = ee.getElementsByTagName("Latitude").item(0);
            if (node != null) {
                Node n = node.getFirstChild();
                if (n != null) {
                    // Non-numeric coordinates throw out of the method, leaving the timestamp and
                    // every later field unset.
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
                // This uses the same zone-less pattern as PickupDateTime. Unlike that field, a
                // failed parse here actively sets null instead of leaving the old value.
                SimpleDateFormat dts = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss");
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
                // Any failure to read the status code, including bad number text, leaves it unset
                // and parsing continues.
                try {
                    r.setResStatusInt(Integer.parseInt(n.getNodeValue()));
                } catch (Exception e1) {}
            }
        }

        node = e.getElementsByTagName("RefreshRateSeconds").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                // Unlike ResStatusInt, bad text here throws and skips both suppress flags below.
                r.setRefreshRateSeconds(Integer.parseInt(n.getNodeValue()));
            }
        }

        node = e.getElementsByTagName("SuppressBlankVehicleMessage").item(0);
        if (node != null) {
            Node n = node.getFirstChild();
            if (n != null) {
                // Anything other than "true", in any case, gives false.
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
}
