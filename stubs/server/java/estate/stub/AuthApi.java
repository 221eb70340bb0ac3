// Stands in for the app's backend server (the real one can't be had): login, token refresh, registration, SMS codes, login and payment passwords.
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;

import estate.stub.StubServer.Call;
import estate.stub.StubServer.Session;

/** SERVER-API §2.1-2.5 and §2.7-2.10. */
class AuthApi {
	private static final String DEFAULT_PWD = "000000";
	private final StubServer s;
	private final SecureRandom random = new SecureRandom();

	AuthApi(StubServer s) {
		this.s = s;
		s.path("/oauth/login", this::login);
		s.path("/oauth/refreshToken", this::refreshToken);
		s.path("/noauth/checkReg", this::checkReg);
		s.path("/noauth/getSmsCode", this::getSmsCode);
		s.trxn("checkSmsIdCode", this::checkSmsIdCode);
		s.path("/noauth/register", this::register);
		s.trxn("userPwdReset", this::userPwdReset);
		s.trxn("userPwdSet", this::userPwdSet);
		s.trxn("payPwdSet", this::payPwdSet);
	}

	/** {user, pwd, pwdType, device, vsn}: the guest with 000000, or a user with the password of his queryPwdType. */
	private Object login(Call c) {
		String userId = c.str("user");
		String pwd = StubServer.decrypt(c.str("pwd"));
		String expected;
		if ("GUEST".equals(userId)) {
			expected = StubServer.str(s.state.getAsJsonObject("guest"), "password");
		} else {
			JsonObject u = s.user(userId);
			if (u == null) {
				return StubServer.error("ABFM0018", "用户不存在");
			}
			if ("L".equals(StubServer.str(u, "userStatus"))) {
				return StubServer.error("ABFM0019", "您的账号已被锁定");
			}
			boolean dft = "Y".equals(StubServer.str(u, "dftPwdInd"));
			if (!dft && !c.str("pwdType").equals(StubServer.str(u, "queryPwdType"))) {
				return StubServer.error("ABFM0003", "密码错误,请重新输入");
			}
			expected = dft ? DEFAULT_PWD : StubServer.str(u, "password");
		}
		if (!expected.equals(pwd)) {
			return StubServer.error("ABFM0003", "密码错误,请重新输入");
		}
		JsonObject answer = tokens(s.login(userId));
		JsonObject v = s.state.getAsJsonObject("appVersion");
		if (v.get("on").getAsBoolean()) {
			answer.addProperty("newvsn", StubServer.str(v, "newvsn"));
			answer.addProperty("upInd", StubServer.str(v, "upInd"));
			answer.addProperty("upUrl", s.baseUrl() + "file/download?attachType=U&idKey=" + StubServer.str(v, "fileName"));
		}
		return answer;
	}

	/** GET ?device=1&refreshToken=..&exUserId=..: a new access token for the same login. */
	private Object refreshToken(Call c) {
		Session session = s.refresh(c.param("refreshToken"));
		if (session == null) {
			return StubServer.error("BASE0004", "登录已失效,请重新登录");
		}
		JsonObject u = s.user(session.userId);
		if (u != null && !c.param("exUserId").isEmpty()) {
			u.addProperty("exUserId", c.param("exUserId"));
		}
		return tokens(session);
	}

	private JsonObject tokens(Session session) {
		JsonObject o = StubServer.ok();
		o.addProperty("accessToken", session.accessToken);
		o.addProperty("refreshToken", session.refreshToken);
		o.addProperty("expiresIn", String.valueOf(StubServer.TOKEN_LIFE / 1000));
		o.add("scope", s.scope(session.userId));
		return o;
	}

	/** {userId}: ABFM0017 when the phone is registered. */
	private Object checkReg(Call c) {
		if (s.user(c.str("userId")) != null) {
			return StubServer.error("ABFM0017", "该手机号已注册");
		}
		return StubServer.ok();
	}

