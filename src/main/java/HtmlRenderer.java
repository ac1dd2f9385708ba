import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Parses HTML from the tokenizer and renders it through LayoutBuilder.
 */
public final class HtmlRenderer {

	/** The HTML tokenizer */
	public HtmlTokenizer tokenizer = null;

	/** Reference to the display screen */
	private Screen screen = null;

	/** The page that is repainted while parsing */
	private BrowserPage page = null;

	/** Reference to image table */
	private PageTable table = null;

	/** Reference to the page layout builder */
	LayoutBuilder layout = null;

	/** The page loader that owns this renderer */
	PageLoader loader = null;

	/** Secondary loader for images and external stylesheets */
	public PageLoader externalLoader = null;

	/** Table index of the link whose text is the lowest number (the initial focus) */
	public int accessKeyIndex = -1;

	/** Lowest link number found so far */
	private int lowestAccessKey = 999;

	/** Whether the HTML parsing is complete */
	boolean finished = false;

	// ---- Form element tracking ----

	/** Whether we're inside a select element */
	private boolean inSelect = false;

	/** Name of the current select element */
	private String selectName = null;

	/** Whether the select is multi-select */
	private boolean selectMultiple = false;

	/** Options for the current select dropdown */
	private Vector selectOptions = null;

	/** Whether we're inside an option element */
	private boolean inOption = false;

	/** Text of the current option */
	private String optionText = null;

	/** Value of the current option */
	private String optionValue = null;

	/** Whether the current option is selected */
	private boolean optionSelected = false;

	// ---- Link tracking ----

	/** Current anchor/link ID from startLink() */
	private int anchorId = -1;

	/** Pending text buffer for current anchor content */
	private StringBuffer pendingText = new StringBuffer();

	/** Base URL for resolving relative URLs */
	String baseUrl;

	/** Current form ID from openForm() */
	private int formId = -1;

	// ---- Textarea state ----

	/** Whether we're inside a textarea */
	private boolean inTextarea = false;

	/** Textarea value buffer */
	private String textareaValue = null;

	/** Textarea field name */
	private String textareaName = null;

	// ---- Page rendering state ----

	/** Whether this is the first repaint of the page */
	private boolean firstPaint = true;

	/** Paint counter for throttling repaints */
	private int paintCounter = 0;

	// ---- HTML element state flags ----

	/** Title element state */
	private boolean inTitle = false;

	private boolean inStyle = false;

	private boolean inScript = false;

	// List formatting state
	private boolean inList = false;

	private boolean inOrderedList = false;

	private int listItemNumber = 1;

	private boolean listItemPending = false;

	// Table formatting state
	private boolean inTable = false;

	private boolean inTableCell = false;

	/** Base href from <base> tag */
	private String baseHref = "";

	// ---- Meta refresh URLs ----

	/** Vector of meta-refresh URL entries */
	public Vector refreshUrls = null;

	/** Callback for <ucf> or similar custom elements */
	public InputListener inputListener = null;

	/** CSS stylesheet table - maps selectors to style Hashtables */
	private Hashtable styleTable = null;

	/** Current text alignment: 0=left, 1=center */
	private int alignment = 0;

	/** Current background color */
	private int backgroundColor = -1;

	/** Current text color */
	private int textColor = -1577058305; // 0xA1FFFFFF

	/** Current font size modifier */
	private int fontSize = 0;

	/**
	 * Current border settings: [opening, closing] x 3 values
	 */
	private int[][] borders = {
			{ -1, -1, -1 },
			{ -1, -1, -1 }
	};

	/** Colour (2), align (4) and size (8) already set from a style; 1 when all three are */
	private int styleFlags = 0;

	/** Background (2) and border cells (4 to 128) already set from a style; 1 when all are */
	private int backgroundFlags = 0;

	// Element state stacks
	/** Tag name stack for nesting */
	private Stack tagStack = new Stack();

	/** ID selector stack */
	private Stack idSelectors = new Stack();

	/** Class selector stack */
	private Stack classSelectors = new Stack();

	/** Shared working buffer for text content */
	private StringBuffer textBuffer = new StringBuffer();

	/**
	 * Constructs a new HtmlRenderer.
	 */
	public HtmlRenderer(Screen screen, PageLoader loader, PageTable table, BrowserPage page, LayoutBuilder layout) {
		this.screen = screen;
		this.loader = loader;
		this.table = table;
		this.page = page;
		this.layout = layout;
		// fontSize starts at the screen font's size, so the -1 checks in the block and inline
		// handlers see it as set.
		this.fontSize = StringUtil.getFont(this.screen.fontIndex).getSize();
	}

	/**
	 * Advances to the next token and, unless the start tag is
	 * empty, parses the content of the current element.
	 */
	private void advance() {
		// For an empty element there is no content or end tag, so no nested parse() runs.
		if (tokenizer.isEmptyElement()) {
			tokenizer.next();
		} else {
			tokenizer.next();
			parse();
		}
	}

