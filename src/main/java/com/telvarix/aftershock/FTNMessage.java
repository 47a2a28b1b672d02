/*
 * Holds one Fidonet-style message as header fields, Squish frame data, kludges and CR-separated
 * text, and turns it into forms for display, reply quoting and address fixing. setText finds the
 * Origin line, the line before it and the routing text after it. The decoding getters use those
 * offsets to cut the body from its trailer, passing each char through textConvertor when one is
 * set. Those getters share the scratch builder sb, so each call empties what the previous one
 * built. getQuotedText and addQuotedLine wrap quoted replies at MAX_LINE_LENGTH, while
 * getQuoteLevel and getParagraphBounds measure quote depth for HTML colouring and editor
 * selection.
 */
package com.telvarix.aftershock;

import android.text.Editable;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class FTNMessage {
    
    // Message attributes
    public static final int MSG_ATTR_PRIVATE  = 0x1;
    public static final int MSG_ATTR_CRASH    = 0x2;
    public static final int MSG_ATTR_READ     = 0x4;
    public static final int MSG_ATTR_SENT     = 0x8;
    public static final int MSG_ATTR_FILEATT  = 0x10;
    public static final int MSG_ATTR_TRANSIT  = 0x20; // "In Transit" = not for us
    public static final int MSG_ATTR_ORPHAN   = 0x40; // "Orphan" = unknown destination
    public static final int MSG_ATTR_KILL     = 0x80; // Kill after mailing
    public static final int MSG_ATTR_LOCAL    = 0x100;
    public static final int MSG_ATTR_HOLD     = 0x200;
    public static final int MSG_ATTR_XX2      = 0x400;
    public static final int MSG_ATTR_FREQ     = 0x800; // File request
    public static final int MSG_ATTR_RRQ      = 0x1000; // Return reciept request
    public static final int MSG_ATTR_CPT      = 0x2000; // Confirmation reciept
    public static final int MSG_ATTR_ARQ      = 0x4000; // Audit Request
    public static final int MSG_ATTR_URQ      = 0x8000; // Update Request
    public static final int MSG_ATTR_SCANNED  = 0x10000;
    public static final int MSG_ATTR_MSGUID   = 0x20000;

    // Possible Squish frame types
    public static final int FRAME_TYPE_NORMAL = 0x0;
    public static final int FRAME_TYPE_FREE   = 0x1;
    public static final int FRAME_TYPE_LZSS   = 0x2;
    public static final int FRAME_TYPE_UPDATE = 0x3;
    
    // Max number of chars in a line of a saved message,
    // not counting the CR.
    public static final int MAX_LINE_LENGTH = 79;
    
    // Saved message quoting method
    //
    // QUOTING_SIMPLE splits every long quoted line into lines of at most
    // MAX_LINE_LENGTH chars, breaking on spaces where possible.
    //
    // QUOTING_PARAGRAPH splits a long line only as far as needed and carries
    // the rest over to the next line of the same paragraph, so that
    // the lines of a long paragraph get joined (up to MAX_LINE_LENGTH).
    //
    static final int QUOTING_SIMPLE = 0;
    static final int QUOTING_PARAGRAPH = 1;

    // Max length of Fidonet username?
    static final int USERNAME_MAX_LENGTH = 36;

    // Max length of Fidonet Subject?
    static final int SUBJECT_MAX_LENGTH  = 72;
    
    int originStart;    // Where the Origin line starts, -1 if not present
    int tearLineStart;  // Where the tear line starts, -1 if not present
    int routeStart;     // Where the Fidonet "routing" text starts, -1 if not present
    StringBuilder sb;   // Just a reusable StringBuilder, like a stack var
    /**
     * Scratch line buffer of getDecodedHtmlText, created on first use and then reused, holding one
     * decoded line at a time.
     */
    StringBuilder currentLine;
    /**
     * Receives the escaped and linked form of currentLine from parseURLs before it is appended to
     * sb.
     */
    StringBuilder htmlLine;
    
    int number;
    long frameOffset;
    long prevFrameOffset;
    long nextFrameOffset;
    long frameDataSize;
    long messageBlockLength;
    long ctlLength;
    int frameType;
    /**
     * Bit set of the MSG_ATTR_* flags; Java leaves it 0 until setAttributes is called.
     */
    long attributes;
    String from;
    String to;
    String subject;

    String text;
    /**
     * Stays null until setStrDate or formStrTime fills it.
     */
    String strDate;

    long umsgid;
    long replyTo;
    long repliesCount;
    /**
     * Filled by addReply in call order; duplicate ids are kept.
     */
    ArrayList<Long> replies;
    FTNAddress fromAddress;
    FTNAddress toAddress;
    Datime writtenTime;
    Datime arrivedTime;
    int senderTZ;
    ArrayList<Kludge> kludges; 
    /**
     * Last MSGID kludge given to addKludge; only clearKludges resets it.
     */
    Kludge msgidKludge;
    /**
     * Set from CODEPAGE or CHRS kludges in addKludge or directly by setEncoding; empty when
     * neither has been seen.
     */
    String encoding;
    String echoArea;
    int timesRead;
    /**
     * When null, every decode and encode step passes text through unchanged.
     */
    CP textConvertor;
    
    FTNMessage() {
        // The three positions start at 0 rather than -1 until setText runs; while text is still
        // empty, the getters that read them return empty results anyway.
        originStart = 0;
        tearLineStart = 0;
        routeStart = 0;
        sb = null;
        currentLine = null;
        htmlLine = null;
        
        number = 0;
        frameOffset = 0;
        prevFrameOffset = 0;
        nextFrameOffset = 0;
        frameDataSize = 0;
        messageBlockLength = 0;
        ctlLength = 0;
        frameType = FRAME_TYPE_NORMAL;
        
        from = "";
        to = "";
        subject = "";
        text = "";
        replyTo = 0;
        replies = new ArrayList<Long>();
        
        kludges = new ArrayList<Kludge>();
        msgidKludge = null;
        encoding = "";
        echoArea = "";
        timesRead = 0;
        
        writtenTime = new Datime();
        arrivedTime = new Datime();
        
        fromAddress = new FTNAddress();
        toAddress = new FTNAddress();
        
        textConvertor = null;
    }
    
    public void setTextConvertor(CP convertor) {
        textConvertor = convertor;
    }
    
    public void setNumber(int num) {
        number = num;
    }
    
    public void setFrameOffset(long offset) {
        frameOffset = offset;
    }

    public void setPrevFrameOffset(long offset) {
        prevFrameOffset = offset;
    }

    public void setNextFrameOffset(long offset) {
        nextFrameOffset = offset;
    }

    public void setFrameDataSize(long dataSize) {
        frameDataSize = dataSize;
    }

    public void setMessageBlockLength(long blockLength) {
        messageBlockLength = blockLength;
    }
    
    public void setCtlLength(long length) {
        ctlLength = length;
    }

    public void setFrameType(int type) {
        frameType = type;
    }

    public void setAttributes(long attrs) {
        attributes = attrs;
    }

    public void setFrom(String newFrom) {
        from = newFrom;
    }

    public void setTo(String newTo) {
        to = newTo;
    }

    public void setSubject(String newSubject) {
        subject = newSubject;
    }

    /**
     * fromAddress keeps the instance made in the constructor; addr is passed to copyOf instead of
     * replacing the field.
     */
    public void setFromAddress(FTNAddress addr) {
        fromAddress.copyOf(addr);
    }

    public void setToAddress(FTNAddress addr) {
        toAddress.copyOf(addr);
    }

    public void setWrittenTime(int y, int m, int d, int hh, int mm, int ss) {
        writtenTime.setValues(y, m, d, hh, mm, ss);
    }
    
    public void setArrivedTime(int y, int m, int d, int hh, int mm, int ss) {
        arrivedTime.setValues(y, m, d, hh, mm, ss);
    }

    public void setSenderTZ(int tz) {
        senderTZ = tz;
    }

    public void setReplyTo(long replyId) {
        replyTo = replyId;
    }

    public void addReply(long replyId) {
        replies.add(replyId);
    }

    public void setUmsgid(long id) {
        umsgid = id;
    }
    
    public void setStrDate(String newStrDate) {
        strDate = newStrDate;
    }
    
    /**
     * Also forgets the MSGID and encoding taken from the kludges, so that the message can be read
     * again from another one.
     */
    public void clearKludges() {
        kludges.clear();
        msgidKludge = null;
        encoding = "";
    }
    
    /**
     * Keeps every kludge in arrival order and also records two kinds: a CODEPAGE or CHRS value
     * sets encoding to its first space-separated token, and a MSGID kludge becomes msgidKludge.
     * Repeated tags overwrite these, so the last one wins; adding CHRS 'LATIN-1 2' and then
     * CODEPAGE 'IBMPC' leaves encoding as CP866.
     */
    public void addKludge(Kludge kludge) {
        kludges.add(kludge);
        if(kludge.tag.equals("CODEPAGE") || kludge.tag.equals("CHRS")) {
            String[] parts = kludge.value.split(" ");
            encoding = parts[0];
            
            // These names all map to CP866, so a CHRS value of 'FIDO 2' gives CP866 after the
            // token split above.
            if(encoding.equals("+7_FIDO") || encoding.equals("+7") || encoding.equals("IBMPC") || encoding.equals("FIDO")) {
                encoding = "CP866";
            }
        } else if(kludge.tag.equals("MSGID")) {
            msgidKludge = kludge;
        }
    }
    
    /**
     * Removes only the first kludge whose tag matches exactly. msgidKludge and encoding are not
     * touched, so removing a MSGID or CHRS kludge this way keeps its earlier effect.
     */
    public void removeKludge(String name) {
        Kludge rKludge = getKludge(name);
        if(null != rKludge) {
            kludges.remove(rKludge);
        }
    }

    public void setEncoding(String newEncoding) {
        encoding = newEncoding;
    }

    /**
     * Besides storing the text, finds three offsets the other getters rely on: originStart at the
     * last ' * Origin:', rejected when it sits past index 1 without a CR before it; tearLineStart
     * at the start of the line just before it; and routeStart just past the Origin line's CR. All
     * three stay -1 when no Origin line is accepted. The line before the Origin line is taken as
     * the tear line whatever it holds.
     */
    public void setText (String newText) {
        text = newText;
        
        // Calculate positions of some points of interest in the text.
        tearLineStart = -1;
        routeStart = -1;

        // Search for lines marking start of Origin line.
        originStart = text.lastIndexOf(" * Origin:");

        if(-1 != originStart) {
            // Wrong start of Origin line? If it does not start at a line start,
            // do not trust it.
            if(originStart > 1 && '\r' != text.charAt(originStart - 1)) {
                originStart = -1;
            } else {
                // Search for tear-line start.
                if(originStart < 2) {
                    tearLineStart = -1;
                } else {
                    // Walks back from the char before the Origin line's CR to the char after the
                    // previous CR. With 'Hi\r--- X\r * Origin: N' originStart is 9, sp starts at 7
                    // and stops at 3, the first '-'.
                    int sp;
                    for(sp = originStart - 2; sp > 1 && text.charAt(sp - 1) != '\r'; --sp) ;
                    tearLineStart = sp;
                }
                // Origin start (there is no explicit search for routeStart).
                routeStart = originStart;
                // Skip to the end of the Origin line.
                while(routeStart < text.length() && text.charAt(routeStart) != '\r') {
                    // Moves routeStart to the CR that ends the Origin line.
                    ++routeStart;
                }
                // If the Origin line is the last line and has no CR, routeStart equals
                // text.length() and getRouteText returns an empty string.
                if(routeStart < text.length() && '\r' == text.charAt(routeStart)) {
                    ++routeStart;
                }
            }
        }
    }

    public void setEchoArea(String area) {
        echoArea = area;
    }

    public void setTimesRead(int tr) {
        timesRead = tr;
    }
    
    /**
     * Netmail is assumed when no echo area is set or it is named NETMAIL; netmail zones and points
     * then come from the INTL, FMPT and TOPT kludges without requiring INTL to match, while
     * echomail takes the sender's address from the Origin line.
     */
    public void correctAddress() {
        if(0 == echoArea.length() || echoArea.equals("NETMAIL")) {
            correctNetmailAddress(false);
        } else {
            correctEchoMailAddress();
        }
    }

    public int getNumber() {
        return number;
    }
    
    public long getFrameOffset() {
        return frameOffset;
    }

    public long getPrevFrameOffset() {
        return prevFrameOffset;
    }

    public long getNextFrameOffset() {
        return nextFrameOffset;
    }
    
    public long getFrameDataSize() {
        return frameDataSize;
    }
    
    public long getMessageBlockLength() {
        return messageBlockLength;
    }
    
    public long getCtlLength() {
        return ctlLength;
    }
    
    public int getFrameType() {
        return frameType;
    }
    
    public long getAttributes() {
        return attributes;
    }
    
    public String getFrom() {
        return from;
    }
    
    public String getTo() {
        return to;
    }
    
    public String getSubject() {
        return subject;
    }

    public FTNAddress getFromAddress() {
        return fromAddress;
    }
    
    public FTNAddress getToAddress() {
        return toAddress;
    }
    
    public Datime getWrittenTime() {
        return writtenTime;
    }
    
    public Datime getArrivedTime() {
        return arrivedTime;
    }
    
    public long getSenderTZ() {
        return senderTZ;
    }
    
    public long getReplyTo() {
        return replyTo;
    }
    
    public ArrayList<Long> getReplies() {
        return replies;
    }
    
    public long getUmsgid() {
        return umsgid;
    }
    
    public String getStrDate() {
        return strDate;
    }

    public String getEncoding() {
        return encoding;
    }
    
    public String getText() {
        return text;
    }

    public String getEchoAreaName() {
        return echoArea;
    }

    public int getTimesRead() {
        return timesRead;
    }

    /**
     * Returns the live list, so changes made through it bypass the encoding and MSGID bookkeeping
     * of addKludge.
     */
    public final ArrayList<Kludge> getKludges() {
        return kludges;
    }
    
    public String getDecodedSubject() {
        return (textConvertor == null) ? subject : textConvertor.decode(subject);
    }
    
    // Decodes the text char by char, stopping before the tear line or the Origin line.
    public String getDecodedText() {
        // sb is the scratch builder shared by the decoding getters; it is created on first use and
        // emptied on later calls, so each returned String is built fresh.
        if(null == sb) {
            sb = new StringBuilder(text.length());
        } else {
            sb.delete(0, sb.length());
        }
        
        char currentChar;
        for(int i = 0; i < text.length(); ++i) {
            currentChar = text.charAt(i);
            if(textConvertor != null) {
                currentChar = textConvertor.decode(currentChar);
            }
            // CRs become '\n'. The tests compare the position after the CR: with tearLineStart 3
            // in 'Hi\r--- X\r...', the CR at 2 gives 3 and the loop stops, returning 'Hi'. Without
            // an accepted Origin line both tests are off and the whole text is returned.
            if('\r' == currentChar) {
                // Do not pass the tear-line (if found).
                if(-1 != tearLineStart && i + 1 >= tearLineStart) {
                    break;
                }
                // Do not show the Origin line.
                if(-1 != originStart && i + 1 >= originStart) {
                    break;
                }
                
                sb.append('\n');
            } else {
                sb.append(currentChar);
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Quote level n picks colors[(n - 1) % 4], so level 5 shares the first colour with level 1.
     */
    private static final String[] colors = {"#274cad", "#3c8e69", "#c72bc7", "#ff2020"};
    
    /**
     * parseURLs tracks all of these at once from the start of each word; a link begins only after
     * one has been matched in full, including its '//'.
     */
    private static final String[] urlPrefixes = {
        "http://", "https://", "ftp://", "telnet://", "ssh://", "rtsp://",
        "irc://", "skype://", "market://"
    };
    
    /**
     * Builds HTML from the decoded body: each CR-ended line is escaped and linked by parseURLs and
     * followed by '<br />\n', and each run of lines with the same quote level is wrapped in one
     * font tag of that level's colour. The builder returned is sb itself, so a later call to
     * another decoding getter on this message empties it.
     */
    public StringBuilder getDecodedHtmlText() {
        if(null == sb) {
            sb = new StringBuilder(text.length());
        } else {
            sb.delete(0, sb.length());
        }
        if(null == currentLine) {
            currentLine = new StringBuilder(100);
        }
        if(null == htmlLine) {
            htmlLine = new StringBuilder(100);
        }
        // Holds a partial scheme or a link while parseURLs scans a line; passed in so one builder
        // serves every line.
        StringBuilder url = new StringBuilder(80);
        char currentChar;
        int quotingLevel;
        int currQuotingLevel;
        
        int i = 0;
        final int len = text.length();
        quotingLevel = 0;
        
        // Cycle by lines
        while(i < len) {
            currentLine.delete(0, currentLine.length());
            // Cycle by characters in a line
            while(i < len) {
                currentChar = text.charAt(i++);
                // The CR test runs on the raw char, before textConvertor.decode, and the CR itself
                // is not kept in currentLine.
                if('\r' == currentChar) {
                    break;
                }
                if(textConvertor != null) {
                    currentChar = textConvertor.decode(currentChar);
                }
                currentLine.append(currentChar);
            }
            
            // Check if we are quoting
            currQuotingLevel = getQuoteLevel(currentLine);
            
            // Font tags change only when the level changes: lines at levels 0, 2, 2, 1 give no
            // tag, then one open tag for both level-2 lines, then a close and a new open for level
            // 1.
            if(currQuotingLevel != quotingLevel) {
                // Close previous font tag
                if(quotingLevel > 0) {
                    sb.append("</font>");
                }
                // Open a new font tag if quoting
                if(currQuotingLevel > 0) {
                    sb.append("<font color=\"");
                    sb.append(colors[(currQuotingLevel - 1) % 4]);
                    sb.append("\">");
                }
                
                quotingLevel = currQuotingLevel;
            }
            // Reached the tear line?
            if((-1 != tearLineStart && i >= tearLineStart) || (-1 != originStart && i >= originStart)) {
                // i already points past this line's CR, so this fires on the last line before the
                // tear line, or before the Origin line when only that was found; that line goes
                // out without '<br />' and nothing after it is shown. For 'Hi\r--- X\r * Origin:'
                // i is 3 after 'Hi', equal to tearLineStart.
                parseURLs(currentLine, htmlLine, url);
                sb.append(htmlLine);
                // Make sure the quotting tags are closed
                if(quotingLevel > 0) {
                    sb.append("</font>");
                    quotingLevel = 0;
                }
                break;
            }
            parseURLs(currentLine, htmlLine, url);
            htmlLine.append("<br />\n");
            sb.append(htmlLine);
        }
        
        // Closes the font tag when the text ends on a quoted line without reaching a tear or
        // Origin line; the branch above zeroes quotingLevel so the tag is never closed twice.
        if(quotingLevel > 0) {
            sb.append("</font>");
        }
        
        return sb;
    }
    
    /**
     * Rewrites one decoded line into htmlLine with HTML special chars escaped and each word that
     * opens with a known scheme turned into an anchor whose href and text are both that word.
     * Words are runs of chars above space, and a scheme counts only at a word's start, so 'xhttp'
     * never links. In 'see' the 's' first matches the ssh and skype prefixes and waits in url; 'e'
     * breaks both, and 's' is flushed as plain text.
     */
    private void parseURLs(StringBuilder srcLine, StringBuilder htmlLine, StringBuilder url) {
        // urlMatchIdx[k] counts the chars of urlPrefixes[k] the current word has matched;
        // currMatchIdx is the word length so far, or -1 once no prefix can match any more.
        int[] urlMatchIdx = new int[urlPrefixes.length];
        int currMatchIdx = 0;
        htmlLine.delete(0, htmlLine.length());
        url.delete(0, url.length());
        boolean newWord = true;
        boolean urling = false;
        boolean currMatched;
        char currentChar;
        int urlPrefixIdx;
        int schemeLength = 0;
        for(int j = 0, jm = srcLine.length(); j < jm; ++j) {
            currentChar = srcLine.charAt(j);
            // HTML hacks.
            // There could be passable HTML tags in plain text but alas we aren't supporting that.
            //
            switch(currentChar) {
            // Escaped chars skip the link logic through continue, so they neither end a word nor
            // move any prefix match; inside a link they are stored in url already escaped, so a
            // quote in a link cannot end the href attribute.
            case '&':
                if(!urling) {
                    htmlLine.append("&amp;");
                } else {
                    url.append("&amp;");
                }
                continue;
            case '<':
                if(!urling) {
                    htmlLine.append("&lt;");
                } else {
                    url.append("&lt;");
                }
                continue;
            case '>':
                if(!urling) {
                    htmlLine.append("&gt;");
                } else {
                    url.append("&gt;");
                }
                continue;
            case '\"':
                if(!urling) {
                    htmlLine.append("&quot;");
                } else {
                    url.append("&quot;");
                }
                continue;
            case '\'':
                if(!urling) {
                    htmlLine.append("&#39;");
                } else {
                    url.append("&#39;");
                }
                continue;
            }
            
            // Link construction
            if(urlCharacter(currentChar)) {
                if(!urling) {
                    // A new word restarts matching for every prefix; newWord is cleared after its
                    // first char below.
                    if(newWord) {
                        currMatchIdx = 0;
                    }
                    currMatched = false;
                    for(urlPrefixIdx = 0; urlPrefixIdx < urlPrefixes.length; ++urlPrefixIdx) {
                        if(newWord) {
                            urlMatchIdx[urlPrefixIdx] = 0;
                        }
                        if(urlMatchIdx[urlPrefixIdx] == currMatchIdx 
                                && currMatchIdx < urlPrefixes[urlPrefixIdx].length() 
                                && currentChar == urlPrefixes[urlPrefixIdx].charAt(urlMatchIdx[urlPrefixIdx])) 
                        {
                            ++urlMatchIdx[urlPrefixIdx];
                            currMatched = true;
                            if(urlMatchIdx[urlPrefixIdx] >= urlPrefixes[urlPrefixIdx].length()) {
                                urling = true;
                                schemeLength = urlMatchIdx[urlPrefixIdx];
                            }
                        }
                    }
                    // Partial-scheme chars wait in url rather than in htmlLine; the char that
                    // completes a scheme is added to url at the bottom of the loop instead, since
                    // urling is then set.
                    if(currMatched) {
                        if(!urling) {
                            url.append(currentChar);
                        }
                        ++currMatchIdx;
                    } else {
                        // No prefix count equals -1, so the rest of this word stays plain text; a
                        // waiting partial scheme is flushed as text first.
                        currMatchIdx = -1;
                        if(url.length() > 0) {
                            htmlLine.append(url);
                            url.delete(0, url.length());
                        }
                    }
                    newWord = false;
                }
            } else {
                if(!urling) {
                    if(url.length() > 0) {
                        htmlLine.append(url);
                        url.delete(0, url.length());
                    }
                } else {
                    if(url.length() > schemeLength) {
                        htmlLine.append("<a href=\"");
                        htmlLine.append(url);
                        htmlLine.append("\">");
                        htmlLine.append(url);
                        htmlLine.append("</a>");
                    } else {
                        htmlLine.append(url);
                    }
                    url.delete(0, url.length());
                    urling = false;
                }
                newWord = true;
            }
            // Outside a link a char goes straight to htmlLine unless a partial scheme is waiting,
            // in which case it was already put in url above; inside a link every char extends url.
            if(!urling) {
                if(0 == url.length()) {
                    htmlLine.append(currentChar);
                }
            } else {
                url.append(currentChar);
            }
        }
        // The line end closes an open link by the same rule as a space.
        if(urling) {
            if(url.length() > schemeLength) {
                htmlLine.append("<a href=\"");
                htmlLine.append(url);
                htmlLine.append("\">");
                htmlLine.append(url);
                htmlLine.append("</a>");
            } else {
                htmlLine.append(url);
            }
        } else {
            // Chars of a partial scheme match at the end of the line are plain text.
            htmlLine.append(url);
        }
    }
    
    /**
     * Any char above space counts as part of a word, so spaces, tabs and other control chars end a
     * word or link.
     */
    private boolean urlCharacter(char tstChar) 
    {
        if(tstChar > ' ') {
            return true;
        } 
        return false;
    }

    /**
     * Returns the decoded Origin line including its ' * Origin:' marker, up to but not including
     * its CR; empty when setText accepted no Origin line.
     */
    public String getDecodedOrigin() {
        if(null == sb) {
            sb = new StringBuilder(80);
        } else {
            sb.delete(0, sb.length());
        }
        
        char currentChar;
        if(-1 != originStart) {
            for(int i = originStart; i < text.length(); ++i) {
                currentChar = text.charAt(i);
                if(textConvertor != null) {
                    currentChar = textConvertor.decode(currentChar);
                }
                if('\r' == currentChar) {
                    break;
                }
                sb.append(currentChar);
            }
        }
        
        return sb.toString();
    }

    /**
     * Returns the decoded line setText took as the tear line, the line before the Origin line
     * whatever its content; empty when tearLineStart is -1.
     */
    public String getDecodedTearLine() {
        if(null == sb) {
            sb = new StringBuilder(80);
        } else {
            sb.delete(0, sb.length());
        }
        
        char currentChar;
        if(-1 != tearLineStart) {
            for(int i = tearLineStart; i < text.length(); ++i) {
                currentChar = text.charAt(i);
                if(textConvertor != null) {
                    currentChar = textConvertor.decode(currentChar);
                }
                if('\r' == currentChar) {
                    break;
                }
                sb.append(currentChar);
            }
        }
        
        return sb.toString();
    }

    /**
     * Returns the decoded text after the Origin line with SOH chars dropped. A CR only sets
     * pendingNL, so a run of CRs yields one '\n' and trailing CRs yield none: '\001PATH:
     * 1/2\r\r\001X\r' becomes 'PATH: 1/2\nX'.
     */
    public String getRouteText() {
        if(null == sb) {
            sb = new StringBuilder(256);
        } else {
            sb.delete(0, sb.length());
        }
        
        char currentChar;
        boolean pendingNL = false;
        if(-1 != routeStart) {
            for(int i = routeStart; i < text.length(); ++i) {
                currentChar = text.charAt(i);
                if(textConvertor != null) {
                    currentChar = textConvertor.decode(currentChar);
                }
                
                // Not need to show the SOH character in message text.
                if('\001' == currentChar) {
                } else if('\r' == currentChar) {
                    pendingNL = true;
                } else {
                    if(pendingNL) {
                        sb.append('\n');
                        pendingNL = false;
                    }
                    sb.append(currentChar);
                }
            }
        }
        
        return sb.toString();
    }

    /**
     * Appends line to asb decoding each char; unlike the body getters it does not stop at CRs.
     */
    private void appendConvertedLine(StringBuilder asb, String line) {
        char currentChar;
        for(int i = 0; i < line.length(); ++i) {
            currentChar = line.charAt(i);
            if(textConvertor != null) {
                currentChar = textConvertor.decode(currentChar);
            }
            asb.append(currentChar);
        }
    }

    /**
     * Lists each kludge as 'TAG: value', decoded, with '\n' between entries and none at the end;
     * empty when there are no kludges.
     */
    public String getDecodedKludges() {
        if(null == sb) {
            sb = new StringBuilder(256);
        } else {
            sb.delete(0, sb.length());
        }
        
        for (Kludge kludge : kludges) {
            if(sb.length() > 0) {
                sb.append("\n");    
            }
            appendConvertedLine(sb, kludge.tag);
            sb.append(": ");
            appendConvertedLine(sb, kludge.value);
        }
        
        return sb.toString();
    }
    
    /**
     * Lists set bits as three-char codes separated by single spaces, in fixed bit order; READ,
     * TRANSIT, ORPHAN, SCANNED and MSGUID are never shown. For attributes 0x181 the result is 'PVT
     * K/S LOC'.
     */
    public String getReadabeAttributes() {
        String line = "";
        String sep = "";
        
        if(0 != (attributes & MSG_ATTR_PRIVATE)) {
            line += "PVT";
            sep = " ";
        }
        if(0 != (attributes & MSG_ATTR_CRASH)) {
            line += sep;
            line += "CRA";
            sep = " ";
        }
        if(0 != (attributes & MSG_ATTR_SENT)) {
            line += sep;
            line += "SNT";
            sep = " ";
        }
        if(0 != (attributes & MSG_ATTR_FILEATT)) {
            line += sep;
            line += "FIL";
            sep = " ";
        }
        if(0 != (attributes & MSG_ATTR_KILL)) {
            line += sep;
            line += "K/S";
            sep = " ";
        }
        if(0 != (attributes & MSG_ATTR_LOCAL)) {
            line += sep;
            line += "LOC";
            sep = " ";
        }
        if(0 != (attributes & MSG_ATTR_HOLD)) {
            line += sep;
            line += "HLD";
            sep = " ";
        }
        if(0 != (attributes & MSG_ATTR_XX2)) {
            line += sep;
            line += "XX2";
            sep = " ";
        }
        if(0 != (attributes & MSG_ATTR_FREQ)) {
            line += sep;
            line += "FRQ";
            sep = " ";
        }
        if(0 != (attributes & MSG_ATTR_RRQ)) {
            line += sep;
            line += "RRQ";
            sep = " ";
        }
        if(0 != (attributes & MSG_ATTR_CPT)) {
            line += sep;
            line += "CFM";
            sep = " ";
        }
        if(0 != (attributes & MSG_ATTR_ARQ)) {
            line += sep;
            line += "ARQ";
            sep = " ";
        }
        if(0 != (attributes & MSG_ATTR_URQ)) {
            line += sep;
            line += "URQ";
        }
        
        return line;
    }

    /**
     * Takes the sender's address from the parenthesised part at the end of the last ' * Origin:'
     * line, keeping only digits, ':', '/' and '.', and hands it to fromAddress.parse; ' * Origin:
     * Node (2:5020/123.4@net)' gives '2:5020/123.4'. This search does not apply setText's
     * line-start check. If the line does not end with ')' or has no '(', parse is not called.
     */
    private void correctEchoMailAddress() {
        int originStart = text.lastIndexOf(" * Origin:");
        int p;
        int currP;
        StringBuilder originAddress = new StringBuilder(47);
        char currChar;
        
        if(-1 != originStart) {
            // p stops at the line's CR or LF, or at the end of text; stepping back one puts it on
            // the last char of the Origin line.
            for(p = originStart + 10, currP = text.length(); p < currP && text.charAt(p) != '\r' && text.charAt(p) != '\n'; ++p) ;
            --p;
            if(')' == text.charAt(p)) {
                int originEnd = p;
                // Searches back for '(' but not into the marker; without one the check below fails
                // and nothing is parsed.
                for(--p; p > originStart + 10 && text.charAt(p) != '('; --p) ;
                if(text.charAt(p) == '(') {
                    ++p;
                    for(currP = p;
                        currP < originEnd && text.charAt(currP) != ')' && text.charAt(currP) != '\r' && text.charAt(currP) != '\n' && 47 > currP - p;
                        ++currP)
                    {
                        // At most 47 chars after '(' are scanned; letters and other chars are
                        // dropped rather than ending the scan.
                        currChar = text.charAt(currP);
                        if(Character.isDigit(currChar) || currChar == ':' || currChar == '/' || currChar == '.') {
                            originAddress.append(currChar);
                        }
                    }
                    // An IllegalArgumentException from parse is swallowed, so a malformed origin
                    // address does not reach the caller.
                    try {
                        fromAddress.parse(originAddress.toString());
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
    }
    
    /**
     * Fills in netmail zones and points from kludges: INTL supplies the destination and origin
     * zones, FMPT the sender's point and TOPT the recipient's. With mustMatch set, INTL is used
     * only when its net/node pairs equal those already in toAddress and fromAddress; FMPT and TOPT
     * are applied only when their values hold nothing but digits.
     */
    public void correctNetmailAddress (Boolean mustMatch) {
        int i;
        Kludge intlKludge = getKludge("INTL");
        Kludge fmptKludge = getKludge("FMPT");
        Kludge toptKludge = getKludge("TOPT");
                
        if(null != intlKludge) {
            ArrayList<FTNAddress> intlAddresses = new ArrayList<FTNAddress>();
            FTNAddress.parseList(intlAddresses, intlKludge.value);
            // The first parsed address gives toAddress its zone and the second gives fromAddress
            // its zone; any count other than two is ignored.
            if(2 == intlAddresses.size()
                && (!mustMatch || (intlAddresses.get(0).getNet() == toAddress.getNet() 
                    && intlAddresses.get(0).getNode() == toAddress.getNode()
                    && intlAddresses.get(1).getNet() == fromAddress.getNet()
                    && intlAddresses.get(1).getNode() == fromAddress.getNode()))) 
            {
                toAddress.setZone(intlAddresses.get(0).getZone());
                fromAddress.setZone(intlAddresses.get(1).getZone());
            }
            
        }
        if(null != fmptKludge) {
            Boolean allDigits = true;
            for(i = 0; i < fmptKludge.value.length(); ++i) {
                if(!Character.isDigit(fmptKludge.value.charAt(i))) {
                    allDigits = false;
                    break;
                }
            }
            if(allDigits) {
                fromAddress.setPoint(Integer.valueOf(fmptKludge.value));
            }
        }
        if(null != toptKludge) {
            Boolean allDigits = true;
            for(i = 0; i < toptKludge.value.length(); ++i) {
                if(!Character.isDigit(toptKludge.value.charAt(i))) {
                    allDigits = false;
                    break;
                }
            }
            if(allDigits) {
                toAddress.setPoint(Integer.valueOf(toptKludge.value));
            }
        }
    }

    
    /**
     * Linear search for the first kludge whose tag equals name exactly, case included; null when
     * none.
     */
    public Kludge getKludge(String name) {
        for(Kludge kludge : kludges) {
            if(kludge.tag.equals(name)) {
                return kludge;
            }
        }
        
        return null;
    }
    
    /**
     * Formats writtenTime as day, English short month, two-digit year, two spaces, then hh:mm:ss.
     * The month is used as an index modulo 12, so 0 gives 'Jan' and 12 wraps to 'Jan' too; the
     * year keeps only its last two digits.
     */
    public void formStrTime() {
        DateFormatSymbols df = DateFormatSymbols.getInstance(new Locale("en"));
        String[] months = df.getShortMonths();
        strDate = String.format("%02d %s %02d  %02d:%02d:%02d",
                writtenTime.day,
                months[writtenTime.month % 12],
                writtenTime.year % 100,
                writtenTime.hours,
                writtenTime.minutes,
                writtenTime.seconds);
    }
    
    /**
     * Hashes the To name case-insensitively by shifting in 4 bits per lowercased char and ORing
     * the top nibble of the low 32 bits back in; the result is masked to 31 bits, so it is never
     * negative. For 'Ab' the steps are 97, then (97 << 4) + 98 = 1650; an empty name gives 0.
     */
    public long getHashedTo() {
        long hash = 0L;
        long g;
        
        for(int i = 0; i < to.length(); ++i) {
            hash = (hash << 4) + Character.toLowerCase(to.charAt(i));
            g = hash &  0xF0000000L;
            if(0 != g) {
                hash |= (g >> 24);
                hash |= g;
            }
        }
        
        return hash & 0x7FFFFFFFL;
    }
    
    public Kludge getMsgidKludge() {
        return msgidKludge;
    }
    
    public void encodeSubj(String newSubj) {
        if(textConvertor != null) {
            subject = textConvertor.encode(newSubj);
        } else {
            subject = newSubj;
        }
    }
    
    /**
     * Unlike setText, this leaves originStart, tearLineStart and routeStart as they were.
     */
    public void encodeText(String newText) {
        if(textConvertor != null) {
            text = textConvertor.encode(newText);
        } else {
            text = newText;
        }
    }
    
    /**
     * Builds reply text with each line quoted: unquoted lines get the author's initials prefix,
     * and lines already quoted gain one more '>'. With quoteKludges false the tear and Origin
     * lines and everything after them are left out; with it true the kludges are quoted first and
     * the whole text follows. Long lines are wrapped by addQuotedLine in the given mode, and
     * paragraph-mode remnants are joined into the next line with the same prefix. Lines end in CR.
     */
    public String getQuotedText(boolean quoteKludges, int quoting) {
        StringBuilder messageLine = new StringBuilder(80);
        StringBuilder initials = new StringBuilder(6);
        boolean quoted;
        boolean nq;
        boolean empty;
        Integer indent;
        int nonspCount;
        int currIdent;
        int state;
        int lastPos;
        int tearPos;
        int quotedTextPos;

        StringBuilder remnant = new StringBuilder(80);
        StringBuilder lastPrefix = new StringBuilder(10);
        StringBuilder currPrefix = new StringBuilder(10);
        int quotePos;
        boolean newParagraph;
                
        // Set initials
        state = 0;
        quotedTextPos = 0;
        // Initials take the first letter or digit of each word, at most three; a word ends only at
        // whitespace. 'Net Mail Robot' gives 'NMR' and the prefix ' NMR> '.
        for(int j = 0; j < from.length(); ++j) {
            switch(state) {
                case 0:
                    if(Character.isLetter(from.charAt(j)) || Character.isDigit(from.charAt(j))) {
                        if(initials.length() < 3) {
                            initials.append(from.charAt(j));
                        }
                        state = 1;
                    }
                    break;
                case 1:
                    if(Character.isSpace(from.charAt(j))) {
                        state = 0;
                    }
                    break;
            }
        }
        
        initials.insert(0, ' ');
        initials.append('>').append(' ');
        
        // lastPos marks where quoting stops. 'Text\r--- T\r * Origin: O' is cut at the CR before
        // '--- ', leaving only 'Text'; a tear line without an Origin line is still found because
        // the search then covers the whole text.
        if(!quoteKludges) {
            lastPos = text.lastIndexOf("\r * Origin:");
            if(-1 == lastPos) {
                // Origin line is not found, use the whole text
                lastPos = text.length();
            }
            // Cut text using tear line
            tearPos = text.substring(0, lastPos).lastIndexOf("\r--- ");
            if(-1 != tearPos) {
                lastPos = tearPos;
            }
        } else {
            lastPos = text.length();
        }
        
        StringBuilder quotedText = new StringBuilder(text.length() + 500);
        
        // Add kludges as quoted text
        if(quoteKludges) {
            // Each kludge becomes one ' NMR> @TAG: value' line, wrapped in simple mode, which also
            // leaves messageLine empty for the next kludge.
            for (Kludge kludge : kludges) {
                messageLine.append(initials);
                messageLine.append('@');
                messageLine.append(kludge.tag);
                messageLine.append(": ");
                messageLine.append(kludge.value);
                quotedTextPos = initials.length();
                addQuotedLine(quotedText, messageLine, quotedTextPos, QUOTING_SIMPLE);
            }
        }
        
        // ////////////////////////////////////////////////////
        // Text quoting
        
        
        //
        // Determine the layout
        //
        state = 0;
        quoted = false;
        nq = false;
        nonspCount = 0;
        indent = null;
        currIdent = 0;
        empty = true;
        // states for the loop
        final int STATE_STARTOFLINE = 0;
        final int STATE_INTHELINE = 1;

        // First pass: finds indent, the smallest leading-whitespace count among non-empty unquoted
        // lines, so that common indentation can be removed when quoting.
        for(int i = 0; i < lastPos;) {
            switch(state) {
                case STATE_STARTOFLINE:
                    if(Character.isSpace(text.charAt(i))) {
                        ++currIdent;
                        ++i;
                    } else {
                        state = STATE_INTHELINE;
                    }
                    break;
                case STATE_INTHELINE:
                    // The last char before lastPos also ends a line, so a final line without a CR
                    // still counts.
                    if('\r' == text.charAt(i) || i + 1 == lastPos) {
                        if(!quoted && !empty) {
                            if(null == indent || currIdent < indent) {
                                indent = currIdent;
                            }
                        }
                        currIdent = 0;
                        nonspCount = 0;
                        quoted = false;
                        nq = false;
                        empty = true;
                        state = STATE_STARTOFLINE;
                    } else {
                        empty = false;
                        // A '>' marks the line as quoted only if fewer than three other chars came
                        // before it and all were ASCII letters or digits: '> x' and 'AB> x'
                        // qualify, 'ABC> x' and 'a, > b' do not.
                        if('>' == text.charAt(i)) {
                            if(!nq && nonspCount < 3) {
                                quoted = true;
                            }
                        } else {
                            ++nonspCount;
                            if((!Character.isLetter(text.charAt(i)) && !Character.isDigit(text.charAt(i))) 
                                || text.charAt(i) > 'z') 
                            {
                                nq = true;
                            }
                        }
                    }
                    ++i;
                    break;
            }
        }
        // No unquoted text line was found, so no indentation is removed.
        if(null == indent) {
            indent = 0;
        }
        
        // Generate the quoted text
        // Indent == desired indentation level
        // (to remove reader's original indentation)
        for(int i = 0; i < lastPos;) {
            // Second pass: each line up to lastPos is examined on its own, now also noting
            // quotePos, the index of the first '>' that qualifies by the same rule.
            messageLine.delete(0, messageLine.length());
            // Cut the next line
            while(i < lastPos && '\r' != text.charAt(i)) {
                messageLine.append(text.charAt(i++));
            }
            // Steps over the CR so the next round starts on the next line.
            if(i < lastPos) {
                ++i;
            }
            // Provide calculation of quoting level
            quoted = false;
            nq = false;
            nonspCount = 0;
            currIdent = 0;
            empty = true;
            state = STATE_STARTOFLINE;
            quotePos = 0;
            for(int j = 0, jm = messageLine.length(); j < jm;) {
                switch(state) {
                    case STATE_STARTOFLINE:
                        if(Character.isSpace(messageLine.charAt(j))) {
                            ++currIdent;
                            ++j;
                        } else {
                            empty = false;
                            state = STATE_INTHELINE;
                        }
                        break;
                    case STATE_INTHELINE:
                        if('>' == messageLine.charAt(j)) {
                            if(!nq && nonspCount < 3 && !quoted) {
                                quoted = true;
                                quotePos = j;
                            }
                        } else {
                            ++nonspCount;
                            if((!Character.isLetter(messageLine.charAt(j)) && !Character.isDigit(messageLine.charAt(j)))
                                || messageLine.charAt(j) > 'z')
                            {
                                nq = true;
                            }
                        }
                        ++j;
                        break;
                }
            }
            quotedTextPos = 0;
            newParagraph = false;
            // A line of only whitespace becomes an empty line and starts a new paragraph, so no
            // remnant is joined across it.
            if(empty) {
                newParagraph = true;
                messageLine.delete(0, messageLine.length());
            } else {
                // A quoted line gets one more '>' at its first quote mark and exactly one leading
                // space. '   AB> hi' becomes ' AB>> hi', and the skipping below moves
                // quotedTextPos past '>>' and one space to 6, so the prefix is ' AB>> '.
                if(quoted) {
                    messageLine.insert(quotePos, '>');
                    quotedTextPos = quotePos;
                    if(currIdent > 1) {
                        messageLine.delete(0, currIdent - 1);
                        quotedTextPos -= currIdent - 1;
                    } else if(currIdent != 1) {
                        messageLine.insert(0, ' ');
                        ++quotedTextPos;
                    }
                } else {
                    // Unquoted lines lose the common indent, or all their leading whitespace if
                    // they have less, and take the initials prefix; quotedTextPos starts on the
                    // prefix's trailing space.
                    if(indent > 0) {
                        if(currIdent < indent) {
                            messageLine.delete(0, currIdent);
                        } else {
                            messageLine.delete(0, indent);
                        }
                    }
                    messageLine.insert(0, initials);
                    quotedTextPos = initials.length() - 1;
                }
                // The prefix ends after the run of '>' at quotedTextPos and at most one space; it
                // decides whether consecutive lines belong to one paragraph.
                while(quotedTextPos < messageLine.length() && '>' == messageLine.charAt(quotedTextPos)) {
                    ++quotedTextPos;
                }
                if(quotedTextPos < messageLine.length() && ' ' == messageLine.charAt(quotedTextPos)) {
                    ++quotedTextPos;
                }
                currPrefix.delete(0, currPrefix.length());
                currPrefix.append(messageLine.substring(0, quotedTextPos));
            }
            if(0 != remnant.length()) {
                // Can the remnant be joined with the current line?
                if(cmpSb(currPrefix, lastPrefix) && !newParagraph) {
                    // Same prefix, same paragraph: the remnant plus a space goes right after the
                    // current line's prefix, ahead of its text, and is wrapped together with it.
                    remnant.append(' ');
                    messageLine.insert(quotedTextPos, remnant);
                } else {
                    // Otherwise the remnant is written on its own line under the prefix of the
                    // line it came from.
                    remnant.insert(0, lastPrefix);
                    addQuotedLine(quotedText, remnant, lastPrefix.length(), QUOTING_SIMPLE);
                }
            }
           
            // In paragraph mode addQuotedLine can leave an unprefixed tail of at most
            // MAX_LINE_LENGTH chars in messageLine, which becomes the remnant for the next round;
            // in simple mode messageLine comes back empty.
            addQuotedLine(quotedText, messageLine, quotedTextPos, quoting);
            remnant.delete(0, remnant.length());
            remnant.append(messageLine);
            // lastPrefix ends up equal to the prefix of the latest non-empty line, since empty
            // lines leave currPrefix unchanged.
            if(!cmpSb(currPrefix, lastPrefix)) {
                lastPrefix.delete(0, lastPrefix.length());
                lastPrefix.append(currPrefix);
            }
        }
         
        // A remnant left after the last line is written under the last prefix.
        if(0 != remnant.length()) {
            remnant.insert(0, currPrefix);
            addQuotedLine(quotedText, remnant, currPrefix.length(), QUOTING_SIMPLE);
        }
        
        return quotedText.toString();
    }
    
    /**
     * Writes line to text as one or more CR-ended lines of at most MAX_LINE_LENGTH chars and
     * empties line, except in paragraph mode, where a tail short enough to fit is left in line
     * without its prefix for the caller to join. Each continuation line gets the prefix, the part
     * before quotedTextPos.
     */
    private void addQuotedLine(StringBuilder text, StringBuilder line, int quotedTextPos, int quoting) {
        if(line.length() > MAX_LINE_LENGTH) {
            int splitPos;
            boolean breakingLongSequence;
            String prefix = line.substring(0, quotedTextPos);
            breakingLongSequence = false;
            while(breakingLongSequence 
                    || (quoting == QUOTING_SIMPLE && line.length() > 0)
                    || (QUOTING_PARAGRAPH == quoting && line.length() > MAX_LINE_LENGTH)) 
            {
                breakingLongSequence = false;
                if(line.length() <= MAX_LINE_LENGTH) {
                    text.append(line).append('\r');
                    line.delete(0, line.length());
                } else {
                    // Index MAX_LINE_LENGTH is the first char past the limit; if it is a space,
                    // the line can break right before it, otherwise the search goes back to the
                    // last space after the prefix.
                    for(splitPos = MAX_LINE_LENGTH; splitPos > quotedTextPos 
                            && !Character.isSpace(line.charAt(splitPos)); 
                            --splitPos)
                    {
                    }
                    // There is no space after the prefix, so the line is cut hard after
                    // MAX_LINE_LENGTH chars and another round is forced. The tail of the broken word
                    // then gets the prefix and is written out even in paragraph mode, never left
                    // behind as a remnant.
                    if(splitPos <= quotedTextPos) {
                        breakingLongSequence = true;
                        // With prefix ' NMR> ' and a 100-char word after it, 79 chars go out and
                        // the other 27 follow as ' NMR> ' plus 27, a 33-char line.
                        splitPos = MAX_LINE_LENGTH - 1;
                    } else {
                        // Backs over the run of spaces so the written part ends on a non-space
                        // char; those spaces are dropped.
                        for(; splitPos > quotedTextPos && Character.isSpace(line.charAt(splitPos)); --splitPos) {
                        }
                    }
                    text.append(line.substring(0, splitPos + 1)).append('\r');
                    line.delete(0, splitPos + 1);
                    // Leading spaces of the rest are removed before it gets the prefix again.
                    for(splitPos = 0; splitPos < line.length() && Character.isSpace(line.charAt(splitPos)); ++splitPos) {
                    }
                    if(splitPos > 0) {
                        line.delete(0, splitPos);
                    }
                }
                // The prefix is restored only when another round will run, so the paragraph-mode
                // tail stays bare.
                if(breakingLongSequence || (quoting == QUOTING_SIMPLE && line.length() > 0)
                        || (QUOTING_PARAGRAPH == quoting && line.length() > MAX_LINE_LENGTH)) {
                    line.insert(0, prefix);
                }
            }
        } else {
            text.append(line).append('\r');
            line.delete(0, line.length());
        }
    }

    /**
     * StringBuilder keeps Object's identity equals, so contents are compared char by char.
     */
    private boolean cmpSb(StringBuilder sb1, StringBuilder sb2) {
        int length = sb1.length();
        if(length != sb2.length()) {
            return false;
        }
        for(int i = 0; i < length; ++i) {
            if(sb1.charAt(i) != sb2.charAt(i)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Counts '>' marks by segments: skip spaces, read up to four letters or digits, then count a
     * run of '>'; any other char ends the scan. '> AB> hi' gives 2, 'AB> xy, z' gives 1 and a line
     * with no '>' gives 0.
     */
    private static int getQuoteLevel(StringBuilder line) {
        int quoteLevel;
        int nonspCount;
        boolean nq;
        int j, jm;
        char currentChar;
        
        quoteLevel = 0;
        nq = false;
        
        for(j = 0, jm = line.length(); j < jm && !nq;) {
            nonspCount = 0;
            // Skip spaces
            while(j < jm && Character.isSpace(line.charAt(j))) {
                ++j;
            }
            while(j < jm && nonspCount < 4 && !nq) {
                ++nonspCount;
                currentChar = line.charAt(j);
                if('>' == currentChar) {
                    break;
                }
                if(!Character.isLetter(currentChar) && !Character.isDigit(currentChar)) {
                    nq = true;
                    break;
                }
                ++j;
            }
            while(j < jm && '>' == line.charAt(j)) {
                ++quoteLevel;
                ++j;
            }
        }
        
        return quoteLevel;
    }
    
    /**
     * Expands a position in editor text, whose lines end in '\n', to the paragraph around it: the
     * lines from selection[0] on that keep its quote level, the lines before it at that level or
     * deeper (only level 0 when the level is 0), and blank lines right before those. selection[0]
     * is read as the position and both entries are overwritten with start and end. For '> a\n>
     * b\nc' and selection[0] 0 the result is 0 and 8, the start of 'c'.
     */
    public static void getParagraphBounds(Editable text, int[] selection) {
        int bIdx;
        int nIdx;
        int pointedQuotingLevel;
        
        int textLength = text.length();
        
        StringBuilder currentLine = new StringBuilder(80);
        int currentQuotingLevel;

        // The pointed line is read from selection[0], not from its start, so only the part after
        // the position sets the level.
        for(nIdx = selection[0]; nIdx < textLength && '\n' != text.charAt(nIdx); ++nIdx) {
            currentLine.append(text.charAt(nIdx));
        }
        // Step over the line feed
        if(nIdx < textLength) {
            ++nIdx;
        }
        
        pointedQuotingLevel = getQuoteLevel(currentLine);
        currentQuotingLevel = pointedQuotingLevel;
        
        // Search forward
        while(nIdx < textLength && currentQuotingLevel == pointedQuotingLevel) {
            // Reads the next line; nIdx moves past it only when its level matches, so the end
            // lands after the last matching line's '\n'.
            currentLine.delete(0, currentLine.length());
            for(bIdx = nIdx; bIdx < textLength && '\n' != text.charAt(bIdx); ++bIdx) {
                currentLine.append(text.charAt(bIdx));
            }
            // Step over the line feed
            if(bIdx < textLength) {
                ++bIdx;
            }
            
            currentQuotingLevel = getQuoteLevel(currentLine);
            if(currentQuotingLevel == pointedQuotingLevel) {
                nIdx = bIdx;
            }
        }
        // Adjust the selection for search forward
        selection[1] = nIdx;
        
        // Set the begin of search to the begin of the selected area
        nIdx = selection[0];
        currentQuotingLevel = pointedQuotingLevel;
        // Search backward
        while(nIdx > 0 && ((pointedQuotingLevel > 0 && currentQuotingLevel >= pointedQuotingLevel)
                || (pointedQuotingLevel == 0 && currentQuotingLevel == pointedQuotingLevel)))
        {
            // Finds the start of the line before nIdx; when selection[0] is inside a line, the
            // first round covers that line's part before it.
            bIdx = nIdx - 1;
            if(bIdx > 0) {
                if(text.charAt(bIdx) == '\n') {
                    --bIdx;
                }
                while(bIdx > 0 && text.charAt(bIdx) != '\n') {
                    --bIdx;
                }
                if(text.charAt(bIdx) == '\n') {
                    ++bIdx;
                }
            }
            
            currentLine.delete(0, currentLine.length());
            for(int k = bIdx; k < nIdx; ++k) {
                currentLine.append(text.charAt(k));
            }
            currentQuotingLevel = getQuoteLevel(currentLine);
            if(currentQuotingLevel >= pointedQuotingLevel && (pointedQuotingLevel > 0 || currentQuotingLevel == 0)) {
                nIdx = bIdx;
            }
        }
        
        // Skip empty lines before the paragraph
        boolean empty = true;
        // Moves the start back over preceding lines that hold only whitespace, so they become part
        // of the selection.
        while(nIdx > 0 && empty) {
            bIdx = nIdx - 1;
            if(bIdx > 0) {
                if(text.charAt(bIdx) == '\n') {
                    --bIdx;
                }
                while(bIdx > 0 && text.charAt(bIdx) != '\n' && Character.isSpace(text.charAt(bIdx))) {
                    --bIdx;
                }
                if(text.charAt(bIdx) == '\n') {
                    ++bIdx;
                    nIdx = bIdx;
                    continue;
                }
                if(bIdx > 0) {
                    empty = false;
                    continue;
                }
            }
            nIdx = bIdx;
        }
        
        // Adjust the selection for search backward
        selection[0] = nIdx;
    }
}
