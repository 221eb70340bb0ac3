// Stands in for the app's backend server (the real one can't be had): parcels in and out, their delivery work orders, tracking.
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import estate.stub.StubServer.Call;

/**
 * SERVER-API §5 and the Retrofit /exp/expoutexpress/sendExpress of §10. The state holds inExpresses (parcels the estate
 * office keeps for residents), outExpresses (parcels residents send through it), each with its internal commCode and
 * workOrderId, the workOrders (woType B door delivery, C pickup of a parcel to send), estateEmps (staff by community),
 * the courier lists and the tracking steps by company and number.
 */
class ExpressApi {
	private final StubServer s;
	private final Random random = new Random();

	ExpressApi(StubServer s) {
		this.s = s;
		s.trxn("queryExpInList", this::queryExpInList);
		s.trxn("queryWorkOrderInfo", this::queryWorkOrderInfo);
		s.trxn("sendExpIn", this::sendExpIn);
		s.trxn("sendExpInCancel", this::sendExpInCancel);
		s.trxn("sendExpInDelete", this::sendExpInDelete);
		s.trxn("expOutCompanyList", this::expOutCompanyList);
		s.trxn("outExp", this::outExp);
		s.trxn("expOutList", this::expOutList);
		s.trxn("sendExpOutCancel", this::sendExpOutCancel);
		s.trxn("sendExpOutDelete", this::sendExpOutDelete);
		s.trxn("queryAllExpCom", this::queryAllExpCom);
		s.trxn("queryAiExp", this::queryAiExp);
		s.trxn("queryEstateEmp", this::queryEstateEmp);
		s.trxn("queryHouseByComm", this::queryHouseByComm);
		s.trxn("queryHouseMemberByHouseCode", this::queryHouseMemberByHouseCode);
		s.trxn("empExpIn", this::empExpIn);
		s.trxn("empQueryExpInList", this::empQueryExpInList);
		s.trxn("makeSureSendExpIn", this::makeSureSendExpIn);
		s.trxn("empOutExpList", this::empOutExpList);
		s.trxn("empOutExp", this::empOutExp);
		s.trxn("empSendExpOutCancel", this::empSendExpOutCancel);
		s.path("/exp/expoutexpress/sendExpress", this::sendExpress);
		s.onPaid("J", this::postagePaid);
	}

	// ---- resident: parcels kept for me ----

	/** {customerId}: list[] of the customer's parcels not deleted by them, newest first. */
	private Object queryExpInList(Call c) {
		List<JsonObject> mine = new ArrayList<JsonObject>();
		for (JsonElement e : s.state.getAsJsonArray("inExpresses")) {
			JsonObject p = e.getAsJsonObject();
			if (StubServer.str(p, "RCustomerId").equals(c.str("customerId")) && !"Y".equals(StubServer.str(p, "userDeleted"))) {
				mine.add(p);
			}
		}
		Collections.sort(mine, (a, b) -> StubServer.str(b, "receiveDate").compareTo(StubServer.str(a, "receiveDate")));
		JsonArray list = new JsonArray();
		for (JsonObject p : mine) {
			list.add(p.deepCopy());
		}
		JsonObject o = StubServer.ok();
		o.add("list", list);
		return o;
	}

	/** {workOrderId, userId, customerId}: the workOrder. */
	private Object queryWorkOrderInfo(Call c) {
		JsonObject wo = find("workOrders", "workOrderId", c.str("workOrderId"));
		if (wo == null) {
			return StubServer.error("EXPS0001", "工单不存在");
		}
		JsonObject o = StubServer.ok();
		o.add("workOrder", wo.deepCopy());
		return o;
	}

