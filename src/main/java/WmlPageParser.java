/*
 * Parses a WML deck from a stream, token by token, and turns one card of it into layout calls on a
 * LayoutBuilder: text, links, forms, inputs, selects, images and buttons. parse sets up the
 * tokenizer and calls parseContent, which recurses once per open element. Start tags go to helper
 * methods that record state in fields such as the current action, link, anchor, select, option and
 * event. endTag later closes that state and emits the finished widget. Most content is dropped
 * unless card() has set cardIndex for the card whose id matches cardId, or for the first card when
 * cardId is null. In parseMode 1, tag names become keys and their text is stored as configuration
 * instead. Events, variables and the timer delay are left in fields for the caller, and release
 * drops them all.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public final class WmlPageParser {
    /**
     * Created on the first parse call and then kept, so a later parse call carries on from the
     * current token instead of reopening the stream.
     */
    public HtmlTokenizer tokenizer = null;
    /**
     * The onevent being read. setvar and refresh write into it, and endTag("onevent") attaches it
     * to an option or action, adds it and clears it.
     */
    private WmlEvent currentEvent = null;
    /**
     * Non-null only between a template start and end tag. It lets go, postfield, setvar, prev and
     * do be handled outside a selected card.
     */
    private Object template = null;
    private Screen screen;
    private BrowserPage page;
    private PageLoader loader;
    public PageLoader imageLoader;
    private PageTable table = null;
    /**
     * Builder index of the open a link, or -1. Text and images added while it is set belong to
     * that link.
     */
    private int linkIndex = -1;
    /**
     * -1 outside the selected card. Nearly every handler returns early or does nothing while it is
     * -1.
     */
    private int cardIndex = -1;
    /**
     * Holds table.maxIndex as it was when the chosen numeric link or anchor text was added.
     */
    public int accessKeyIndex = -1;
    /**
     * Starts at 999, so the first numeric link text up to 999 is taken, and any later one that is
     * equal or lower replaces it.
     */
    private int lowestAccessKey = 999;
    LayoutBuilder builder;
    /**
     * Index returned by addGo or openForm for the latest action. postfield, setvar, inputs,
     * selects, images and anchor or do buttons attach to it. It is cleared when an anchor, do or
     * onevent ends.
     */
    private int actionIndex = -1;
    private boolean inSelect = false;
    private String selectName = null;
    private String selectValue = null;
    private boolean selectMultiple = false;
    /**
     * Position in options of the option whose value equals selectValue. It stays 0 when none
     * matches or the select is multiple.
     */
    private byte selectedOption = 0;
    /**
     * Each entry is an Object array of option text, value bytes, onpick URL and the option's
     * event.
     */
    private Vector options = null;
    private boolean inOption = false;
    private String optionValue = null;
    private String optionOnPick = null;
    private String optionText = null;
    private WmlEvent optionEvent = null;
    private boolean inAnchor = false;
    private String anchorText = null;
    private boolean inDo = false;
    private String doLabel = null;
    String baseUrl;
    /**
     * Set from a timer tag's value divided by 10. It stays -1 when there is no timer or the value
     * is not a number.
     */
    public long timerDelay = -1L;
    public Vector events = null;
    /**
     * Id of the card to lay out. When it is null, the first card in the deck is used.
     */
    String cardId = null;
    /**
     * Set at the end of the document or when the selected card closes. It ends the loop at every
     * level of parseContent.
     */
    boolean finished = false;
    private int optionCounter = 0;
    /**
     * Names of inputs and selects mapped to their values, filled only inside the selected card.
     */
    private Hashtable variables = null;
    Hashtable sharedVariables = null;
    /**
     * Select iname mapped to its resolved ivalue. substitute reads it together with
     * sharedVariables.
     */
    private Hashtable initialValues = null;
    private boolean firstRepaint = true;
    private int textCount = 0;
    /**
     * 1 switches to config mode, where tags and text fill configValues instead of the layout.
     */
    int parseMode = 0;
    ConfigValues configValues = null;
    private String configKey = null;
    /**
     * 0 for normal text and 1 for centered text after a centered paragraph. It goes back to 0 at
     * the end of a paragraph.
     */
    private int alignment = 0;
    /**
     * One buffer shared by every recursion level of parseContent. It is nulled by release.
     */
    private StringBuffer textBuffer = new StringBuffer(128);

    public WmlPageParser(Screen screen, BrowserPage page, PageLoader loader, LayoutBuilder builder, PageTable table) {
        this.screen = screen;
        this.loader = loader;
        this.table = table;
        this.page = page;
        this.builder = builder;
    }

    /**
     * Entry point. It prepares the layout and tokenizer, then runs parseContent until the deck or
     * the selected card ends.
     */
    final void parse(InputStream stream) {
        try {
            // Layout is reset only for a normal page load. When configValues is set, as in config mode,
            // the builder state is kept as it is.
            if (this.loader != null && this.configValues == null) {
                this.loader.resetView();
                // Fixed sizes passed to the builder before begin, so each normal load starts a
                // fresh layout.
                this.builder.configure(4096, 4);
                this.builder.begin();
            }

            if (this.tokenizer == null) {
                this.tokenizer = new HtmlTokenizer();
                this.tokenizer.open(stream, this.loader.charset);
                // Mode 0 and the first next() load the first token, because parseContent always
                // works on the tokenizer's current token.
                this.tokenizer.setMode(0, null);
                this.tokenizer.next();
            }

            this.parseContent();
        } catch (Throwable e) {
            if (this.loader != null) {
                this.loader.parsedOk = false;
            }

            if (e instanceof UnsupportedEncodingException) {
                // A new UnsupportedEncodingException is rethrown through sneakyThrow, so parse
                // needs no throws clause.
                throw WmlPageParser.<RuntimeException>sneakyThrow(new UnsupportedEncodingException());
            }
        }
    }

    /**
     * Handles tokens until the end tag of the element it was entered for (type 3) or the end of
     * the deck (type 1). Each start tag with content calls this method again, so nesting depth in
     * the deck equals recursion depth here.
     */
    private void parseContent() {
        boolean done = false;
        StringBuffer text = this.textBuffer;
        // Clearing here is harmless: callers flush pending text before they recurse.
        text.setLength(0);

        do
        try {
            // A load that is no longer active stops parsing quietly. It leaves finished unset.
            if (this.loader != null && !this.loader.isActive()) {
                return;
            }
            int type;
            switch (type = this.tokenizer.type) {
                case 1:
                    done = true;
                    this.finished = true;
                    break;
                // Pending text is flushed before the tag is handled, so it is laid out with the
                // link, style and action that held before this tag.
                case 2:
                    if (text != null && text.length() > 0) {
                        this.text(text.toString());
                        text.setLength(0);
                    }

                    String tagName = this.tokenizer.tagName;
                    if (this.parseMode == 1) {
                        // In config mode every tag name becomes the key under which the next text
                        // is stored, whatever the tag is.
                        this.configKey = tagName;
                    } else if ("a".equals(tagName)) {
                        String href;
                        // A link is opened only inside the selected card and only for a non-empty
                        // href. Otherwise linkIndex keeps its value.
                        if (this.cardIndex != -1 && this.tokenizer.attrCount > 0
                                && (href = this.tokenizer.getAttr(null, "href")) != null && href.length() != 0) {
                            String url = Url.resolveUrl(this.baseUrl, href);
                            // 36 is '$', which marks a variable reference
                            boolean hasVariables = url.indexOf(36) != -1;
                            byte[] urlBytes = StringUtil.toBytes(url);
                            this.linkIndex = this.builder.startLink(this.cardIndex, this.actionIndex, false, hasVariables, this.table.modeA, urlBytes);
                        }
                    } else if ("anchor".equals(tagName)) {
                        if (this.cardIndex != -1) {
                            this.inAnchor = true;
                        }
                    } else if ("go".equals(tagName)) {
                        // A go tag with no attributes produces no action and leaves actionIndex
                        // unchanged.
                        if (this.cardIndex != -1 || this.template != null) {
                            String href = "";
                            String method = "";
                            String charset = "";
                            String enctype = "";
                            boolean sendReferer = false;
                            int attrCount;
                            if ((attrCount = this.tokenizer.attrCount) > 0) {
                                for (int index = 0; index < attrCount; ++index) {
                                    String attrName = this.tokenizer.attrName(index);
                                    if ("href".equals(attrName)) {
                                        href = Url.resolveUrl(this.baseUrl, this.tokenizer.attrValue(index));
                                    } else if ("method".equals(attrName)) {
                                        method = this.tokenizer.attrValue(index);
                                    } else if ("accept-charset".equals(attrName)) {
                                        charset = this.tokenizer.attrValue(index);
                                    } else if ("enctype".equals(attrName)) {
                                        enctype = this.tokenizer.attrValue(index);
                                    }

                                    // Only the exact value "true" turns sendreferer on.
                                    if ("sendreferer".equals(attrName) && "true".equals(this.tokenizer.attrValue(index))) {
                                        sendReferer = true;
                                    }
                                }

                                // When no accept-charset is given, the charset the tokenizer
                                // actually used is sent.
                                if (charset == null || charset.length() == 0) {
                                    charset = this.tokenizer.usedCharset;
                                }

                                // The method is compared in lower case, so "POST" counts too. A
                                // missing method gives 0, the non-post case.
                                boolean isPost = "post".equals(method.toLowerCase());
                                this.actionIndex = this.builder.addGo(StringUtil.toBytes(href), StringUtil.toBytes(enctype), StringUtil.toBytes(charset), (byte) (isPost ? 1 : 0), this.table.modeA, (byte) (sendReferer ? 1 : 0));
                            }
                        }
                    } else if ("br".equals(tagName)) {
                        this.lineBreak();
                    } else if ("postfield".equals(tagName)) {
                        int attrCount;
                        if ((this.cardIndex != -1 || this.template != null) && (attrCount = this.tokenizer.attrCount) > 0) {
                            String name = "";
                            String value = "";

                            for (int index = 0; index < attrCount; ++index) {
                                String attrName = this.tokenizer.attrName(index);
                                if ("name".equals(attrName)) {
                                    name = this.tokenizer.attrValue(index);
                                } else if ("value".equals(attrName)) {
                                    value = this.tokenizer.attrValue(index);
                                }
                            }

                            // Postfield values use substitution mode 2, while displayed values use
                            // mode 1 through resolveVariables.
                            if (value.indexOf(36) != -1) {
                                value = this.substitute(value, 2);
                            }

                            // Without a preceding go or prev, the field has no action to belong to
                            // and is dropped.
                            if (this.actionIndex != -1) {
                                this.builder.addHiddenField(StringUtil.toBytes(name), StringUtil.toBytes(value), this.actionIndex, null);
                            }
                        }
                    } else if ("setvar".equals(tagName)) {
                        int attrCount;
                        if ((this.cardIndex != -1 || this.template != null) && (attrCount = this.tokenizer.attrCount) > 0) {
                            String name = "";
                            String value = "";

                            for (int index = 0; index < attrCount; ++index) {
                                String attrName = this.tokenizer.attrName(index);
                                if ("name".equals(attrName)) {
                                    name = this.tokenizer.attrValue(index);
                                } else if ("value".equals(attrName)) {
                                    value = this.tokenizer.attrValue(index);
                                }
                            }

                            // Inside an onevent, a setvar is kept only if a refresh tag came
                            // earlier in the same event and set refresh to 1. The order of the two
                            // tags matters.
                            if (this.currentEvent != null) {
                                if (this.currentEvent.refresh > 0) {
                                    if (this.currentEvent.variables == null) {
                                        this.currentEvent.variables = new Hashtable();
                                    }

                                    if (this.currentEvent.variables instanceof Hashtable) {
                                        ((Hashtable) this.currentEvent.variables).put(name, value);
                                    }
                                }
                            } else if (this.actionIndex != -1) {
                                ((PageItem) this.table.items.elementAt(this.actionIndex)).table.put(name, value);
                            }
                        }
                    } else if ("onevent".equals(tagName)) {
                        String eventType;
                        // An onevent without a non-empty type creates no event, so its setvar and
                        // refresh children only reach actions.
                        if (this.cardIndex != -1 && (eventType = this.tokenizer.getAttr(null, "type")) != null && eventType.length() != 0) {
                            this.currentEvent = new WmlEvent(eventType);
                        }
                    } else if ("img".equals(tagName)) {
                        this.image();
                    } else if ("input".equals(tagName)) {
                        this.input();
                    } else if ("prev".equals(tagName)) {
                        if (this.cardIndex != -1 || this.template != null) {
                            String previousUrl = null;
                            // The previous page's URL is used when the parent loader has one that
                            // does not start with "ext:". Otherwise the target falls back to
                            // "ext:back".
                            if (this.loader != null && this.loader.parentLoader != null && this.loader.parentLoader.url != null && !this.loader.parentLoader.url.startsWith("ext:")) {
                                previousUrl = this.loader.parentLoader.url;
                            }

                            String target = StringUtil.hasText(previousUrl) ? previousUrl : "ext:back";
                            // A form is opened only where something can fire it: an event, an
                            // anchor or a do.
                            if (this.currentEvent != null || this.inAnchor || this.inDo) {
                                this.actionIndex = this.builder.openForm(StringUtil.toBytes(target), null, null, (byte) 0, (byte) 1);
                            }
                        }
                    } else if ("refresh".equals(tagName)) {
                        if ((this.cardIndex != -1 || this.template != null) && this.currentEvent != null) {
                            this.currentEvent.refresh = 1;
                        }
                    } else if ("timer".equals(tagName)) {
                        String value;
                        if (this.cardIndex != -1 && (value = this.tokenizer.getAttr(null, "value")) != null && value.length() != 0) {
                            try {
                                // Example: value="50" gives timerDelay 5. A non-numeric value
                                // leaves timerDelay as it was.
                                this.timerDelay = Long.parseLong(value) / 10L;
                            } catch (NumberFormatException e) {
                            }
                        }
                    } else if ("select".equals(tagName)) {
                        this.select();
                    } else if ("option".equals(tagName)) {
                        this.option();
                    } else if (!"big".equals(tagName) && !"small".equals(tagName)) {
                        if (!"b".equals(tagName) && !"strong".equals(tagName)) {
                            if (!"i".equals(tagName) && !"em".equals(tagName)) {
                                if ("u".equals(tagName)) {
                                    this.builder.pushStyle(4);
                                } else if ("do".equals(tagName)) {
                                    this.doTag();
                                } else if ("template".equals(tagName)) {
                                    this.template = new Object();
                                } else if (!"ucf".equals(tagName)) {
                                    if ("card".equals(tagName)) {
                                        this.card();
                                    } else if ("p".equals(tagName)) {
                                        this.paragraph();
                                    }
                                }
                            } else {
                                this.builder.pushStyle(2);
                            }
                        } else {
                            this.builder.pushStyle(1);
                        }
                    }

                    // A self-closed tag has no children to parse. Any other tag recurses until its
                    // own end tag.
                    if (this.tokenizer.isEmptyElement()) {
                        this.tokenizer.next();
                    } else {
                        this.tokenizer.next();
                        this.parseContent();
                    }

                    // Closing the selected card resets cardIndex and sets finished, so nothing
                    // after that card is parsed. A card that was not selected just goes on to
                    // endTag.
                    if ("card".equals(tagName)) {
                        if (this.cardIndex != -1) {
                            this.cardIndex = -1;
                            this.finished = true;
                            break;
                        }

                        this.endTag(tagName);
                    } else {
                        this.endTag(tagName);
                    }

                    if (!this.finished) {
                        // Moves past the closing tag with the tokenizer in mode 3 before the loop
                        // reads the next token.
                        this.tokenizer.setMode(3, "");
                        this.tokenizer.next();
                    }
                    break;
                case 3:
                    // At the end tag the collected text is flushed while the element's state, such
                    // as inSelect or inAnchor, still holds.
                    if (text != null && text.length() > 0) {
                        this.text(text.toString());
                        text.setLength(0);
                    }

                    done = true;
                    break;
                default:
                    String content;
                    // Only type 4 text, or type 6 text while a tag name is set, is collected.
                    // Other token types are skipped.
                    if ((content = this.tokenizer.getText()) != null && content.length() > 0 && content != null && content.length() > 0 && (type == 4 || type == 6 && this.tokenizer.tagName != null)) {
                        if (text == null) {
                            text = new StringBuffer();
                        }

                        text.append(content);
                    }

                    this.tokenizer.next();
                    break;
            }
        } catch (OutOfMemoryError e) {
            // Out of memory is reported to the screen, and the loop then goes on with the next
            // round.
            if (this.screen != null) {
                this.screen.onOutOfMemory();
            }
        } while (!done && !this.finished);

    }

    /**
     * Closes the state that the matching start tag opened and emits widgets that could only be
     * built once their content was read. In config mode it only clears the pending key.
     */
    private void endTag(String tagName) {
        if (this.parseMode == 1) {
            this.configKey = null;
            return;
        }
        if ("a".equals(tagName)) {
            // Ending a link clears linkIndex, so text after it is plain text again.
            if (this.cardIndex != -1 && this.linkIndex != -1) {
                this.linkIndex = -1;
            }
            return;
        }
        if ("anchor".equals(tagName)) {
            if (this.cardIndex != -1 && this.inAnchor) {
                // Emits the button for the anchor's text, then ends the anchor's action so later
                // fields don't attach to it.
                this.flushAnchor();
                this.inAnchor = false;
                this.actionIndex = -1;
            }
            return;
        }
        if ("go".equals(tagName)) {
            return;
        }
        if ("onevent".equals(tagName)) {
            if (this.cardIndex != -1 && this.currentEvent != null) {
                // An event inside an option is kept with that option's entry. Otherwise it takes
                // the pending action as its target.
                if (this.inOption) {
                    this.optionEvent = this.currentEvent;
                } else if (this.actionIndex != -1) {
                    this.currentEvent.target = this.actionIndex;
                    this.actionIndex = -1;
                }

                this.addEvent(this.currentEvent);
                this.currentEvent = null;
            }
            return;
        }
        if ("refresh".equals(tagName)) {
            return;
        }
        if ("select".equals(tagName)) {
            if (this.cardIndex != -1) {
                // Options are sized to half the cell width. The select and option state is cleared
                // afterwards so the next select starts fresh; selectedOption and selectMultiple
                // are set again when the next select starts.
                this.builder.addSelect(StringUtil.toBytes(this.selectName), StringUtil.toBytes(this.selectValue), this.selectMultiple, this.cardIndex, this.actionIndex, this.selectedOption, this.options, this.table.cellW >> 1);
                this.inOption = false;
                this.inSelect = false;
                this.options = null;
                this.selectName = null;
                this.selectValue = null;
                this.optionCounter = 0;
            }
            return;
        }
        if ("option".equals(tagName)) {
            if (this.cardIndex != -1) {
                // An option with no text is given an empty string, so the entry array always has a
                // text value.
                if (this.optionText == null) {
                    this.optionText = "";
                }

                if (this.inOption) {
                    if (!this.selectMultiple && this.optionValue != null && this.optionValue.equals(this.selectValue)) {
                        // The index is the list size before the add. Example: a match on the third
                        // option gives 2.
                        this.selectedOption = (byte) this.options.size();
                    }

                    // Value bytes are built from the resolved value or from the counter number
                    // that option() set.
                    Object[] entry = new Object[]{this.optionText, StringUtil.toBytes(this.optionValue), this.optionOnPick, this.optionEvent};
                    this.options.addElement(entry);
                    this.inOption = false;
                }

                // Cleared even when the option was outside a select, so stale option data can't
                // leak into the next one.
                this.optionText = null;
                this.optionValue = null;
                this.optionOnPick = null;
                this.optionEvent = null;
            }
            return;
        }
        if ("p".equals(tagName)) {
            this.alignment = 0;
            // Ending a paragraph resets alignment and starts a new line, which flushes any open
            // anchor first.
            this.lineBreak();
            return;
        }
        if ("big".equals(tagName) || "small".equals(tagName)) {
            return;
        }
        if ("b".equals(tagName) || "strong".equals(tagName)) {
            this.builder.endStyle();
            return;
        }
        if ("i".equals(tagName) || "em".equals(tagName)) {
            this.builder.endStyle();
            return;
        }
        if ("prev".equals(tagName)) {
            return;
        }
        if ("u".equals(tagName)) {
            this.builder.endStyle();
            return;
        }
        if ("do".equals(tagName)) {
            if (this.cardIndex != -1 || this.template != null) {
                if (this.inDo) {
                    // The same "wml:do" bytes are passed in two argument places.
                    byte[] kind = StringUtil.toBytes("wml:do");
                    // The do button is labelled with its label or type and fires the action read
                    // from the go or prev inside it.
                    this.builder.addButton(kind, StringUtil.toBytes(this.doLabel), null, this.actionIndex, 4, null, kind);
                }

                this.inDo = false;
                this.actionIndex = -1;
            }
            return;
        }
        if ("template".equals(tagName)) {
            // Ending a template closes its layout part and clears the marker, so action tags again
            // need a selected card.
            this.builder.endTemplate();
            this.template = null;
        }
    }

    /**
     * Sends flushed text where the current state wants it: the config store, the current option's
     * label, the open anchor's label, or the layout as text.
     */
    private void text(String content) {
        if (this.parseMode == 1 && this.configKey != null && this.configValues != null) {
            // Config keys are stored in lower case, so tag name case doesn't matter.
            DownloadManager.store(this.configKey.toLowerCase(), content, this.configValues);
            return;
        }
        if (this.cardIndex == -1) {
            return;
        }
        if (content != null && content.length() != 0) {
            String resolved = this.resolveVariables(content);
            // Inside a select, text becomes the label of the current option. Only the last flushed
            // piece is kept.
            if (this.inSelect) {
                this.optionText = resolved;
                return;
            }
            if (this.inAnchor) {
                this.anchorText = resolved;
                return;
            }
            // Text is added with the open link index, so inside a link it becomes part of that
            // link.
            this.builder.addText(resolved.toCharArray(), this.linkIndex, this.alignment);
            int number;
            // Numeric link text acts as an access key; remember the lowest one
            if (this.linkIndex != -1 && StringUtil.isNumeric(resolved) && (number = StringUtil.parseNumber(resolved)) <= this.lowestAccessKey) {
                this.lowestAccessKey = number;
                this.accessKeyIndex = this.table.maxIndex;
            }

            this.checkRepaint();
        }
    }

    /**
     * Reads a card's attributes, picks whether this card is the one to show, and sets its title
     * and card-level events.
     */
    private void card() {
        String id = null;
        String title = null;
        WmlEvent[] cardEvents = new WmlEvent[3];

        for (int index = 0; index < this.tokenizer.attrCount; ++index) {
            String attrName = this.tokenizer.attrName(index);
            if ("ontimer".equals(attrName)) {
                cardEvents[0] = new WmlEvent("ontimer");
                String url = Url.resolveUrl(this.baseUrl, this.tokenizer.attrValue(index));
                // Each card event gets its own form for the resolved URL, opened with the
                // tokenizer's charset. The form is opened even for cards that are not shown.
                cardEvents[0].target = this.builder.openForm(StringUtil.toBytes(url), null, StringUtil.toBytes(this.tokenizer.usedCharset), (byte) 0, this.table.modeA);
            } else if ("onenterforward".equals(attrName)) {
                cardEvents[1] = new WmlEvent("onenterforward");
                String url = Url.resolveUrl(this.baseUrl, this.tokenizer.attrValue(index));
                cardEvents[1].target = this.builder.openForm(StringUtil.toBytes(url), null, StringUtil.toBytes(this.tokenizer.usedCharset), (byte) 0, this.table.modeA);
            } else if ("onenterbackward".equals(attrName)) {
                cardEvents[2] = new WmlEvent("onenterbackward");
                String url = Url.resolveUrl(this.baseUrl, this.tokenizer.attrValue(index));
                cardEvents[2].target = this.builder.openForm(StringUtil.toBytes(url), null, StringUtil.toBytes(this.tokenizer.usedCharset), (byte) 0, this.table.modeA);
            } else if ("id".equals(attrName)) {
                id = this.tokenizer.attrValue(index);
            } else if ("title".equals(attrName)) {
                title = this.tokenizer.attrValue(index);
            }
        }

        // This matches the first card when cardId is null. Parsing stops after that card, so no
        // later card is selected.
        if (this.cardId == null || this.cardId.equals(id)) {
            this.cardIndex = this.builder.startCardIndex();
        }

        // The title is set for every card read, shown or not.
        this.builder.setTitle(StringUtil.toBytes(title));

        // Events are added only after cardIndex is decided. addEvent drops them for a card that is
        // not shown.
        for (int index = 0; index < cardEvents.length; ++index) {
            WmlEvent event;
            if ((event = cardEvents[index]) != null) {
                this.addEvent(event);
            }

            cardEvents[index] = null;
        }
    }

    /**
     * Starts a select. It records its name, its current value and whether it is multiple, and
     * starts an empty option list that option() and endTag fill.
     */
    private void select() {
        if (this.cardIndex == -1) {
            return;
        }
        int attrCount = this.tokenizer.attrCount;
        this.inSelect = true;
        String name = null;
        String value = "";
        String iname = "";
        String ivalue = "";
        boolean multiple = false;

        for (int index = 0; index < attrCount; ++index) {
            String attrName = this.tokenizer.attrName(index);
            if ("name".equals(attrName)) {
                name = this.tokenizer.attrValue(index);
            } else if ("value".equals(attrName)) {
                value = this.tokenizer.attrValue(index);
            } else if ("iname".equals(attrName)) {
                iname = this.tokenizer.attrValue(index);
            } else if ("ivalue".equals(attrName)) {
                ivalue = this.tokenizer.attrValue(index);
            } else {
                String multipleValue;
                if ("multiple".equals(attrName) && (multipleValue = this.tokenizer.attrValue(index)) != null && "true".equals(multipleValue.toLowerCase())) {
                    multiple = true;
                }
            }
        }

        // Both value and ivalue may hold variable references, which are resolved before use.
        String resolvedValue = this.resolveVariables(value);
        String resolvedIvalue = this.resolveVariables(ivalue);
        String selectKey = "";
        // Without a name the select is keyed by its iname.
        if (name != null) {
            selectKey = name;
        } else if (iname != null) {
            selectKey = iname;
        }

        this.selectName = selectKey;
        this.selectValue = resolvedValue;
        this.selectMultiple = multiple;
        this.selectedOption = 0;
        if (this.options != null) {
            this.options.removeAllElements();
            this.options = null;
        }

        this.options = new Vector();
        // The select's key is registered with an empty value. Its chosen value is not stored here.
        this.putVariable(selectKey, "");
        // iname defaults to "", so this stores an initial value only when the attribute is
        // non-empty.
        if (iname != null && iname.length() > 0) {
            String initialValue = resolvedIvalue != null && resolvedIvalue.length() != 0 ? resolvedIvalue : "";
            if (this.cardIndex != -1) {
                if (this.initialValues == null) {
                    this.initialValues = new Hashtable();
                }

                this.initialValues.put(iname, initialValue);
            }
        }
    }

    /**
     * Starts an option inside a select and records its value and onpick URL until endTag("option")
     * builds the entry.
     */
    private void option() {
        if (this.cardIndex == -1) {
            return;
        }
        int attrCount = this.tokenizer.attrCount;
        String onPick = "";
        String value = "";

        for (int index = 0; index < attrCount; ++index) {
            String attrName = this.tokenizer.attrName(index);
            if ("onpick".equals(attrName)) {
                onPick = Url.resolveUrl(this.baseUrl, this.tokenizer.attrValue(index));
            } else if ("value".equals(attrName)) {
                value = this.tokenizer.attrValue(index);
            }
        }

        // Options without a value are numbered. Example: the first two unvalued options of a
        // select get "1" and "2", and the count restarts at each select's end.
        if (StringUtil.isEmpty(value)) {
            ++this.optionCounter;
            value = String.valueOf(this.optionCounter);
        }

        String resolved = this.resolveVariables(value);
        // An option outside a select still uses a number but is not recorded.
        if (this.inSelect) {
            this.inOption = true;
            this.optionValue = resolved;
            this.optionOnPick = onPick;
        }
    }

    /**
     * Adds one text or password field from an input tag and registers its name and resolved value
     * as a variable.
     */
    private void input() {
        if (this.cardIndex == -1) {
            return;
        }
        int attrCount;
        if ((attrCount = this.tokenizer.attrCount) <= 0) {
            return;
        }
        String name = "";
        String value = "";
        String type = "";
        boolean disabled = false;
        // Without a maxlength attribute, 8192 is used.
        int maxLength = 8192;
        int flags = 0;

        for (int index = 0; index < attrCount; ++index) {
            String attrName = this.tokenizer.attrName(index);
            if ("name".equals(attrName)) {
                name = this.tokenizer.attrValue(index);
            } else if ("value".equals(attrName)) {
                value = this.tokenizer.attrValue(index);
            } else if ("type".equals(attrName)) {
                type = this.tokenizer.attrValue(index);
            } else if ("disabled".equals(attrName)) {
                if (this.tokenizer.attrValue(index).equals("true")) {
                    disabled = true;
                }
            } else if ("maxlength".equals(attrName)) {
                maxLength = StringUtil.parseInt(this.tokenizer.attrValue(index));
            } else if ("format".equals(attrName)) {
                String format = this.tokenizer.attrValue(index);
                // 78 is 'N', a numeric-only input format
                if (StringUtil.inputMode != 3 && StringUtil.hasText(format) && format.indexOf(78) != -1) {
                    // Bit 2 of flags is set only when StringUtil.inputMode is not 3.
                    flags |= 2;
                }
            }
        }

        String resolvedValue = this.resolveVariables(value);
        int password = 0;
        if ("password".equals(type)) {
            password = 1;
        }

        byte[] nameBytes = StringUtil.toBytes(name);
        // The name bytes are passed in two argument places. The field is tied to the current
        // action and card.
        this.builder.addInput(nameBytes, resolvedValue, nameBytes, 1, -1, maxLength, password, this.actionIndex, this.cardIndex, false, disabled, flags);
        this.putVariable(name, resolvedValue);
    }

    /**
     * Starts a new layout line inside the selected card. While an action is pending, the anchor's
     * text is flushed first so it comes before the break.
     */
    private void lineBreak() {
        if (this.cardIndex == -1) {
            return;
        }
        if (this.actionIndex != -1) {
            this.flushAnchor();
        }

        this.builder.newLine();
    }

    /**
     * Adds an image from an img tag. It sizes a placeholder when images are turned off, attaches
     * the image to the current action or link or to a link of its own, and queues it for loading.
     */
    private void image() {
        if (this.cardIndex == -1) {
            return;
        }
        int attrCount;
        if ((attrCount = this.tokenizer.attrCount) <= 0) {
            return;
        }
        String src = "";
        int width = 0;
        int height = 0;
        String alt = "";

        for (int index = 0; index < attrCount; ++index) {
            String attrName = this.tokenizer.attrName(index);
            if ("src".equals(attrName)) {
                src = Url.resolveUrl(this.baseUrl, this.tokenizer.attrValue(index));
            } else if ("width".equals(attrName)) {
                width = StringUtil.parseInt(this.tokenizer.attrValue(index));
            } else if ("height".equals(attrName)) {
                height = StringUtil.parseInt(this.tokenizer.attrValue(index));
            } else if ("alt".equals(attrName)) {
                alt = this.tokenizer.attrValue(index);
            }
        }

        if (src != null && src.length() != 0) {
            String resolvedAlt = this.resolveVariables(alt);
            if (SettingsStore.imageQuality == 0) {
                // Images are not loaded: reserve room for one glyph or the alt text
                width = StringUtil.charWidth(this.screen.fontIndex, '\u7f2c') + 2;
                height = StringUtil.getFontHeight(this.screen.fontIndex);
                if (StringUtil.hasText(resolvedAlt)) {
                    width = StringUtil.getStringWidth(this.screen.fontIndex, resolvedAlt) + 4;
                }

                if (width > this.table.cellW - 2) {
                    width = this.table.cellW - 2;
                }
            }

            // Width and height are handed to the builder as negative numbers.
            int negWidth = -width;
            int negHeight = -height;
            boolean centered = this.alignment == 1;
            if (this.actionIndex != -1) {
                byte[] empty = new byte[1];
                this.builder.addImageField(this.actionIndex, empty, empty, StringUtil.toBytes(src), StringUtil.toBytes(resolvedAlt), negWidth, negHeight, centered);
            } else if (this.linkIndex != -1) {
                this.builder.addImage(StringUtil.toBytes(src), negWidth, negHeight, centered, this.linkIndex, StringUtil.toBytes(resolvedAlt));
            } else {
                // An image outside any link or action gets a link of its own, which is closed at
                // once so the following text is not linked.
                this.linkIndex = this.builder.startLink(this.cardIndex, true, (byte) 1, StringUtil.toBytes("img"));
                this.builder.addImage(StringUtil.toBytes(src), negWidth, negHeight, centered, this.linkIndex, StringUtil.toBytes(resolvedAlt));
                this.linkIndex = -1;
            }

            if (SettingsStore.imageQuality != 0 && src != null && src.length() != 0) {
                // One image loader is created for the page, registered on the page loader and
                // started. Every later image is queued on that same loader.
                if (this.imageLoader == null) {
                    this.imageLoader = new PageLoader(this.table, this.builder);
                    this.loader.imageLoader = this.imageLoader;
                    this.imageLoader.start();
                }

                this.imageLoader.addPrefetch(src);
            }

            this.checkRepaint();
        }
    }

    /**
     * Turns the anchor's text so far into a button on the current action, and clears the text so a
     * second flush adds nothing.
     */
    private void flushAnchor() {
        if (!this.inAnchor) {
            return;
        }
        if (StringUtil.hasText(this.anchorText)) {
            byte[] kind = StringUtil.toBytes("wml:anchor");
            this.builder.addButton(kind, StringUtil.toBytes(this.anchorText), null, this.actionIndex, 4, null, kind);
            // Unlike links, only the first numeric anchor sets accessKeyIndex, and only while no
            // index has been set yet.
            if (StringUtil.isNumeric(this.anchorText) && this.accessKeyIndex == -1) {
                this.accessKeyIndex = this.table.maxIndex;
            }

            this.anchorText = null;
        }
    }

    /**
     * Records a do tag's caption as its label, or its type when the label is empty. A do tag with
     * no attributes leaves inDo false, so its end adds no button.
     */
    private void doTag() {
        if (this.cardIndex != -1 || this.template != null) {
            int attrCount;
            if ((attrCount = this.tokenizer.attrCount) <= 0) {
                return;
            }

            String type = "";
            String label = "";

            for (int index = 0; index < attrCount; ++index) {
                String attrName = this.tokenizer.attrName(index);
                if ("type".equals(attrName)) {
                    type = this.tokenizer.attrValue(index);
                } else if ("label".equals(attrName)) {
                    label = this.tokenizer.attrValue(index);
                }
            }

            String caption = label != null && label.length() != 0 ? label : type;
            this.inDo = true;
            this.doLabel = caption;
        }
    }

    /**
     * Keeps an event only for the selected card. The list is created when the first event arrives.
     */
    private void addEvent(WmlEvent event) {
        if (this.cardIndex == -1) {
            return;
        }
        if (this.events == null) {
            this.events = new Vector();
        }

        this.events.addElement(event);
    }

    /**
     * Stores a variable only for the selected card. A duplicate name overwrites the earlier value.
     */
    private void putVariable(String name, String value) {
        if (this.cardIndex == -1) {
            return;
        }
        if (this.variables == null) {
            this.variables = new Hashtable();
        }

        this.variables.put(name, value);
    }

    /**
     * Values without a '$' are returned unchanged, which avoids a substitution pass over plain
     * text.
     */
    private String resolveVariables(String value) {
        if (value.indexOf(36) != -1) {
            value = this.substitute(value, 1);
        }

        return value;
    }

    /**
     * Drops all references and releases the builder. parse must not be called again afterwards,
     * because the text buffer and builder are gone.
     */
    public final void release() {
        if (this.tokenizer != null) {
            this.tokenizer.close();
        }

        this.textBuffer = null;
        if (this.variables != null) {
            this.variables.clear();
        }

        this.variables = null;
        this.sharedVariables = null;
        if (this.initialValues != null) {
            this.initialValues.clear();
        }

        this.initialValues = null;
        this.events = null;
        this.currentEvent = null;
        this.page = null;
        this.screen = null;
        this.template = null;
        if (this.builder != null) {
            this.builder.release();
            this.builder = null;
        }

        this.selectValue = null;
        this.selectName = null;
        this.optionValue = null;
        this.optionText = null;
        this.optionOnPick = null;
        this.loader = null;
        this.cardId = null;
        this.doLabel = null;
        this.baseUrl = null;
        this.anchorText = null;
        this.configValues = null;
        this.configKey = null;
        System.gc();
    }

    /**
     * Asks the page to repaint from time to time while a long page is still being laid out. It
     * does nothing once the loader is stopped.
     */
    private void checkRepaint() {
        if (this.loader != null && this.loader.isStopped()) {
            return;
        }
        // A repaint fires on every 32nd text or image piece once more than 1000 ms have passed
        // since Screen.lastRepaintMillis. It also fires once, early, as soon as the laid-out height
        // exceeds one cell height, so the first screenful shows before the page is done.
        if (System.currentTimeMillis() - Screen.lastRepaintMillis > 1000L && ++this.textCount % 32 == 0 || this.firstRepaint && this.builder.laidOutHeight > this.table.cellH) {
            if (this.firstRepaint) {
                this.firstRepaint = false;
            }

            this.page.requestFullRepaint();
        }
    }

    private String substitute(String value, int mode) {
        // Lookups use the shared variables and the select initial values. The local variables
        // table is not passed.
        return StringUtil.substitute(value, mode, this.sharedVariables, this.initialValues);
    }

    /**
     * Returns a complete WML error card as a byte stream. parse can read it like a downloaded
     * page.
     */
    public static InputStream buildErrorPage(int code, String message, String query) {
        StringBuffer buffer = new StringBuffer();
        // The error page is WML text in this same format. A code above 100 is shown after message 2
        // (an HTTP status); otherwise after message 1.
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">").append("<wml>").append("<card id =\"error\" title=\"").append(WebClient.errorLabels[0]).append("\">").append(WebClient.errorLabels[5]).append("<br />").append("<a href=\"ext:back\">").append(WebClient.errorLabels[6]).append("</a> <a href=\"ext:refresh\">").append(WebClient.errorLabels[7]).append("</a> <a href=\"ext:check_network\">").append(WebClient.errorLabels[8]).append("</a><br/>").append(code > 100 ? WebClient.errorLabels[2] + code : new StringBuffer().append(WebClient.errorLabels[1]).append(code).toString()).append("<br/>");
        // A given message is escaped before it goes into the markup. Otherwise two standard label
        // lines are shown.
        if (message != null && message.length() != 0) {
            buffer.append(new StringBuffer().append(escapeMarkup(message)).append(" <br />").toString());
        } else {
            buffer.append(new StringBuffer().append(WebClient.errorLabels[3]).append("<br/>").toString()).append(new StringBuffer().append(WebClient.errorLabels[4]).append("<br/>").toString());
        }

        // The query is escaped into the input's value. The anchor's postfield refers to that input
        // through a $(...) reference, which postfield substitution fills in when the link fires.
        buffer.append("<input name=\"q121627710611069\" type=\"text\" value=\"").append(escapeMarkup(query == null ? "" : query)).append("\" size=\"10\" maxlength=\"500\" ").append("emptyok=\"true\"/><anchor>").append(WebClient.errorLabels[9]).append("<go href=\"http://search.example/s?e=g\" method=\"get\">").append("<postfield name=\"q\" value=\"$(q121627710611069)\"/>").append("<postfield name=\"e\" value=\"g\"/>").append("<postfield name=\"UA\" value=\"minibrowser\"/>").append("</go>").append("</anchor>").append("</card>").append("</wml>");
        byte[] bytes = StringUtil.toBytes(buffer.toString());
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Escapes the five markup characters so text can't open tags or end attribute values. Example:
     * a<"b becomes a&lt;&quot;b. null returns null.
     */
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(value.length());
        for (int index = 0; index < value.length(); ++index) {
            char c = value.charAt(index);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c); break;
            }
        }
        return out.toString();
    }

    /**
     * A paragraph starts on a new line. Only align="center" changes alignment, and the loop stops
     * at the first such attribute.
     */
    private void paragraph() {
        this.lineBreak();
        int attrCount = this.tokenizer.attrCount;

        for (int index = 0; index < attrCount; ++index) {
            String attrName = this.tokenizer.attrName(index);
            String attrValue = this.tokenizer.attrValue(index);
            if ("align".equals(attrName) && "center".equals(attrValue)) {
                this.alignment = 1;
                return;
            }
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the throwable is thrown unchanged. The RuntimeException
        // return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
