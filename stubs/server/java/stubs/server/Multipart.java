// Stand-in for the app's web services, used by the tests and the start: reads the
// multipart/form-data body that PostDataAsyncTask sends (httpmime, browser-compatible mode).
package stubs.server;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Multipart {

	static final class Part {
		String name;
		/** Set for file parts (Content-Disposition filename). */
		String filename;
		String contentType;
		byte[] data;

		String text() {
			Charset charset = StandardCharsets.UTF_8;
			String cs = param(contentType, "charset");
			if (cs != null) {
				charset = Charset.forName(cs);
			}
			return new String(data, charset);
		}
	}

	private Multipart() {
	}

	/** The parts of a multipart body; null when the content type names no boundary. */
	static List<Part> parse(String contentType, byte[] body) {
		String boundary = contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")
				? null : param(contentType, "boundary");
		if (boundary == null) {
			return null;
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		List<Part> parts = new ArrayList<>();
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			pos += delimiter.length;
			// "--" after a delimiter closes the body
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
				break;
			}
			// A multipart body may also put spaces or tabs before this CRLF; they are not skipped
			// here.
			pos += 2; // CRLF after the delimiter
			int headersEnd = indexOf(body, headerEnd, pos);
			int end = headersEnd < 0 ? -1 : indexOf(body, nextDelimiter, headersEnd + headerEnd.length);
			if (end < 0) {
				break;
			}
			Part part = new Part();
			String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
			for (String line : headers.split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
				String value = line.substring(colon + 1).trim();
				if (name.equals("content-disposition")) {
					part.name = param(value, "name");
					part.filename = param(value, "filename");
				} else if (name.equals("content-type")) {
					part.contentType = value;
				}
			}
			int start = headersEnd + headerEnd.length;
			part.data = new byte[end - start];
			System.arraycopy(body, start, part.data, 0, part.data.length);
			parts.add(part);
			pos = end + 2; // at the delimiter, past its leading CRLF
		}
		return parts;
	}

	/** A parameter of a header value, like boundary in a content type or name in a disposition. */
	static String param(String headerValue, String name) {
		if (headerValue == null) {
			return null;
		}
		for (String piece : headerValue.split(";")) {
			String p = piece.trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
				String v = p.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