	/** {customerId, expNo, commCode, sendTime}: a kept parcel goes to D with a door-delivery work order at sendTime. */
	private Object sendExpIn(Call c) {
		JsonObject p = myInExpress(c);
		if (p == null) {
			return StubServer.error("EXPS0002", "快递不存在");
		}
		if (!"ABD".contains(StubServer.str(p, "expStatus"))) {
			return StubServer.error("EXPS0003", "该快递当前状态不能派送");
		}
		JsonObject wo = "D".equals(StubServer.str(p, "expStatus")) ? find("workOrders", "workOrderId", StubServer.str(p, "workOrderId")) : null;
		if (wo == null) {
			wo = newWorkOrder("B", "快递派送", StubServer.str(p, "expNo"), c.str("customerId"), s.user(c.session.userId),
					StubServer.str(p, "RAddressLine"), c.str("commCode"));
		}
		wo.addProperty("workTime", c.str("sendTime"));
		p.addProperty("expStatus", "D");
		p.addProperty("workOrderId", StubServer.str(wo, "workOrderId"));
		p.addProperty("workOrderTime", c.str("sendTime"));
		return StubServer.ok();
	}

	/** {customerId, expNo}: a parcel being delivered (D) goes back to the office (B); its work order is revoked. */
	private Object sendExpInCancel(Call c) {
		JsonObject p = myInExpress(c);
		if (p == null) {
			return StubServer.error("EXPS0002", "快递不存在");
		}
		if (!"D".equals(StubServer.str(p, "expStatus"))) {
			return StubServer.error("EXPS0003", "该快递没有预约派送");
		}
		JsonObject wo = find("workOrders", "workOrderId", StubServer.str(p, "workOrderId"));
		if (wo != null) {
			wo.addProperty("workOrderStatus", "D");
		}
		p.addProperty("expStatus", "B");
		p.addProperty("workOrderId", "");
		p.addProperty("workOrderTime", "");
		return StubServer.ok();
	}

	/** {customerId, expNo}: a collected parcel (C) leaves the customer's list. */
	private Object sendExpInDelete(Call c) {
		JsonObject p = myInExpress(c);
		if (p == null) {
			return StubServer.error("EXPS0002", "快递不存在");
		}
		if (!"C".equals(StubServer.str(p, "expStatus"))) {
			return StubServer.error("EXPS0003", "快递尚未签收,不能删除");
		}
		p.addProperty("userDeleted", "Y");
		return StubServer.ok();
	}

	private JsonObject myInExpress(Call c) {
		for (JsonElement e : s.state.getAsJsonArray("inExpresses")) {
			JsonObject p = e.getAsJsonObject();
			if (StubServer.str(p, "expNo").equals(c.str("expNo")) && StubServer.str(p, "RCustomerId").equals(c.str("customerId"))
					&& !"Y".equals(StubServer.str(p, "userDeleted"))) {
				return p;
			}
		}
		return null;
	}

	// ---- resident: parcels I send ----

	private Object expOutCompanyList(Call c) {
		JsonObject o = StubServer.ok();
		o.add("expExpressCompanyList", s.state.getAsJsonArray("outExpressCompanies").deepCopy());
		return o;
	}

