import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**   
 * 类描述：CSS解析类
 */
public final class CssParser {

	private Reader input; // 输入

	private char[] buffer; // 字符扫描缓冲区

	private int bufferLength; // 缓冲区长度

	private int current; // 当前字符

	private int token;

	private int tokenType; // token类型

	private int tokenStart; // token开始位置

	private int tokenEnd; // token结束位置

	private int tokenOffset; // token偏移值

	// bit masks over the 128 ASCII characters
	private int[] nameStartMask;

	private int[] namePartMask;

	private int[] hexDigitMask;

	private int[] stringCharMask;

	private int[] urlCharMask;

	public CssParser() {
		super();
		buffer = new char[128];
		nameStartMask = new int[] { 0, 0, -2013265922, 134217726 };
		namePartMask = new int[] { 0, 67051520, -2013265922, 134217726 };
		hexDigitMask = new int[] { 0, 67043328, 126, 126 };
		stringCharMask = new int[] { 512, -133, 0xFFFFFFFF, 0x7FFFFFFF };
		urlCharMask = new int[] { 0, -902, 0xFFFFFFFF, 0x7FFFFFFF };
	}

	private static boolean isSpace(char a_char) {
		// tab, line feed, form feed, carriage return and space
		if (a_char <= ' ') {
			// Bit n of this constant is set for the characters 9, 10, 12, 13 and 32, so a shift by
			// the character code tests membership in one step.
			return ((4294981120L >> a_char) & 1) != 0;
		}
		return false;
	}

	private boolean isNameStart(char a_char) {
		// all non-ASCII characters are allowed
		if (a_char < '\u0080') {
			// there are only 128 ascii characters.
			return ((nameStartMask[a_char >> 5] & (1 << (a_char & 0x1f))) != 0);
		} else {
			return true;
		}
	}

	private boolean isNamePart(char a_char) {
		// all non-ASCII characters are allowed
		if (a_char < '\u0080') {
			// there are only 128 ascii characters.
			return ((namePartMask[a_char >> 5] & (1 << (a_char & 0x1f))) != 0);
		} else {
			return true;
		}
	}

	private boolean isHexDigit(char a_char) {
		// non-ASCII characters are never hex digits
		if (a_char < '\u0080') {
			// there are only 128 ascii characters.
			return ((hexDigitMask[a_char >> 5] & (1 << (a_char & 0x1f))) != 0);
		} else {
			return false;
		}
	}

	private boolean isUrlChar(char a_char) {
		// all non-ASCII characters are allowed
		if (a_char < '\u0080') {
			// there are only 128 ascii characters.
			return ((urlCharMask[a_char >> 5] & (1 << (a_char & 0x1f))) != 0);
		} else {
			return true;
		}
	}

	private void setInput(String aString) {
		// getBytes uses the platform charset and so does the reader, so non-ASCII text decodes
		// back the same way only while both defaults agree.
		input = new InputStreamReader(new ByteArrayInputStream(aString.getBytes()));
		// Primes current with the first character; every scan assumes current already holds the
		// next unread character.
		readChar();
	}

	private void retainLastChar() {
		if (bufferLength > 0) {
			// The last buffered character is the lookahead held in current; keeping it at index 0
			// lets the next token start at a known place.
			buffer[0] = buffer[bufferLength - 1];
			bufferLength = 1;
		} else {
			bufferLength = 0;
		}
	}

	private String tokenText() {
		return new String(buffer, tokenStart, tokenEnd - tokenStart);
	}