	/**
	 * Main parsing/rendering loop. Iterates through HTML tokens,
	 * accumulating text and handling tags until an end tag or the end of the document.
	 */
	final void parse() {
		// parse() recurses once per nesting level through advance(). It returns on the end tag of
		// its element, at the end of the document, or when the loader stops being active.
		boolean stopped = false;
		StringBuffer buf;
		(buf = textBuffer).setLength(0);

		do {
			try {
				// Check if loader was cancelled
				if (loader != null && !loader.isActive()) {
					break;
				}

				int tokenType = tokenizer.type;

				switch (tokenType) {
				case 1:
					// End of the document
					stopped = true;
					finished = true;
					break;

				// Text must be flushed before the tag is handled. Handlers change the state that
				// emitText routes on, and a nested parse() clears the shared textBuffer.
				case 2:
					// Flush any accumulated text
					if (buf != null && buf.length() > 0) {
						emitText(buf.toString());
						buf.setLength(0);
					}

					String tag = tokenizer.tagName.toLowerCase();
					boolean handled = false;
					String tagName = tag;
					HtmlRenderer self = this;

					// Inside a script, only a script tag is handled. Every other tag falls through
					// to the generic advance, and its close is ignored as well.
					if (!self.inScript || "script".equals(tagName)) {
						// Handle <form> tag
						if ("form".equals(tagName)) {
							String action = "";
							String method = "";
							String charset = "";
							String enctype = "";
							int attrCount = self.tokenizer.attrCount;

							for (int idx = 0; idx < attrCount; idx++) {
								String attr = self.tokenizer.attrName(idx);
								self.tokenizer.attrValue(idx);

								if ("action".equals(attr)) {
									action = Url.resolveUrl(self.baseUrl, self.tokenizer.attrValue(idx));
								} else if ("method".equals(attr)) {
									method = self.tokenizer.attrValue(idx);
								} else if ("charset".equals(attr)) {
									charset = self.tokenizer.attrValue(idx);
								} else if ("enctype".equals(attr)) {
									enctype = self.tokenizer.attrValue(idx);
								}
							}

							// Only a method of "post", in any case, gives 1. A missing or other
							// method gives 0.
							boolean isPost = "post".equals(method.toLowerCase());
							self.formId = self.layout.openForm(
									StringUtil.toBytes(action),
									StringUtil.toBytes(enctype),
									StringUtil.toBytes(charset),
									(byte) (isPost ? 1 : 0),
									(byte) 1);
						}
						// Handle <input> tag
						else if ("input".equals(tagName)) {
							HtmlRenderer self1 = self;

							// Defaults for all attributes; without an id the name stands for it
							String id = null;
							String name = "";
							String value = "";
							String type = "text";
							// 8192 is the default maximum length when maxlength is absent.
							int maxLength = 8192;
							boolean checked = false;
							boolean disabled = false;
							String src = "";
							int width = 0;
							int height = 0;
							String alt = "";

							int attrCount = self1.tokenizer.attrCount;

							for (int idx = 0; idx < attrCount; idx++) {
								String attr = self1.tokenizer.attrName(idx);

								if ("name".equals(attr.toLowerCase())) {
									name = self1.tokenizer.attrValue(idx);
								} else if ("value".equals(attr.toLowerCase())) {
									value = self1.tokenizer.attrValue(idx);
								} else if ("type".equals(attr.toLowerCase())) {
									type = self1.tokenizer.attrValue(idx);
								} else if ("maxlength".equals(attr.toLowerCase())) {
									maxLength = StringUtil.parseInt(self1.tokenizer.attrValue(idx));
								} else if ("disabled".equals(attr)) {
									disabled = true;
								} else if ("checked".equals(attr.toLowerCase())) {
									checked = true;
								} else if ("id".equals(attr.toLowerCase())) {
									id = self1.tokenizer.attrValue(idx);
								} else if ("src".equals(attr.toLowerCase())) {
									src = self1.tokenizer.attrValue(idx);
								} else if ("width".equals(attr.toLowerCase())) {
									width = StringUtil.parseInt(self1.tokenizer.attrValue(idx));
								} else if ("height".equals(attr.toLowerCase())) {
									height = StringUtil.parseInt(self1.tokenizer.attrValue(idx));
								} else if ("alt".equals(attr.toLowerCase())) {
									alt = self1.tokenizer.attrValue(idx);
								}
							}

							// Convert strings to bytes for layout builder
							byte[] nameBuf = StringUtil.toBytes(name);
							// Without an id, the name bytes serve as the id.
							byte[] idBuf = id == null ? nameBuf : StringUtil.toBytes(id);
							byte[] valueBuf = StringUtil.toBytes(value);

							// Dispatch based on input type
							if (!"text".equals(type) && !"password".equals(type)) {
								if (!"checkbox".equals(type) && !"radio".equals(type)) {
									if (!"reset".equals(type) && !"submit".equals(type) && !"button".equals(type)) {
										if ("file".equals(type)) {
											self1.layout.addFileField(nameBuf, self1.formId, idBuf);
										} else if ("hidden".equals(type)) {
											self1.layout.addHiddenField(nameBuf, valueBuf, self1.formId, idBuf);
										} else if ("image".equals(type)) {
											String imageUrl = Url.resolveUrl(self1.baseUrl, src);
											byte[] srcBuf = StringUtil.toBytes(imageUrl);
											byte[] altBuf = StringUtil.toBytes(alt);
											self1.layout.addImageField(
													self1.formId, nameBuf, idBuf, srcBuf, altBuf,
													width,
													height, false);
											if (imageUrl != null && imageUrl.length() != 0) {
												self1.queueImageLoad(imageUrl);
											}
										} else {
											// Any type not matched above, including
											// differently-cased ones such as "TEXT", becomes a
											// plain text input with mode 0.
											self1.layout.addInput(
													nameBuf, valueBuf, idBuf,
													1,
													-1,
													maxLength,
													0,
													self1.formId,
													-1,
													disabled);
										}
									} else {
										// Bit 2 marks the button as disabled.
										byte[] flags = { (byte) (disabled ? 2 : 0) };
										// Determine button kind: 4=submit, 5=reset
										int buttonKind;
										// "button" is given the same kind as "submit" (4). Only
										// "reset" gets 5.
										if ("reset".equals(type)) {
											buttonKind = 5;
										} else {
											buttonKind = 4;
										}
										self1.layout.addButton(nameBuf, valueBuf, null, self1.formId, buttonKind,
												flags, idBuf);
									}
								} else {
									int checkKind;
									if ("checkbox".equals(type)) {
										checkKind = 2;
									} else {
										checkKind = 3;
									}
									self1.layout.addCheckable(
											nameBuf, valueBuf, self1.formId, checked, checkKind, idBuf, false,
											disabled);
								}
							} else {
								int mode = 0;
								if ("password".equals(type)) {
									mode = 1;
								}
								self1.layout.addInput(
										nameBuf, valueBuf, idBuf,
										1,
										-1,
										maxLength,
										mode,
										self1.formId,
										-1,
										disabled);
							}
						}
						// Handle <br> tag
						else if ("br".equals(tagName)) {
							self.layout.newLine();
						}
						// Handle <a> tag
						else if ("a".equals(tagName)) {
							String href = "";
							String nameAttr = null;
							String idAttr = null;

							int attrCount = self.tokenizer.attrCount;

							for (int idx = 0; idx < attrCount; idx++) {
								String attr = self.tokenizer.attrName(idx);

								if ("href".equals(attr)) {
									href = Url.resolveUrl(self.baseUrl, self.tokenizer.attrValue(idx));
								} else if ("name".equals(attr)) {
									nameAttr = self.tokenizer.attrValue(idx);
								} else if ("id".equals(attr)) {
									idAttr = self.tokenizer.attrValue(idx);
								}
							}

							// id takes precedence over name as the anchor target.
							if (StringUtil.hasText(idAttr)) {
								self.layout.addAnchor(idAttr);
							} else if (StringUtil.hasText(nameAttr)) {
								self.layout.addAnchor(nameAttr);
							}

							// An empty href creates no link, but the element's content is still
							// parsed as an inline element.
							if (href.length() != 0) {
								// Text buffered for an earlier link is flushed first, so it keeps
								// that link's id rather than the new one.
								self.flushAnchorText();
								self.anchorId = self.layout.startLink(-1, -1, false, false, (byte) 1,
										StringUtil.toBytes(href));
							}

							self.startInline("a");
							handled = true;
						}
						// Handle <img> tag
						else if ("img".equals(tagName)) {
							HtmlRenderer self1 = self;
							int attrCount;

							// An img tag without attributes adds nothing.
							if ((attrCount = self.tokenizer.attrCount) > 0) {
								String src = "";
								int width = 0;
								int height = 0;
								String alt = "";
								boolean noSelect = false;

								for (int idx = 0; idx < attrCount; idx++) {
									String attr = self1.tokenizer.attrName(idx);

									if ("src".equals(attr)) {
										// Resolve image URL
										if (self1.baseHref != null && self1.baseHref.length() > 0) {
											String base = self1.baseUrl;
											if (!self1.baseHref.startsWith("http://")) {
												int lastSlash;
												if ((lastSlash = base.lastIndexOf('/')) > 0) {
													base = new StringBuffer()
															.append(base.substring(0, lastSlash + 1))
															.append(self1.baseHref)
															.append(base.substring(lastSlash + 1, base.length()))
															.toString();
												}
											} else {
												base = self1.baseHref;
											}
											src = Url.resolveUrl(base, self1.tokenizer.attrValue(idx));
										} else {
											src = Url.resolveUrl(self1.baseUrl, self1.tokenizer.attrValue(idx));
										}
									} else if ("width".equals(attr)) {
										width = StringUtil.parseInt(self1.tokenizer.attrValue(idx));
									} else if ("height".equals(attr)) {
										height = StringUtil.parseInt(self1.tokenizer.attrValue(idx));
									} else if ("alt".equals(attr)) {
										alt = self1.tokenizer.attrValue(idx);
									} else if ("noselect".equals(attr)) {
										noSelect = "true".equals(self1.tokenizer.attrValue(idx));
									}
								}

								if (src != null && src.length() != 0) {
									// Placeholder size when images are not loaded
									if (SettingsStore.imageQuality == 0) {
										// With images off, the placeholder is one character wide
										// plus 2, or the alt text width plus 4, and never wider
										// than cellW - 2.
										width = StringUtil.charWidth(self1.screen.fontIndex, '\u7f2c') + 2;
										height = StringUtil.getFontHeight(self1.screen.fontIndex);
										if (StringUtil.hasText(alt)) {
											width = StringUtil.getStringWidth(self1.screen.fontIndex, alt) + 4;
										}
										if (width > self1.table.cellW - 2) {
											width = self1.table.cellW - 2;
										}
									}

									// addImage receives the sizes negated. For example, width 30
									// is passed as -30.
									int negWidth = -width;
									int negHeight = -height;
									boolean centered = !self1.inTable && self1.alignment == 1;

									// A noselect image is attached to no link (-1), even inside an
									// anchor.
									if (noSelect) {
										self1.layout.addImage(
												StringUtil.toBytes(src), negWidth, negHeight, centered, -1,
												StringUtil.toBytes(alt));
									} else if (self1.anchorId != -1) {
										self1.layout.addImage(
												StringUtil.toBytes(src), negWidth, negHeight, centered, self1.anchorId,
												StringUtil.toBytes(alt));
									} else {
										// An image outside any link gets a one-off "img" link of
										// its own. anchorId is cleared right after, so following
										// text is not attached to that link.
										self1.anchorId = self1.layout.startLink(-1, true, (byte) 1,
												StringUtil.toBytes("img"));
										self1.layout.addImage(
												StringUtil.toBytes(src), negWidth, negHeight, centered, self1.anchorId,
												StringUtil.toBytes(alt));
										self1.anchorId = -1;
									}

									// Loading is skipped for modeA 2 or 4 while table.pos is
									// flagged.
									boolean skipImageLoad = (self1.table.modeA == 2
											|| self1.table.modeA == 4)
											&& StringUtil.isFlagged(self1.table.pos);

									if (!skipImageLoad && SettingsStore.imageQuality != 0
											&& src != null && src.length() != 0 && self1.loader != null) {
										self1.queueImageLoad(src);
									}

									self1.maybeRepaint();
								}
							}
						}
						// Handle <font> tag
						else if ("font".equals(tagName)) {
							HtmlRenderer self1 = self;
							int attrCount = self1.tokenizer.attrCount;
							String color = null;
							String size = null;

							for (int idx = 0; idx < attrCount; idx++) {
								String attr = self1.tokenizer.attrName(idx);
								if ("color".equals(attr)) {
									color = self1.tokenizer.attrValue(idx);
								}
								if ("size".equals(attr)) {
									size = self1.tokenizer.attrValue(idx);
								}
							}

							// A colour that fails to parse (-1) keeps the current text colour.
							int colorValue = self1.textColor;
							if (StringUtil.hasText(color)) {
								int parsed;
								if ((parsed = CssParser.parseColor(color)) != -1) {
									colorValue = parsed;
								}
							}

							self1.layout.setFontColor(colorValue);

							int fontStyle = 1;
							if (StringUtil.hasText(size)) {
								fontStyle = StringUtil.parseInt(size);
							}

							// font size above 4 gives 16, anything else 8. For example, size="5"
							// gives 16, and size="3" or a missing size gives 8.
							int fontSizePx = fontStyle > 4 ? 16 : 8;
							self1.layout.setFontSize(fontSizePx);
						}
						// Handle <select> tag
						else if ("select".equals(tagName)) {
							HtmlRenderer self1 = self;
							int attrCount = self1.tokenizer.attrCount;
							self1.inSelect = true;

							// A select without attributes is named "emptyName". With attributes
							// but no name, the name is empty.
							if (attrCount <= 0) {
								self1.selectName = "emptyName";
							} else {
								String name = "";
								boolean multiple = false;

								for (int idx = 0; idx < attrCount; idx++) {
									String attr = self1.tokenizer.attrName(idx);
									if ("name".equals(attr)) {
										name = self1.tokenizer.attrValue(idx);
									} else if ("multiple".equals(attr)) {
										String mult;
										// A bare "multiple" attribute (null value) counts as
										// multiple. A value must be "true" or "multiple", in any
										// case.
										if ((mult = self1.tokenizer.attrValue(idx)) != null) {
											String lower = mult.toLowerCase();
											multiple = "true".equals(lower) || "multiple".equals(lower);
										} else {
											multiple = true;
										}
									}
								}

								String selName = "";
								if (name != null) {
									selName = name;
								}
								self1.selectName = selName;
								self1.selectMultiple = multiple;
							}
						}
						// Handle <option> tag
						else if ("option".equals(tagName)) {
							String value = "";
							self.inOption = true;
							boolean selected = false;

							int attrCount = self.tokenizer.attrCount;

							for (int idx = 0; idx < attrCount; idx++) {
								String attr = self.tokenizer.attrName(idx);
								String attrVal = self.tokenizer.attrValue(idx);
								if ("value".equals(attr)) {
									value = attrVal;
								} else if ("selected".equals(attr)) {
									selected = true;
								}
							}

							self.optionValue = value;
							self.optionSelected = selected;
						}
						// Handle <title> tag
						else if ("title".equals(tagName)) {
							self.inTitle = true;
						}
						// Handle <style> tag
						else if ("style".equals(tagName)) {
							self.inStyle = true;
						}
						// Handle <script> tag
						else if ("script".equals(tagName)) {
							self.inScript = true;
						}
						// Handle <hr> tag
						else if ("hr".equals(tagName)) {
							self.handleHr();
						}
						// Handle <big>/<small> tag
						else if ("big".equals(tagName) || "small".equals(tagName)) {
							// No styling applied
						}
						// Handle <b>/<strong> tag
						else if ("b".equals(tagName) || "strong".equals(tagName)) {
							self.pushBold();
						}
						// Handle <i>/<italic>/<u> tag
						else if ("i".equals(tagName) || "italic".equals(tagName) || "u".equals(tagName)) {
							// No styling applied
						}
						// Handle <p> tag
						else if ("p".equals(tagName)) {
							self.startBlock("p");
							handled = true;
						}
						// Handle <div> tag
						else if ("div".equals(tagName)) {
							self.startBlock("div");
							handled = true;
						}
						// Handle <span> tag
						else if ("span".equals(tagName)) {
							self.startInline("span");
							handled = true;
						}
						// Handle <base> tag
						else if ("base".equals(tagName)) {
							HtmlRenderer self1 = self;
							int attrCount = self.tokenizer.attrCount;

							for (int idx = 0; idx < attrCount; idx++) {
								String attr = self1.tokenizer.attrName(idx);
								String attrVal = self1.tokenizer.attrValue(idx);
								if ("href".equals(attr)) {
									// A later base tag replaces an earlier one. An empty href
									// clears it.
									self1.baseHref = attrVal != null && attrVal.length() != 0 ? attrVal : "";
								}
							}
						}
						// Handle <meta> tag
						else if ("meta".equals(tagName)) {
							self.handleMetaRefresh();
						}
						// Handle <textarea> tag
						else if ("textarea".equals(tagName)) {
							self.startTextarea();
						}
						// Handle <ucf> tag (custom)
						else if ("ucf".equals(tagName)) {
							self.handleUcf();
						}
						// Handle heading tags (h1-h6)
						else if ("h1".equals(tagName) || "h2".equals(tagName) || "h3".equals(tagName)
								|| "h4".equals(tagName) || "h5".equals(tagName) || "h6".equals(tagName)) {
							self.startBlock(tagName);
							handled = true;
						}
						// Handle <link> tag (external CSS)
						else if ("link".equals(tagName)) {
							self.loadStylesheet();
						}
						// Handle <li> tag
						else if ("li".equals(tagName)) {
							self.listItemPending = true;
						}
						// Handle <ul> tag
						else if ("ul".equals(tagName)) {
							HtmlRenderer self1 = self;
							self.inList = true;
							self1.inOrderedList = false;
							self1.layout.newLine();
						}
						// Handle <ol> tag
						else if ("ol".equals(tagName)) {
							HtmlRenderer self1 = self;
							self.inList = true;
							self1.inOrderedList = true;
							// Each ol restarts numbering at 1.
							self1.listItemNumber = 1;
							self1.layout.newLine();
						}
						// Handle <table> tag
						else if ("table".equals(tagName)) {
							self.inTable = true;
							self.inTableCell = false;
							self.layout.startTable();
						}
						// Handle <tr> tag
						else if ("tr".equals(tagName)) {
							self.layout.startRow();
						}
						// Handle <td>/<th> tag
						else if ("td".equals(tagName) || "th".equals(tagName)) {
							// A th cell pushes bold, and its close pops the style with endStyle.
							self.inTableCell = true;
							self.layout.startCell();

							if ("th".equals(tagName)) {
								self.pushBold();
							}
						}
						// Handle <body> tag
						else if ("body".equals(tagName)) {
							self.startBlock("body");
							handled = true;
						}
						// Handle <embed> tag
						else if ("embed".equals(tagName)) {
							self.handleEmbed();
						}
					}

					// If no element handler consumed this tag, advance to next token
					if (!handled) {
						// This path serves every tag that did not consume its own content,
						// including unknown ones. advance() parses the content, and the close
						// handling below then runs for this tag.
						advance();

						String closeTag = tag;
						HtmlRenderer self1 = this;

						// Ignore tags inside scripts
						if (inScript && !"script".equals(closeTag)) {
							;
						} else if ("form".equals(closeTag)) {
							HtmlRenderer self2 = self1;
							// Clearing formId keeps inputs after the form from being attached to
							// it.
							self1.formId = -1;
							self2.layout.newLine();
						} else if ("a".equals(closeTag)) {
							;
						} else if ("font".equals(closeTag)) {
							HtmlRenderer self2 = self1;
							// A font close ends both the font group and a style.
							self1.layout.endFontGroup();
							self2.layout.endStyle();
						} else if ("select".equals(closeTag)) {
							HtmlRenderer self2 = self1;
							if (self1.inSelect) {
								self2.inSelect = false;
								byte[] nameBuf = StringUtil.toBytes(self2.selectName);
								// The name bytes are used as both name and id, and the width is
								// half the cell width. selectOptions is null when no option was
								// closed.
								self2.layout.addSelect(
										nameBuf, nameBuf, self2.selectMultiple, false, self2.formId, -1,
										(byte) 0, self2.selectOptions,
										self2.table.cellW >> 1);
								self2.selectOptions = null;
							}
						} else if ("option".equals(closeTag)) {
							HtmlRenderer self2 = self1;
							if (self1.selectOptions == null) {
								self2.selectOptions = new Vector();
							}
							// Each option is stored as {text String, value bytes, Boolean
							// selected}. The value defaults to "" and never to the option's text.
							Object[] option = {
									self2.optionText,
									StringUtil.toBytes(self2.optionValue),
									new Boolean(self2.optionSelected)
							};
							self2.selectOptions.addElement(option);
							self2.inOption = false;
							self2.optionValue = null;
							self2.optionText = null;
						} else if ("title".equals(closeTag)) {
							self1.inTitle = false;
						} else if ("style".equals(closeTag)) {
							self1.inStyle = false;
						} else if ("script".equals(closeTag)) {
							self1.inScript = false;
						} else if ("big".equals(closeTag) || "small".equals(closeTag)) {
							;
						} else if ("b".equals(closeTag) || "strong".equals(closeTag)) {
							self1.layout.endStyle();
						} else if ("i".equals(closeTag) || "em".equals(closeTag) || "u".equals(closeTag) || "p".equals(closeTag)
								|| "div".equals(closeTag) || "span".equals(closeTag)) {
							;
						} else if ("textarea".equals(closeTag)) {
							HtmlRenderer self2 = self1;
							byte[] nameBuf = StringUtil.toBytes(self1.textareaName);
							byte[] valueBuf = StringUtil.toBytes(self2.textareaValue);

							// An empty name is used when conversion yields null. The name also
							// serves as the textarea's id.
							if (nameBuf == null) {
								nameBuf = new byte[0];
							}

							// The field is added only if a textarea start tag was seen.
							if (self2.inTextarea) {
								self2.layout.addInput(nameBuf, valueBuf, nameBuf, 0, 0, -1, 18, self2.formId, -1,
										false);
							}

							self2.inTextarea = false;
							self2.textareaValue = null;
							self2.textareaName = null;
						} else if ("h1".equals(closeTag) || "h2".equals(closeTag) || "h3".equals(closeTag) || "h4".equals(closeTag)
								|| "h5".equals(closeTag) || "h6".equals(closeTag)) {
							;
						} else if ("li".equals(closeTag)) {
							HtmlRenderer self2 = self1;
							if (self1.inOrderedList) {
								self2.listItemNumber++;
							}
							self2.layout.newLine();
						} else if ("ul".equals(closeTag)) {
							self1.inList = false;
						} else if ("ol".equals(closeTag)) {
							self1.inList = false;
						} else if ("table".equals(closeTag)) {
							self1.inTable = false;
							self1.layout.endTable();
						} else if ("tr".equals(closeTag)) {
							;
						} else if ("td".equals(closeTag) || "th".equals(closeTag)) {
							if ("th".equals(closeTag)) {
								self1.layout.endStyle();
							}
							self1.inTableCell = false;
							self1.layout.endCell();
						}
					}

					// Move past the handled tag
					if (!finished) {
						// parse() stops on an end tag without consuming it. The end tag is skipped
						// here, after the element's content is done.
						this.tokenizer.setMode(3, "");
						this.tokenizer.next();
					}
					break;

				case 3:
					// Flush buffered text
					if (buf != null && buf.length() > 0) {
						emitText(buf.toString());
						buf.setLength(0);
					}
					// End tag closes the current element
					stopped = true;
					// The end tag is left as the current token, so the caller that opened the
					// element can skip it.
					break;

				case 998:
					this.tokenizer.next();
					break;

				default:
					// Accumulate text content
					String text;
					if ((text = this.tokenizer.getText()) != null && text.length() > 0) {
						if (text != null && text.length() > 0) {
							// Only token type 4, and type 6 while a tag name is set, contribute
							// text. All other types are dropped.
							if (tokenType == 4
									|| tokenType == 6 && this.tokenizer.tagName != null) {
								if (buf == null) {
									buf = new StringBuffer();
								}
								buf.append(text);
							}
						}
					}
					this.tokenizer.next();
					break;
				}
			} catch (OutOfMemoryError ex) {
				// An OutOfMemoryError is reported to the screen, and the loop goes on with the
				// next iteration.
				if (screen != null) {
					screen.onOutOfMemory();
				}
			}
		} while (stopped == false && !finished);
	}