	/** The request of SendExpressSecondActivity: a new parcel A with its pickup work order (woMemo = company name). */
	private Object outExp(Call c) {
		JsonObject company = find("outExpressCompanies", "expressCode", c.str("companyNo"));
		JsonObject comm = CommunityApi.community(s, c.str("commCode"));
		if (company == null) {
			return StubServer.error("EXPS0004", "快递公司不存在");
		}
		if (comm == null) {
			return StubServer.error("ABFM0030", "小区不存在");
		}
		for (String name : new String[] { "RName", "RSmsNo", "RAddressLine" }) {
			if (c.str(name).trim().isEmpty()) {
				return StubServer.error("EXPS0005", "收件人信息不完整");
			}
		}
		JsonObject wo = newWorkOrder("C", "代发快递", StubServer.str(company, "expName"), c.str("customerId"), s.user(c.session.userId),
				c.str("SAddressLine"), c.str("commCode"));
		wo.addProperty("workTime", c.str("workTime"));
		JsonObject place = comm.getAsJsonObject("address");
		JsonObject p = new JsonObject();
		p.addProperty("expNo", newId("outExpresses", "expNo", "OE"));
		p.addProperty("workOrderId", StubServer.str(wo, "workOrderId"));
		p.addProperty("commCode", c.str("commCode"));
		p.addProperty("companyNo", c.str("companyNo"));
		p.addProperty("expAmt", "");
		p.addProperty("SName", c.str("SName"));
		p.addProperty("SSmsNo", c.str("SSmsNo"));
		p.addProperty("SStateName", StubServer.str(place, "stateName"));
		p.addProperty("SCityName", StubServer.str(place, "cityName"));
		p.addProperty("SDistrict", StubServer.str(place, "district"));
		p.addProperty("SAddressLine", c.str("SAddressLine"));
		p.addProperty("SAddressPostcode", StubServer.str(place, "addressPostcode"));
		p.addProperty("SCustomerId", c.str("customerId"));
		p.addProperty("expContent", "");
		for (String name : new String[] { "RName", "RSmsNo", "RAddressLine" }) {
			p.addProperty(name, c.str(name));
		}
		for (String name : new String[] { "RStateName", "RCityName", "RDistrict", "RAddressPostcode", "RCustomerId" }) {
			p.addProperty(name, "");
		}
		p.addProperty("expStatus", "A");
		p.addProperty("receiveType", "A".equals(c.str("receiveType")) ? "A" : "B");
		s.state.getAsJsonArray("outExpresses").add(p);
		return StubServer.ok();
	}

	/** {customerId}: listOutExp[] {expOutexpressinfo, baseWorkorder} of the customer's parcels not deleted, newest first. */
	private Object expOutList(Call c) {
		JsonObject o = StubServer.ok();
		o.add("listOutExp", outList("SCustomerId", c.str("customerId"), false));
		return o;
	}

	/** {customerId, workOrderId}: a parcel not yet sent (A or B) is cancelled (F). */
	private Object sendExpOutCancel(Call c) {
		JsonObject p = outExpressOf(c.str("workOrderId"));
		if (p == null || !StubServer.str(p, "SCustomerId").equals(c.str("customerId"))) {
			return StubServer.error("EXPS0002", "快递不存在");
		}
		if (!"AB".contains(StubServer.str(p, "expStatus"))) {
			return StubServer.error("EXPS0003", "该快递当前状态不能取消");
		}
		return cancelOut(p);
	}

	/** {customerId, workOrderId}: a sent (D) or cancelled (F) parcel is deleted (E). */
	private Object sendExpOutDelete(Call c) {
		JsonObject p = outExpressOf(c.str("workOrderId"));
		if (p == null || !StubServer.str(p, "SCustomerId").equals(c.str("customerId"))) {
			return StubServer.error("EXPS0002", "快递不存在");
		}
		if (!"DF".contains(StubServer.str(p, "expStatus"))) {
			return StubServer.error("EXPS0003", "该快递当前状态不能删除");
		}
		p.addProperty("expStatus", "E");
		return StubServer.ok();
	}

	/** Cancels the parcel (F), its work order (D) and its unpaid postage order (I). */
	private Object cancelOut(JsonObject p) {
		p.addProperty("expStatus", "F");
		JsonObject wo = find("workOrders", "workOrderId", StubServer.str(p, "workOrderId"));
		if (wo != null) {
			wo.addProperty("workOrderStatus", "D");
			JsonObject record = OrderApi.record(s, StubServer.str(wo, "orderId"));
			if (record != null && "A".equals(StubServer.str(record.getAsJsonObject("order"), "orderStatus"))) {
				record.getAsJsonObject("order").addProperty("orderStatus", "I");
			}
		}
		return StubServer.ok();
	}