	/**
	 * Returns a numeric token type and leaves tokenStart and tokenEnd bracketing its text in
	 * buffer. A scan that throws keeps the previous tokenType, so callers see the last good token
	 * again.
	 */
	private int scanToken() {
		tokenOffset = 0;
		// The current character was already read into the buffer at index bufferLength - 1, so the
		// token starts there.
		tokenStart = bufferLength - 1;

		try {
			scan: switch (current) {
			case -1 /* eof */:
				tokenType = 0;
				break;

			case '\n' /* 10 */ :
			case '\u0020' /* 32 */ :
			case '\f' /* 12 */ :
			case '\r' /* 13 */ :
			case '\t' /* 9 */ :
				skipSpaces();
				tokenType = 17;
				break;

			case '{' /* 123 */ :
				readChar();
				tokenType = 1;
				break;

			case '}' /* 125 */ :
				readChar();
				tokenType = 2;
				break;

			case '(' /* 40 */ :
				readChar();
				tokenType = 14;
				break;

			case ')' /* 41 */ :
				readChar();
				tokenType = 15;
				break;

			case ':' /* 58 */ :
				readChar();
				tokenType = 16;
				break;

			case '[' /* 91 */ :
				readChar();
				tokenType = 11;
				break;

			case ']' /* 93 */ :
				readChar();
				tokenType = 12;
				break;

			case ';' /* 59 */ :
				readChar();
				tokenType = 8;
				break;

			case ',' /* 44 */ :
				readChar();
				tokenType = 6;
				break;

			case '=' /* 61 */ :
				readChar();
				tokenType = 3;
				break;

			case '/' /* 47 */ :
				readChar();

				// skip a /* ... */ comment
				if (current == '*' /* 42 */) {
					readChar();
					tokenStart = bufferLength - 1;
					while (true) {
						while (current != '*' /* 42 */) {
							if (current == -1 /* eof */) {
								break;
							}

							readChar();
						}

						do {
							readChar();
						} while (current != -1 /* eof */ && current == '*' /* 42 */);

						if (current == -1 /* eof */ || current == '/' /* 47 */) {
							break;
						}
					}

					// Steps past the closing '/'; at end of input this read just returns -1 again.
					readChar();
					tokenType = 18;
				} else {
					tokenType = 10;
				}
				break;

			case '>' /* 62 */ :
				readChar();
				tokenType = 9;
				break;

			case '+' /* 43 */ :
				readChar();
				tokenType = 4;
				break;

			case '*' /* 42 */ :
				readChar();
				tokenType = 13;
				break;

			case '<' /* 60 */ :
				// part of a comment "<!--"
				readChar();
				// Only "<!--" is accepted; any other character after '<' throws and the token type
				// stays unchanged.
				requireChar('!' /* 33 */);
				readChar();
				requireChar('-' /* 45 */);
				readChar();

				if (current == '-' /* 45 */) {
					readChar();
					tokenType = 21;
					break;
				}
				// falls through
			case '-' /* 45 */ :
				readChar();

				// part of comment(inline style such as <!-- -->)
				if (current == '-' /* 45 */) {
					readChar();
					requireChar('>' /* 62 */);
					readChar();
					tokenType = 22;
				} else {
					tokenType = 5;
				}
				break;

			case '.' /* 46 */ :
				readChar();

				// number with a leading '.'
				if ('0' /* 48 */ <= current && current <= '9' /* 57 */) {
					tokenType = scanNumberTail();
				} else {
					tokenType = 7;
				}
				break;

			case '#' /* 35 */ :
				readChar();

				if (isNamePart((char) current)) {
					// reread the value (skip the #)
					tokenStart = bufferLength - 1;
					skipIdentifier();
					tokenType = 27;
					break;
				}
				// falls through
			case '@' /* 64 */ :
				readChar();

				// at-keyword
				if (isNameStart((char) current)) {
					tokenStart = bufferLength - 1;
					skipIdentifier();
					tokenType = 29;
					break;
				}
				// falls through
			case '!' /* 33 */ :
				// important?
				skipSpaces();
				// Short-circuit evaluation reads one character per matched letter, so a partial
				// match such as "imx" has consumed the characters already tested.
				boolean important = (current == 'i' /* 105 */) && (readChar() == 'm' /* 109 */)
														&& (readChar() == 'p' /* 112 */) && (readChar() == 'o' /* 111 */)
														&& (readChar() == 'r' /* 114 */) && (readChar() == 't' /* 116 */)
														&& (readChar() == 'a' /* 97 */) && (readChar() == 'n' /* 110 */)
														&& (readChar() == 't' /* 116 */);

				// A '!' not followed by "important" drops into the number case below and is
				// scanned as if it began a number.
				if (important) {
					readChar();
					tokenType = 23;
					break;
				}
				// falls through
			case '0' /* 48 */ :
			case '1' /* 49 */ :
			case '2' /* 50 */ :
			case '3' /* 51 */ :
			case '4' /* 52 */ :
			case '5' /* 53 */ :
			case '6' /* 54 */ :
			case '7' /* 55 */ :
			case '8' /* 56 */ :
			case '9' /* 57 */ :
				while (true) {
					readChar();

					switch (current) {
					case '0' /* 48 */ :
					case '1' /* 49 */ :
					case '2' /* 50 */ :
					case '3' /* 51 */ :
					case '4' /* 52 */ :
					case '5' /* 53 */ :
					case '6' /* 54 */ :
					case '7' /* 55 */ :
					case '8' /* 56 */ :
					case '9' /* 57 */ :
						// 整数部分，继续读取
						continue;

					case '.' /* 46 */ :
						// *number*     *(. *number*)
						if ('0' /* 48 */ <= readChar() && current <= '9' /* 57 */) {
							tokenType = scanNumberTail();
						} else {
							// "1." with no digits after it is a plain number whose text ends at
							// the dot.
							tokenType = scanUnit(true);
						}
						break;

					default:
						tokenType = scanUnit(true);
						break;
					}
					break;
				}
				break;

			case '~' /* 126 */ :
				readChar();
				requireChar('=' /* 61 */);
				readChar();
				tokenType = 26;
				break;

			case '|' /* 124 */ :
				readChar();
				requireChar('=' /* 61 */);
				readChar();
				tokenType = 25;
				break;

			case '\'' /* 39 */ :
				tokenType = scanString(true);
				break;

			case '"' /* 34 */ :
				tokenType = scanString(false);
				break;

			case 'U' /* 85 */ :
			case 'u' /* 117 */ :
				readChar(); // skip the u

				switch (current) {
				case 'R' /* 82 */ :
				case 'r' /* 114 */ :
					readChar();

					switch (current) {
					case 'L' /* 76 */ :
					case 'l' /* 108 */ :
						readChar();

						switch (current) {
						case '(' /* 40 */ :
							// skipSpaces first reads past the '(' and then past any whitespace.
							skipSpaces();

							switch (current) {
							case '\'' /* 39 */ :
							case '"' /* 34 */ :
								// quoted url, have to skip the start and end quotes
								if (current == '"' /* 34 */) {
									scanString(false);
								} else {
									scanString(true);
								}
								// A quoted URL carries the closing quote and ')' after its text;
								// both are excluded from the token.
								tokenOffset += 2;
								break;

							case ')' /* 41 */:
								throw new IllegalStateException("character");

							default:
								if (!isUrlChar((char) current)) {
									throw new IllegalStateException("character");
								}

								tokenStart = bufferLength - 1;

								// skip non-whitespace non-quote characters
								skipUrlChars();

								// Only the ')' is excluded here; spaces before it are counted by
								// skipWhitespace.
								tokenOffset++; // have to skip the )
								break;
							}

							// consume whitespace
							skipWhitespace();

							// next character has to be a closing ')'
							requireCloseParen();

							readChar();

							// Type 51 is a URL token whose text is the address only, without
							// "url(", quotes or ')'.
							tokenType = 51;
							break scan;

						default:
							// not a URL, get the rest of the identifier
							break;
						}
						break;

					default:
						// not a URL, get the rest of the identifier
						break;
					}
					break;

				default:
					// not a URL, get the rest of the identifier
					break;
				}

				// get the rest of the identifier
				skipNameChars();
				// a function name is followed by a '('
				if (current == '(' /* 40 */) {
					readChar();
					// Type 52 is a function name; tokenEnd later drops the '(' from its text.
					tokenType = 52;
				} else {
					tokenType = 20;
				}
				break;

			default:
				if (current == '\\' /* 92 */) {
					// An identifier may begin with one or more escapes before any name character.
					do {
						readChar();
						skipEscape();
					} while (current == '\\' /* 92 */);
				} else if (isNameStart((char) current) == false) {
					// The bad character is consumed before throwing so the next scan moves
					// forward.
					readChar();
					throw new IllegalStateException("identifier.character");
				}

				/** skip remaining identifier characters */
				while (current != -1 /* eof */ && isNamePart((char) current)) {
					readChar();
					while (current == '\\' /* 92 */) {
						readChar();
						skipEscape();
					}
				}

				if (current == '(') {
					readChar();
					tokenType = 52;
				} else {
					tokenType = 20;
				}
				break;
			}
		} catch (IllegalStateException | IOException ex) {
			// malformed input keeps the previous token type
		}

		// the token has been read into the buffer
		// update tokenEnd and get the next character
		tokenEnd = bufferLength - ((current == -1 /* eof */ ? 0 : 1) + tokenOffset);

		switch (tokenType) {
		case 18:
			tokenEnd -= 2;
			break;

		case 19:
		case 42:
		case 52:
			// Strings drop their closing quote, percentages their '%' and functions their '('.
			tokenEnd--;
			break;

		default:
			break;
		}

		return tokenType;
	}

