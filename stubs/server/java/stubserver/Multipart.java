// Part of the stand-in for the app's real backend server (no real backend is available).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Just enough multipart/form-data parsing to pick one named part out of an upload. */
final class Multipart {
	private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
	private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	static final class Part {
		String fileName;
		byte[] data;
	}

	private Multipart() {
	}

	/** The part with that form name, or null. */
	static Part find(String contentType, byte[] body, String partName) {
		if (contentType == null) {
			return null;
		}
		Matcher bm = BOUNDARY.matcher(contentType);
		if (!bm.find()) {
			return null;
		}
		byte[] delim = ("--" + (bm.group(1) != null ? bm.group(1) : bm.group(2))).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				return null;
			}
			start = skipLineEnd(body, start);
			byte[] sep = { '\r', '\n', '\r', '\n' };
			int headEnd = indexOf(body, sep, start);
			int next = indexOf(body, delim, start);
			if (headEnd < 0 || next < 0) {
				return null;
			}
			String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int dataStart = headEnd + 4;
			int dataEnd = next;
			if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') {
				dataEnd -= 2;
			}
			Matcher nm = NAME.matcher(headers);
			if (nm.find() && partName.equals(nm.group(1))) {
				Part p = new Part();
				Matcher fm = FILENAME.matcher(headers);
				p.fileName = fm.find() ? fm.group(1) : "";
				p.data = new byte[Math.max(0, dataEnd - dataStart)];
				System.arraycopy(body, dataStart, p.data, 0, p.data.length);
				return p;
			}
			pos = next;
		}
		return null;
	}

	private static int skipLineEnd(byte[] b, int i) {
		if (i < b.length && b[i] == '\r') {
			i++;
		}
		if (i < b.length && b[i] == '\n') {
			i++;
		}
		return i;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