	/** J: the parcel whose work order the postage order is of has been paid for (B -> C). */
	private void postagePaid(JsonObject record) {
		JsonObject wo = find("workOrders", "orderId", StubServer.str(record.getAsJsonObject("order"), "orderId"));
		JsonObject p = wo == null ? null : outExpressOf(StubServer.str(wo, "workOrderId"));
		if (p != null && "B".equals(StubServer.str(p, "expStatus"))) {
			p.addProperty("expStatus", "C");
		}
	}

	/**
	 * The outgoing parcels whose field has this value ("" for none), as {expOutexpressinfo, baseWorkorder, baseOrder (its
	 * postage order, once priced)}; deleted ones only if wanted.
	 */
	private JsonArray outList(String field, String value, boolean deletedToo) {
		JsonArray list = new JsonArray();
		JsonArray all = s.state.getAsJsonArray("outExpresses");
		for (int i = all.size() - 1; i >= 0; i--) {
			JsonObject p = all.get(i).getAsJsonObject();
			if ((field.isEmpty() || StubServer.str(p, field).equals(value)) && (deletedToo || !"E".equals(StubServer.str(p, "expStatus")))) {
				JsonObject item = new JsonObject();
				item.add("expOutexpressinfo", p.deepCopy());
				JsonObject wo = find("workOrders", "workOrderId", StubServer.str(p, "workOrderId"));
				if (wo != null) {
					item.add("baseWorkorder", wo.deepCopy());
					JsonObject record = OrderApi.record(s, StubServer.str(wo, "orderId"));
					if (record != null) {
						item.add("baseOrder", record.getAsJsonObject("order").deepCopy());
					}
				}
				list.add(item);
			}
		}
		return list;
	}

	private JsonObject outExpressOf(String workOrderId) {
		return workOrderId.isEmpty() ? null : find("outExpresses", "workOrderId", workOrderId);
	}

	// ---- tracking ----

	private Object queryAllExpCom(Call c) {
		JsonObject o = StubServer.ok();
		o.add("expComList", s.state.getAsJsonArray("expressCompanies").deepCopy());
		return o;
	}

	/** {com, userId, nu, order}: data[] {time, context} of the parcel, oldest first for ASC; no data when the stand-in holds none. */
	private Object queryAiExp(Call c) {
		JsonObject o = StubServer.ok();
		for (JsonElement e : s.state.getAsJsonArray("expressTracks")) {
			JsonObject t = e.getAsJsonObject();
			if (StubServer.str(t, "com").equals(c.str("com")) && StubServer.str(t, "nu").equals(c.str("nu").trim())) {
				List<JsonObject> steps = new ArrayList<JsonObject>();
				for (JsonElement step : t.getAsJsonArray("data")) {
					steps.add(step.getAsJsonObject().deepCopy());
				}
				Collections.sort(steps, (a, b) -> StubServer.str(a, "time").compareTo(StubServer.str(b, "time")));
				if ("DESC".equalsIgnoreCase(c.str("order"))) {
					Collections.reverse(steps);
				}
				JsonArray data = new JsonArray();
				for (JsonObject step : steps) {
					data.add(step);
				}
				o.add("data", data);
			}
		}
		return o;
	}

	// ---- staff ----

	/** {customerId}: estateEmp (the staff record, {} for one who isn't staff), commName and the estate's merchantCode. */
	private Object queryEstateEmp(Call c) {
		JsonObject emp = find("estateEmps", "customerId", c.str("customerId"));
		JsonObject o = StubServer.ok();
		if (emp == null) {
			o.add("estateEmp", new JsonObject());
			return o;
		}
		JsonObject comm = CommunityApi.community(s, StubServer.str(emp, "commCode"));
		o.add("estateEmp", emp.deepCopy());
		o.addProperty("commName", StubServer.str(comm, "commName"));
		o.addProperty("merchantCode", StubServer.str(CommunityApi.estate(s, comm), "merchantCode"));
		return o;
	}

