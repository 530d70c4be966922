/*
 * Stand-in for the business-card reading service (a server that can't be had here): the four
 * bcws_* calls the app makes, answered in the XML the app parses (CRMBusinessCardXMLObject):
 *   <result><session key=".." value=".."><send id=".."/><finish_code>0</finish_code></session><card id=".."/></result>
 * A scan lot opens a card session; the app sends it back in a request header named
 * "Set-Cookie" (key=value). Uploaded card images are kept in Store.scannedCards.
 */
package stubserver;

import stubserver.StubServer.Part;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static stubserver.Store.l;
import static stubserver.Store.s;

final class CardService {

    static final String SESSION_KEY = "BCSESSIONID";
    private final Store st;

    CardService(Store store) {
        this.st = store;
    }

    Reply handle(String name, Req r) {
        switch (name) {
            case "bcws_send_scan_lot_data": return scanLot(r);
            case "bcws_send_card_data": return cardData(r, true);
            case "bcws_send_back_card_data": return cardData(r, false);
            case "bcws_send_end": return end(r);
            default: return error("E404", "unknown service: " + name);
        }
    }

    private Reply scanLot(Req r) {
        for (String k : new String[]{"service_id", "service_client_id", "service_division_id", "service_user_id", "card_count"}) {
            if (!r.has(k)) return error("E001", "required parameter missing: " + k);
        }
        Map<String, Object> lot = CrmService.row("SendID", String.valueOf(100000 + st.scanLots.size() + 1),
                "SessionValue", UUID.randomUUID().toString(), "ServiceId", r.p("service_id"),
                "ServiceClientId", r.p("service_client_id"), "ServiceDivisionId", r.p("service_division_id"),
                "ServiceUserId", r.p("service_user_id"), "ScannerName", r.p("scanner_name"),
                "CardCount", r.p("card_count"), "CardIDs", new ArrayList<>(), "Finished", 0);
        st.scanLots.add(lot);
        return xml(lot, null, null);
    }

    /** The lot named by send_id, checked against the session the app sends back. */
    private Map<String, Object> lot(Req r) {
        Map<String, Object> lot = st.find(st.scanLots, "SendID", r.p("send_id"));
        if (lot == null) return null;
        String session = r.header("Set-Cookie") + ";" + String.join(";", r.headers.getOrDefault("Cookie", List.of()));
        return session.contains(SESSION_KEY + "=" + s(lot, "SessionValue")) ? lot : null;
    }

    private Reply cardData(Req r, boolean front) {
        Map<String, Object> lot = lot(r);
        if (lot == null) return error("E002", "unknown send_id or session");
        Part file = null;
        for (Part p : r.files) if (p.name.equals(front ? "card_file1" : "card_file2")) file = p;
        Map<String, Object> card;
        if (front) {
            if (file == null) return error("E003", "card_file1 missing");
            card = CrmService.row("CardID", String.valueOf(500000 + st.scannedCards.size() + 1), "SendID", s(lot, "SendID"),
                    "CardExchangeDate", r.p("card_exchange_date"), "FrontImage", file.data, "BackImage", new byte[0]);
            st.scannedCards.add(card);
            l(lot, "CardIDs").add(s(card, "CardID"));
        } else {
            card = st.find(st.scannedCards, "CardID", r.p("card_id"));
            if (card == null) return error("E004", "unknown card_id");
            if (file != null) card.put("BackImage", file.data);
        }
        return xml(lot, null, s(card, "CardID"));
    }

    private Reply end(Req r) {
        Map<String, Object> lot = lot(r);
        if (lot == null) return error("E002", "unknown send_id or session");
        boolean complete = !l(lot, "CardIDs").isEmpty();
        lot.put("Finished", complete ? 1 : 0);
        return xml(lot, complete ? "0" : "1", null);
    }

    private static Reply xml(Map<String, Object> lot, String finishCode, String cardId) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
        sb.append("<session key=\"").append(SESSION_KEY).append("\" value=\"").append(s(lot, "SessionValue")).append("\">");
        sb.append("<send id=\"").append(s(lot, "SendID")).append("\"/>");
        if (finishCode != null) sb.append("<finish_code>").append(finishCode).append("</finish_code>");
        sb.append("</session>");
        if (cardId != null) sb.append("<card id=\"").append(cardId).append("\"/>");
        sb.append("</result>");
        return Reply.text(200, "text/xml; charset=UTF-8", sb.toString());
    }

    private static Reply error(String code, String message) {
        return Reply.text(200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><errors><error code=\""
                + code + "\" message=\"" + message.replace("\"", "'").replace("<", "(").replace("&", "+") + "\"/></errors></result>");
    }
}
