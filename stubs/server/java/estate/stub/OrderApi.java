// Stands in for the app's backend server (the real one can't be had): orders of every type, paying them, the balance and recharge goods.
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import estate.stub.StubServer.Call;
import estate.stub.StubServer.Reply;

/**
 * SERVER-API §7.6–7.9, §7.12, §7.14, §2.11, §9 (queryRechargeGoods, queryAcctBal). State "orders" holds one record per order:
 * {userId, extCode, order: Order, orderGoodsBeanList: [{orderGoods, goodsProp?}], goodsList: [Goods] (paired by index),
 * balPaidAmt (paid from the balance), memberIds (Z only)}. Goods are found in "goods" and "rechargeGoods" (GoodsInfo shape),
 * merchants in "merchants" (MerchantInfo shape).
 */
class OrderApi {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String[] ORDER_KEYS = { "phoneNo", "addrDesc", "memo", "commCode", "serviceTime", "deliveryTime", "leaveMsg" };

	private final StubServer s;

	OrderApi(StubServer s) {
		this.s = s;
		s.trxn("genOrderInfo", this::genOrderInfo);
		s.trxn("queryOrderInfo", this::queryOrderInfo);
		s.trxn("queryUserOrders", this::queryUserOrders);
		s.trxn("updateOrderStatus", this::updateOrderStatus);
		s.trxn("mergeOrder", this::mergeOrder);
		s.trxn("queryAcctBal", this::queryAcctBal);
		s.trxn("queryRechargeGoods", this::queryRechargeGoods);
		s.trxn("validatePayPwd", this::validatePayPwd);
		s.trxn("bill99Pay", this::bill99Pay);
		s.trxn("alipay", this::alipay);
		s.trxn("weixinpay", this::weixinpay);
		s.path("/bill99/gateway", this::bill99Page);
		s.onPaid("F", this::recharged);
		s.onPaid("Z", this::mergedPaid);
	}