	/** {commCode}: houseMap {towerNo: [House]}. */
	private Object queryHouseByComm(Call c) {
		JsonObject comm = CommunityApi.community(s, c.str("commCode"));
		if (comm == null) {
			return StubServer.error("ABFM0030", "小区不存在");
		}
		JsonObject map = new JsonObject();
		for (JsonElement t : comm.getAsJsonArray("towers")) {
			JsonArray houses = new JsonArray();
			for (JsonElement h : t.getAsJsonObject().getAsJsonArray("houses")) {
				houses.add(CommunityApi.house(s, StubServer.str(h.getAsJsonObject(), "houseCode")));
			}
			map.add(StubServer.str(t.getAsJsonObject(), "towerNo"), houses);
		}
		JsonObject o = StubServer.ok();
		o.add("houseMap", map);
		return o;
	}

	/** {houseCode}: memberList[] {customerId, customerName, smsMobileNo} of the users registered to the house. */
	private Object queryHouseMemberByHouseCode(Call c) {
		JsonArray list = new JsonArray();
		for (JsonElement e : s.state.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			for (JsonElement h : u.getAsJsonArray("houses")) {
				if (h.getAsString().equals(c.str("houseCode"))) {
					JsonObject m = new JsonObject();
					m.addProperty("customerId", StubServer.str(u, "customerId"));
					m.addProperty("customerName", StubServer.str(u, "customerName"));
					m.addProperty("smsMobileNo", StubServer.str(u, "userId"));
					list.add(m);
				}
			}
		}
		JsonObject o = StubServer.ok();
		o.add("memberList", list);
		return o;
	}

	/** Staff record a parcel that arrived for a resident of their community: a new parcel A with a pickup code. */
	private Object empExpIn(Call c) {
		JsonObject comm = CommunityApi.community(s, c.str("commCode"));
		if (!worksIn(c, c.str("commCode")) || comm == null) {
			return StubServer.error("EXPS0006", "您不是该小区的物业工作人员");
		}
		if (c.str("expNo").trim().isEmpty() || find("expressCompanies", "expCorpCode", c.str("companyNo")) == null) {
			return StubServer.error("EXPS0005", "快递信息不完整");
		}
		for (JsonElement e : s.state.getAsJsonArray("inExpresses")) {
			JsonObject p = e.getAsJsonObject();
			if (StubServer.str(p, "expNo").equals(c.str("expNo")) && StubServer.str(p, "companyNo").equals(c.str("companyNo"))) {
				return StubServer.error("EXPS0007", "该快递已经登记过了");
			}
		}
		JsonObject place = comm.getAsJsonObject("address");
		JsonObject p = new JsonObject();
		p.addProperty("expNo", c.str("expNo").trim());
		p.addProperty("companyNo", c.str("companyNo"));
		p.addProperty("commCode", c.str("commCode"));
		p.addProperty("workOrderId", "");
		p.addProperty("workOrderTime", "");
		for (String name : new String[] { "SName", "SSmsNo", "SStateName", "SCityName", "SDistrict", "SAddressLine", "SAddressPostcode", "SCustomerId" }) {
			p.addProperty(name, "");
		}
		p.addProperty("RName", c.str("customerName"));
		p.addProperty("RSmsNo", c.str("smsMobileNo"));
		p.addProperty("RStateName", StubServer.str(place, "stateName"));
		p.addProperty("RCityName", StubServer.str(place, "cityName"));
		p.addProperty("RDistrict", StubServer.str(place, "district"));
		p.addProperty("RAddressLine", c.str("addressLine"));
		p.addProperty("RAddressPostcode", StubServer.str(place, "addressPostcode"));
		p.addProperty("RCustomerId", c.str("customerId"));
		p.addProperty("expStatus", "A");
		p.addProperty("confirmCode", String.format("%06d", random.nextInt(1000000)));
		p.addProperty("custId", c.str("customerId"));
		p.addProperty("receiveDate", now());
		p.addProperty("confirmCust", "");
		p.addProperty("confirmDate", "");
		p.addProperty("confirmType", "");
		p.addProperty("userDeleted", "N");
		s.state.getAsJsonArray("inExpresses").add(p);
		return StubServer.ok();
	}