	/**
	 * Routes text content to the handler for the current element
	 * (stylesheet, title, option, textarea or plain text).
	 */
	private void emitText(String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		// Text inside a table but outside any cell, such as whitespace between rows, is dropped.
		if (inTable && !inTableCell) {
			return;
		}
		if (inStyle) {
			addStyleSheet(text);
			return;
		}
		if (inTitle) {
			layout.setTitle(StringUtil.toBytes(text));
			return;
		}
		if (inScript) {
			return;
		}
		if (inOption) {
			// Each text run overwrites optionText, so only the last run inside the option is kept.
			// textareaValue below works the same way.
			optionText = text;
			return;
		}
		if (inTextarea) {
			textareaValue = text;
			return;
		}
		// The pending marker is consumed by the first text run of the item.
		if (inList && listItemPending) {
			if (inOrderedList) {
				// The number comes directly before the text with no space: item 3 becomes
				// "3.text". The counter advances when the li closes.
				text = new StringBuffer().append(listItemNumber).append(".").append(text).toString();
			} else {
				text = new StringBuffer().append("\u25c7").append(text).toString();
			}
			listItemPending = false;
		}
		// While a link is open, its text is buffered so flushAnchorText can inspect it.
		if (anchorId != -1) {
			pendingText.append(text);
		} else {
			layout.addText(text.toCharArray(), anchorId, inTable ? 0 : alignment);
		}
		maybeRepaint();
	}