	/**
	 * Throws IllegalStateException when the current character differs; scanToken catches it and
	 * keeps the previous token type.
	 */
	private void requireChar(int a_char) {
		if (current == a_char) {
			return;
		}

		throw new IllegalStateException("require char:" + a_char);
	}

	private void requireCloseParen() {
		if (current == -1 /* eof */) {
			throw new IllegalStateException("eof");
		} else if (current != ')' /* 41 */) {
			throw new IllegalStateException("character");
		}
	}

	private void skipWhitespace() {
		while (current != -1 /* eof */ && isSpace((char) current)) {
			tokenOffset++;
			readChar();
		}
	}

	private void skipNameChars() {
		while (current != -1 /* eof */ && isNamePart((char) current)) {
			readChar();
		}
	}

	/**
	 * The first character was already checked by the caller, so the loop reads before it tests.
	 */
	private void skipUrlChars() {
		do {
			readChar();
		} while (current != -1 /* eof */ && isUrlChar((char) current));
	}

	private void skipSpaces() {
		do {
			readChar();
		} while (current != -1 /* eof */ && isSpace((char) current));
	}

	private void skipIdentifier() {
		do {
			readChar();
			while (current == '\\' /* 92 */) {
				readChar();
				skipEscape();
			}
		} while (current != -1 /* eof */ && isNamePart((char) current));
	}

	// aStringBoundary: true for a '...' string, false for a "..." string
	private int scanString(boolean aStringBoundary) throws IOException {
		// Text starts after the opening quote, which is at bufferLength - 1.
		tokenStart = bufferLength;
		// after an escape the character that follows it is already in current
		boolean escaped = false;
		while (true) {
			int next = escaped ? current : readChar();
			escaped = false;
			switch (next) {
			// eof
			case -1:
				throw new IOException("eof");

			// check for a string boundary
			case '"' /* 34 */ :
				if (aStringBoundary) {
					continue;
				}
				break;

			case '\'' /* 39 */ :
				if (!aStringBoundary) {
					continue;
				}
				break;

			// check for escape
			case '\\' /* 92 */ :
				// handle \n and \f seperately.
				// real escapes only.
				switch (readChar()) {
				case '\n' /* 10 */ :
				case '\f' /* 12 */ :
					continue;
				default:
					// skip the escape
					skipEscape();
					escaped = true;
					continue;
				}

			default:
				char ch = (char) current;
				if ((ch < '\u0080') && ((stringCharMask[ch >> 5] & (1 << (ch & 0x1f))) == 0)) {
					throw new IOException("character");
				}
				continue;
			}

			// skip the end-of-string character
			readChar();

			return 19;
		}
	}

	private int scanNumberTail() {
		// Consumes the fraction digits; the first digit was already checked by the caller.
		while ('0' /* 48 */ <= readChar() && current <= '9' /* 57 */) {
		}
		return scanUnit(false);
	}

	/**
	 * Returns 42 for a percentage, 34 for a number with a unit such as "12px", and otherwise 24
	 * when isInteger is true or 54 when it is false.
	 */
	private int scanUnit(boolean isInteger) {
		// scan a unit
		switch (current) {
		case '%' /* 37 */ :
			readChar();

			return 42;
		}

		if (current != -1 /* eof */ && isNameStart((char) current)) {
			do {
				readChar();
			} while (current != -1 /* eof */ && isNamePart((char) current));

			return 34;
		}

		// no unit: a plain number
		return (isInteger) ? 24 : 54;
	}

	/**
	 * Skips the body of a backslash escape: up to 6 hex digits plus one optional space, or else
	 * one printable character.
	 */
	private void skipEscape() {
		int i = 0;

		// hex escape, optionally followed by one whitespace character
		if (isHexDigit((char) current)) {
			// The first hex digit is current, so five more reads allow six digits in total.
			while (i < 5) {
				readChar();
				if (isHexDigit((char) current) == false) {
					if (isSpace((char) current)) {
						readChar();
					}

					return;
				}

				i++;
			}
		}

		// Other control characters are not consumed and stay as the next character.
		if ((current >= 32 && current <= 126) || current >= 128) {
			readChar();
		}
	}