	/** {assignWorker}: list[] of the parcels kept in the staff member's communities, newest first. */
	private Object empQueryExpInList(Call c) {
		List<JsonObject> kept = new ArrayList<JsonObject>();
		for (JsonElement e : s.state.getAsJsonArray("inExpresses")) {
			JsonObject p = e.getAsJsonObject();
			if (isEmp(c.str("assignWorker"), StubServer.str(p, "commCode"))) {
				kept.add(p);
			}
		}
		Collections.sort(kept, (a, b) -> StubServer.str(b, "receiveDate").compareTo(StubServer.str(a, "receiveDate")));
		JsonArray list = new JsonArray();
		for (JsonObject p : kept) {
			list.add(p.deepCopy());
		}
		JsonObject o = StubServer.ok();
		o.add("list", list);
		return o;
	}

	/** {customerId(staff), expNo, confirmCode, confirmCust, confirmType}: the resident's code signs the parcel for (C). */
	private Object makeSureSendExpIn(Call c) {
		JsonObject p = null;
		for (JsonElement e : s.state.getAsJsonArray("inExpresses")) {
			JsonObject q = e.getAsJsonObject();
			if (StubServer.str(q, "expNo").equals(c.str("expNo").trim()) && isEmp(c.str("customerId"), StubServer.str(q, "commCode"))) {
				p = q;
			}
		}
		if (p == null) {
			return StubServer.error("EXPS0002", "快递不存在");
		}
		if ("C".equals(StubServer.str(p, "expStatus"))) {
			return StubServer.error("EXPS0003", "该快递已经签收");
		}
		if (!StubServer.str(p, "confirmCode").equals(c.str("confirmCode").trim())) {
			return StubServer.error("EXPS0008", "取件码不正确");
		}
		if (!c.str("confirmCust").isEmpty() && !c.str("confirmCust").equals(StubServer.str(p, "RCustomerId"))) {
			return StubServer.error("EXPS0009", "取件人与收件人不符");
		}
		JsonObject wo = find("workOrders", "workOrderId", StubServer.str(p, "workOrderId"));
		if (wo != null && "D".equals(StubServer.str(p, "expStatus"))) {
			wo.addProperty("workOrderStatus", "C");
			wo.addProperty("finishTime", now());
			wo.addProperty("finishInd", "Y");
		}
		p.addProperty("expStatus", "C");
		p.addProperty("confirmCust", c.str("confirmCust").isEmpty() ? StubServer.str(p, "RCustomerId") : c.str("confirmCust"));
		p.addProperty("confirmDate", now());
		p.addProperty("confirmType", "A".equals(c.str("confirmType")) ? "A" : "B");
		return StubServer.ok();
	}

	/** {assignWorker}: outExpList[] {baseWorkorder, expOutexpressinfo} of the parcels whose pickup is assigned to the staff member. */
	private Object empOutExpList(Call c) {
		JsonArray list = new JsonArray();
		for (JsonElement e : outList("", "", true)) {
			if (StubServer.str(e.getAsJsonObject().getAsJsonObject("baseWorkorder"), "assignWorker").equals(c.str("assignWorker"))) {
				list.add(e);
			}
		}
		JsonObject o = StubServer.ok();
		o.add("outExpList", list);
		return o;
	}

