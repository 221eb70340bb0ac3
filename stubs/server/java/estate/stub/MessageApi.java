// Stands in for the app's backend server (the real one can't be had): the users' push messages, made when their orders and work orders change status.
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import estate.stub.StubServer.Call;

/** SERVER-API §9: state "pushMessages" holds PushMessage records (§1) with the user's userId and msgStatus (N shown, D deleted). */
class MessageApi {
	private static final String ORDER_STATES = "A待付款 B已支付,等待商家发货 C已发货,请确认收货 D已完成 E退款申请中 F已同意退款 G退款被拒绝 H退款成功 I已取消";
	private static final String WORK_ORDER_STATES = "A已提交 B已派工 C已处理 D已撤销 F已支付";

	private final StubServer s;

	MessageApi(StubServer s) {
		this.s = s;
		s.trxn("queryPushMsgList", this::queryPushMsgList);
		s.trxn("updatePushMsgStatus", this::updatePushMsgStatus);
	}

	/** A new message (status N) to the user: pushType D for orders, E for work orders. */
	static void push(StubServer s, String userId, String type, String title, String content) {
		JsonArray all = s.state.getAsJsonArray("pushMessages");
		int last = 0;
		for (JsonElement e : all) {
			last = Math.max(last, Integer.parseInt(StubServer.str(e.getAsJsonObject(), "msgSeq").substring(1)));
		}
		JsonObject u = s.user(userId);
		String now = PropertyApi.now();
		JsonObject m = new JsonObject();
		m.addProperty("msgSeq", String.format("M%06d", last + 1));
		m.addProperty("pushType", type);
		m.addProperty("tarCustId", StubServer.str(u, "customerId"));
		m.addProperty("tagId", "");
		m.addProperty("userId", userId);
		m.addProperty("pushTime", now);
		m.addProperty("createCust", "SYSTEM");
		m.addProperty("createTime", now);
		m.addProperty("pushTitle", title);
		m.addProperty("pushContent", content);
		m.addProperty("pushUrl", "");
		m.addProperty("pushCustContent", "");
		m.addProperty("procInd", "Y");
		m.addProperty("pushCounts", "1");
		m.addProperty("procMemo", title);
		m.addProperty("createCustName", "系统通知");
		m.addProperty("msgStatus", "N");
		all.add(m);
	}

	/** The message of an order's new status to its user (none for deleted and merged orders). */
	static void orderChanged(StubServer s, JsonObject record) {
		JsonObject order = record.getAsJsonObject("order");
		String state = state(ORDER_STATES, StubServer.str(order, "orderStatus"));
		if (state == null || "Z".equals(StubServer.str(order, "orderType"))) {
			return;
		}
		String merchant = StubServer.str(OrderApi.merchant(s, StubServer.str(order, "merchantCode")), "merchantName");
		push(s, StubServer.str(record, "userId"), "D", "订单" + state.split(",")[0],
				"您" + (merchant.isEmpty() ? "" : "在" + merchant) + "的订单" + StubServer.str(order, "orderId") + "(￥" + StubServer.str(order, "actAmt") + ")" + state + "。");
	}

	/** The message of a work order's new status to the user who made it (none for deleted ones). */
	static void workOrderChanged(StubServer s, JsonObject wo) {
		String state = state(WORK_ORDER_STATES, StubServer.str(wo, "workOrderStatus"));
		if (state != null) {
			push(s, StubServer.str(wo, "createUserId"), "E", "报修单" + state,
					"您的报修单" + StubServer.str(wo, "workOrderId") + "(" + StubServer.str(wo, "woDesc") + ")" + state + "。");
		}
	}

	/** The text of a status in a table of "letter text" entries, or null. */
	private static String state(String table, String status) {
		for (String entry : table.split(" ")) {
			if (!status.isEmpty() && entry.startsWith(status)) {
				return entry.substring(1);
			}
		}
		return null;
	}

	/** {userId, msgStatus, pageNo, pageSize}: pushMsgList[] of the user's messages in that status, newest first. */
	private Object queryPushMsgList(Call c) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : s.state.getAsJsonArray("pushMessages")) {
			JsonObject m = e.getAsJsonObject();
			if (StubServer.str(m, "userId").equals(c.str("userId")) && StubServer.str(m, "msgStatus").equals(c.str("msgStatus"))) {
				found.add(m);
			}
		}
		found.sort((a, b) -> (StubServer.str(b, "pushTime") + StubServer.str(b, "msgSeq")).compareTo(StubServer.str(a, "pushTime") + StubServer.str(a, "msgSeq")));
		int pageNo = c.str("pageNo").isEmpty() ? 1 : Integer.parseInt(c.str("pageNo"));
		int pageSize = c.str("pageSize").isEmpty() ? found.size() : Integer.parseInt(c.str("pageSize"));
		JsonArray list = new JsonArray();
		for (int i = (pageNo - 1) * pageSize; i >= 0 && i < found.size() && i < pageNo * pageSize; i++) {
			list.add(found.get(i).deepCopy());
		}
		JsonObject o = StubServer.ok();
		o.add("pushMsgList", list);
		return o;
	}

	/** {userId, msgSeq, msgStatus}: a message of the user gets the status (D: deleted). */
	private Object updatePushMsgStatus(Call c) {
		for (JsonElement e : s.state.getAsJsonArray("pushMessages")) {
			JsonObject m = e.getAsJsonObject();
			if (StubServer.str(m, "msgSeq").equals(c.str("msgSeq")) && StubServer.str(m, "userId").equals(c.str("userId"))) {
				if (c.str("msgStatus").isEmpty()) {
					return StubServer.error("MSG0002", "消息状态不能为空");
				}
				m.addProperty("msgStatus", c.str("msgStatus"));
				return StubServer.ok();
			}
		}
		return StubServer.error("MSG0001", "消息不存在");
	}
}