	/**
	 * 从输入流中读取一个char,并作为当前字符
	 * 返回读取的char,-1为EOF
	 */
	private int readChar() {
		try {
			current = input.read();
			if (current == -1) { // EOF
				return current;
			} else {
				// expand buffer if necessary
				if (bufferLength == buffer.length) {
					// Grows by half plus one, e.g. 128 to 193, so the array size always increases,
					// even from 0.
					char chars[] = new char[1 + bufferLength + bufferLength / 2];
					System.arraycopy(buffer, 0, chars, 0, bufferLength);
					buffer = chars;
				}

				buffer[bufferLength++] = (char) current;

				return current;
			}
		} catch (Throwable ex) {
			// Any reader failure, including a checked IOException, reaches the caller unwrapped
			// and undeclared.
			throw rethrow(ex);
		}
	}

	// ///////////////////////////////////////////////////////////
	private Selector parseSelectors() {
		Selector parseSimpleSelector = parseSimpleSelector();

		while (true) {
			switch (token) {
			default:
				return parseSimpleSelector;

			case 13:// [*],*:int之类的形式
			case 27: // tag#d
			case 20: // e.g.:table td [.., element, element]
			case 16: // [:..]
			case 11: // [[]]
			case 7:
				Selector parseSimpleSelector1 = parseSimpleSelector();
				// A token that can start a simple selector means a descendant selector.
				parseSimpleSelector = new Selector(parseSimpleSelector, parseSimpleSelector1, (short) 3);
				break;

			case 9: // > child
				advanceSkippingSpace();
				parseSimpleSelector1 = parseSimpleSelector();
				parseSimpleSelector = new Selector(parseSimpleSelector, parseSimpleSelector1, (short) 4);
				break;

			case 4: // + next-sibling
				advanceSkippingSpace();
				parseSimpleSelector1 = parseSimpleSelector();
				parseSimpleSelector = new Selector(parseSimpleSelector, parseSimpleSelector1, (short) 5);
				break;
			}
		}
	}

	/**
	 * Only the last of several qualifiers is kept; each '#', '.', '[' or ':' replaces the selector
	 * built so far. An id or class is joined to the element name, e.g. "td.x".
	 */
	private Selector parseSimpleSelector() {
		Selector selector = null;
		String elementName = null;
		String name;

		switch (this.token) {
		case 13: // universal selector
			this.advanceToken();
			// falls through
		default:
			// Universal or missing type gives an empty-named element selector.
			selector = new Selector("", (short) 1);
			break;

		case 20:
			String ident = this.tokenText();
			selector = new Selector(ident, (short) 1);
			elementName = ident;
			this.advanceToken();
			break;
		}

		while (true) {
			switch (this.token) {
			case 27: // id
				name = this.tokenText();
				selector = new Selector(elementName == null ? name : elementName + '#' + name, (short) 7);
				this.advanceToken();
				break;

			case 11: // attribute [att oper value]
				if (advanceSkippingSpace() != 20) {
					throw new IllegalStateException("identifier");
				}
				name = tokenText();

				advanceSkippingSpace();
				// Only the attribute name and the token after it are stored; for [a=b] that token
				// is the operator.
				selector = new Selector(name + ':' + tokenText(), (short) 6);

				// an operator and its value come before the ']'
				while (token != 12 && token != 0) {
					advanceSkippingSpace();
				}
				if (token != 12) {
					throw new IllegalStateException("right.bracket");
				}
				advanceToken();
				break;

			case 16: // pseudo class
				advanceSkippingSpace(); // skip over spaces
				// elementName may be null here, so "a:hover" without an element gives the text
				// "null:hover".
				selector = new Selector(elementName + ':' + tokenText(), (short) 9);
				advanceToken();
				break;

			case 7: // class
				if (advanceToken() != 20) {
					throw new IllegalStateException("identifier");
				}
				name = tokenText();
				selector = new Selector(elementName == null ? name : elementName + '.' + name, (short) 8);
				advanceToken();
				break;

			default:
				skipBlankTokens();
				return selector;
			}
		}
	}

	/**
	 * Fills props from "name: value" pairs until '}' (inBrace true) or end of input (inBrace
	 * false). Each must end at its own terminator, otherwise it throws.
	 */
	private void parseDeclarations(boolean inBrace, Hashtable props) {
		Vector vec = null;

		while (true) {
			switch (token) {
			case 2:
				if (!inBrace) {
					throw new IllegalStateException("eof.expected");
				}

				advanceSkippingSpace();// Advance past right brace
				return;
			case 0:// eof
				if (inBrace) {
					throw new IllegalStateException("eof");
				}

				return;

			case 20: // Property
				String propName = tokenText();

				if (advanceSkippingSpace() != 16) {
					throw new IllegalStateException("colon");
				}

				/** Skip colon */
				advanceSkippingSpace();
				// A declaration is stored only when at least one value parsed.
				if ((vec = parseValueList(false)) != null && vec.size() > 0) {
					if (token == 23) {
						advanceSkippingSpace(); // skip "!important"
					}

					storeDeclaration(propName, vec, props);
				}
				break;

			case 8:// semicolon, goto next decl
				advanceSkippingSpace();
				break;

			case 13:// a '*' before a property name ("*zoom") is passed over
				advanceToken();
				break;

			default:
				throw new IllegalStateException("identifier");
			}
		}
	}

	/**
	 * Collects values separated by optional '/' or ','. A separator right before the closing token
	 * throws.
	 */
	private Vector parseValueList(boolean inFunction) {
		Vector vec = new Vector();
		vec.addElement(parseValue());

		while (true) {
			boolean isOperator = false;
			switch (token) {
			// '/' and ',' separators
			case 10:
				isOperator = true;
				advanceSkippingSpace();
				break;

			case 6:
				isOperator = true;
				advanceSkippingSpace();
				break;

			default:
				break;
			}

			if (inFunction) {
				// function end? -> exit
				// or if it's (no-trailing) multiple binary operator, throw exception.
				if (token == 15) {
					if (isOperator) {
						throw new IllegalStateException("token");
					}

					return vec;
				}
			} else {
				// right brace, eof, semicolon or "!important" end the value list
				switch (token) {
				case 8:
				case 23:
				case 0:
				case 2:
					if (isOperator) {
						// no trailing binary operator
						throw new IllegalStateException("token");
					}

					return vec;

				default:
					break;
				}
			}

			// it is a value quantity or operator. it may be a part of expression.
			vec.addElement(parseValue());
		}
	}