	/**
	 * {workOrderId, expAmt, companyNo, expNo}: staff checked and priced a parcel waiting for pickup (A): it waits for the
	 * sender's payment (B) of its postage order (J, expAmt), which the work order names.
	 */
	private Object empOutExp(Call c) {
		JsonObject p = outExpressOf(c.str("workOrderId"));
		JsonObject wo = find("workOrders", "workOrderId", c.str("workOrderId"));
		if (p == null || wo == null || !StubServer.str(p, "expNo").equals(c.str("expNo"))) {
			return StubServer.error("EXPS0002", "快递不存在");
		}
		if (!StubServer.str(wo, "assignWorker").equals(StubServer.str(s.user(c.session.userId), "customerId"))) {
			return StubServer.error("EXPS0006", "您不是该快递的揽件人员");
		}
		if (!"A".equals(StubServer.str(p, "expStatus"))) {
			return StubServer.error("EXPS0003", "该快递当前状态不能定价");
		}
		BigDecimal amt;
		try {
			amt = new BigDecimal(c.str("expAmt").trim());
		} catch (NumberFormatException e) {
			return StubServer.error("EXPS0010", "快递费用格式不正确");
		}
		if (amt.signum() <= 0) {
			return StubServer.error("EXPS0010", "快递费用格式不正确");
		}
		JsonObject sender = s.user(StubServer.str(p, "SSmsNo"));
		if (sender == null || !StubServer.str(sender, "customerId").equals(StubServer.str(p, "SCustomerId"))) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		String expAmt = amt.setScale(2, RoundingMode.HALF_UP).toPlainString();
		JsonObject req = new JsonObject();
		req.addProperty("userId", StubServer.str(sender, "userId"));
		req.addProperty("orderType", "J");
		req.addProperty("freight", "0");
		req.addProperty("phoneNo", StubServer.str(p, "SSmsNo"));
		req.addProperty("addrDesc", StubServer.str(p, "SAddressLine"));
		req.addProperty("commCode", StubServer.str(p, "commCode"));
		JsonObject line = new JsonObject();
		JsonObject id = new JsonObject();
		id.addProperty("goodsCode", StubServer.str(p, "companyNo"));
		id.addProperty("goodsPropId", "0");
		line.add("id", id);
		line.addProperty("goodsDesc", "快递费(" + StubServer.str(wo, "woMemo") + ")");
		line.addProperty("goodsCount", "1");
		line.addProperty("price", expAmt);
		line.addProperty("offAmt", "0.00");
		line.addProperty("totalPrice", expAmt);
		JsonArray lines = new JsonArray();
		lines.add(line);
		String orderId = StubServer.str(OrderApi.create(s, req, StubServer.str(wo, "merchantCode"), lines).getAsJsonObject("order"), "orderId");
		p.addProperty("expAmt", expAmt);
		p.addProperty("expStatus", "B");
		wo.addProperty("workOrderStatus", "C");
		wo.addProperty("feeInd", "Y");
		wo.addProperty("orderId", orderId);
		wo.addProperty("feeOrderId", orderId);
		return StubServer.ok();
	}

	/** {customerId(sender), workOrderId}: staff cancel a parcel not yet sent (A, B or C). */
	private Object empSendExpOutCancel(Call c) {
		JsonObject p = outExpressOf(c.str("workOrderId"));
		JsonObject wo = find("workOrders", "workOrderId", c.str("workOrderId"));
		if (p == null || wo == null || !StubServer.str(p, "SCustomerId").equals(c.str("customerId"))) {
			return StubServer.error("EXPS0002", "快递不存在");
		}
		if (!StubServer.str(wo, "assignWorker").equals(StubServer.str(s.user(c.session.userId), "customerId"))) {
			return StubServer.error("EXPS0006", "您不是该快递的揽件人员");
		}
		if (!"ABC".contains(StubServer.str(p, "expStatus"))) {
			return StubServer.error("EXPS0003", "该快递当前状态不能取消");
		}
		return cancelOut(p);
	}

