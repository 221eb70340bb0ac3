// Stands in for the app's backend server (the real one can't be had): laundry orders, from the clothes on offer to pickup and delivery.
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import estate.stub.StubServer.Call;

/**
 * SERVER-API §8 over the state's laundryCategories ({commCode, name, children: [{name, goods: [goodsCode]}]}), laundryDiscounts
 * ({commCode, startCount, discont}), laundryEmps (staff {userId, customerId, commCode}) and the laundry goods (goodsClass X) of
 * "goods". Orders are type X records of "orders" (OrderApi); paying one is A -> B as for any order. Statuses: §1.1.
 */
public class LaundryApi {
	private final StubServer s;

	LaundryApi(StubServer s) {
		this.s = s;
		s.trxn("xyCategoryList", this::xyCategoryList);
		s.trxn("xyDiscontList", this::xyDiscontList);
		s.trxn("genXiyiOrderInfo", this::genXiyiOrderInfo);
		s.trxn("xySend", this::xySend);
		s.trxn("xySendUpdate", this::xySendUpdate);
		s.trxn("xyEmpInfo", this::xyEmpInfo);
		s.trxn("xyEmpQueryOrders", this::xyEmpQueryOrders);
		s.trxn("xyGetConfirm", c -> confirm(c, "B", "C", "订单不是揽件中状态"));
		s.trxn("xySendConfirm", c -> confirm(c, "L", "D", "订单不是待派送状态"));
	}

	/**
	 * The laundry's own work, which no app call asks for: moves the order one step on, picked up (C) -> washing (M) -> ready
	 * at the service point (K); false when it is at none of these steps.
	 */
	public static boolean step(StubServer s, String orderId) {
		synchronized (s) {
			JsonObject r = OrderApi.record(s, orderId);
			JsonObject order = r == null ? null : r.getAsJsonObject("order");
			String next = order == null || !"X".equals(StubServer.str(order, "orderType")) ? ""
					: "C".equals(StubServer.str(order, "orderStatus")) ? "M" : "M".equals(StubServer.str(order, "orderStatus")) ? "K" : "";
			if (!next.isEmpty()) {
				order.addProperty("orderStatus", next);
			}
			return !next.isEmpty();
		}
	}

	/** §8.1 {commCode}: list[] of the community's categories, {name, children: [{name, children: [{mesGoods: Goods}]}]}. */
	private Object xyCategoryList(Call c) {
		JsonArray list = new JsonArray();
		for (JsonElement e : s.state.getAsJsonArray("laundryCategories")) {
			JsonObject cat = e.getAsJsonObject();
			if (!StubServer.str(cat, "commCode").equals(c.str("commCode"))) {
				continue;
			}
			JsonArray groups = new JsonArray();
			for (JsonElement g : cat.getAsJsonArray("children")) {
				JsonArray items = new JsonArray();
				for (JsonElement code : g.getAsJsonObject().getAsJsonArray("goods")) {
					JsonObject goods = ShopApi.goods(s, code.getAsString()).deepCopy();
					goods.remove("goodsPropList");
					JsonObject item = new JsonObject();
					item.add("mesGoods", goods);
					items.add(item);
				}
				JsonObject group = new JsonObject();
				group.addProperty("name", StubServer.str(g.getAsJsonObject(), "name"));
				group.add("children", items);
				groups.add(group);
			}
			JsonObject o = new JsonObject();
			o.addProperty("name", StubServer.str(cat, "name"));
			o.add("children", groups);
			list.add(o);
		}
		JsonObject o = StubServer.ok();
		o.add("list", list);
		return o;
	}