	/**
	 * A leading '-' is kept only on plain numbers and on integer percent or unit-less values; '+'
	 * is dropped.
	 */
	private PropertyValue parseValue() {
		boolean ispositive = true;
		boolean isOperator = false;

		switch (token) {
		case 5:
			ispositive = false;
		// fall through
		case 4:
			isOperator = true;
			advanceToken();
			break;
		}

		switch (token) {
		case 24:
			String rs = tokenText();
			if (!ispositive) {
				rs = "-" + rs;
			}

			advanceSkippingSpace();

			return new PropertyValue((short) 24, rs);

		case 42:
		case 54:
			// The text becomes an integer string; a fraction such as "1.5" becomes "0" through
			// parseSignedInt.
			return new PropertyValue((short) token, String.valueOf(parseSignedInt(ispositive)));

		case 34:
			rs = tokenText();
			advanceSkippingSpace();

			return new PropertyValue((short) 34, rs);

		case 52:
			String functionName = tokenText();
			advanceSkippingSpace();

			Vector vec = parseValueList(true);

			if (token != 15) {
				throw new IllegalStateException("token");
			}

			advanceSkippingSpace(); // *)*
			// only rgb color is supported at this time.
			if (functionName.toLowerCase().equals("rgb")) {
				if (vec.size() == 3) {
					// Packs three decimal channels, e.g. rgb(255,0,16) gives 0xff0010, shown as
					// "#ff0010". A percent argument reaches here as its integer part.
					int rgb = (Integer.parseInt(((PropertyValue) vec.elementAt(0)).text) << 16) + (Integer.parseInt(((PropertyValue) vec.elementAt(1)).text) << 8)
							+ Integer.parseInt(((PropertyValue) vec.elementAt(2)).text);

					return new PropertyValue((short) 56, "#" + Integer.toHexString(0x1000000 | rgb).substring(1));
				}
			}

			// other functions keep only their name
			return new PropertyValue((short) 52, functionName);

		default:
			// check if a unary operator has erroneously used
			if (isOperator) {
				throw new IllegalStateException("token");
			}

			switch (token) {
			case 20:
				rs = tokenText();
				advanceSkippingSpace();

				return new PropertyValue((short) 20, rs);

			case 19:
				rs = tokenText();
				advanceSkippingSpace();

				return new PropertyValue((short) 19, rs);

			case 27:
				// Hex color value ("#xxxxxx")
				rs = '#' + tokenText();
				advanceSkippingSpace();

				return new PropertyValue((short) 56, rs);

			case 51:
				// url
				rs = tokenText();
				advanceSkippingSpace();

				return new PropertyValue((short) 51, rs);

			default:
				throw new IllegalStateException("token");
			}
		}
	}

	// ---------- static routines ----------

	public static int parseColor(String color) {
		int pixel = 0;

		if (!color.startsWith("#")) {
			String acolor = color.toLowerCase();

			if ("maroon".equals(acolor)) {
				return 0x800000;
			} else if ("red".equals(acolor)) {
				return 16711680;
			} else if ("orange".equals(acolor)) {
				return 16753920;
			} else if ("yellow".equals(acolor)) {
				return 16776960;
			} else if ("olive".equals(acolor)) {
				return 0x808000;
			} else if ("purple".equals(acolor)) {
				return 0x800080;
			} else if ("fuchsia".equals(acolor)) {
				return 16711935;
			} else if ("white".equals(acolor)) {
				return 16777215;
			} else if ("lime".equals(acolor)) {
				return 65280;
			} else if ("green".equals(acolor)) {
				return 32768;
			} else if ("navy".equals(acolor)) {
				return 128;
			} else if ("blue".equals(acolor)) {
				return 255;
			} else if ("aqua".equals(acolor)) {
				return 65535;
			} else if ("teal".equals(acolor)) {
				return 32896;
			} else if ("black".equals(acolor)) {
				return 0;
			} else if ("silver".equals(acolor)) {
				return 12632256;
			} else if ("gray".equals(acolor)) {
				return 8421504;
			} else {
				return -1;
			}
		}

		if (color.startsWith("#")) {
			color = color.substring(1, color.length());
		}

		switch (color.length()) {
		case 3:
			// #rgb -> #rrggbb
			pixel = hexValue(color.charAt(0));
			// Repeats the nibble, e.g. 'a' gives 0xaa, then shifts it to the red byte.
			pixel = (pixel | (pixel << 4)) << 16;

			int tem = hexValue(color.charAt(1));
			tem = (tem | (tem << 4)) << 8;
			pixel |= tem;

			tem = hexValue(color.charAt(2));
			tem = (tem | (tem << 4));
			pixel |= tem;
			break;

		case 6:
			// #rrggbb
			tem = (hexValue(color.charAt(0)) << 4) | hexValue(color.charAt(1));
			pixel = tem << 16;

			tem = (hexValue(color.charAt(2)) << 4) | hexValue(color.charAt(3));
			tem = tem << 8;
			pixel |= tem;

			tem = (hexValue(color.charAt(4)) << 4) | hexValue(color.charAt(5));
			pixel |= tem;
			break;
		}

		return pixel;
	}

