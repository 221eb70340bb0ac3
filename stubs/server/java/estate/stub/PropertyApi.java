// Stands in for the app's backend server (the real one can't be had): community notices and the residents' repair work orders.
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import estate.stub.StubServer.Call;

/** SERVER-API §6.1 and §6.4-6.9: the state's notices and workOrders (WorkOrder of §1), the staff side of repairs and their fee orders (H). */
class PropertyApi {
	private final StubServer s;

	PropertyApi(StubServer s) {
		this.s = s;
		s.trxn("queryNoticeList", this::queryNoticeList);
		s.trxn("genWorkOrder", this::genWorkOrder);
		s.trxn("queryWorkOrders", this::queryWorkOrders);
		s.trxn("updateWorkOrderStatus", this::updateWorkOrderStatus);
		s.trxn("queryEmpWorkOrders", this::queryEmpWorkOrders);
		s.trxn("baoxiuOrderCreate", this::baoxiuOrderCreate);
		s.onPaid("H", this::repairPaid);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** {commCode}: noticeList[] of the community, newest first (the app shows those with procInd Y). */
	private Object queryNoticeList(Call c) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : s.state.getAsJsonArray("notices")) {
			if (StubServer.str(e.getAsJsonObject(), "commCode").equals(c.str("commCode"))) {
				list.add(e.getAsJsonObject().deepCopy());
			}
		}
		Collections.sort(list, (a, b) -> StubServer.str(b, "noticeTime").compareTo(StubServer.str(a, "noticeTime")));
		JsonArray noticeList = new JsonArray();
		for (JsonObject o : list) {
			noticeList.add(o);
		}
		JsonObject o = StubServer.ok();
		o.add("noticeList", noticeList);
		return o;
	}

	/** {createCust, customerId, workTime, woType, woDesc, woMemo, addrDesc, merchantCode, userId}: a new work order in status A. */
	private Object genWorkOrder(Call c) {
		JsonObject u = s.user(c.str("userId"));
		if (u == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		for (String name : new String[] { "woDesc", "woMemo", "addrDesc", "workTime" }) {
			if (c.str(name).trim().isEmpty()) {
				return StubServer.error("ABFM0050", "请填写完整的报修信息");
			}
		}
		JsonArray all = s.state.getAsJsonArray("workOrders");
		int last = 1000;
		for (JsonElement e : all) {
			String id = StubServer.str(e.getAsJsonObject(), "workOrderId");
			if (id.matches("W\\d+")) {
				last = Math.max(last, Integer.parseInt(id.substring(1)));
			}
		}
		JsonObject wo = new JsonObject();
		wo.addProperty("workOrderId", "W" + (last + 1));
		wo.addProperty("workOrderTime", now());
		wo.addProperty("workOrderStatus", "A");
		wo.addProperty("createCuts", StubServer.str(u, "customerId"));
		wo.addProperty("customerId", StubServer.str(u, "customerId"));
		wo.addProperty("orderId", "");
		for (String name : new String[] { "workTime", "woType", "woDesc" }) {
			wo.addProperty(name, c.str(name));
		}
		for (String name : new String[] { "assignWorker", "assignTime", "finishTime" }) {
			wo.addProperty(name, "");
		}
		wo.addProperty("finishInd", "N");
		wo.addProperty("woMemo", c.str("woMemo"));
		wo.addProperty("addrDesc", c.str("addrDesc"));
		wo.addProperty("feeInd", "N");
		wo.addProperty("feeOrderId", "");
		wo.addProperty("attachment", "");
		wo.addProperty("merchantCode", c.str("merchantCode"));
		wo.addProperty("createUserId", StubServer.str(u, "userId"));
		all.add(wo);
		JsonObject o = StubServer.ok();
		o.addProperty("workOrderId", StubServer.str(wo, "workOrderId"));
		return o;
	}

	/** {userId, woType}: workOrders[] the user made, of that type, newest first; deleted ones (E) left out. */
	private Object queryWorkOrders(Call c) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : s.state.getAsJsonArray("workOrders")) {
			JsonObject wo = e.getAsJsonObject();
			if (StubServer.str(wo, "createUserId").equals(c.str("userId")) && StubServer.str(wo, "woType").equals(c.str("woType"))
					&& !"E".equals(StubServer.str(wo, "workOrderStatus"))) {
				list.add(wo.deepCopy());
			}
		}
		Collections.sort(list, (a, b) -> (StubServer.str(b, "workOrderTime") + StubServer.str(b, "workOrderId"))
				.compareTo(StubServer.str(a, "workOrderTime") + StubServer.str(a, "workOrderId")));
		JsonArray workOrders = new JsonArray();
		for (JsonObject o : list) {
			workOrders.add(o);
		}
		JsonObject o = StubServer.ok();
		o.add("workOrders", workOrders);
		return o;
	}

	static JsonObject workOrder(StubServer s, String workOrderId) {
		for (JsonElement e : s.state.getAsJsonArray("workOrders")) {
			if (StubServer.str(e.getAsJsonObject(), "workOrderId").equals(workOrderId)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * {userId, workOrderId, workOrderStatus}: by its maker, its assigned worker, or staff of its estate when none is assigned
	 * (who then is). D (revoke) from A or B, C (handled) from A or B, E (delete) from C, D or F. C links the unpaid repair fee
	 * order (H) made for it, if any.
	 */
	private Object updateWorkOrderStatus(Call c) {
		JsonObject u = s.user(c.str("userId"));
		JsonObject wo = workOrder(s, c.str("workOrderId"));
		if (u == null || wo == null) {
			return StubServer.error("ABFM0051", "报修单不存在");
		}
		String customerId = StubServer.str(u, "customerId");
		boolean unassignedOfMine = StubServer.str(wo, "assignWorker").isEmpty()
				&& StubServer.str(wo, "merchantCode").equals(empMerchant(customerId));
		if (!StubServer.str(wo, "createUserId").equals(StubServer.str(u, "userId"))
				&& !StubServer.str(wo, "assignWorker").equals(customerId) && !unassignedOfMine) {
			return StubServer.error("ABFM0052", "您无权处理该报修单");
		}
		String from = StubServer.str(wo, "workOrderStatus");
		String to = c.str("workOrderStatus");
		boolean allowed = ("D".equals(to) || "C".equals(to)) ? "AB".contains(from) : "E".equals(to) && "CDF".contains(from);
		if (!allowed || from.isEmpty()) {
			return StubServer.error("ABFM0053", "该报修单当前状态不能进行此操作");
		}
		if (unassignedOfMine) {
			wo.addProperty("assignWorker", customerId);
			wo.addProperty("assignTime", now());
		}
		wo.addProperty("workOrderStatus", to);
		if ("C".equals(to)) {
			wo.addProperty("finishTime", now());
			wo.addProperty("finishInd", "Y");
			for (JsonElement e : s.state.getAsJsonArray("orders")) {
				JsonObject order = e.getAsJsonObject().getAsJsonObject("order");
				if ("H".equals(StubServer.str(order, "orderType")) && "A".equals(StubServer.str(order, "orderStatus"))
						&& StubServer.str(e.getAsJsonObject(), "extCode").equals(StubServer.str(wo, "workOrderId"))) {
					wo.addProperty("orderId", StubServer.str(order, "orderId"));
					wo.addProperty("feeOrderId", StubServer.str(order, "orderId"));
					wo.addProperty("feeInd", "Y");
				}
			}
		}
		MessageApi.workOrderChanged(s, wo);
		return StubServer.ok();
	}

	/** The merchantCode of the estate the staff member works for, "" for one who isn't estate staff. */
	private String empMerchant(String customerId) {
		for (JsonElement e : s.state.getAsJsonArray("estateEmps")) {
			JsonObject emp = e.getAsJsonObject();
			if (!customerId.isEmpty() && StubServer.str(emp, "customerId").equals(customerId)) {
				JsonObject comm = CommunityApi.community(s, StubServer.str(emp, "commCode"));
				return StubServer.str(comm == null ? null : CommunityApi.estate(s, comm), "merchantCode");
			}
		}
		return "";
	}

	/**
	 * {customerId(staff), woType}: workOrders[] of that type assigned to the staff member, and those of the staff member's
	 * estate assigned to no one; deleted ones (E) left out; newest first.
	 */
	private Object queryEmpWorkOrders(Call c) {
		String customerId = c.str("customerId");
		String merchantCode = empMerchant(customerId);
		if (merchantCode.isEmpty()) {
			return StubServer.error("ABFM0054", "您还不是物业工作人员");
		}
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : s.state.getAsJsonArray("workOrders")) {
			JsonObject wo = e.getAsJsonObject();
			String worker = StubServer.str(wo, "assignWorker");
			if (StubServer.str(wo, "woType").equals(c.str("woType")) && !"E".equals(StubServer.str(wo, "workOrderStatus"))
					&& (worker.equals(customerId) || worker.isEmpty() && StubServer.str(wo, "merchantCode").equals(merchantCode))) {
				list.add(wo.deepCopy());
			}
		}
		Collections.sort(list, (a, b) -> (StubServer.str(b, "workOrderTime") + StubServer.str(b, "workOrderId"))
				.compareTo(StubServer.str(a, "workOrderTime") + StubServer.str(a, "workOrderId")));
		JsonArray workOrders = new JsonArray();
		for (JsonObject o : list) {
			workOrders.add(o);
		}
		JsonObject o = StubServer.ok();
		o.add("workOrders", workOrders);
		return o;
	}

	/**
	 * {workOrderId, customerId(resident), assignWorker(staff)}: goods, the repair service goods of the work order's estate
	 * that its fee order is made of; none when the estate sells none.
	 */
	private Object baoxiuOrderCreate(Call c) {
		JsonObject wo = workOrder(s, c.str("workOrderId"));
		if (wo == null || !StubServer.str(wo, "createCuts").equals(c.str("customerId"))) {
			return StubServer.error("ABFM0051", "报修单不存在");
		}
		if (!StubServer.str(wo, "merchantCode").equals(empMerchant(c.str("assignWorker")))) {
			return StubServer.error("ABFM0052", "您无权处理该报修单");
		}
		if (!"AB".contains(StubServer.str(wo, "workOrderStatus"))) {
			return StubServer.error("ABFM0053", "该报修单当前状态不能进行此操作");
		}
		JsonObject o = StubServer.ok();
		for (JsonElement e : s.state.getAsJsonArray("goods")) {
			JsonObject g = e.getAsJsonObject();
			if (StubServer.str(g, "merchantCode").equals(StubServer.str(wo, "merchantCode"))) {
				JsonObject goods = g.deepCopy();
				goods.remove("goodsPropList");
				o.add("goods", goods);
				break;
			}
		}
		return o;
	}

	/** H: the work order whose fee it is becomes paid (F). */
	private void repairPaid(JsonObject record) {
		JsonObject wo = workOrder(s, StubServer.str(record, "extCode"));
		if (wo != null && StubServer.str(wo, "orderId").equals(StubServer.str(record.getAsJsonObject("order"), "orderId"))) {
			wo.addProperty("workOrderStatus", "F");
		}
	}
}