	/** §7.6: one order per merchant of orderGoodsList, status A; stock of goods in the state goes down (not for a repair fee, H, whose count is its amount). */
	private Object genOrderInfo(Call c) {
		if (s.user(c.str("userId")) == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		Map<String, JsonArray> byMerchant = new LinkedHashMap<String, JsonArray>();
		for (JsonElement e : c.body.getAsJsonArray("orderGoodsList")) {
			JsonObject line = e.getAsJsonObject();
			JsonObject goods = goods(s, StubServer.str(line.getAsJsonObject("id"), "goodsCode"));
			if (goods != null && !StubServer.str(goods, "goodsCount").isEmpty() && !"H".equals(c.str("orderType"))
					&& Integer.parseInt(StubServer.str(goods, "goodsCount")) < Integer.parseInt(StubServer.str(line, "goodsCount"))) {
				return StubServer.error("ORDR0003", StubServer.str(goods, "goodsName") + "库存不足");
			}
			String merchantCode = StubServer.str(line, "merchantCode");
			if (!byMerchant.containsKey(merchantCode)) {
				byMerchant.put(merchantCode, new JsonArray());
			}
			byMerchant.get(merchantCode).add(line);
		}
		JsonArray list = new JsonArray();
		for (Map.Entry<String, JsonArray> m : byMerchant.entrySet()) {
			JsonObject req = c.body.deepCopy();
			JsonArray sets = c.body.getAsJsonArray("merchantOrderSetList");
			for (int i = 0; sets != null && i < sets.size(); i++) {
				JsonObject set = sets.get(i).getAsJsonObject();
				if (m.getKey().equals(StubServer.str(set, "merchantCode"))) {
					for (Map.Entry<String, JsonElement> f : set.entrySet()) {
						req.add(f.getKey().equals("masFreight") ? "freight" : f.getKey(), f.getValue());
					}
				}
			}
			JsonObject item = new JsonObject();
			item.add("order", create(s, req, m.getKey(), m.getValue()).getAsJsonObject("order").deepCopy());
			list.add(item);
		}
		JsonObject o = StubServer.ok();
		o.add("genOrderList", list);
		return o;
	}

	/**
	 * Creates an order (status A) in state "orders" and answers its record. req gives userId, orderType and, when present,
	 * freight, packCharge, extCode, phoneNo, addrDesc, memo, commCode, serviceTime, deliveryTime, leaveMsg; lines are
	 * orderGoodsList items as the app sends them ({id:{goodsCode, goodsPropId}, goodsDesc, goodsCount, price, offAmt, totalPrice}).
	 * actAmt = Σ(totalPrice - offAmt) + freight + packCharge (F: offAmt is the bonus, not taken off; H: whole numbers,
	 * and totalPrice is the whole amount).
	 */
	static JsonObject create(StubServer s, JsonObject req, String merchantCode, JsonArray lines) {
		JsonArray orders = s.state.getAsJsonArray("orders");
		String type = StubServer.str(req, "orderType");
		LocalDateTime now = LocalDateTime.now();
		String orderId = now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format(Locale.US, "%04d", orders.size() + 1);
		JsonObject user = s.user(StubServer.str(req, "userId"));
		BigDecimal total = BigDecimal.ZERO, off = BigDecimal.ZERO;
		JsonArray beans = new JsonArray(), goodsList = new JsonArray();
		for (JsonElement e : lines) {
			JsonObject line = e.getAsJsonObject();
			String goodsCode = StubServer.str(line.getAsJsonObject("id"), "goodsCode");
			String count = StubServer.str(line, "goodsCount");
			JsonObject info = goodsInfo(s, goodsCode);
			JsonObject goods = info == null ? null : info.getAsJsonObject("goods");
			BigDecimal lineOff = amount(StubServer.str(line, "offAmt"));
			if ("F".equals(type) && info != null) {
				lineOff = bonus(info);
			}
			total = total.add(amount(StubServer.str(line, "totalPrice")));
			off = off.add(lineOff);
			JsonObject id = new JsonObject();
			id.addProperty("orderId", orderId);
			id.addProperty("goodsCode", goodsCode);
			JsonObject og = new JsonObject();
			og.addProperty("merchantCode", merchantCode);
			og.addProperty("goodsDesc", StubServer.str(line, "goodsDesc"));
			og.addProperty("goodsCount", count);
			og.addProperty("price", StubServer.str(line, "price"));
			og.addProperty("offAmt", money(type, lineOff));
			og.addProperty("totalPrice", StubServer.str(line, "totalPrice"));
			og.add("id", id);
			JsonObject bean = new JsonObject();
			bean.add("orderGoods", og);
			String propId = StubServer.str(line.getAsJsonObject("id"), "goodsPropId");
			if (propId.isEmpty() || "0".equals(propId)) {
				propId = StubServer.str(line, "goodsPropId");
			}
			JsonArray props = info == null ? null : info.getAsJsonArray("goodsPropList");
			for (int i = 0; props != null && i < props.size(); i++) {
				JsonObject prop = props.get(i).getAsJsonObject();
				if (!propId.isEmpty() && propId.equals(StubServer.str(prop, "goodsPropId"))) {
					JsonObject gp = prop.deepCopy();
					gp.remove("goodsPrice");
					gp.remove("goodsCount");
					bean.add("goodsProp", gp);
					if (!StubServer.str(prop, "goodsCount").isEmpty()) {
						prop.addProperty("goodsCount", String.valueOf(Integer.parseInt(StubServer.str(prop, "goodsCount")) - Integer.parseInt(count)));
					}
				}
			}
			beans.add(bean);
			if (goods == null) {
				goods = new JsonObject();
				goods.addProperty("goodsCode", goodsCode);
				goods.addProperty("merchantCode", merchantCode);
				goods.addProperty("goodsName", StubServer.str(line, "goodsDesc"));
				goods.addProperty("goodsDesc", StubServer.str(line, "goodsDesc"));
				goods.addProperty("goodsCost", StubServer.str(line, "price"));
			} else if (!StubServer.str(goods, "goodsCount").isEmpty() && !"F".equals(type) && !"H".equals(type)) {
				goods.addProperty("goodsCount", String.valueOf(Integer.parseInt(StubServer.str(goods, "goodsCount")) - Integer.parseInt(count)));
			}
			goodsList.add(goods.deepCopy());
		}
		BigDecimal freight = amount(StubServer.str(req, "freight"));
		BigDecimal pack = amount(StubServer.str(req, "packCharge"));
		BigDecimal act = ("F".equals(type) ? total : total.subtract(off)).add(freight).add(pack);

		JsonObject order = new JsonObject();
		order.addProperty("orderId", orderId);
		order.addProperty("orderType", type);
		order.addProperty("customerId", StubServer.str(user, "customerId"));
		order.addProperty("totalPrice", money(type, "H".equals(type) ? act : total));
		order.addProperty("offAmt", money(type, off));
		order.addProperty("actAmt", money(type, act));
		order.addProperty("payedAmt", "0.00");
		order.addProperty("allParedInd", "N");
		order.addProperty("orderTime", now.format(TIME));
		order.addProperty("orderStatus", "A");
		order.addProperty("createCuts", StubServer.str(user, "customerId"));
		order.addProperty("expDate", "");
		order.addProperty("payExpDate", now.plusDays(1).format(TIME));
		order.addProperty("freight", money(type, freight));
		order.addProperty("merchantCode", merchantCode);
		order.addProperty("judged", "N");
		order.addProperty("packCharge", money(type, pack));
		for (String k : ORDER_KEYS) {
			order.addProperty(k, StubServer.str(req, k));
		}
		JsonObject record = new JsonObject();
		record.addProperty("userId", StubServer.str(req, "userId"));
		record.addProperty("extCode", StubServer.str(req, "extCode").trim());
		record.add("order", order);
		record.add("orderGoodsBeanList", beans);
		record.add("goodsList", goodsList);
		record.addProperty("balPaidAmt", "0.00");
		orders.add(record);
		return record;
	}

	/** §7.8 {orderId, userId}: order, merchant, orderGoodsBeanList, goodsList. */
	private Object queryOrderInfo(Call c) {
		JsonObject record = record(s, c.str("orderId"));
		if (record == null) {
			return StubServer.error("ORDR0001", "订单不存在");
		}
		JsonObject o = StubServer.ok();
		for (Map.Entry<String, JsonElement> e : orderInfo(record).entrySet()) {
			o.add(e.getKey(), e.getValue());
		}
		return o;
	}

	/** §7.7 {userId, orderType, orderStatus?, between? (months), pageNo?, pageSize?}: the user's orders, newest first. Deleted (J) only when asked. */
	private Object queryUserOrders(Call c) {
		String userId = c.str("userId"), type = c.str("orderType"), status = c.str("orderStatus");
		int between = c.str("between").isEmpty() ? 0 : Integer.parseInt(c.str("between"));
		LocalDateTime since = LocalDateTime.now().minusMonths(between);
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : s.state.getAsJsonArray("orders")) {
			JsonObject r = e.getAsJsonObject();
			JsonObject order = r.getAsJsonObject("order");
			String st = StubServer.str(order, "orderStatus");
			if (userId.equals(StubServer.str(r, "userId")) && type.equals(StubServer.str(order, "orderType"))
					&& (status.isEmpty() ? !"J".equals(st) : status.equals(st))
					&& (between <= 0 || !LocalDateTime.parse(StubServer.str(order, "orderTime"), TIME).isBefore(since))) {
				found.add(0, r);
			}
		}
		found.sort((a, b) -> StubServer.str(b.getAsJsonObject("order"), "orderTime").compareTo(StubServer.str(a.getAsJsonObject("order"), "orderTime")));
		int pageNo = c.str("pageNo").isEmpty() ? 0 : Integer.parseInt(c.str("pageNo"));
		int pageSize = c.str("pageSize").isEmpty() ? 0 : Integer.parseInt(c.str("pageSize"));
		if (pageNo > 0 && pageSize > 0) {
			found = found.subList(Math.min(found.size(), (pageNo - 1) * pageSize), Math.min(found.size(), pageNo * pageSize));
		}
		JsonArray list = new JsonArray();
		for (JsonObject r : found) {
			list.add(orderInfo(r));
		}
		JsonObject o = StubServer.ok();
		o.add("orderInfoList", list);
		return o;
	}

