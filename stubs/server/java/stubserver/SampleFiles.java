// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Generates the sample files the seed refers to: an image for every image name found in any table,
 * a voice file for every .3gp/.amr name, the wrapped resource files and the APK.
 */
final class SampleFiles {
	private static final Pattern IMAGE = Pattern.compile("[A-Za-z0-9._-]+\\.(?i:png|jpg|jpeg|gif|bmp)");
	private static final Pattern VOICE = Pattern.compile("[A-Za-z0-9._-]+\\.(?i:3gp|amr)");

	private SampleFiles() {
	}

	static void generate(Store store) throws IOException {
		Set<String> names = new TreeSet<String>();
		for (String table : store.tableNames()) {
			for (JsonObject row : store.rows(table)) {
				collect(row, names);
			}
		}
		collect(store.record("version"), names);
		for (String name : names) {
			if (IMAGE.matcher(name).matches()) {
				Store.write(new File(store.imageDir(), name), image(name));
			} else if (VOICE.matcher(name).matches()) {
				Store.write(new File(store.voiceDir(), name), voice());
			}
		}
		for (JsonObject res : store.rows("resources")) {
			String resName = Store.str(res, "ResName");
			if (resName.matches("[A-Za-z0-9._-]+")) {
				store.saveResource(resName, payload(resName, Store.str(res, "Name")));
			}
		}
		String apk = Store.str(store.record("version"), "VersionRes");
		if (apk.matches("[A-Za-z0-9._-]+")) {
			Store.write(new File(store.apkDir(), apk), apk());
		}
	}

	/** Collects every ';'-separated token of every string value. */
	private static void collect(JsonElement e, Set<String> names) {
		if (e == null || e.isJsonNull()) {
			return;
		}
		if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
				collect(c.getValue(), names);
			}
		} else if (e.isJsonArray()) {
			for (JsonElement c : e.getAsJsonArray()) {
				collect(c, names);
			}
		} else if (e.getAsJsonPrimitive().isString()) {
			for (String part : e.getAsString().split(";")) {
				if (part.trim().length() > 0) {
					names.add(part.trim());
				}
			}
		}
	}

	static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	/** Payload of a resource, chosen by its extension. */
	static byte[] payload(String resName, String title) throws IOException {
		String ext = extension(resName);
		if (ext.equals("pdf")) {
			return pdf(resName);
		}
		if (ext.matches("png|jpg|jpeg|gif|bmp")) {
			return image(resName);
		}
		if (ext.equals("flv")) {
			return flv();
		}
		if (ext.equals("swf")) {
			return swf();
		}
		return ("sample resource " + resName + "\n").getBytes(StandardCharsets.US_ASCII);
	}

	/** Small solid-colour image in the format of the name's extension (colour from the name). */
	static byte[] image(String name) throws IOException {
		int h = name.hashCode();
		Color c = Color.getHSBColor((h & 0xff) / 255f, 0.45f, 0.85f);
		BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 120, 120);
		g.setColor(c.darker());
		g.fillRect(30, 30, 60, 60);
		g.dispose();
		String ext = extension(name);
		String format = ext.equals("jpg") || ext.equals("jpeg") ? "jpg" : ext.equals("gif") ? "gif" : ext.equals("bmp") ? "bmp" : "png";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	/** Minimal valid one-page PDF, padded with a comment so its size shows as about 0.1 MiB. */
	static byte[] pdf(String name) {
		String text = "Sample document " + name.replaceAll("[^A-Za-z0-9._-]", "");
		String stream = "BT /F1 18 Tf 72 760 Td (" + text + ") Tj ET";
		String[] objs = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		StringBuilder pad = new StringBuilder();
		while (sb.length() + pad.length() < 110000) {
			pad.append("% padding padding padding padding padding padding padding padding padding\n");
		}
		sb.append(pad);
		int[] offsets = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets) {
			sb.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
		}
		sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** FLV header (audio+video flags) and PreviousTagSize0, then zero padding. */
	static byte[] flv() {
		byte[] b = new byte[200 * 1024];
		byte[] head = { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 };
		System.arraycopy(head, 0, b, 0, head.length);
		return b;
	}

	/** Minimal uncompressed SWF: empty stage, one frame, End tag. */
	static byte[] swf() {
		return new byte[] { 'F', 'W', 'S', 10, 15, 0, 0, 0, 0, 0, 12, 1, 0, 0, 0 };
	}

	/** One second of AMR-NB (12.2 kbit/s frames) in the single-file AMR format. */
	static byte[] voice() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] magic = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
		out.write(magic, 0, magic.length);
		for (int i = 0; i < 50; i++) {
			out.write(0x3C);
			out.write(new byte[31], 0, 31);
		}
		return out.toByteArray();
	}

	/** A zip archive standing in for the update package. */
	static byte[] apk() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("README.txt"));
		zip.write("Sample update package of the stand-in server.\n".getBytes(StandardCharsets.US_ASCII));
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}
}
