// Stands in for the app's backend server (the real one can't be had): file downloads (head images, the app update).
package estate.stub;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import estate.stub.StubServer.Call;
import estate.stub.StubServer.Reply;

/** SERVER-API §11: GET /file/download?attachType=..&idKey=.. */
class FileApi {
	private static final int SIZE = 96;
	private final StubServer s;

	FileApi(StubServer s) {
		this.s = s;
		s.path("/file/download", this::download);
		s.path("/file/upload", this::upload);
	}

	/**
	 * Multipart part "file" for B (photo of work order idKey) or S (photo of report idKey): kept in the state's files under
	 * type/idKey and named in the record's attachment / takePhoto; answers its fileName.
	 */
	private Object upload(Call c) {
		String type = c.param("attachType");
		String idKey = c.param("idKey");
		JsonObject owner = "B".equals(type) ? PropertyApi.workOrder(s, idKey) : "S".equals(type) ? TakeReadilyApi.report(s, idKey) : null;
		if (owner == null) {
			return StubServer.error("FILE0002", "上传对象不存在");
		}
		byte[] data = filePart(c.raw);
		if (data == null || data.length == 0) {
			return StubServer.error("FILE0003", "未收到上传的文件");
		}
		String fileName = type + "_" + idKey + "_" + System.currentTimeMillis() + ".png";
		JsonObject file = new JsonObject();
		file.addProperty("fileName", fileName);
		file.addProperty("data", Base64.getEncoder().encodeToString(data));
		s.state.getAsJsonObject("files").add(type + "/" + idKey, file);
		owner.addProperty("B".equals(type) ? "attachment" : "takePhoto", fileName);
		JsonObject o = StubServer.ok();
		o.addProperty("fileName", fileName);
		return o;
	}

	/** The content of the first part of a multipart body (its first line is the boundary), or null. */
	private static byte[] filePart(byte[] raw) {
		String text = new String(raw, StandardCharsets.ISO_8859_1);
		int eol = text.indexOf("\r\n");
		int start = text.indexOf("\r\n\r\n");
		if (!text.startsWith("--") || eol < 0 || start < 0) {
			return null;
		}
		int end = text.indexOf("\r\n" + text.substring(0, eol), start + 4);
		return end < 0 ? null : Arrays.copyOfRange(raw, start + 4, end);
	}

	/**
	 * A (head image of user idKey): a PNG drawn from the user's headImage name; U: the update package named in appVersion;
	 * else what was uploaded for type/idKey.
	 */
	private Object download(Call c) throws IOException {
		String type = c.param("attachType");
		String idKey = c.param("idKey");
		if ("A".equals(type)) {
			String headImage = StubServer.str(s.user(idKey), "headImage");
			if (!headImage.isEmpty()) {
				return new Reply(200, "image/png", headPng(headImage.hashCode()));
			}
		} else if ("U".equals(type)) {
			JsonObject v = s.state.getAsJsonObject("appVersion");
			if (idKey.equals(StubServer.str(v, "fileName"))) {
				return new Reply(200, "application/vnd.android.package-archive", updatePackage(StubServer.str(v, "newvsn")));
			}
		}
		JsonObject stored = s.state.getAsJsonObject("files").getAsJsonObject(type + "/" + idKey);
		if (stored != null) {
			return new Reply(200, "image/png", Base64.getDecoder().decode(StubServer.str(stored, "data")));
		}
		byte[] body = StubServer.error("FILE0001", "文件不存在").toString().getBytes(StandardCharsets.UTF_8);
		return new Reply(404, "application/json;charset=UTF-8", body);
	}

	/** A head-and-shoulders figure in white on a background colour taken from seed. */
	private static byte[] headPng(int seed) throws IOException {
		BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		int background = 0x404040 | (seed & 0xBFBFBF);
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				int dx = x - 48, hy = y - 36, by = y - 100;
				boolean head = dx * dx + hy * hy <= 18 * 18;
				boolean body = dx * dx * 36 * 36 + by * by * 38 * 38 <= 38 * 38 * 36 * 36;
				img.setRGB(x, y, head || body ? 0xFFFFFF : background);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A small zip standing for the new version's package. */
	private static byte[] updatePackage(String version) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("version.txt"));
		zip.write(("versionName=" + version + "\n").getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}
}
