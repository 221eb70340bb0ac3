// Stands in for the app's backend server (the real one can't be had): the residents' photo reports (随手拍) of net/ApiService.
package estate.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import estate.stub.StubServer.Call;

/**
 * SERVER-API §10: the state's takeReadily (TakeReadily of §1, with the user's id). A report goes to the estate staff with
 * scope C000020 of the community of its reporter's house.
 */
class TakeReadilyApi {
	private final StubServer s;

	TakeReadilyApi(StubServer s) {
		this.s = s;
		s.path("/cmn/takereadily/add", this::add);
		s.path("/cmn/takereadily/list", this::list);
		s.path("/cmn/takereadily/updateStatus", this::updateStatus);
		s.path("/cmn/takereadily/delete", this::delete);
		s.path("/cmn/takereadily/getAssignList", this::getAssignList);
		s.path("/cmn/takereadily/updateProcess", this::updateProcess);
	}

	/** TakeReadily {comments, takePosition, takeUser, userId, title, status}: cmnTakeReadily, the stored report with its takeId. */
	private Object add(Call c) {
		if (s.user(c.str("userId")) == null) {
			return StubServer.error("ABFM0018", "用户不存在");
		}
		for (String name : new String[] { "title", "comments", "takePosition" }) {
			if (c.str(name).trim().isEmpty()) {
				return StubServer.error("ABFM0060", "请填写完整的随手拍信息");
			}
		}
		JsonArray all = s.state.getAsJsonArray("takeReadily");
		int last = 1000;
		for (JsonElement e : all) {
			last = Math.max(last, Integer.parseInt(StubServer.str(e.getAsJsonObject(), "takeId").substring(1)));
		}
		JsonObject t = new JsonObject();
		t.addProperty("takeId", "T" + (last + 1));
		t.addProperty("userId", c.str("userId"));
		t.addProperty("status", "0");
		for (String name : new String[] { "title", "comments", "takePosition" }) {
			t.addProperty(name, c.str(name));
		}
		t.addProperty("takeUser", c.str("takeUser"));
		t.addProperty("takeTime", PropertyApi.now());
		t.addProperty("takePhoto", "");
		all.add(t);
		JsonObject o = StubServer.ok();
		o.add("cmnTakeReadily", t.deepCopy());
		return o;
	}

	/** {userId}: list[] of the user's reports, newest first. */
	private Object list(Call c) {
		JsonArray list = new JsonArray();
		for (JsonElement e : s.state.getAsJsonArray("takeReadily")) {
			if (StubServer.str(e.getAsJsonObject(), "userId").equals(c.str("userId"))) {
				list.add(e.getAsJsonObject().deepCopy());
			}
		}
		JsonArray newest = new JsonArray();
		for (int i = list.size() - 1; i >= 0; i--) {
			newest.add(list.get(i));
		}
		JsonObject o = StubServer.ok();
		o.add("list", newest);
		return o;
	}

	static JsonObject report(StubServer s, String takeId) {
		for (JsonElement e : s.state.getAsJsonArray("takeReadily")) {
			if (StubServer.str(e.getAsJsonObject(), "takeId").equals(takeId)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** {takeId, status "5"}: the resident withdraws a report that is not yet done (status 0, 1 or 2). */
	private Object updateStatus(Call c) {
		JsonObject t = report(s, c.str("takeId"));
		if (t == null) {
			return StubServer.error("ABFM0061", "随手拍不存在");
		}
		if (!"5".equals(c.str("status")) || !"012".contains(StubServer.str(t, "status"))) {
			return StubServer.error("ABFM0062", "该随手拍当前状态不能撤销");
		}
		t.addProperty("status", "5");
		return StubServer.ok();
	}

	/** {takeId}: removes the report and its photo. */
	private Object delete(Call c) {
		JsonObject t = report(s, c.str("takeId"));
		if (t == null) {
			return StubServer.error("ABFM0061", "随手拍不存在");
		}
		s.state.getAsJsonArray("takeReadily").remove(t);
		s.state.getAsJsonObject("uploads").remove(StubServer.str(t, "takePhoto"));
		return StubServer.ok();
	}

	/** The community the staff member works in when the user has scope C000020, else "". */
	private String handlerComm(String userId) {
		JsonObject u = s.user(userId);
		if (u == null || !s.scope(userId).contains(new JsonPrimitive("C000020"))) {
			return "";
		}
		for (JsonElement e : s.state.getAsJsonArray("estateEmps")) {
			if (StubServer.str(e.getAsJsonObject(), "customerId").equals(StubServer.str(u, "customerId"))) {
				return StubServer.str(e.getAsJsonObject(), "commCode");
			}
		}
		return "";
	}

	/** Whether the report's reporter lives in the community. */
	private boolean from(JsonObject t, String commCode) {
		JsonObject reporter = s.user(StubServer.str(t, "userId"));
		return reporter != null && commCode.equals(StubServer.str(CommunityApi.house(s, StubServer.str(reporter, "houseCode")), "commCode"));
	}

	/** {userId(staff)}: list[] of the reports of the staff member's community not withdrawn, newest first. */
	private Object getAssignList(Call c) {
		String comm = handlerComm(c.str("userId"));
		if (comm.isEmpty()) {
			return StubServer.error("ABFM0063", "您无权处理随手拍");
		}
		JsonArray list = new JsonArray();
		JsonArray all = s.state.getAsJsonArray("takeReadily");
		for (int i = all.size() - 1; i >= 0; i--) {
			JsonObject t = all.get(i).getAsJsonObject();
			if (!"5".equals(StubServer.str(t, "status")) && from(t, comm)) {
				list.add(t.deepCopy());
			}
		}
		JsonObject o = StubServer.ok();
		o.add("list", list);
		return o;
	}

	/** {takeId, status, userId(staff), process}: staff accept (0/1 -> 2), finish (2 -> 3) or give up (0/1/2 -> 4) a report. */
	private Object updateProcess(Call c) {
		JsonObject t = report(s, c.str("takeId"));
		String comm = handlerComm(c.str("userId"));
		if (t == null || comm.isEmpty() || !from(t, comm)) {
			return StubServer.error("ABFM0061", "随手拍不存在");
		}
		String from = StubServer.str(t, "status"), to = c.str("status");
		boolean allowed = "2".equals(to) ? "01".contains(from) : "3".equals(to) ? "2".equals(from) : "4".equals(to) && "012".contains(from);
		if (!allowed || from.isEmpty()) {
			return StubServer.error("ABFM0064", "该随手拍当前状态不能进行此操作");
		}
		t.addProperty("status", to);
		t.addProperty("process", c.str("process"));
		return StubServer.ok();
	}
}