	/** §8.2 {commCode}: list[] of the community's discounts {discont, startCount}, fewest pieces first. */
	private Object xyDiscontList(Call c) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : s.state.getAsJsonArray("laundryDiscounts")) {
			if (StubServer.str(e.getAsJsonObject(), "commCode").equals(c.str("commCode"))) {
				found.add(e.getAsJsonObject());
			}
		}
		found.sort((a, b) -> Integer.parseInt(StubServer.str(a, "startCount")) - Integer.parseInt(StubServer.str(b, "startCount")));
		JsonArray list = new JsonArray();
		for (JsonObject d : found) {
			JsonObject o = new JsonObject();
			o.addProperty("discont", StubServer.str(d, "discont"));
			o.addProperty("startCount", StubServer.str(d, "startCount"));
			list.add(o);
		}
		JsonObject o = StubServer.ok();
		o.add("list", list);
		return o;
	}

	/** §8.3: one order of type X (status A) at the laundry of the goods, with its community and pickup time. */
	private Object genXiyiOrderInfo(Call c) {
		if (s.user(c.str("userId")) == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		JsonArray lines = c.body.getAsJsonArray("orderGoodsList");
		if (lines == null || lines.size() == 0) {
			return StubServer.error("ORDR0006", "请选择要洗的衣物");
		}
		String merchantCode = "";
		for (JsonElement e : lines) {
			JsonObject goods = ShopApi.goods(s, StubServer.str(e.getAsJsonObject().getAsJsonObject("id"), "goodsCode"));
			if (goods == null || !"X".equals(StubServer.str(goods, "goodsClass"))) {
				return StubServer.error("ORDR0007", "洗衣服务不存在");
			}
			merchantCode = StubServer.str(goods, "merchantCode");
		}
		if (c.str("commCode").isEmpty()) {
			return StubServer.error("ORDR0008", "请选择地址");
		}
		OrderApi.create(s, c.body, merchantCode, lines);
		return StubServer.ok();
	}

	/** §8.4 {orderId, customerId, serviceTime, addrDesc, commCode}: the owner books the delivery of a ready order, K -> L. */
	private Object xySend(Call c) {
		JsonObject order = own(c);
		if (order == null || !"K".equals(StubServer.str(order, "orderStatus"))) {
			return StubServer.error("ORDR0009", "订单不是待取件状态");
		}
		order.addProperty("serviceTime", c.str("serviceTime"));
		order.addProperty("addrDesc", c.str("addrDesc"));
		order.addProperty("orderStatus", "L");
		return StubServer.ok();
	}

	/** §8.5 {orderId, customerId, commCode, changeType C|P, serviceTime}: the owner cancels the delivery (L -> K) or moves it. */
	private Object xySendUpdate(Call c) {
		JsonObject order = own(c);
		if (order == null || !"L".equals(StubServer.str(order, "orderStatus"))) {
			return StubServer.error("ORDR0010", "订单不是待派送状态");
		}
		if ("C".equals(c.str("changeType"))) {
			order.addProperty("orderStatus", "K");
		} else {
			order.addProperty("serviceTime", c.str("serviceTime"));
		}
		return StubServer.ok();
	}

	/** §8.6 {userId}: commList[] {commCode, commName} of the communities the user serves for laundry (none: not staff). */
	private Object xyEmpInfo(Call c) {
		JsonArray list = new JsonArray();
		for (JsonElement e : s.state.getAsJsonArray("laundryEmps")) {
			if (StubServer.str(e.getAsJsonObject(), "userId").equals(c.str("userId"))) {
				String code = StubServer.str(e.getAsJsonObject(), "commCode");
				for (JsonElement m : s.state.getAsJsonArray("communities")) {
					if (StubServer.str(m.getAsJsonObject(), "commCode").equals(code)) {
						JsonObject comm = new JsonObject();
						comm.addProperty("commCode", code);
						comm.addProperty("commName", StubServer.str(m.getAsJsonObject(), "commName"));
						list.add(comm);
					}
				}
			}
		}
		JsonObject o = StubServer.ok();
		o.add("commList", list);
		return o;
	}

	/** §8.7 {commCode, pageNo, pageSize}: orderInfoList[] {order} of the community's laundry orders, newest first, for its staff. */
	private Object xyEmpQueryOrders(Call c) {
		if (emp(c.session.userId, "userId", c.str("commCode")) == null) {
			return StubServer.error("ORDR0011", "您不是该小区的洗衣员工");
		}
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : s.state.getAsJsonArray("orders")) {
			JsonObject order = e.getAsJsonObject().getAsJsonObject("order");
			if ("X".equals(StubServer.str(order, "orderType")) && c.str("commCode").equals(StubServer.str(order, "commCode"))) {
				found.add(0, order);
			}
		}
		int pageNo = Integer.parseInt(c.str("pageNo")), pageSize = Integer.parseInt(c.str("pageSize"));
		JsonArray list = new JsonArray();
		for (JsonObject order : found.subList(Math.min(found.size(), (pageNo - 1) * pageSize), Math.min(found.size(), pageNo * pageSize))) {
			JsonObject info = new JsonObject();
			info.add("order", order.deepCopy());
			list.add(info);
		}
		JsonObject o = StubServer.ok();
		o.add("orderInfoList", list);
		return o;
	}

	/** §8.8 {customerId (staff), orderId}: staff of the order's community confirm the pickup (B -> C) or the delivery (L -> D). */
	private Object confirm(Call c, String from, String to, String refused) {
		JsonObject r = OrderApi.record(s, c.str("orderId"));
		JsonObject order = r == null ? null : r.getAsJsonObject("order");
		if (order == null || !"X".equals(StubServer.str(order, "orderType"))) {
			return StubServer.error("ORDR0001", "订单不存在");
		}
		if (emp(c.str("customerId"), "customerId", StubServer.str(order, "commCode")) == null) {
			return StubServer.error("ORDR0011", "您不是该小区的洗衣员工");
		}
		if (!from.equals(StubServer.str(order, "orderStatus"))) {
			return StubServer.error("ORDR0012", refused);
		}
		order.addProperty("orderStatus", to);
		return StubServer.ok();
	}

	/** The laundry staff record whose key (userId or customerId) is id and who serves commCode, or null. */
	private JsonObject emp(String id, String key, String commCode) {
		for (JsonElement e : s.state.getAsJsonArray("laundryEmps")) {
			JsonObject emp = e.getAsJsonObject();
			if (StubServer.str(emp, key).equals(id) && StubServer.str(emp, "commCode").equals(commCode)) {
				return emp;
			}
		}
		return null;
	}

	/** The laundry order of c's orderId when c's customerId owns it, or null. */
	private JsonObject own(Call c) {
		JsonObject r = OrderApi.record(s, c.str("orderId"));
		JsonObject order = r == null ? null : r.getAsJsonObject("order");
		return order != null && "X".equals(StubServer.str(order, "orderType"))
				&& StubServer.str(order, "customerId").equals(c.str("customerId")) ? order : null;
	}
}
