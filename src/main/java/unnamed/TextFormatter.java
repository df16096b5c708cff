/*
 * Fills printf-style placeholders in one reusable buffer: setText copies in a template, then each
 * formatInt or formatString call replaces the first remaining %d or %s and returns this, so calls
 * chain in placeholder order.
 */
package unnamed;

public final class TextFormatter {
	public StringBuffer buffer;

	public TextFormatter(int capacity) {
		if (buffer == null) {
			buffer = new StringBuffer(capacity);
		}
	}

	public TextFormatter setText(StringBuffer text) {
		buffer.setLength(0);
		buffer.append((Object) text);
		return this;
	}

	public TextFormatter formatInt(int value) {
		// Stops one character short of the end, so a lone trailing % is never matched; a buffer
		// with no %d is left unchanged.
		for (int i = 0; i < buffer.length() - 1; i++) {
			if (buffer.charAt(i) == '%' && buffer.charAt(i + 1) == 'd') {
				buffer.deleteCharAt(i);
				buffer.deleteCharAt(i);
				buffer.insert(i, value);
				break;
			}
		}
		return this;
	}

	public TextFormatter formatString(StringBuffer text) {
		for (int i = 0; i < buffer.length() - 1; i++) {
			if (buffer.charAt(i) == '%' && buffer.charAt(i + 1) == 's') {
				buffer.deleteCharAt(i);
				buffer.deleteCharAt(i);
				buffer.insert(i, (Object) text);
				break;
			}
		}
		return this;
	}
}
