// Stand-in for CDT's MIOutput: one answer of GDB in MI mode (the result record and the console
// stream lines before it), with a parser for the MI result syntax.
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values are String (a c-string, decoded), Map&lt;String,Object&gt; (a tuple {...}, in order) or
 * List&lt;Object&gt; (a list [...]). In a list of name=value results each element is a
 * one-entry map {name: value}.
 */
public class MIOutput {

	private final String fResultClass;
	private final Map<String, Object> fValues;
	private final List<String> fConsoleLines;

	public MIOutput(String resultClass, Map<String, Object> values, List<String> consoleLines) {
		fResultClass = resultClass;
		fValues = values;
		fConsoleLines = consoleLines;
	}

	/**
	 * Parses a record line such as {@code ^done,value="1"}. The token must already be removed; a
	 * leading '^' (or '*', '+', '=' of an async record) is optional. Values GDB writes without a
	 * name (as in a multi-location breakpoint) are skipped.
	 *
	 * @param consoleLines
	 *            the decoded texts of the ~"..." records that came before; kept as given
	 */
	public static MIOutput parse(String resultRecordLineWithoutToken, List<String> consoleLines) {
		// CDT parses GDB's output in MIParser into MIResultRecord and out-of-band record objects,
		// and its MIOutput has no parse method; this stub parses here, into plain String, Map and
		// List values read through getValue.
		Parser p = new Parser(resultRecordLineWithoutToken.trim());
		if (p.more() && "^*+=".indexOf(p.peek()) >= 0) { //$NON-NLS-1$
			p.pos++;
		}
		int start = p.pos;
		while (p.more() && p.peek() != ',') {
			p.pos++;
		}
		String resultClass = p.s.substring(start, p.pos);
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		while (p.more() && p.peek() == ',') {
			p.pos++;
			p.result(values);
		}
		List<String> lines = consoleLines == null ? new ArrayList<String>() : consoleLines;
		return new MIOutput(resultClass, values, lines);
	}

	/**
	 * Decodes an MI c-string ("..." with C escapes and octal bytes, read as UTF-8); the quotes
	 * are optional. Useful for the ~"..." console records.
	 */
	public static String decodeCString(String text) {
		Parser p = new Parser(text.trim());
		if (p.more() && p.peek() == '"') {
			return p.cstring();
		}
		return new Parser('"' + text + '"').cstring();
	}

	/**
	 * @return "done", "error", "running", "connected", "exit" (or an async record's class)
	 */
	public String getResultClass() {
		return fResultClass;
	}

	/**
	 * @return the top-level result of that name: String, List&lt;Object&gt; or Map&lt;String,Object&gt;; null if absent
	 */
	public Object getValue(String name) {
		return fValues.get(name);
	}

	/**
	 * @return the console stream texts that came before the result record
	 */
	public List<String> getConsoleLines() {
		return Collections.unmodifiableList(fConsoleLines);
	}

	/**
	 * @return msg of an ^error record, else null
	 */
	public String getErrorMessage() {
		if (!"error".equals(fResultClass)) { //$NON-NLS-1$
			return null;
		}
		Object msg = fValues.get("msg"); //$NON-NLS-1$
		return msg instanceof String ? (String) msg : ""; //$NON-NLS-1$
	}

	@Override
	public String toString() {
		return "^" + fResultClass + fValues; //$NON-NLS-1$
	}

	/** Recursive-descent reader of the MI result syntax. */
	private static class Parser {
		final String s;
		int pos;

		Parser(String s) {
			this.s = s;
		}

		boolean more() {
			return pos < s.length();
		}

		char peek() {
			return s.charAt(pos);
		}

		/** name=value, added to values; a value without a name is read and dropped. */
		void result(Map<String, Object> values) {
			if (!more()) {
				return;
			}
			char c = peek();
			if (c == '"' || c == '{' || c == '[') {
				value();
				return;
			}
			int start = pos;
			while (more() && peek() != '=') {
				pos++;
			}
			String name = s.substring(start, pos);
			pos++; // '='
			values.put(name, value());
		}

		Object value() {
			if (!more()) {
				return ""; //$NON-NLS-1$
			}
			switch (peek()) {
			case '"':
				return cstring();
			case '{':
				return tuple();
			case '[':
				return list();
			default:
				// Not MI syntax; read up to the next separator as plain text.
				int start = pos;
				while (more() && ",}]".indexOf(peek()) < 0) { //$NON-NLS-1$
					pos++;
				}
				return s.substring(start, pos);
			}
		}

		Map<String, Object> tuple() {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			pos++; // '{'
			while (more() && peek() != '}') {
				result(map);
				if (more() && peek() == ',') {
					pos++;
				}
			}
			pos++; // '}'
			return map;
		}

		List<Object> list() {
			List<Object> list = new ArrayList<Object>();
			pos++; // '['
			while (more() && peek() != ']') {
				char c = peek();
				if (c == '"' || c == '{' || c == '[') {
					list.add(value());
				} else {
					Map<String, Object> one = new LinkedHashMap<String, Object>();
					result(one);
					list.add(one);
				}
				if (more() && peek() == ',') {
					pos++;
				}
			}
			pos++; // ']'
			return list;
		}

		String cstring() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pos++; // opening quote
			while (more() && peek() != '"') {
				char c = s.charAt(pos++);
				if (c != '\\' || !more()) {
					out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
					continue;
				}
				char e = s.charAt(pos++);
				switch (e) {
				case 'n':
					out.write('\n');
					break;
				case 't':
					out.write('\t');
					break;
				case 'r':
					out.write('\r');
					break;
				case 'f':
					out.write('\f');
					break;
				case 'b':
					out.write('\b');
					break;
				case 'a':
					out.write(7);
					break;
				case 'e':
					out.write(27);
					break;
				default:
					if (e >= '0' && e <= '7') {
						int v = e - '0';
						for (int i = 0; i < 2 && more() && peek() >= '0' && peek() <= '7'; i++) {
							v = v * 8 + (s.charAt(pos++) - '0');
						}
						out.write(v);
					} else {
						out.writeBytes(String.valueOf(e).getBytes(StandardCharsets.UTF_8));
					}
				}
			}
			pos++; // closing quote
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
