// Stands in for the app's backend server (the real one can't be had): the property bills of the houses (state "estateBills").
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;

import estate.stub.StubServer.Call;

/** SERVER-API §6.2, §6.3: the bills of the user's default house; paying a type B order pays the bills named in its extCode. */
class EstateBillApi {
	private final StubServer s;

	EstateBillApi(StubServer s) {
		this.s = s;
		s.trxn("queryEstateAcctBill", this::queryEstateAcctBill);
		s.onPaid("B", this::billsPaid);
	}

	/** {userId, payedInd?}: estateAcctBillList[] of the bills of the user's default house (with that payedInd). */
	private Object queryEstateAcctBill(Call c) {
		JsonObject u = s.user(c.str("userId"));
		if (u == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		JsonArray list = new JsonArray();
		for (JsonElement e : s.state.getAsJsonArray("estateBills")) {
			JsonObject bill = e.getAsJsonObject();
			if (StubServer.str(bill, "houseCode").equals(StubServer.str(u, "houseCode"))
					&& (c.str("payedInd").isEmpty() || c.str("payedInd").equals(StubServer.str(bill, "payedInd")))) {
				list.add(bill.deepCopy());
			}
		}
		JsonObject o = StubServer.ok();
		o.add("estateAcctBillList", list);
		return o;
	}

	/** The bills whose numbers the order's extCode lists become paid by it. */
	private void billsPaid(JsonObject record) {
		String orderId = StubServer.str(record.getAsJsonObject("order"), "orderId");
		for (String no : StubServer.str(record, "extCode").split(",")) {
			for (JsonElement e : s.state.getAsJsonArray("estateBills")) {
				JsonObject bill = e.getAsJsonObject();
				if (StubServer.str(bill, "estateBillNo").equals(no.trim())) {
					bill.addProperty("payedInd", "Y");
					bill.addProperty("orderId", orderId);
					bill.addProperty("trxnNo", orderId);
					bill.addProperty("payedDate", LocalDateTime.now().format(OrderApi.TIME).substring(0, 10));
				}
			}
		}
	}
}