	/**
	 * Pushes accumulated anchor text into the layout builder and reset the buffer.
	 */
	private final void flushAnchorText() {
		if (pendingText.length() > 0) {
			char[] chars = StringUtil.toChars(pendingText);
			HtmlRenderer self = this;
			layout.addText(chars, self.anchorId, self.inTable ? 0 : self.alignment);

			String text;
			// Numeric link text competes for the initial focus. Because the test is <=, ties go to
			// the later link. For example, links "5", "2", "2" select the third. Numbers above 999
			// are never chosen.
			if (StringUtil.isNumeric(text = new String(chars))) {
				int number;
				if ((number = StringUtil.parseNumber(text)) <= self.lowestAccessKey) {
					self.lowestAccessKey = number;
					// maxIndex is read after addText, which is the table index this link's text
					// was placed at.
					self.accessKeyIndex = self.table.maxIndex;
				}
			}

			pendingText.setLength(0);
		}
	}

	/**
	 * Triggers a repaint request when conditions are met.
	 */
	private void maybeRepaint() {
		// No repaints are requested once the loader is stopped.
		if (loader != null && loader.isStopped()) {
			return;
		}

		// paintCounter advances only once more than 1000 ms have passed, so a timed repaint fires
		// on every 32nd such call. The first-paint repaint fires once content is taller than the
		// cell.
		if (System.currentTimeMillis() - Screen.lastRepaintMillis > 1000L && ++paintCounter % 32 == 0
				|| firstPaint && layout.laidOutHeight > table.cellH) {
			// firstPaint is cleared by whichever repaint comes first, timed or height-based.
			if (firstPaint) {
				firstPaint = false;
			}
			page.requestFullRepaint();
		}
	}

	/**
	 * Handles the &lt;ucf&gt; element - dispatches to InputListener.
	 */
	private void handleUcf() {
		String type = null;
		String value = null;
		int attrCount = tokenizer.attrCount;

		for (int idx = 0; idx < attrCount; idx++) {
			String attr = tokenizer.attrName(idx);
			String attrVal = tokenizer.attrValue(idx);

			if ("type".equals(attr)) {
				type = attrVal;
			}
			if ("value".equals(attr)) {
				value = attrVal;
			}
		}

		// inputListener must be non-null whenever a ucf tag carries a type. value may be null.
		if (type != null) {
			inputListener.onInputElement(type, value);
		}
	}

	/**
	 * Handles the &lt;textarea&gt; opening tag.
	 */
	private final void startTextarea() {
		String name = null;
		int attrCount = tokenizer.attrCount;

		for (int idx = 0; idx < attrCount; idx++) {
			String attr = tokenizer.attrName(idx);
			String attrVal = tokenizer.attrValue(idx);

			if ("name".equals(attr)) {
				name = attrVal;
			}
		}

		inTextarea = true;
		textareaName = name;
	}