	/** §7.9 {userId, orderId, orderStatus, memo?}: sets status (+memo); refunds (F, H) give back what was paid from the balance. */
	private Object updateOrderStatus(Call c) {
		JsonObject record = record(s, c.str("orderId"));
		if (record == null) {
			return StubServer.error("ORDR0001", "订单不存在");
		}
		JsonObject order = record.getAsJsonObject("order");
		String status = c.str("orderStatus");
		if (status.isEmpty()) {
			return StubServer.error("ORDR0004", "订单状态不能为空");
		}
		if (!StoreApi.mayMove(s, record, c.str("userId"), status)) {
			return StubServer.error("ORDR0006", "无权进行此操作");
		}
		if (!userMayMove(record, c.str("userId"), StubServer.str(order, "orderStatus") + status)) {
			return StubServer.error("ORDR0006", "订单当前状态不能进行此操作");
		}
		order.addProperty("orderStatus", status);
		if (!c.str("memo").isEmpty()) {
			order.addProperty("memo", c.str("memo"));
		}
		BigDecimal bal = amount(StubServer.str(record, "balPaidAmt"));
		if (("F".equals(status) || "H".equals(status)) && bal.signum() > 0) {
			JsonObject payer = s.user(StubServer.str(record, "userId"));
			payer.addProperty("acctBalance", money("", amount(StubServer.str(payer, "acctBalance")).add(bal)));
			record.addProperty("balPaidAmt", "0.00");
		}
		MessageApi.orderChanged(s, record);
		return StubServer.ok();
	}

