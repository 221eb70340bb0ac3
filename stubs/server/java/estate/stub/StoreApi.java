// Stands in for the app's backend server (the real one can't be had): shop owners' applications, shops and orders, and the bonus points.
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import estate.stub.StubServer.Call;

/**
 * SERVER-API §7.13 and §9 (queryBonus): shops in the state's merchants (owner = the user's id), their orders in "orders";
 * bonus points in "bonusAccounts" {bounusId, userId} and "bonusDetails" (Bonus of §1).
 */
class StoreApi {
	/** The moves (from + to) a shop's owner makes on its orders: accept, refuse, refuse delivery, grant or refuse a refund. */
	private static final Set<String> MERCHANT_MOVES = new HashSet<String>(Arrays.asList("BC", "AI", "BF", "EF", "EG"));
	/** The merchantType of each serviceType of the dictionary: 餐饮外卖 快餐, 便民采购 零售, 开换锁 开锁, 物管维修 D. */
	private static final String SERVICE_TYPES = "A=A,B=C,C=B,D=D";

	private final StubServer s;

	StoreApi(StubServer s) {
		this.s = s;
		s.trxn("applyShop", this::applyShop);
		s.trxn("queryUserMerchants", this::queryUserMerchants);
		s.trxn("queryMerchantOrders", this::queryMerchantOrders);
		s.trxn("queryBonus", this::queryBonus);
	}

	/** {merchantName, userId, serviceType, cityName, addressLine, mobileNo, servicePerson, phoneNo?}: a new shop waiting (merStatus A). */
	private Object applyShop(Call c) {
		if (s.user(c.str("userId")) == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		for (String name : new String[] { "merchantName", "serviceType", "cityName", "addressLine", "mobileNo", "servicePerson" }) {
			if (c.str(name).trim().isEmpty()) {
				return StubServer.error("MERC0001", "请输入完整的开店信息");
			}
		}
		String type = null;
		for (String pair : SERVICE_TYPES.split(",")) {
			if (pair.startsWith(c.str("serviceType") + "=")) {
				type = pair.substring(2);
			}
		}
		if (type == null) {
			return StubServer.error("MERC0002", "服务类别不存在");
		}
		JsonArray merchants = s.state.getAsJsonArray("merchants");
		JsonObject m = new JsonObject();
		m.addProperty("merchantType", type);
		m.addProperty("merchantCode", String.format("N%04d", merchants.size() + 1));
		m.addProperty("merchantName", c.str("merchantName").trim());
		m.addProperty("merchantClass", "");
		m.addProperty("merStatus", "A");
		m.addProperty("owner", c.str("userId"));
		m.addProperty("addrCode", "");
		m.addProperty("cityName", c.str("cityName"));
		m.addProperty("addressLine", c.str("addressLine").trim());
		m.addProperty("servicePhone", c.str("phoneNo").isEmpty() ? c.str("mobileNo") : c.str("phoneNo"));
		m.addProperty("contactMobileNo", c.str("mobileNo"));
		m.addProperty("contactPersopn", c.str("servicePerson"));
		m.addProperty("merchantDesc", "");
		m.addProperty("starLevel", "0");
		m.addProperty("attentionScore", "0");
		m.addProperty("monthSales", "0");
		m.addProperty("pageView", "0");
		m.addProperty("benefitInd", "N");
		m.addProperty("merchantImage", "");
		merchants.add(m);
		return StubServer.ok();
	}

	/** {userId}: merchants[] (Merchant) the user owns. */
	private Object queryUserMerchants(Call c) {
		JsonArray list = new JsonArray();
		for (JsonElement e : s.state.getAsJsonArray("merchants")) {
			if (c.str("userId").equals(StubServer.str(e.getAsJsonObject(), "owner"))) {
				list.add(ShopApi.merchantPart(e.getAsJsonObject()));
			}
		}
		JsonObject o = StubServer.ok();
		o.add("merchants", list);
		return o;
	}

	/** {merchantCode, between? (months), orderStatus?}: orderList[] (flat Order) of the caller's shop, newest first. */
	private Object queryMerchantOrders(Call c) {
		JsonObject m = ShopApi.merchant(s, c.str("merchantCode"));
		if (m == null) {
			return StubServer.error("ABFM0040", "商家不存在");
		}
		if (!c.session.userId.equals(StubServer.str(m, "owner"))) {
			return StubServer.error("MERC0003", "您不是该店铺的店主");
		}
		int between = c.str("between").isEmpty() ? 0 : Integer.parseInt(c.str("between"));
		LocalDateTime since = LocalDateTime.now().minusMonths(between);
		JsonArray list = new JsonArray();
		for (JsonElement e : s.state.getAsJsonArray("orders")) {
			JsonObject order = e.getAsJsonObject().getAsJsonObject("order");
			if (c.str("merchantCode").equals(StubServer.str(order, "merchantCode"))
					&& (c.str("orderStatus").isEmpty() || c.str("orderStatus").equals(StubServer.str(order, "orderStatus")))
					&& (between <= 0 || !LocalDateTime.parse(StubServer.str(order, "orderTime"), OrderApi.TIME).isBefore(since))) {
				list.add(order.deepCopy());
			}
		}
		JsonArray newestFirst = new JsonArray();
		for (int i = list.size() - 1; i >= 0; i--) {
			newestFirst.add(list.get(i));
		}
		JsonObject o = StubServer.ok();
		o.add("orderList", newestFirst);
		return o;
	}

	/** {userId}: bonus {bounusId, accountE = Σ(dbTransE - crTransE)} ({} without an account) and its detailList, newest first. */
	private Object queryBonus(Call c) {
		JsonObject bonus = new JsonObject();
		JsonArray details = new JsonArray();
		for (JsonElement a : s.state.getAsJsonArray("bonusAccounts")) {
			if (c.str("userId").equals(StubServer.str(a.getAsJsonObject(), "userId"))) {
				String id = StubServer.str(a.getAsJsonObject(), "bounusId");
				BigDecimal sum = BigDecimal.ZERO;
				for (JsonElement e : s.state.getAsJsonArray("bonusDetails")) {
					JsonObject d = e.getAsJsonObject();
					if (id.equals(StubServer.str(d, "bounusId"))) {
						sum = sum.add(OrderApi.amount(StubServer.str(d, "dbTransE"))).subtract(OrderApi.amount(StubServer.str(d, "crTransE")));
						details.add(d.deepCopy());
					}
				}
				bonus.addProperty("bounusId", id);
				bonus.addProperty("accountE", sum.toPlainString());
			}
		}
		JsonArray newestFirst = new JsonArray();
		for (int i = details.size() - 1; i >= 0; i--) {
			newestFirst.add(details.get(i));
		}
		JsonObject o = StubServer.ok();
		o.add("bonus", bonus);
		o.add("detailList", newestFirst);
		return o;
	}

	/**
	 * Whether userId may move this order to status: its own user may (OrderApi's rules), the owner of its shop only by a
	 * merchant's move; laundry (X) orders are moved by the laundry staff.
	 */
	static boolean mayMove(StubServer s, JsonObject record, String userId, String status) {
		JsonObject order = record.getAsJsonObject("order");
		if (userId.equals(StubServer.str(record, "userId")) || "X".equals(StubServer.str(order, "orderType"))) {
			return true;
		}
		JsonObject m = ShopApi.merchant(s, StubServer.str(order, "merchantCode"));
		return m != null && userId.equals(StubServer.str(m, "owner")) && MERCHANT_MOVES.contains(StubServer.str(order, "orderStatus") + status);
	}
}