	/**
	 * Maps sizes to three levels: 8 for small, 0 for medium, 16 for large, -1 when unknown. A
	 * keyword is matched as a substring, so "x-small" gives 8. A px or pt number maps by 1-15,
	 * 16-20 and 21 and up.
	 */
	private static int parseFontSize(String fontSize) {
		if (fontSize == null) {
			return -1;
		}

		int newFontSize = -1;

		// small:8, medium:0, large:16
		if (fontSize.indexOf("small") != -1) {
			newFontSize = 8;
		} else if (fontSize.indexOf("medium") != -1) {
			newFontSize = 0;
		} else if (fontSize.indexOf("large") != -1) {
			newFontSize = 16;
		}

		if ((newFontSize == -1) && (fontSize.endsWith("px") || fontSize.endsWith("pt"))) {
			String fontSizeString = fontSize.substring(0, fontSize.length() - 2);
			int fontInt = -1;

			try {
				fontInt = Integer.parseInt(fontSizeString);
			} catch (Exception ex) {
				// not a number
			}

			if (fontInt > 0 && fontInt <= 15) {
				newFontSize = 8;
			} else if (fontInt > 15 && fontInt <= 20) {
				newFontSize = 0;
			} else if (fontInt >= 21) {
				newFontSize = 16;
			}
		}

		return newFontSize;
	}

	/**
	 * Expects a hex digit. Other characters give values outside 0-15 and are not rejected.
	 */
	private static int hexValue(char a_char) {
		int result = 0;

		if (a_char >= 'A' && a_char <= 'Z') {
			a_char += 32;
		}

		if (a_char >= '0' && a_char <= '9') {
			result = (int) a_char - (int) '0';
		} else {
			result = ((int) a_char - (int) 'a') + 10;
		}

		return result;
	}

	// ///////////////////////////////////////////////////////////////
	private int skipBlankTokens() {
		int tk = tokenType;

		while (tk == 17) {
			tk = advanceToken();
		}

		return tk;
	}

	private int skipIgnorableTokens() {
		while (true) {
			switch (token) {
			case 17:// space
			case 22:
			case 21:
			case 18:// comment, skip
				// The buffer is cut back to the lookahead character before each scan, so it never
				// grows beyond one token plus a character.
				retainLastChar();
				advanceToken();

				break;

			default:
				return token;
			}
		}
	}

	private int parseSignedInt(boolean ispositive) {
		int pi = (ispositive) ? 1 : -1;
		String ss = tokenText();

		advanceSkippingSpace();

		try {
			return pi * Integer.parseInt(ss);
		} catch (NumberFormatException ne) {
			// may be real number
			return 0;
		}
	}

	/**
	 * Comments are dropped but spaces are kept, since spaces separate descendant selectors. A
	 * thrown scan skips the rest of the rule.
	 */
	private int advanceToken() {
		try {
			do {
				// Each scan starts with only the lookahead character in the buffer, so token
				// positions are indexes into this short buffer and stay valid only until the next
				// advance.
				retainLastChar();

				token = scanToken();
			} while (token == 18);

			return token;
		} catch (Exception ioe) {
			ioe.getMessage();

			// For robustness, skip any bogus rule.
			skipRule();

			return token;
		}
	}

	private int advanceSkippingSpace() {
		try {
			while (true) {
				retainLastChar();

				token = scanToken();
				if (token != 17 && token != 18) {
					return token;
				}
			}
		} catch (Exception ex) {
			return token;
		}
	}

	/**
	 * Skips tokens until the current block or statement closes, counting nested braces. A ';' at
	 * level 1, a '}' at level 1 or the '}' that closes a block opened here ends it and is consumed.
	 */
	private void skipRule() {
		int level = 1;

		do {
			switch (token) {
			case 0:
				return;
			case 1:
				++level;
				break;
			case 2:
				level = level > 2 ? level - 1 : 0;
				break;
			case 8:
				if (level == 1) {
					level = 0;
				}
				break;
			}

			// whenever level == 0, skip that token and exit.
			if (level == 0) {
				advanceSkippingSpace();
				return;
			}

			advanceSkippingSpace();
		} while (true);
	}

	// //////////////////////////////////////////////////////////////////////
	public final void parseStylesheet(String res) {
		setInput(res);
		token = scanToken();
		skipIgnorableTokens();

		while (true) {
			switch (token) {
			// At-rules are skipped: a statement at-rule up to its ';', a block at-rule such as
			// @media up to the end of its block.
			case 29:// @-rule, skipped
				advanceSkippingSpace();
				skipRule();
				break;

			case 0: // eof
				return;

			default:
				Vector vec = new Vector();
				Hashtable table = new Hashtable();

				// ---- parse a single rule ----
				try {
					vec.addElement(parseSelectors());

					while (token == 6) // ","
					{
						advanceSkippingSpace();

						vec.addElement(parseSelectors());
					}

					if (token != 1) {
						skipRule();

						if (token == 2)// }
						{
							advanceSkippingSpace();
						}
					} else {
						advanceSkippingSpace();
						parseDeclarations(true, table);
					}
				} catch (Exception e) {
					// malformed rule: keep what was parsed so far
				} finally {
					// handle most kinds of syntax errors without throwing out
					// valid rule definitions
					storeRules(vec, table);
				}
				break;
			}

			skipIgnorableTokens();
		}
	}

	/**
	 * Parses a style attribute body with no braces; it stops at end of input, and a stray '}'
	 * throws.
	 */
	public final Hashtable parseInlineStyle(String res) {
		setInput(res);
		Hashtable output = new Hashtable();

		advanceSkippingSpace();
		// tokenOffset counts trailing characters (closing quote, ')' and spaces) that belong to
		// the token in the buffer but not to its text; this keeps them out of tokenEnd.
		parseDeclarations(false, output);

		return output;
	}

	// /////////////////////////////////////////////////////////////
	Hashtable rules = null;