	/**
	 * SERVER-API §1.1, step = from + to status: the order's own user cancels (AI), asks for a refund (BE, CE), confirms receipt (CD)
	 * and deletes (DJ, GJ, HJ, IJ). Laundry (X) orders keep their own steps; the steps of others are not checked here.
	 */
	private boolean userMayMove(JsonObject record, String userId, String step) {
		return "X".equals(StubServer.str(record.getAsJsonObject("order"), "orderType")) || !userId.equals(StubServer.str(record, "userId"))
				|| Arrays.asList("AI", "BE", "CE", "CD", "DJ", "GJ", "HJ", "IJ").contains(step);
	}

	/** §7.12 {userId, orderIdList}: a type Z order standing for the user's unpaid orders; paying it pays them. */
	private Object mergeOrder(Call c) {
		String userId = c.str("userId");
		JsonArray ids = c.body.getAsJsonArray("orderIdList");
		if (ids == null || ids.size() == 0) {
			return StubServer.error("ORDR0005", "请选择要合并支付的订单");
		}
		BigDecimal act = BigDecimal.ZERO, freight = BigDecimal.ZERO;
		for (JsonElement id : ids) {
			JsonObject r = record(s, id.getAsString());
			if (r == null || !userId.equals(StubServer.str(r, "userId"))) {
				return StubServer.error("ORDR0001", "订单不存在");
			}
			if (!"A".equals(StubServer.str(r.getAsJsonObject("order"), "orderStatus"))) {
				return StubServer.error("ORDR0002", "订单" + id.getAsString() + "不是待付款状态");
			}
			act = act.add(amount(StubServer.str(r.getAsJsonObject("order"), "actAmt")));
			freight = freight.add(amount(StubServer.str(r.getAsJsonObject("order"), "freight")));
		}
		JsonObject req = new JsonObject();
		req.addProperty("userId", userId);
		req.addProperty("orderType", "Z");
		req.addProperty("freight", money("Z", freight));
		req.addProperty("phoneNo", userId);
		JsonObject record = create(s, req, "", new JsonArray());
		JsonObject order = record.getAsJsonObject("order");
		order.addProperty("totalPrice", money("Z", act.subtract(freight)));
		order.addProperty("actAmt", money("Z", act));
		record.add("memberIds", ids.deepCopy());
		JsonObject o = StubServer.ok();
		o.add("order", order.deepCopy());
		return o;
	}

