// Stands in for the app's backend server (the real one can't be had): file uploads and downloads (head images, the app update).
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

/** SERVER-API §2.13, §11: POST /file/upload and GET /file/download?attachType=..&idKey=.. */
class FileApi {
	private static final int SIZE = 96;
	private final StubServer s;

	FileApi(StubServer s) {
		this.s = s;
		s.path("/file/download", this::download);
		s.path("/file/upload", this::upload);
	}

	/**
	 * ?attachType=&idKey=, multipart part "file": A the head image of user idKey, B the photo of work order idKey, S the photo of
	 * report idKey; kept in uploads under a new fileName, which the owner's headImage / attachment / takePhoto then names.
	 */
	private Object upload(Call c) {
		String type = c.param("attachType");
		JsonObject owner = owner(type, c.param("idKey"));
		if (owner == null) {
			return StubServer.error("FILE0002", "不支持的上传");
		}
		byte[] file = filePart(c.bytes);
		if (file == null) {
			return StubServer.error("FILE0003", "上传文件为空");
		}
		JsonObject uploads = s.state.getAsJsonObject("uploads");
		String fileName;
		int n = 1;
		do {
			fileName = ("A".equals(type) ? "" : type + "_") + c.param("idKey") + "_" + n++ + ".png";
		} while (uploads.has(fileName) || fileName.equals(StubServer.str(owner, field(type))));
		uploads.addProperty(fileName, Base64.getEncoder().encodeToString(file));
		owner.addProperty(field(type), fileName);
		JsonObject o = StubServer.ok();
		o.addProperty("fileName", fileName);
		return o;
	}

	/** The record a file of this type belongs to: the user, work order or photo report idKey; null for other types. */
	private JsonObject owner(String type, String idKey) {
		return "A".equals(type) ? s.user(idKey) : "B".equals(type) ? PropertyApi.workOrder(s, idKey) : "S".equals(type) ? TakeReadilyApi.report(s, idKey) : null;
	}

	/** The owner's member that names its file. */
	private static String field(String type) {
		return "A".equals(type) ? "headImage" : "B".equals(type) ? "attachment" : "takePhoto";
	}

	/** The content of the multipart body's part named "file" (its first line is the boundary), or null. */
	private static byte[] filePart(byte[] body) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int eol = text.indexOf("\r\n");
		if (eol <= 0) {
			return null;
		}
		String boundary = text.substring(0, eol);
		int part = text.indexOf("name=\"file\"");
		int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
		int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start + 4);
		return end < 0 || end == start + 4 ? null : Arrays.copyOfRange(body, start + 4, end);
	}

	/** U: the update package named in appVersion; A, B, S: the uploaded file its owner names, else for A a PNG drawn from the name. */
	private Object download(Call c) throws IOException {
		String type = c.param("attachType");
		String idKey = c.param("idKey");
		if ("U".equals(type)) {
			JsonObject v = s.state.getAsJsonObject("appVersion");
			if (idKey.equals(StubServer.str(v, "fileName"))) {
				return new Reply(200, "application/vnd.android.package-archive", updatePackage(StubServer.str(v, "newvsn")));
			}
		}
		String name = StubServer.str(owner(type, idKey), field(type));
		JsonObject uploads = s.state.getAsJsonObject("uploads");
		if (uploads.has(name)) {
			return new Reply(200, "image/png", Base64.getDecoder().decode(StubServer.str(uploads, name)));
		}
		if ("A".equals(type) && !name.isEmpty()) {
			return new Reply(200, "image/png", headPng(name.hashCode()));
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