	/**
	 * Merges table into rules under one key per selector; later declarations override earlier
	 * ones. rules must have been assigned before this is called. The same table object is copied
	 * into each key's map, so values are shared.
	 */
	private void storeRules(Vector selVec, Hashtable table) {
		if (selVec == null || selVec.size() == 0 || table == null || table.size() == 0) {
			return;
		}

		// for all identifying selectors stored, add definition to all.
		Selector sel;
		String key;
		Hashtable existing;

		for (int i = 0; i < selVec.size(); i++) {
			sel = (Selector) selVec.elementAt(i);
			key = null;

			if (sel.type == 9) {
				key = sel.text;
			} else if (sel.type == 1) {
				key = sel.text;
			} else if (sel.type == 7) {
				key = (sel.text.indexOf('#') != -1) ? sel.text : ('#' + sel.text);
			} else if (sel.type == 8) {
				key = (sel.text.indexOf('.') != -1) ? sel.text : ('.' + sel.text);
			} else if (sel.type == 3 && sel.left.left == null) {
				StringBuffer sb = new StringBuffer();

				if (sel.left.type == 7) {
					sb.append('#');
				} else if (sel.left.type == 8) {
					sb.append('.');
				}

				sb.append(sel.left.text);
				sb.append('-');

				if (sel.right.type == 7) {
					sb.append('#');
				} else if (sel.right.type == 8) {
					sb.append('.');
				}

				sb.append(sel.right.text);
				key = sb.toString();
			}

			if (key == null) {
				continue;
			}

			// push the pair onto stylesheet
			Enumeration keys = table.keys();

			if (rules.containsKey(key)) {
				existing = (Hashtable) rules.get(key);
				String declKey;

				while (keys.hasMoreElements()) {
					declKey = (String) keys.nextElement();
					existing.put(declKey, table.get(declKey));
				}
			} else {
				existing = new Hashtable(5);
				String declKey;

				while (keys.hasMoreElements()) {
					declKey = (String) keys.nextElement();
					existing.put(declKey, table.get(declKey));
				}

				rules.put(key, existing);
			}
		}
	}

	/**
	 * Keeps only the properties read later. A single value is stored for color, background,
	 * background-color, text-align and font-size; a list is stored as a chain through next for
	 * border, border-top, border-bottom and background.
	 */
	private static void storeDeclaration(String propName, Vector vec, Hashtable table) {
		int craft = vec.size();

		PropertyValue declaration = null;

		if (craft == 1) {
			declaration = (PropertyValue) vec.elementAt(0);

			if ("color".equals(propName) || "background".equals(propName) || "background-color".equals(propName)
					|| "text-align".equals(propName) || "font-size".equals(propName)) {
				table.put(propName, declaration);
			}
		} else {
			PropertyValue first = null;
			PropertyValue last = null;

			for (int i = 0; i < vec.size(); i++) {
				declaration = (PropertyValue) vec.elementAt(i);

				if (first == null) {
					first = declaration;
				}

				if (last == null) {
					last = declaration;
				} else {
					// Links the values in order, so the first value is the head of the chain.
					last.next = declaration;
					last = declaration;
				}
			}

			if (("border".equals(propName) || "border-top".equals(propName) || "border-bottom".equals(propName) //
					|| "background".equals(propName)) && //
					first != null) {
				table.put(propName, first);
			}
		}
	}

	private static Object getBorderValue(String sel, Hashtable decTable) {
		if (sel == null || decTable == null || !decTable.containsKey(sel)) {
			return null;
		}

		return getBorders((Hashtable) decTable.get(sel));
	}

	public static int[][] getBorders(Hashtable decTable) {
		if (decTable == null || !decTable.containsKey("border") && !decTable.containsKey("border-top") && !decTable.containsKey("border-bottom")) {
			return null;
		}

		// Rows are top and bottom; columns are width, style (0 broken, 1 solid) and color. -1
		// means not set.
		int[][] borders = new int[][] { { -1, -1, -1 }, { -1, -1, -1 } };

		if (decTable.containsKey("border")) {
			applyBorder(borders[0], (PropertyValue) decTable.get("border"));
			applyBorder(borders[1], (PropertyValue) decTable.get("border"));
		}

		if (decTable.containsKey("border-top")) {
			// A side-specific border is applied after "border", so it overrides the shared values.
			applyBorder(borders[0], (PropertyValue) decTable.get("border-top"));
		}

		if (decTable.containsKey("border-bottom")) {
			applyBorder(borders[1], (PropertyValue) decTable.get("border-bottom"));
		}

		return borders;
	}

	private static void applyBorder(int[] border, PropertyValue dec) {
		while (dec != null) {
			switch (dec.type) {
			case 34:
				String v;
				// A unit other than px gives width 0; a non-integer px value throws
				// NumberFormatException.
				border[0] = (v = dec.text).endsWith("px") ? Integer.parseInt(v.substring(0, v.length() - 2)) : 0;
				break;

			case 56:
				border[2] = parseColor(dec.text);
				break;

			case 20:
				if ("dotted".equals(dec.text) || "dashed".equals(dec.text)) {
					border[1] = 0;
				} else if ("solid".equals(dec.text) || "double".equals(dec.text) //
						|| "groove".equals(dec.text) || "ridge".equals(dec.text) //
						|| "outset".equals(dec.text) || "inset".equals(dec.text)) {
					border[1] = 1;
				} else if ("none".equals(dec.text) || "hidden".equals(dec.text)) {
					// no border style to apply
				} else {
					// Any other keyword is taken as a color name.
					border[2] = parseColor(dec.text);
				}
				break;

			default:
				break;
			}

			dec = dec.next;
		}
	}

	private static Object getTextAlign(String sel, Hashtable decTable) {
		PropertyValue dec;

		return ((dec = getValue(sel, "text-align", decTable)) != null) ? dec.text : null;
	}

	private static int getFontSize(String sel, Hashtable decTable) {
		return toFontSize(getValue(sel, "font-size", decTable));
	}