	/**
	 * Handles the &lt;meta&gt; element - extracts meta-refresh URLs.
	 */
	private void handleMetaRefresh() {
		String httpEquiv = null;
		String content = null;
		int attrCount = tokenizer.attrCount;

		for (int idx = 0; idx < attrCount; idx++) {
			String attr = tokenizer.attrName(idx);
			String attrVal = tokenizer.attrValue(idx);

			if ("http-equiv".equals(attr)) {
				httpEquiv = attrVal;
			} else if ("content".equals(attr)) {
				content = attrVal;
			}
		}

		// Only http-equiv "refresh" in any case, with a content attribute, adds an entry.
		if (StringUtil.hasText(httpEquiv) && "refresh".equals(httpEquiv.toLowerCase())) {
			if (content != null) {
				String value = content;
				String key = httpEquiv;
				HtmlRenderer self = this;

				if (refreshUrls == null) {
					self.refreshUrls = new Vector();
				}

				String separator = "|";
				String url;
				int semi;

				// The delay part, including its ';', is kept, and the target is resolved against
				// loader.url rather than baseUrl.
				if ((semi = value.indexOf(';')) != -1) {
					// "5;url=x", "5; URL=x" and "5;x" all give x
					String tail = value.substring(semi + 1).trim();
					tail = tail.toLowerCase().startsWith("url=") ? tail.substring(4).trim() : tail;
					url = new StringBuffer()
							.append(value.substring(0, semi + 1))
							.append(Url.resolveUrl(self.loader.url, tail))
							.toString();
				} else {
					// Without a ';', the whole content is combined with ";" and loader.url, so the
					// page itself becomes the target.
					url = StringUtil.combine(value, ";", self.loader.url);
				}

				// The entry begins with http-equiv exactly as written, followed by "|" and the
				// delay/URL part.
				String entry = StringUtil.combine(key, separator, url);
				self.refreshUrls.addElement(entry);
			}
		}
	}

	/**
	 * Pushes the emphasis style used by bold tags and table headers.
	 */
	private void pushBold() {
		layout.pushStyle(1);
	}

	/**
	 * Handles the &lt;hr&gt; element - renders a horizontal rule.
	 */
	private void handleHr() {
		String id = null;
		String cls = null;
		int attrCount = this.tokenizer.attrCount;
		// This colour stays when neither id nor class yields one, and that case alone gives rule
		// style 0.
		int color = 65793;

		for (int idx = 0; idx < attrCount; idx++) {
			String attr = this.tokenizer.attrName(idx);
			String attrVal = this.tokenizer.attrValue(idx);

			if ("id".equals(attr)) {
				id = attrVal;
			} else if ("class".equals(attr)) {
				cls = attrVal;
			}
		}

		if (id != null) {
			int idStyle;
			if ((idStyle = CssParser.getIntProperty(new StringBuffer().append("#").append(id).toString(), styleTable, 1)) != -1) {
				color = idStyle;
			}
		}

		// The class lookup runs after the id lookup, so a class colour wins over an id colour.
		if (cls != null) {
			int classStyle;
			if ((classStyle = CssParser.getClassIntProperty(cls, styleTable, 1)) != -1) {
				color = classStyle;
			}
		}

		int ruleStyle;
		if (color == 65793) {
			ruleStyle = 0;
		} else {
			ruleStyle = 1;
		}

		this.layout.addRule(1, ruleStyle, color);
	}

	/**
	 * Queues an image for background loading by the secondary PageLoader.
	 */
	private void queueImageLoad(String url) {
		// With images off, nothing is queued and no secondary loader is created.
		if (SettingsStore.imageQuality == 0) {
			return;
		}

		// The secondary loader is created and started once, and registered as the main loader's
		// imageLoader. This requires loader to be non-null. Later calls only queue the URL.
		if (externalLoader == null) {
			externalLoader = new PageLoader(table, layout);
			loader.imageLoader = externalLoader;
			externalLoader.start();
		}

		externalLoader.addPrefetch(url);
	}

	/**
	 * Clears all references and state held by this renderer.
	 */
	public final void reset() {
		// The tokenizer is closed and the layout released before their references are dropped.
		// Every reference is nulled, so parse() cannot run on this renderer again.
		if (tokenizer != null) {
			tokenizer.close();
		}

		baseHref = null;
		page = null;
		screen = null;

		if (layout != null) {
			layout.release();
			layout = null;
		}

		textareaName = null;
		textareaValue = null;
		selectName = null;
		tokenizer = null;
		inputListener = null;
		table = null;
		selectOptions = null;
		optionValue = null;
		optionText = null;
		refreshUrls = null;
		externalLoader = null;
		baseUrl = null;

		if (textBuffer != null) {
			textBuffer.setLength(0);
		}
		textBuffer = null;

		if (pendingText != null) {
			pendingText.setLength(0);
		}
		pendingText = null;

		if (styleTable != null) {
			styleTable.clear();
			styleTable = null;
		}

		if (idSelectors != null) {
			idSelectors.removeAllElements();
			idSelectors = null;
		}

		if (classSelectors != null) {
			classSelectors.removeAllElements();
			classSelectors = null;
		}

		if (tagStack != null) {
			tagStack.removeAllElements();
			tagStack = null;
		}

		borders = null;
	}

	/**
	 * Loads an external CSS stylesheet via &lt;link&gt; element.
	 */
	private void loadStylesheet() {
		String href = null;
		String rel = null;
		String type = null;
		int attrCount = tokenizer.attrCount;

		for (int idx = 0; idx < attrCount; idx++) {
			String attr = tokenizer.attrName(idx);
			if ("href".equals(attr)) {
				href = Url.resolveUrl(baseUrl, tokenizer.attrValue(idx));
			} else if ("rel".equals(attr)) {
				rel = tokenizer.attrValue(idx);
			} else if ("type".equals(attr)) {
				type = tokenizer.attrValue(idx);
			}
		}

		// rel and type must match exactly and case-sensitively, and href must have text.
		if ("stylesheet".equals(rel) && "text/css".equals(type) && StringUtil.hasText(href)) {
			try {
				synchronized (this) {
					String url = href;
					HtmlRenderer self = this;

					if (externalLoader == null) {
						self.externalLoader = new PageLoader(self.table, self.layout);
						self.externalLoader.start();
						self.loader.imageLoader = self.externalLoader;
					}

					// An existing styleWaiter is left in place.
					if (self.externalLoader.styleWaiter == null) {
						self.externalLoader.styleWaiter = self;
					}

					self.externalLoader.addPrefetch(new StringBuffer().append("ext:css:").append(url).toString());
					// Parsing blocks on this renderer's monitor until another thread notifies it.
					// Only the first renderer to wait is recorded in styleWaiter.
					wait();
				}
			} catch (Exception ex) {
				// Any exception, including an interrupt, ends the wait and parsing continues
				// without the stylesheet.
				;
			}
		}
	}