	/** {smsMobile}: makes a 6-digit code, keeps it for the phone and answers it as validateCode (nothing is texted). */
	private Object getSmsCode(Call c) {
		String phone = c.str("smsMobile");
		if (!phone.matches("1\\d{10}")) {
			return StubServer.error("ABFM0021", "手机号码格式不正确");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		s.state.getAsJsonObject("smsCodes").addProperty(phone, code);
		JsonObject o = StubServer.ok();
		o.addProperty("validateCode", code);
		return o;
	}

	/** {smsMobile, smsIdCode}: the code last sent to the phone; it is used up on success. */
	private Object checkSmsIdCode(Call c) {
		return smsCodeUsed(c.str("smsMobile"), c.str("smsIdCode")) ? StubServer.ok() : StubServer.error("ABFM0020", "验证码错误");
	}

	private boolean smsCodeUsed(String phone, String code) {
		JsonObject codes = s.state.getAsJsonObject("smsCodes");
		if (!codes.has(phone) || !StubServer.str(codes, phone).equals(code)) {
			return false;
		}
		codes.remove(phone);
		return true;
	}

	/**
	 * {mobileNo, customerName, city, commCode, towerNo, houseNo, unitNo, nickName, smsIdCode, recommandCustMobileNo}: a user on the
	 * default password with the residents' scope, living in the community's house of that tower/unit/number (made if it is new).
	 */
	private Object register(Call c) {
		String phone = c.str("mobileNo");
		if (s.user(phone) != null) {
			return StubServer.error("ABFM0017", "该手机号已注册");
		}
		JsonObject comm = CommunityApi.community(s, c.str("commCode"));
		if (comm == null) {
			return StubServer.error("ABFM0030", "小区不存在");
		}
		if (!smsCodeUsed(phone, c.str("smsIdCode"))) {
			return StubServer.error("ABFM0020", "验证码错误");
		}
		String houseCode = houseOf(comm, c.str("towerNo"), c.str("unitNo"), c.str("houseNo"));
		JsonArray users = s.state.getAsJsonArray("users");
		JsonObject u = new JsonObject();
		u.addProperty("userId", phone);
		u.addProperty("customerId", String.format("K%06d", users.size() + 1));
		u.addProperty("nickName", c.str("nickName"));
		u.addProperty("customerName", c.str("customerName"));
		for (String name : new String[] { "customerSex", "businessId", "headImage", "password", "payPwd" }) {
			u.addProperty(name, "");
		}
		u.add("interests", new JsonArray());
		u.addProperty("dftPwdInd", "Y");
		u.addProperty("queryPwdType", "A");
		u.addProperty("userStatus", "N");
		u.addProperty("payPwdInd", "N");
		u.addProperty("payPwdSetInd", "N");
		u.addProperty("acctBalance", "0.00");
		u.addProperty("houseCode", houseCode);
		JsonArray houses = new JsonArray();
		houses.add(houseCode);
		u.add("houses", houses);
		u.add("scope", s.state.getAsJsonArray("residentScope").deepCopy());
		u.addProperty("referrer", c.str("recommandCustMobileNo"));
		users.add(u);
		return StubServer.ok();
	}

	/** The houseCode of the community's house with this tower, unit and number; a new house (and tower) when there is none. */
	private String houseOf(JsonObject comm, String towerNo, String unitNo, String houseNo) {
		JsonObject tower = null;
		int count = 0;
		for (JsonElement c : s.state.getAsJsonArray("communities")) {
			for (JsonElement t : c.getAsJsonObject().getAsJsonArray("towers")) {
				count += t.getAsJsonObject().getAsJsonArray("houses").size();
			}
		}
		for (JsonElement t : comm.getAsJsonArray("towers")) {
			if (StubServer.str(t.getAsJsonObject(), "towerNo").equals(towerNo)) {
				tower = t.getAsJsonObject();
				for (JsonElement h : tower.getAsJsonArray("houses")) {
					JsonObject house = h.getAsJsonObject();
					if (StubServer.str(house, "unitNo").equals(unitNo) && StubServer.str(house, "houseNo").equals(houseNo)) {
						return StubServer.str(house, "houseCode");
					}
				}
			}
		}
		if (tower == null) {
			tower = new JsonObject();
			tower.addProperty("towerNo", towerNo);
			tower.add("houses", new JsonArray());
			comm.getAsJsonArray("towers").add(tower);
		}
		JsonObject house = new JsonObject();
		String houseCode = String.format("H%04d", 9000 + count + 1);
		house.addProperty("houseCode", houseCode);
		house.addProperty("unitNo", unitNo);
		house.addProperty("floorNo", houseNo.length() > 2 ? houseNo.substring(0, houseNo.length() - 2) : "");
		house.addProperty("houseNo", houseNo);
		house.addProperty("area", "");
		tower.getAsJsonArray("houses").add(house);
		return houseCode;
	}

	/** {userId, smsIdCode}: back to the default password (000000). */
	private Object userPwdReset(Call c) {
		JsonObject u = s.user(c.str("userId"));
		if (u == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		if (!smsCodeUsed(c.str("userId"), c.str("smsIdCode"))) {
			return StubServer.error("ABFM0020", "验证码错误");
		}
		u.addProperty("password", "");
		u.addProperty("dftPwdInd", "Y");
		return StubServer.ok();
	}

	/** {userId, password, pwdType}: the new login password (A typed, B gesture digits); no longer the default one. */
	private Object userPwdSet(Call c) {
		JsonObject u = s.user(c.str("userId"));
		if (u == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		String pwd = StubServer.decrypt(c.str("password"));
		if (pwd == null || pwd.isEmpty()) {
			return StubServer.error("ABFM0023", "密码格式不正确");
		}
		u.addProperty("password", pwd);
		u.addProperty("dftPwdInd", "N");
		u.addProperty("queryPwdType", c.str("pwdType"));
		return StubServer.ok();
	}

	/** {userId, payPwdInd, updateInd, oldPwd (updateInd Y), password (opt when updateInd Y)}: sets or changes the payment password. */
	private Object payPwdSet(Call c) {
		JsonObject u = s.user(c.str("userId"));
		if (u == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		if ("Y".equals(c.str("updateInd")) && !StubServer.str(u, "payPwd").equals(StubServer.decrypt(c.str("oldPwd")))) {
			return StubServer.error("ABFM0022", "原支付密码错误");
		}
		String pwd = c.str("password").isEmpty() ? null : StubServer.decrypt(c.str("password"));
		if (pwd != null) {
			u.addProperty("payPwd", pwd);
		} else if (!"Y".equals(c.str("updateInd"))) {
			return StubServer.error("ABFM0023", "密码格式不正确");
		}
		u.addProperty("payPwdSetInd", "Y");
		u.addProperty("payPwdInd", "Y".equals(c.str("payPwdInd")) ? "Y" : "N");
		return StubServer.ok();
	}
}