	private static int getColor(String sel, Hashtable decTable) {
		return toColor(getValue(sel, "color", decTable));
	}

	private static int getBackgroundColor(String sel, Hashtable decTable) {
		int color = toColor(getValue(sel, "background-color", decTable));
		// Falls back to the background shorthand only when background-color is missing or unknown.
		color = (color != -1) ? color : toColor(getValue(sel, "background", decTable));
		return color;
	}

	public static int toFontSize(Object dec) {
		return (dec != null) ? parseFontSize(((PropertyValue) dec).text) : -1;
	}

	public static int toColor(Object dec) {
		return (dec != null) ? parseColor(((PropertyValue) dec).text) : -1;
	}

	private static PropertyValue getValue(String sel, String id, Hashtable decTable) {
		PropertyValue out = null;
		Hashtable decl;

		if (decTable != null && decTable.containsKey(sel) && ((decl = (Hashtable) decTable.get(sel)) != null) && decl.containsKey(id)) {
			out = (PropertyValue) decl.get(id);
		}

		return out;
	}

	/**
	 * Looks up "ancestor-selector" keys, trying the id stack, then the class stack, then the tag
	 * stack; the first hit wins.
	 */
	public static Hashtable findStyle(String selector, Stack idStack, Stack classStack, Stack tagStack, final Hashtable ruleTable) {
		// must have: selector, table, stacks
		if (selector == null || ruleTable == null || idStack == null || classStack == null || tagStack == null || ruleTable.size() == 0) {
			return null;
		}

		// 1. an enclosing id (e.g.: #main-p)
		Hashtable ans = findInStack(selector, idStack, ruleTable);

		if (ans != null) {
			return ans;
		}

		// 2. an enclosing class (e.g.: .box-p)
		ans = findInStack(selector, classStack, ruleTable);

		if (ans != null) {
			return ans;
		}

		// 3. an enclosing tag (e.g.: div-p)
		ans = findInStack(selector, tagStack, ruleTable);

		return ans;
	}

	private static Hashtable findInStack(String id, final Stack evolution, final Hashtable ruleTable) {
		// searching order in generation order
		Enumeration stamp = evolution.elements();
		String key;
		while (stamp.hasMoreElements()) {
			key = (String) stamp.nextElement();
			key = key + '-' + id;

			if (ruleTable.containsKey(key)) {
				return (Hashtable) ruleTable.get(key);
			}
		}

		return null;
	}

	public static int getIntProperty(String sel, Hashtable decTable, int flag) {
		Object rs;
		return ((rs = getProperty(sel, decTable, flag)) == null) ? -1 : ((int[]) rs)[0];
	}

	/**
	 * flag picks color (1), background color (2), borders (3), text-align (4) or font size (5).
	 * Flags 1, 2 and 5 return a one-element int array; 3 and 4 may return null.
	 */
	public static Object getProperty(String sel, Hashtable decTable, int flag) {
		Object out = null;
		int bcolor = -1;
		int fontsize = -1;
		int color = -1;

		// Get { color, background color, border, text-align, font-size }
		switch (flag) {
		case 1:
			color = getColor(sel, decTable);
			break;

		case 2:
			bcolor = getBackgroundColor(sel, decTable);
			break;

		case 3:
			out = getBorderValue(sel, decTable);
			break;

		case 4:
			out = getTextAlign(sel, decTable);
			break;

		case 5:
			fontsize = getFontSize(sel, decTable);
			break;
		}

		// Collapses the two color results so that flags 1 and 2 both read from bcolor.
		bcolor = ((flag == 2 || flag == 1) && (bcolor != -1)) ? bcolor : color;

		// 1. only color or background color: i.e, intValue returned.
		if (out == null && (flag == 2 || flag == 1)) {
			out = new int[] { bcolor };
		}

		// 2. font size
		if (out == null && flag == 5) {
			out = new int[] { fontsize };
		}

		return out;
	}

	public static int getClassIntProperty(String id, Hashtable ruleTable, int flag) {
		Object rs;
		return ((rs = getClassProperty(id, ruleTable, flag)) == null) ? -1 : ((int[]) rs)[0];
	}

	static Object getClassProperty(String id, Hashtable ruleTable, int flag) {
		Object out = null;
		int bcolor = -1;
		int fontsize = -1;
		int color = -1;

		if (!StringUtil.isNotEmpty(id) || ruleTable == null) {
			return out;
		}

		String[] parts;

		// id may list several classes separated by spaces; each is looked up as ".name".
		if (id.indexOf(' ') == -1) {
			parts = new String[] { id };
		} else {
			parts = StringUtil.split(id, " ");
		}

		for (int i = 0; i < parts.length; i++) {
			// Get { color, background color, border, text-align, font-size }
			switch (flag) {
			case 1:
				color = getColor('.' + parts[i], ruleTable);
				break;

			case 2:
				bcolor = getBackgroundColor('.' + parts[i], ruleTable);
				break;

			case 3:
				out = getBorderValue('.' + parts[i], ruleTable);
				break;

			case 4:
				out = getTextAlign('.' + parts[i], ruleTable);
				break;

			case 5:
				fontsize = getFontSize('.' + parts[i], ruleTable);
				break;
			}

			bcolor = ((flag == 2 || flag == 1) && (bcolor != -1)) ? bcolor : color;

			// stop at the first class that defines the value
			if ((flag == 2 || flag == 1) && bcolor != -1) {
				break;
			}

			if (flag == 5 && fontsize != -1) {
				break;
			}

			if ((flag == 3 || flag == 4) && out != null) {
				break;
			}
		}

		// 1. only color or background color: i.e, intValue returned.
		if (out == null && (flag == 2 || flag == 1)) {
			out = new int[] { bcolor };
		}

		// 2. font size
		if (out == null && flag == 5) {
			out = new int[] { fontsize };
		}

		return out;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
