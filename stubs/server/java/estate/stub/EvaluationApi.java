// Stands in for the app's backend server (the real one can't be had): the users' ratings of their completed orders.
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import estate.stub.StubServer.Call;

/** SERVER-API §7.10–7.11: an order's "judged" says whether it was rated; state "evaluations" keeps the ratings. */
class EvaluationApi {
	private final StubServer s;

	EvaluationApi(StubServer s) {
		this.s = s;
		s.trxn("queryEvaluateInd", this::queryEvaluateInd);
		s.trxn("evaluateMerchantGoods", this::evaluateMerchantGoods);
	}

	/** {userId, orderIds: "id1,id2"}: evaluateIndBeanList[{orderId, evaluateInd}] of those that are the user's orders. */
	private Object queryEvaluateInd(Call c) {
		JsonArray list = new JsonArray();
		for (String id : c.str("orderIds").split(",")) {
			JsonObject record = OrderApi.record(s, id.trim());
			if (record != null && StubServer.str(record, "userId").equals(c.str("userId"))) {
				JsonObject bean = new JsonObject();
				bean.addProperty("orderId", id.trim());
				bean.addProperty("evaluateInd", "Y".equals(StubServer.str(record.getAsJsonObject("order"), "judged")) ? "Y" : "N");
				list.add(bean);
			}
		}
		JsonObject o = StubServer.ok();
		o.add("evaluateIndBeanList", list);
		return o;
	}

	/** {orderId, userId, score}: the rating (the app sends 0..4 for one to five stars) of a completed order of the user, once. */
	private Object evaluateMerchantGoods(Call c) {
		JsonObject record = OrderApi.record(s, c.str("orderId"));
		if (record == null || !StubServer.str(record, "userId").equals(c.str("userId"))) {
			return StubServer.error("ORDR0001", "订单不存在");
		}
		JsonObject order = record.getAsJsonObject("order");
		if (!"D".equals(StubServer.str(order, "orderStatus"))) {
			return StubServer.error("EVAL0001", "订单未完成,不能评价");
		}
		if ("Y".equals(StubServer.str(order, "judged"))) {
			return StubServer.error("EVAL0002", "该订单已评价");
		}
		if (!c.str("score").matches("[0-4]")) {
			return StubServer.error("EVAL0003", "评分无效");
		}
		order.addProperty("judged", "Y");
		JsonObject e = new JsonObject();
		e.addProperty("orderId", c.str("orderId"));
		e.addProperty("userId", c.str("userId"));
		e.addProperty("merchantCode", StubServer.str(order, "merchantCode"));
		e.addProperty("stars", String.valueOf(Integer.parseInt(c.str("score")) + 1));
		e.addProperty("evaluateTime", PropertyApi.now());
		s.state.getAsJsonArray("evaluations").add(e);
		return StubServer.ok();
	}
}