	/**
	 * Writes form fields to the stream as multipart/form-data. Values of the
	 * file fields that start with '/' and don't end with '/' are treated as file
	 * paths and the file contents are embedded with a content-type chosen from
	 * the file extension; other fields get their value text. The field named
	 * "clientAction" is skipped.
	 *
	 * @param names         form field names
	 * @param values        form field values
	 * @param files         indexes (Integer) of the file fields
	 * @param charset       character encoding name
	 * @param stream        output stream to write multipart data to
	 * @return              empty byte array (data is streamed)
	 */
	public static final byte[] writeMultipartForm(String[] names, String[] values, Vector files,
	                                               String charset, OutputStream stream) {
		try {
			// names and values are parallel arrays. values must be at least as long as names.
			for (int idx = 0; idx < names.length; idx++) {
				String name = names[idx];
				String value = values[idx];

				// Fields with a null or empty name produce no part. A null value is sent as empty.
				if (name != null && name.length() != 0) {
					String val;
					if (value == null) {
						val = "";
					} else {
						val = value;
					}

					if (!"clientAction".equals(name)) {
						// files must hold Integer indexes. A file-field value ending in '/' is
						// sent as ordinary text.
						if (files.contains(new Integer(idx)) && val != null && val.startsWith("/") && !val.endsWith("/")) {
							String enc = charset;
							OutputStream out = stream;
							String path = val;
							String fieldName = name;
							// A blank path writes nothing at all for that field.
							if (!StringUtil.isBlank(path)) {
								StringBuffer buffer;
								(buffer = new StringBuffer()).append("--").append("----------izQ290kHh6g3Yn2IeyJCoc").append("\r\n");
								buffer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\";");

								// The filename is the text after the last '/'. For example,
								// "/cam/Photo.JPG" gives "Photo.JPG".
								String fileName = path.substring(path.lastIndexOf('/') + 1, path.length());
								buffer.append(" filename=\"").append(fileName).append("\"").append("\r\n");

								// The extension is compared in lower case, so ".JPG" and ".jpeg"
								// both give image/jpeg. Unknown extensions give
								// application/octet-stream.
								if (!path.toLowerCase().endsWith(".jpg") && !path.toLowerCase().endsWith(".jpeg")) {
									if (path.toLowerCase().endsWith(".png")) {
										buffer.append("Content-Type: image/png").append("\r\n");
									} else if (path.toLowerCase().endsWith(".gif")) {
										buffer.append("Content-Type: image/gif").append("\r\n");
									} else if (path.toLowerCase().endsWith(".bmp")) {
										buffer.append("Content-Type: image/bmp").append("\r\n");
									} else {
										buffer.append("Content-Type: application/octet-stream").append("\r\n");
									}
								} else {
									buffer.append("Content-Type: image/jpeg").append("\r\n");
								}

								buffer.append("\r\n");
								// The file part header is encoded with the form charset before the
								// raw file bytes are copied.
								byte[] header = StringUtil.encode(buffer.toString(), enc);
								out.write(header);
								FileBrowser.copyTo(path, out);
								out.write("\r\n".getBytes());
							}
						} else {
							String enc = charset;
							String text = val;
							String fieldName = name;
							// A text part is assembled in memory and written to the stream in one
							// call.
							ByteArrayOutputStream part = new ByteArrayOutputStream();
							StringBuffer buffer;
							(buffer = new StringBuffer()).append("--").append("----------izQ290kHh6g3Yn2IeyJCoc").append("\r\n");
							buffer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"");
							buffer.append("\r\n\r\n");

							byte[] header = buffer.toString().getBytes();
							part.write(header);
							part.write(StringUtil.encode(text, enc));
							part.write("\r\n".getBytes());
							byte[] partData = part.toByteArray();
							stream.write(partData);
						}
					}
				}
			}