	/** §7.14 {userId}: acctBalance. */
	private Object queryAcctBal(Call c) {
		JsonObject u = s.user(c.str("userId"));
		if (u == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		JsonObject o = StubServer.ok();
		o.addProperty("acctBalance", StubServer.str(u, "acctBalance"));
		return o;
	}

	/** §9 {userId}: goodsList[] of the recharge goods (GoodsInfo). */
	private Object queryRechargeGoods(Call c) {
		JsonObject o = StubServer.ok();
		o.add("goodsList", s.state.getAsJsonArray("rechargeGoods").deepCopy());
		return o;
	}

	/** §2.11 {userId, payPwd (enc)}. */
	private Object validatePayPwd(Call c) {
		JsonObject u = s.user(c.str("userId"));
		if (u == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		return payPwdOk(u, c.str("payPwd")) ? StubServer.ok() : StubServer.error("PAYM0001", "支付密码错误");
	}

	/** 快钱 and balance: a balance covering the order pays it at once; otherwise the 快钱 page's address and fields. */
	private Object bill99Pay(Call c) {
		JsonObject record = record(s, c.str("orderId"));
		Object refused = checkPay(c, record, c.str("payerId"));
		if (refused != null) {
			return refused;
		}
		JsonObject o = StubServer.ok();
		if (amount(c.str("thirdPaidAmt")).signum() == 0) {
			payFromBalance(record);
			o.addProperty("bill99PayInd", "N");
			return o;
		}
		o.addProperty("bill99PayInd", "Y");
		o.addProperty("paySendUrl", s.baseUrl() + "bill99/gateway");
		o.addProperty("inputCharset", "1");
		o.addProperty("pageUrl", s.baseUrl() + "bill99/return");
		o.addProperty("bgUrl", s.baseUrl() + "bill99/notify");
		o.addProperty("orderId", c.str("orderId"));
		o.addProperty("orderAmount", amount(c.str("thirdPaidAmt")).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString());
		o.addProperty("orderTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
		o.addProperty("payerContact", c.str("payerContact"));
		o.addProperty("payType", c.str("payType"));
		o.addProperty("signMsg", sign(c.str("orderId") + c.str("thirdPaidAmt")));
		return o;
	}

	/** Alipay: a balance covering the order pays it at once; otherwise the order string for PayTask.pay. */
	private Object alipay(Call c) {
		JsonObject record = record(s, c.str("orderId"));
		Object refused = checkPay(c, record, c.str("userId"));
		if (refused != null) {
			return refused;
		}
		JsonObject o = StubServer.ok();
		if (amount(c.str("thirdPaidAmt")).signum() == 0) {
			payFromBalance(record);
			return o;
		}
		String content = "partner=\"2088000000000000\"&seller_id=\"pay@estate.example\"&out_trade_no=\"" + c.str("orderId")
				+ "\"&subject=\"" + productName(record) + "\"&body=\"" + productName(record) + "\"&total_fee=\"" + c.str("thirdPaidAmt")
				+ "\"&notify_url=\"" + s.baseUrl() + "alipay/notify\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
		o.addProperty("alipaySign", content + "&sign=\"" + sign(content) + "\"&sign_type=\"RSA\"");
		return o;
	}

	/** WeChat: a balance covering the order pays it at once; otherwise the fields of the app's PayReq. */
	private Object weixinpay(Call c) {
		JsonObject record = record(s, c.str("orderId"));
		Object refused = checkPay(c, record, c.str("userId"));
		if (refused != null) {
			return refused;
		}
		JsonObject o = StubServer.ok();
		if (amount(c.str("thirdPaidAmt")).signum() == 0) {
			payFromBalance(record);
			return o;
		}
		String nonce = sign(c.str("orderId") + System.nanoTime()).substring(0, 32);
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String prepay = "wx" + c.str("orderId");
		o.addProperty("appid", c.str("appId"));
		o.addProperty("partnerid", "1900000109");
		o.addProperty("prepay_id", prepay);
		o.addProperty("package_str", "Sign=WXPay");
		o.addProperty("nonce_str", nonce);
		o.addProperty("timestamp", timestamp);
		o.addProperty("sign", sign("appid=" + c.str("appId") + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=1900000109&prepayid="
				+ prepay + "&timestamp=" + timestamp).toUpperCase(Locale.US));
		return o;
	}

	/** The 快钱 page: nothing can be paid here, so it says so and the order stays unpaid. */
	private Object bill99Page(Call c) {
		String html = "<html><head><meta charset=\"utf-8\"><title>快钱支付</title></head><body><p>订单号: " + c.param("orderId")
				+ "</p><p>金额: " + amount(c.param("orderAmount")).movePointLeft(2).toPlainString() + "元</p><p>支付未完成</p>"
				+ "<a href=\"" + c.param("pageUrl") + "?orderId=" + c.param("orderId") + "&payResult=20\">返回商户</a></body></html>";
		return new Reply(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** The refusal of a payment, or null when it may go on: the order is the payer's and unpaid, the pay password and balance hold. */
	private Object checkPay(Call c, JsonObject record, String payerId) {
		JsonObject u = s.user(payerId.isEmpty() ? c.session.userId : payerId);
		if (record == null || u == null || !StubServer.str(u, "userId").equals(StubServer.str(record, "userId"))) {
			return StubServer.error("ORDR0001", "订单不存在");
		}
		if (!"A".equals(StubServer.str(record.getAsJsonObject("order"), "orderStatus"))) {
			return StubServer.error("ORDR0002", "订单已支付或已关闭");
		}
		if ("Y".equals(c.str("balPaidInd"))) {
			boolean pwdNeeded = "Y".equals(StubServer.str(u, "payPwdSetInd")) && !"Y".equals(StubServer.str(u, "payPwdInd"));
			if ((pwdNeeded || !c.str("payPwd").isEmpty()) && !payPwdOk(u, c.str("payPwd"))) {
				return StubServer.error("PAYM0001", "支付密码错误");
			}
			if (amount(c.str("balPaidAmt")).compareTo(amount(StubServer.str(u, "acctBalance"))) > 0) {
				return StubServer.error("PAYM0002", "账户余额不足");
			}
		}
		BigDecimal act = amount(StubServer.str(record.getAsJsonObject("order"), "actAmt"));
		BigDecimal bal = "Y".equals(c.str("balPaidInd")) ? amount(c.str("balPaidAmt")) : BigDecimal.ZERO;
		if (bal.add(amount(c.str("thirdPaidAmt"))).subtract(act).abs().compareTo(new BigDecimal("0.01")) > 0) {
			return StubServer.error("PAYM0003", "支付金额与订单金额不符");
		}
		return null;
	}

	/** Takes the order's amount from its user's balance and pays it. */
	private void payFromBalance(JsonObject record) {
		JsonObject u = s.user(StubServer.str(record, "userId"));
		BigDecimal act = amount(StubServer.str(record.getAsJsonObject("order"), "actAmt"));
		u.addProperty("acctBalance", money("", amount(StubServer.str(u, "acctBalance")).subtract(act)));
		record.addProperty("balPaidAmt", money("", act));
		pay(s, record);
	}

	/** Marks the order paid (A -> B, payedAmt = actAmt) and runs what paying its type does (StubServer.onPaid). */
	static void pay(StubServer s, JsonObject record) {
		JsonObject order = record.getAsJsonObject("order");
		order.addProperty("orderStatus", "B");
		order.addProperty("payedAmt", StubServer.str(order, "actAmt"));
		order.addProperty("allParedInd", "Y");
		s.paidEffect(record);
		MessageApi.orderChanged(s, record);
	}

	/** F: the recharge and its bonus go to the balance. */
	private void recharged(JsonObject record) {
		JsonObject u = s.user(StubServer.str(record, "userId"));
		JsonObject order = record.getAsJsonObject("order");
		BigDecimal credit = amount(StubServer.str(order, "totalPrice")).add(amount(StubServer.str(order, "offAmt")));
		u.addProperty("acctBalance", money("", amount(StubServer.str(u, "acctBalance")).add(credit)));
	}

	/** Z: its member orders are paid (from the balance too when the Z order was). */
	private void mergedPaid(JsonObject record) {
		boolean fromBalance = amount(StubServer.str(record, "balPaidAmt")).signum() > 0;
		for (JsonElement id : record.getAsJsonArray("memberIds")) {
			JsonObject member = record(s, id.getAsString());
			if ("A".equals(StubServer.str(member.getAsJsonObject("order"), "orderStatus"))) {
				if (fromBalance) {
					member.addProperty("balPaidAmt", StubServer.str(member.getAsJsonObject("order"), "actAmt"));
				}
				pay(s, member);
			}
		}
	}

	/** order, merchant, orderGoodsBeanList and goodsList of a record, as copies. */
	private JsonObject orderInfo(JsonObject record) {
		JsonObject o = new JsonObject();
		o.add("order", record.getAsJsonObject("order").deepCopy());
		o.add("merchant", merchant(s, StubServer.str(record.getAsJsonObject("order"), "merchantCode")));
		o.add("orderGoodsBeanList", record.getAsJsonArray("orderGoodsBeanList").deepCopy());
		o.add("goodsList", record.getAsJsonArray("goodsList").deepCopy());
		return o;
	}

	/** The record of an order in state "orders", or null. */
	static JsonObject record(StubServer s, String orderId) {
		for (JsonElement e : s.state.getAsJsonArray("orders")) {
			if (StubServer.str(e.getAsJsonObject().getAsJsonObject("order"), "orderId").equals(orderId)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** The Merchant part of a merchant in state "merchants" (a copy), or {merchantCode} alone. */
	static JsonObject merchant(StubServer s, String merchantCode) {
		JsonObject m = ShopApi.merchant(s, merchantCode);
		if (m != null) {
			return ShopApi.merchantPart(m);
		}
		m = new JsonObject();
		m.addProperty("merchantCode", merchantCode);
		return m;
	}

	/** The live goods of the state ("goods", "rechargeGoods"), or null. */
	static JsonObject goods(StubServer s, String goodsCode) {
		JsonObject info = goodsInfo(s, goodsCode);
		return info == null ? null : info.getAsJsonObject("goods");
	}

	/** {goods, goodsPropList} of a goods record (live), or a recharge goods of the state. */
	private static JsonObject goodsInfo(StubServer s, String goodsCode) {
		JsonObject g = ShopApi.goods(s, goodsCode);
		if (g != null) {
			JsonObject info = new JsonObject();
			info.add("goods", g);
			if (g.has("goodsPropList")) {
				info.add("goodsPropList", g.get("goodsPropList"));
			}
			return info;
		}
		JsonArray all = s.state.getAsJsonArray("rechargeGoods");
		for (int i = 0; i < all.size(); i++) {
			JsonObject info = all.get(i).getAsJsonObject();
			if (goodsCode.equals(StubServer.str(info.getAsJsonObject("goods"), "goodsCode"))) {
				return info;
			}
		}
		return null;
	}

	/** The bonus of a recharge goods: discount A adds discountScale × goodsCost, B adds discountAmt. */
	private static BigDecimal bonus(JsonObject info) {
		BigDecimal cost = amount(StubServer.str(info.getAsJsonObject("goods"), "goodsCost"));
		BigDecimal bonus = BigDecimal.ZERO;
		JsonArray discounts = info.getAsJsonArray("goodsDiscountList");
		for (int i = 0; discounts != null && i < discounts.size(); i++) {
			JsonObject d = discounts.get(i).getAsJsonObject();
			if ("A".equals(StubServer.str(d, "discountType"))) {
				bonus = bonus.add(cost.multiply(amount(StubServer.str(d, "discountScale"))));
			} else if ("B".equals(StubServer.str(d, "discountType"))) {
				bonus = bonus.add(amount(StubServer.str(d, "discountAmt")));
			}
		}
		return bonus;
	}

	private static String productName(JsonObject record) {
		switch (StubServer.str(record.getAsJsonObject("order"), "orderType")) {
		case "F": return "充值";
		case "B": return "物管缴费";
		case "C": return "外卖订餐";
		case "H": return "水电报修";
		case "J": return "快递费";
		case "G": return "便民购物";
		case "X": return "洗衣费用";
		default: return "合并支付";
		}
	}

	private boolean payPwdOk(JsonObject u, String enc) {
		String plain = StubServer.decrypt(enc);
		return plain != null && !StubServer.str(u, "payPwd").isEmpty() && plain.equals(StubServer.str(u, "payPwd"));
	}

	/** A money string: "12.50"; for repair (H) orders a whole number, as the app parses them with Integer.parseInt. */
	static String money(String orderType, BigDecimal v) {
		return v.setScale("H".equals(orderType) ? 0 : 2, RoundingMode.HALF_UP).toPlainString();
	}

	static BigDecimal amount(String v) {
		return v == null || v.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.trim());
	}

	private static String sign(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