	/** Retrofit {expOutexpressId: the parcel's expNo, userId(staff)}: a paid parcel (C) is handed to the courier (D). */
	private Object sendExpress(Call c) {
		JsonObject p = find("outExpresses", "expNo", c.str("expOutexpressId"));
		JsonObject wo = p == null ? null : find("workOrders", "workOrderId", StubServer.str(p, "workOrderId"));
		if (wo == null) {
			return StubServer.error("EXPS0002", "快递不存在");
		}
		if (!StubServer.str(wo, "assignWorker").equals(StubServer.str(s.user(c.str("userId")), "customerId"))) {
			return StubServer.error("EXPS0006", "您不是该快递的揽件人员");
		}
		if (!"C".equals(StubServer.str(p, "expStatus"))) {
			return StubServer.error("EXPS0003", "快递费用尚未支付,不能发件");
		}
		p.addProperty("expStatus", "D");
		wo.addProperty("workOrderStatus", "C");
		wo.addProperty("finishTime", now());
		wo.addProperty("finishInd", "Y");
		return StubServer.ok();
	}

	// ---- helpers ----

	/** Whether the session's user is estate staff of the community. */
	private boolean worksIn(Call c, String commCode) {
		return isEmp(StubServer.str(s.user(c.session.userId), "customerId"), commCode);
	}

	private boolean isEmp(String customerId, String commCode) {
		for (JsonElement e : s.state.getAsJsonArray("estateEmps")) {
			JsonObject emp = e.getAsJsonObject();
			if (!customerId.isEmpty() && StubServer.str(emp, "customerId").equals(customerId) && StubServer.str(emp, "commCode").equals(commCode)) {
				return true;
			}
		}
		return false;
	}

	/** A new work order of the customer in the community, assigned to its first estate staff member (B), or new (A) without one. */
	private JsonObject newWorkOrder(String woType, String woDesc, String woMemo, String customerId, JsonObject user, String addrDesc, String commCode) {
		String worker = "";
		JsonObject emp = find("estateEmps", "commCode", commCode);
		if (emp != null) {
			worker = StubServer.str(emp, "customerId");
		}
		JsonObject comm = CommunityApi.community(s, commCode);
		String time = now();
		JsonObject wo = new JsonObject();
		wo.addProperty("workOrderId", newId("workOrders", "workOrderId", "WE"));
		wo.addProperty("workOrderTime", time);
		wo.addProperty("workOrderStatus", worker.isEmpty() ? "A" : "B");
		wo.addProperty("createCuts", customerId);
		wo.addProperty("customerId", customerId);
		wo.addProperty("orderId", "");
		wo.addProperty("workTime", "");
		wo.addProperty("woType", woType);
		wo.addProperty("woDesc", woDesc);
		wo.addProperty("assignWorker", worker);
		wo.addProperty("assignTime", worker.isEmpty() ? "" : time);
		wo.addProperty("finishTime", "");
		wo.addProperty("finishInd", "N");
		wo.addProperty("woMemo", woMemo);
		wo.addProperty("addrDesc", addrDesc);
		wo.addProperty("feeInd", "N");
		wo.addProperty("feeOrderId", "");
		wo.addProperty("attachment", "");
		wo.addProperty("merchantCode", comm == null ? "" : StubServer.str(CommunityApi.estate(s, comm), "merchantCode"));
		wo.addProperty("createUserId", StubServer.str(user, "userId"));
		s.state.getAsJsonArray("workOrders").add(wo);
		return wo;
	}

	/** The first element of a state array whose field has this value, or null. */
	private JsonObject find(String array, String field, String value) {
		for (JsonElement e : s.state.getAsJsonArray(array)) {
			if (StubServer.str(e.getAsJsonObject(), field).equals(value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** prefix + the first 6-digit number no element of the array uses yet. */
	private String newId(String array, String field, String prefix) {
		for (int n = s.state.getAsJsonArray(array).size() + 1;; n++) {
			String id = prefix + String.format("%06d", n);
			if (find(array, field, id) == null) {
				return id;
			}
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