			// The closing delimiter ends with an extra "--" and is written even when no part was
			// written.
			stream.write("--".getBytes());
			stream.write("----------izQ290kHh6g3Yn2IeyJCoc".getBytes());
			stream.write("--\r\n".getBytes());
		} catch (IOException e) {}

		// IOExceptions are swallowed, so the stream may hold a partial body. The return value is
		// always an empty array.
		return new byte[0];
	}

	// ---- Block and inline elements with CSS ----

	/**
	 * Handles block-level element opening. Applies style inheritance from
	 * the stylesheet, class/id selectors, and inline style attributes.
	 */
	private void startBlock(String tag) {
		String classAttr = null;
		String styleAttr = null;
		String idAttr = null;
		int attrCount = this.tokenizer.attrCount;
		// The align="center" attribute is applied before the flags are cleared, and its result is
		// restored after the content like the other style state.
		int savedAlignment = this.alignment;

		for (int idx = 0; idx < attrCount; idx++) {
			String attr = this.tokenizer.attrName(idx);
			String attrVal = this.tokenizer.attrValue(idx);

			if ("style".equals(attr)) {
				styleAttr = attrVal;
			} else if ("class".equals(attr)) {
				classAttr = attrVal;
			} else if ("id".equals(attr)) {
				idAttr = attrVal;
			} else if ("align".equals(attr) && "center".equals(attrVal)) {
				this.alignment = 1;
			}
		}

		// Both flag sets start empty for each block, so a nested block sees nothing of its
		// parent's applied sources. The property values themselves (colour, size, background) are
		// inherited until a source overrides them.
		this.backgroundFlags = 0;
		this.styleFlags = 0;

		// Save current style state for restoration after block close
		int savedColor = this.textColor;
		// These values are saved before the heading defaults below, so the restore puts back the
		// size the parent had, not the heading size.
		int savedFontSize = this.fontSize;
		int savedBackground = this.backgroundColor;

		// Reset the borders for this block
		this.borders[0][0] = -1;
		this.borders[0][1] = -1;
		this.borders[0][2] = -1;
		this.borders[1][0] = -1;
		this.borders[1][1] = -1;
		this.borders[1][2] = -1;

		// Determine heading size and bold defaults for this tag
		int headingFlag = 0;

		// Heading defaults: h1/h2 give 16, h3/h4 give 0, h5/h6 give 8, all with headingFlag 1.
		// Other tags keep the inherited size and flag 0.
		if ("h1".equals(tag) || "h2".equals(tag)) {
			this.fontSize = 16;
			headingFlag = 1;
		} else if ("h3".equals(tag) || "h4".equals(tag)) {
			this.fontSize = 0;
			headingFlag = 1;
		} else if ("h5".equals(tag) || "h6".equals(tag)) {
			this.fontSize = 8;
			headingFlag = 1;
		}

		// If inside a table, mark text-align as applied (tables manage their own)
		if (this.inTable) {
			// Inside a table the align bit is set in advance, so no stylesheet source can center
			// text there.
			this.styleFlags |= 4;
		}

		// Apply inline style attribute
		if (styleAttr != null) {
			// The sources run in a fixed order: inline style, tag#id, #id, tag.class, class, then
			// cascade lookups for #id, .class and the tag, then the plain tag selector. Each
			// property is set only while its flag bit is clear, so the first source that supplies
			// it wins. For example, style="color:red" beats a class rule that gives blue.
			CssParser parser = new CssParser();
			try {
				Hashtable styles = parser.parseInlineStyle(styleAttr);
				this.applyStyle(styles);
				this.applyBackgroundStyle(styles);
			} catch (Exception ex) {
				;
			}
		}

		// Apply tag#id selector style
		if (idAttr != null) {
			if (!StringUtil.hasFlag(this.styleFlags, 1)) {
				this.applySelectorStyle(new StringBuffer().append(tag).append("#").append(idAttr).toString());
			}
			if (!StringUtil.hasFlag(this.backgroundFlags, 1)) {
				this.applyBackgroundSelector(new StringBuffer().append(tag).append("#").append(idAttr).toString());
			}
		}

		// Apply #id selector style
		if (idAttr != null) {
			if (!StringUtil.hasFlag(this.styleFlags, 1)) {
				this.applyIdStyle(idAttr);
			}
			if (!StringUtil.hasFlag(this.backgroundFlags, 1)) {
				this.applyBackgroundSelector(new StringBuffer().append("#").append(idAttr).toString());
			}
		}

		// Apply class selector style (tag.class format)
		if (classAttr != null) {
			String sel;
			// Only the first of several space-separated classes forms the tag.class selector. The
			// .class lookups below get the whole attribute.
			if (classAttr.indexOf(' ') == -1) {
				sel = classAttr;
			} else {
				sel = StringUtil.split(classAttr, " ")[0];
			}

			if (!StringUtil.hasFlag(this.styleFlags, 1)) {
				this.applySelectorStyle(new StringBuffer().append(tag).append(".").append(sel).toString());
			}
			if (!StringUtil.hasFlag(this.backgroundFlags, 1)) {
				this.applyBackgroundSelector(new StringBuffer().append(tag).append(".").append(sel).toString());
			}
		}

		if (classAttr != null) {
			if (!StringUtil.hasFlag(this.styleFlags, 1)) {
				this.applyClassStyle(classAttr);
			}
			if (!StringUtil.hasFlag(this.backgroundFlags, 1)) {
				this.applyClassBackground(classAttr);
			}
		}

		// Apply cascading style rules
		if (idAttr != null) {
			// findStyle is consulted only while at least one of the two flag sets is incomplete.
			if (!StringUtil.hasFlag(this.styleFlags, 1) || !StringUtil.hasFlag(this.backgroundFlags, 1)) {
				Hashtable styles = CssParser.findStyle(new StringBuffer().append("#").append(idAttr).toString(), idSelectors, classSelectors, tagStack, styleTable);
				this.applyStyle(styles);
				this.applyBackgroundStyle(styles);
			}
		}

		if (classAttr != null) {
			if (!StringUtil.hasFlag(this.styleFlags, 1) || !StringUtil.hasFlag(this.backgroundFlags, 1)) {
				Hashtable styles = CssParser.findStyle(new StringBuffer().append(".").append(classAttr).toString(), idSelectors, classSelectors, tagStack, styleTable);
				this.applyStyle(styles);
				this.applyBackgroundStyle(styles);
			}
		}

		// Apply tag-based style for current tag
		if (!StringUtil.hasFlag(this.styleFlags, 1) || !StringUtil.hasFlag(this.backgroundFlags, 1)) {
			Hashtable styles = CssParser.findStyle(tag, idSelectors, classSelectors, tagStack, styleTable);
			this.applyStyle(styles);
			this.applyBackgroundStyle(styles);
		}

		// Apply the tag's own selector styles

		if (!StringUtil.hasFlag(this.styleFlags, 1)) {
			this.applySelectorStyle(tag);
		}

		if (!StringUtil.hasFlag(this.backgroundFlags, 1)) {
			this.applyBackgroundSelector(tag);
		}

		// Push element onto the CSS cascade stacks
		this.pushElementStacks(tag, idAttr, classAttr);

		// Closing border values, applied after the block's content
		int[] savedBorder = {
			this.borders[1][0],
			this.borders[1][1],
			this.borders[1][2]
		};

		// Push opening border into layout builder
		if (this.borders[0][0] != -1 && this.borders[0][1] != -1) {
			this.layout.addRule(this.borders[0][0], this.borders[0][1], this.borders[0][2]);
		}

		// Push heading font style if applicable
		if (this.fontSize != -1) {
			this.layout.setHeadingStyle(headingFlag, this.fontSize);
		}

		// Push text color
		if (this.textColor != -1) {
			this.layout.setFontColor(this.textColor);
		}

		// Begin block and process content
		this.layout.beginBlock(true, false);

		// Push background color
		if (this.backgroundColor != -1) {
			// A background of 0 is passed on as 1. -1 means no background was found, and the
			// layout's default is used.
			this.layout.setBackgroundColor(
				this.backgroundColor == 0 ? this.backgroundColor + 1 : this.backgroundColor, true);
		} else {
			this.layout.setBackgroundColor(this.layout.defaultBackground, true);
		}

		// Advance to process content within this block
		this.advance();

		// Restore text color if set
		if (savedColor != -1) {
			this.layout.setFontColor(savedColor);
		}

		// Pop font style if set
		if (savedFontSize != -1) {
			// This pairs with the setHeadingStyle pushed above when fontSize was not -1.
			this.layout.endStyle();
		}

		// Restore all style state
		this.textColor = savedColor;
		// Restoring after the content keeps colour, size, alignment and background set inside the
		// block from leaking to its siblings.
		this.fontSize = savedFontSize;
		this.alignment = savedAlignment;
		this.backgroundColor = savedBackground;

		// End block
		this.layout.endBlock(true);

		// Apply the closing border
		if (savedBorder[0] != -1 && savedBorder[1] != -1) {
			// savedBorder was copied before advance() because nested blocks reset the shared
			// borders array. Reading this.borders[1] here would give the innermost block's closing
			// values instead of this block's.
			this.layout.addRule(savedBorder[0], savedBorder[1], savedBorder[2]);
		}

		// Pop element from stacks
		this.popElementStacks();
	}

	/**
	 * Handles inline element opening (span, a). Applies styles
	 * inline without block-level layout.
	 */
	private void startInline(String tag) {
		String idAttr = null;
		String classAttr = null;
		String styleAttr = null;

		int attrCount = tokenizer.attrCount;

		for (int idx = 0; idx < attrCount; idx++) {
			String attr = tokenizer.attrName(idx);
			String attrVal = tokenizer.attrValue(idx);

			if ("style".equals(attr)) {
				styleAttr = attrVal;
			} else if ("class".equals(attr)) {
				classAttr = attrVal;
			} else if ("id".equals(attr)) {
				idAttr = attrVal;
			}
		}

		// Record current style state
		int savedAlignment = this.alignment;
		int savedColor = this.textColor;
		int savedFontSize = this.fontSize;

		// Apply inline styles (only actual styles - no background or block styles)
		this.styleFlags = 0;

		// If inside a table, mark text-align as applied
		if (this.inTable) {
			this.styleFlags |= 4;
		}

		// The inline style is parsed only if it mentions color, font-size or text-align. Inline
		// elements never take background or border styles.
		if (styleAttr != null && (
				styleAttr.indexOf("color") != -1
				|| styleAttr.indexOf("font-size") != -1
				|| styleAttr.indexOf("text-align") != -1)) {

			CssParser parser = new CssParser();
			try {
				Hashtable styles = parser.parseInlineStyle(styleAttr);
				this.applyStyle(styles);
			} catch (Exception ex) {
				;
			}
		}

		// Inline elements follow the same first-source-wins rule as blocks, in this order: inline
		// style, #id, class, the cascade lookups, then the tag selector.
		if (idAttr != null && !StringUtil.hasFlag(this.styleFlags, 1)) {
			this.applyIdStyle(idAttr);
		}

		if (classAttr != null && !StringUtil.hasFlag(this.styleFlags, 1)) {
			this.applyClassStyle(classAttr);
		}

		// Apply from stylesheet
		if (!StringUtil.hasFlag(this.styleFlags, 1)) {
			if (idAttr != null) {
				this.applyStyle(CssParser.findStyle(new StringBuffer().append("#").append(idAttr).toString(), this.idSelectors, this.classSelectors, this.tagStack, this.styleTable));
			}

			if (classAttr != null && !StringUtil.hasFlag(this.styleFlags, 1)) {
				this.applyStyle(CssParser.findStyle(new StringBuffer().append(".").append(classAttr).toString(), this.idSelectors, this.classSelectors, this.tagStack, this.styleTable));
			}

			if (!StringUtil.hasFlag(this.styleFlags, 1)) {
				this.applyStyle(CssParser.findStyle(tag, this.idSelectors, this.classSelectors, this.tagStack, this.styleTable));
			}
		}

		if (!StringUtil.hasFlag(this.styleFlags, 1)) {
			this.applySelectorStyle(tag);
		}

		// Anchors also try the a:link selector, after the plain "a" selector, so a rule on "a"
		// wins over one on a:link.
		if ("a".equals(tag) && !StringUtil.hasFlag(this.styleFlags, 1)) {
			this.applySelectorStyle("a:link");
		}

		// Push element onto stacks
		this.pushElementStacks(tag, idAttr, classAttr);

		// Apply font size and color modifiers
		if (this.fontSize != -1) {
			this.layout.setFontSize(this.fontSize);
		}

		if (this.textColor != -1) {
			this.layout.setFontColor(this.textColor);
		}

		// Advance to process inline content
		this.advance();

		// Flush anchor text for link tags
		if ("a".equals(tag) && this.anchorId != -1) {
			// Pending link text is flushed while anchorId still holds this link's id. anchorId is
			// then cleared so text after the link is not buffered as link text.
			this.flushAnchorText();
			this.anchorId = -1;
		}

		// Restore all style state
		this.alignment = savedAlignment;
		this.textColor = savedColor;
		this.fontSize = savedFontSize;

		// Restore color if set
		if (savedColor != -1) {
			this.layout.setFontColor(savedColor);
		}

		// Pop font size modifier if set
		if (savedFontSize != -1) {
			this.layout.endStyle();
		}

		// Pop element from stacks
		this.popElementStacks();
	}

	/**
	 * Adds a stylesheet from text content (between &lt;style&gt; tags).
	 */
	public final void addStyleSheet(String css) {
		// All style blocks on a page add their rules to one shared table.
		if (this.styleTable == null) {
			this.styleTable = new Hashtable(60);
		}

		CssParser parser;
		(parser = new CssParser()).rules = this.styleTable;

		try {
			// A parse failure keeps whatever rules were added before it.
			parser.parseStylesheet(css);
		} catch (Exception ex) {
			;
		}
	}

	/**
	 * Pops element stacks after block/inline processing.
	 */
	private void popElementStacks() {
		HtmlRenderer self = this;
		if (!this.tagStack.empty()) {
			self.tagStack.pop();
		}

		HtmlRenderer self1 = this;
		if (!this.classSelectors.empty()) {
			self1.classSelectors.pop();
		}

		HtmlRenderer self2 = this;
		if (!this.idSelectors.empty()) {
			self2.idSelectors.pop();
		}
	}

	/**
	 * Pushes element onto CSS cascade stacks.
	 */
	private void pushElementStacks(String tag, String id, String cls) {
		// Elements without an id or class push placeholder entries, so all three stacks stay the
		// same depth. popElementStacks relies on this to pop one entry from each.
		this.idSelectors.push(id == null ? "default-id" : new StringBuffer().append("#").append(id).toString());
		this.classSelectors.push(cls == null ? "default-class" : new StringBuffer().append(".").append(cls).toString());
		this.tagStack.push(tag);
	}

	/**
	 * Applies class-based style from the stylesheet.
	 */
	private void applyClassStyle(String cls) {
		if (cls == null) {
			return;
		}

		int colorValue;
		if (!StringUtil.hasFlag(this.styleFlags, 2) && (colorValue = CssParser.getClassIntProperty(cls, this.styleTable, 1)) != -1) {
			this.textColor = colorValue;
			this.styleFlags = this.styleFlags | 2;
		}

		// Only "center" is recognised. Any other alignment leaves bit 4 clear, so a later source
		// may still center the text.
		if (!StringUtil.hasFlag(this.styleFlags, 4) && "center".equals((String) CssParser.getClassProperty(cls, this.styleTable, 4))) {
			this.alignment = 1;
			this.styleFlags = this.styleFlags | 4;
		}

		int sizeValue;
		if (!StringUtil.hasFlag(this.styleFlags, 8) && (sizeValue = CssParser.getClassIntProperty(cls, this.styleTable, 5)) != -1) {
			this.fontSize = sizeValue;
			this.styleFlags = this.styleFlags | 8;
		}

		if (StringUtil.hasFlag(this.styleFlags, 2) && StringUtil.hasFlag(this.styleFlags, 4) && StringUtil.hasFlag(this.styleFlags, 8)) {
			this.styleFlags = this.styleFlags | 1;
		}
	}

	/**
	 * Applies ID-based style from the stylesheet.
	 */
	private void applyIdStyle(String id) {
		this.applySelectorStyle(new StringBuffer().append("#").append(id).toString());
	}

	/**
	 * Applies selector-based style from the stylesheet.
	 */
	private void applySelectorStyle(String selector) {
		if (selector == null) {
			return;
		}

		int colorValue;
		if (!StringUtil.hasFlag(this.styleFlags, 2) && (colorValue = CssParser.getIntProperty(selector, this.styleTable, 1)) != -1) {
			this.textColor = colorValue;
			this.styleFlags = this.styleFlags | 2;
		}

		if (!StringUtil.hasFlag(this.styleFlags, 4) && "center".equals((String) CssParser.getProperty(selector, this.styleTable, 4))) {
			this.alignment = 1;
			this.styleFlags = this.styleFlags | 4;
		}

		int sizeValue;
		if (!StringUtil.hasFlag(this.styleFlags, 8) && (sizeValue = CssParser.getIntProperty(selector, this.styleTable, 5)) != -1) {
			this.fontSize = sizeValue;
			this.styleFlags = this.styleFlags | 8;
		}

		// 14 is colour (2), align (4) and size (8). Once all three are set, bit 1 marks the style
		// as complete.
		if ((this.styleFlags & 14) == 14) {
			this.styleFlags = this.styleFlags | 1;
		}
	}

	/**
	 * Applies style properties from a computed style Hashtable.
	 */
	private void applyStyle(Hashtable styles) {
		if (styles == null) {
			return;
		}

		int colorValue;
		if (!StringUtil.hasFlag(this.styleFlags, 2) && (colorValue = CssParser.toColor(styles.get("color"))) != -1) {
			this.textColor = colorValue;
			this.styleFlags = this.styleFlags | 2;
		}

		Object o;
		// As with selectors, only text-align "center" counts. Other values leave alignment and
		// flag untouched.
		if (!StringUtil.hasFlag(this.styleFlags, 4) && "center".equals((o = styles.get("text-align")) != null ? ((PropertyValue) o).text : null)) {
			this.alignment = 1;
			this.styleFlags = this.styleFlags | 4;
		}

		int sizeValue;
		if (!StringUtil.hasFlag(this.styleFlags, 8) && (sizeValue = CssParser.toFontSize(styles.get("font-size"))) != -1) {
			this.fontSize = sizeValue;
			this.styleFlags = this.styleFlags | 8;
		}

		if ((this.styleFlags & 14) == 14) {
			this.styleFlags = this.styleFlags | 1;
		}
	}

	/**
	 * Applies background-related style properties from a computed style Hashtable.
	 */
	private void applyBackgroundStyle(Hashtable styles) {
		if (styles == null) {
			return;
		}

		if (!StringUtil.hasFlag(this.backgroundFlags, 2)) {
			int colorValue;
			if ((colorValue = CssParser.toColor(styles.get("background-color"))) != -1) {
				this.backgroundColor = colorValue;
				this.backgroundFlags = this.backgroundFlags | 2;
			}

			int bgValue;
			// "background" is read after "background-color" from the same table, so when both are
			// present, "background" wins.
			if ((bgValue = CssParser.toColor(styles.get("background"))) != -1) {
				this.backgroundColor = bgValue;
				this.backgroundFlags = this.backgroundFlags | 2;
			}
		}

		int[][] found;
		if ((found = CssParser.getBorders(styles)) != null) {
			// Bit per border cell: [0][0]=4, [0][1]=8, [0][2]=16, [1][0]=32, [1][1]=64,
			// [1][2]=128. found must not exceed 2x3, or indexing borders throws.
			int bit = 4;

			for (int i1 = 0; i1 < found.length; i1++) {
				for (int i2 = 0; i2 < found[i1].length; i2++) {
					if (!StringUtil.hasFlag(this.backgroundFlags, bit) && found[i1][i2] != -1) {
						this.borders[i1][i2] = found[i1][i2];
						this.backgroundFlags = this.backgroundFlags | bit;
					}
					bit <<= 1;
				}
			}
		}

		// 254 is bit 2 (background) plus all six cell bits. When all are set, bit 1 lets callers
		// skip every further lookup.
		if ((this.backgroundFlags & 254) == 254) {
			this.backgroundFlags = this.backgroundFlags | 1;
		}
	}

	/**
	 * Applies background-related selector styles.
	 */
	private void applyBackgroundSelector(String selector) {
		int colorValue;
		if (!StringUtil.hasFlag(this.backgroundFlags, 2) && (colorValue = CssParser.getIntProperty(selector, this.styleTable, 2)) != -1) {
			this.backgroundColor = colorValue;
			this.backgroundFlags = this.backgroundFlags | 2;
		}

		int[][] found;
		// Border cells already set by an earlier source keep their values. The bit layout matches
		// applyBackgroundStyle.
		if ((found = (int[][]) CssParser.getProperty(selector, this.styleTable, 3)) != null) {
			int bit = 4;

			for (int i1 = 0; i1 < found.length; i1++) {
				for (int i2 = 0; i2 < found[i1].length; i2++) {
					if (found[i1][i2] != -1) {
						if (!StringUtil.hasFlag(this.backgroundFlags, bit)) {
							this.borders[i1][i2] = found[i1][i2];
							this.backgroundFlags = this.backgroundFlags | bit;
						}
					}
					bit <<= 1;
				}
			}
		}

		if ((this.backgroundFlags & 254) == 254) {
			this.backgroundFlags = this.backgroundFlags | 1;
		}
	}

	/**
	 * Applies background-related class styles.
	 */
	private void applyClassBackground(String cls) {
		// Class background rules follow the same first-source-wins flags as
		// applyBackgroundSelector.
		int colorValue;
		if (!StringUtil.hasFlag(this.backgroundFlags, 2) && (colorValue = CssParser.getClassIntProperty(cls, this.styleTable, 2)) != -1) {
			this.backgroundColor = colorValue;
			this.backgroundFlags = this.backgroundFlags | 2;
		}

		int[][] found;
		if ((found = (int[][]) CssParser.getClassProperty(cls, this.styleTable, 3)) != null) {
			int bit = 4;

			for (int i1 = 0; i1 < found.length; i1++) {
				for (int i2 = 0; i2 < found[i1].length; i2++) {
					if (!StringUtil.hasFlag(this.backgroundFlags, bit) && found[i1][i2] != -1) {
						this.borders[i1][i2] = found[i1][i2];
						this.backgroundFlags = this.backgroundFlags | bit;
					}
					bit <<= 1;
				}
			}
		}

		if ((this.backgroundFlags & 254) == 254) {
			this.backgroundFlags = this.backgroundFlags | 1;
		}
	}

	/** Handles the &lt;embed&gt; element; passes its resolved src to the layout builder. */
	private void handleEmbed() {
		int attrCount;
		String src = "";
		attrCount = tokenizer.attrCount;

		for (int idx = 0; idx < attrCount; idx++) {
			String attr = tokenizer.attrName(idx).toLowerCase();
			if ("src".equals(attr)) {
				src = Url.resolveUrl(baseUrl, tokenizer.attrValue(idx));
			}
		}

		// An embed without a src attribute adds nothing.
		if (src != null && !src.equals("")) {
			layout.addEmbed(src);
		}
	}
}
