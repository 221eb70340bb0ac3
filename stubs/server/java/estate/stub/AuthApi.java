// Stands in for the app's backend server (the real one can't be had): login, token refresh, registration check and SMS codes.
package estate.stub;

import com.google.gson.JsonObject;

import java.security.SecureRandom;

import estate.stub.StubServer.Call;
import estate.stub.StubServer.Session;

/** SERVER-API §2.1-2.4 and §2.7. */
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
			expected = "Y".equals(StubServer.str(u, "dftPwdInd")) ? DEFAULT_PWD : StubServer.str(u, "password");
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
		JsonObject codes = s.state.getAsJsonObject("smsCodes");
		String phone = c.str("smsMobile");
		if (!codes.has(phone) || !StubServer.str(codes, phone).equals(c.str("smsIdCode"))) {
			return StubServer.error("ABFM0020", "验证码错误");
		}
		codes.remove(phone);
		return StubServer.ok();
	}
}
