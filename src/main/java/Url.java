/*
 * Parses URL text into scheme, authority, user info, host, port, path, query and fragment fields,
 * optionally against a context Url, and rebuilds text from those fields with toUrlString. The
 * constructor does several steps before handing off. It trims the text, skips a "url:" prefix and
 * accepts only a fixed set of schemes. It copies the context's fields when the scheme is absent or
 * matches, and splits off the fragment. Then it passes the rest to resolveInto, which parses
 * query, authority and path, canonizes merged relative paths and stores every field through
 * setURL. resolveUrl chains two such parses: a base Url built from the current path, then a
 * relative one resolved against it. Static helpers also percent-encode and decode text, build
 * download entries, expand $(name) variables and split host from path.
 */
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * URLクラス。
 * 
 * <p>
 * URL文字列の解析、相対URLの解決、URLエンコード/デコードを行います。
 * </p>
 */
public final class Url 
{
    /**
     * Lowercased scheme; stays null when the text starts with no recognized scheme and no context
     * supplies one.
     */
    private String scheme;
    public String host;
    /**
     * -1 means no port was given; resolveInto resets it to -1 whenever it parses an authority.
     */
    private int port = -1;
    /**
     * Written only by setURL, as path alone or path + "?" + query when a query is present.
     */
    private String fullPath; // same as pathname + search
    private String query;
    private String authority;
    public String path;
    private String userInfo;
    private String fragment;
    /**
     * Read only in resolveInto, after canonization, where it percent-encodes the final path.
     */
    private boolean encodePath = false; // パスをエンコードするかどうか
    
    /**
     * Url
     * 
     * @param spec URL文字列
     */
    public Url(String spec) 
    {
        // Public constructors pass a null context, so nothing is inherited and the text is parsed
        // on its own.
        this(null, spec);
    }
        
    /**
     * Url
     * 
     * @param spec URL文字列
     * @param encodePath パスをエンコードするかどうか
     */
    public Url(String spec, boolean encodePath) {
        this(null, spec, encodePath);
    }
    
    /**
     * Url
     * 
     * @param context コンテキストUrl
     * @param spec URL文字列
     */
    private Url(Url context, String spec) {
        this(context, spec, false);
    }

    /**
     * Work is split between this constructor and resolveInto. Here the scheme, fragment and
     * context defaults are settled. resolveInto then reads this object's current fields as
     * defaults and overwrites all of them.
     */
    private Url(Url context, String spec, boolean encodePath) 
    {
        this.encodePath = encodePath;
        
        int start = 0, c, t;
        String tempScheme = null;
        // the spec is only a fragment ("#...")
        boolean fragmentOnly = false;
        // 現在のモジュール保持フラグ
        boolean thesameProtocol = false;

        int limit = spec.length();
        // Any char at or below ' ' counts as whitespace, so control characters are trimmed too;
        // limit becomes the exclusive end used everywhere below.
        while ((limit > 0) && (spec.charAt(limit - 1) <= ' ')) {
            limit--; //eliminate trailing whitespace
        }
        while ((start < limit) && (spec.charAt(start) <= ' ')) {
            start++; // eliminate leading whitespace
        }
        // Case-insensitive: "URL:" and "url:" are both skipped before the scheme search.
        if (spec.regionMatches(true, start, "url:", 0, 4)) {
            start = start + 4;
        }
        // With fragmentOnly set, the scheme search below is skipped, so a ':' inside the fragment
        // is never read as a scheme.
        if ((start < spec.length()) && (spec.charAt(start) == '#')) {
            // locate the path part from the context.
            fragmentOnly = true;
        }
        // search for the "protocol:" string
        for (c = start; !fragmentOnly && (c < limit) && (spec.charAt(c) != '/'); c = c + 1) {
            // The loop stops at the first '/', so a colon that appears only after a slash is never
            // taken as a scheme separator.
            if (spec.charAt(c) == ':') {
                String lowerScheme = spec.substring(start, c).toLowerCase();
                boolean isValidProtocol =
                    (lowerScheme.equals("http")
                    || lowerScheme.equals("wtai")
                    || lowerScheme.equals("https")
                    || lowerScheme.equals("sms")
                    || lowerScheme.equals("smsto"));

                // For an unlisted scheme such as "ftp:x", start is left unchanged, so the whole
                // text including "ftp:" is parsed below as a relative path.
                if (isValidProtocol) {
                    tempScheme = lowerScheme;
                    start = c + 1;
                }
                
                // Only the first colon before any slash is examined, whether or not it matched a
                // listed scheme.
                break;
            }
        }
        scheme = tempScheme;
        // スキームが無い場合、またはコンテキストと同じスキームでコンテキストのパスが"/"で始まる場合はコンテキストを引き継ぐ
        if ((context != null) && ((tempScheme == null) || tempScheme.equals(context.scheme))) {
            // With a matching scheme, inheritance happens only when the context path starts with
            // '/'. A spec with no scheme always inherits from a non-null context.
            if ((context.path != null) && context.path.startsWith("/")) {
                tempScheme = null;
            }
            if (tempScheme == null) {
                thesameProtocol = true;
            }
        }
        // initialize to either the spec or the context.
        if (thesameProtocol) {
            // These copies must be in place before resolveInto, which snapshots this object's
            // fields as the defaults for any part the spec leaves out.
            scheme = context.scheme;
            authority = context.authority;
            userInfo = context.userInfo;
            host = context.host;
            port = context.port;
            fullPath = context.fullPath;
            path = context.path;
        }

        // Handle Reference
        t = spec.indexOf('#', start);
        // The fragment runs from just after '#' to the trimmed end, and limit moves to '#' so
        // nothing later sees the fragment.
        if (t >= 0) {
            fragment = spec.substring(t + 1, limit);
            limit = t;
        }
        // 参照部分のみの場合はコンテキストのクエリとフラグメントを引き継ぐ
        if (thesameProtocol && (start == limit)) {
            // A spec such as "#top" against a context keeps the context query and takes fragment
            // "top"; only an empty spec also keeps the context fragment.
            query = context.query;
            if (fragment == null) fragment = context.fragment;
        } 
        // The object itself is passed as both target and context, so resolveInto updates these
        // fields in place.
        resolveInto(this, spec, start, limit);
    }
    
    /**
     * URLセーフエンコード文字列取得
     * 
     * @param s 文字列
     * @return URLセーフエンコード文字列
     */
    private static String encodeSafe(String s) {
    	String ret;
    	try {
        	// '/', '%', '?', '&', '=' and the other listed chars pass through, so separators and
        	// existing escapes are not encoded a second time; on any exception the input is
        	// returned unchanged.
        	ret = urlEncode(s, "/\\@#?%~!$^&*()_+-={}|[]:;,.");
    	} catch (Exception e) {
    		ret = s;
    	}
    	return ret;
    }
    
    /**
     * Resolve a URL with a context.
     * Updates <tt>url</tt> to point to the new location.
     * 
     * @param url URL
     * @param spec URL文字列
     * @param start 開始
     * @param limit 終了
     */
    private void resolveInto(Url url, String spec, int start, int limit) 
    {
        // Snapshot of the current fields, which are either nulls or the context copies; each value
        // is replaced only if the spec supplies that part.
        String contextAuthority = url.authority;
        String contextUserInfo = url.userInfo;
        String contextHost = url.host;
        int contextPort = url.port;
        String contextFile = url.path;
        String contextQuery = url.query;
        String contextFragment = url.fragment;

        // 相対パスを連結した場合のみパスを正規化する
        boolean canonize = false;
        boolean simpleref = false;
        int fileEnd;

        // Parse query
        if (start < limit) {
            // simpleref is true when the spec is just a query, such as "?a=1"; the path is then
            // taken from the context directory further down.
            int query = spec.indexOf('?');
            simpleref = (query == start);

            if ((query != -1) && (query < limit)) {
            	// スペースエンコード対応
                String queryText = spec.substring(query + 1, limit);
            	// Each key and value is encoded on its own, so the '=' and '&' separators survive;
            	// for example "a=x y&b" becomes "a=x+y&b".
            	if (!StringUtil.isEmpty(queryText)) {
            		StringBuffer sbRef = new StringBuffer();
            		String[] param = StringUtil.split(queryText, "&");
            		for (int i=0 ; i<param.length ; i++) {
            			int eq = param[i].indexOf('=');
            			if (eq != -1) {
                			String key = param[i].substring(0, eq);
                			String value = param[i].substring(eq + 1);
                			sbRef.append(encodeSafe(key)).append('=').append(encodeSafe(value));
                		} else {
                			// A parameter without '=' is appended verbatim, with no encoding.
                			sbRef.append(param[i]);
                		}
                		if (i != param.length - 1) sbRef.append('&');
                	}
            		queryText = sbRef.toString();
                }
                contextQuery = queryText;
                if (limit > query) {
                    limit = query;
                }
                // Cutting spec at '?' keeps the later '/' and '?' searches for the authority and
                // path from matching inside the query.
                spec = spec.substring(0, query);
            }
        }
        // Parse authority field
        if (start <= (limit - 2) && (spec.charAt(start) == '/') && (spec.charAt(start + 1) == '/')) {
            start = start + 2;
            // The authority ends at the first '/' after "//", or at '?' when there is none, but
            // never past limit.
            fileEnd = spec.indexOf('/', start);
            if (fileEnd < 0) {
                fileEnd = spec.indexOf('?', start);
            }
            // a '/' or '?' in the fragment does not end the authority
            if (fileEnd < 0 || fileEnd > limit) {
                fileEnd = limit;
            }
            contextAuthority = spec.substring(start, fileEnd);
            contextHost = contextAuthority;
            
            // parse user info and host and port field if exist
            int posSep = contextAuthority.indexOf('@');
            // Text before '@' is user info. For "user@host:8080" the user info is "user" and the
            // host part is "host:8080".
            if (posSep != -1)
            {
                contextUserInfo = contextAuthority.substring(0, posSep);
                contextHost = contextAuthority.substring(posSep+1);
            }
            else
            {
                contextUserInfo = null;
            }
            
            if (contextHost != null) {
                posSep = contextHost.indexOf(':');
                int hostLength = contextHost.length();
                contextPort = -1;
                // For "host:" nothing follows the colon, so the port stays -1 and the host becomes
                // "host". Otherwise the digits go to StringUtil.parseInt.
                if (posSep >= 0) {
                    if ( hostLength > posSep + 1) {
                        contextPort = StringUtil.parseInt(contextHost.substring(posSep + 1));
                    }
                    
                    // When the parsed port is 0, the host keeps its ":..." suffix.
                    if(contextPort != 0) {
                    	contextHost = contextHost.substring(0, posSep);
                    }
                } 
            }
            else
            {
                contextHost = "";
            }
            
            // Any port value below -1 from parsing is rejected with IllegalArgumentException.
            if (contextPort < -1) {
            	throw new IllegalArgumentException();
            }

            start = fileEnd;

            // A new non-empty authority discards the inherited context path, so a following
            // relative path is not merged with it.
            if (contextAuthority != null && contextAuthority.length() > 0) {
                contextFile = "";
            }

        }
        // If currently null, set to empty to avoid NPE
        if (contextHost == null) {
            // Ensures setURL never stores a null host, even when no authority was parsed or
            // inherited.
            contextHost = "";
        }
        
        // Parse file field
        if (start < limit) {
            char firstChar = spec.charAt(start);
            // "/"で始まる場合はそのままパスとし、それ以外はコンテキストのパスのディレクトリに連結する
            if (firstChar == '/') {
                // An absolute path replaces the context path as is, and canonize stays false, so
                // "/./" and "/../" in it are kept.
                contextFile = spec.substring(start, limit);
            }else if (contextFile != null && contextFile.length() > 0) {
                // Relative text is appended to the context path's directory: with context path
                // "/dir/page.html" and spec "img/x.gif" the result is "/dir/img/x.gif".
                canonize = true;
            	int lastSlash = contextFile.lastIndexOf('/');

                String exSlash = "";
                // When the context path has no '/' at all but an authority exists, a '/' is
                // inserted so the result stays rooted under the host.
                if ((lastSlash == -1) && (contextAuthority != null)) {
                    exSlash = "/";
                }

                contextFile = contextFile.substring(0, lastSlash + 1)
                            + exSlash
                            + spec.substring(start, limit);
            } else {
            	String chars = "";
                // No usable context path: the text becomes the path, rooted with '/' only when an
                // authority is present.
                if (contextAuthority != null) {
                    chars = "/";
                }

                contextFile = chars
                            + spec.substring(start, limit);

            }
        } else if (simpleref && (contextFile != null)) {
            // For a query-only spec, the path is cut back to its directory: "/dir/page" becomes
            // "/dir/", and a path with no '/' becomes "/".
            int slash = contextFile.lastIndexOf('/');
            if (slash < 0) {
                slash = 0;
            }
            contextFile = contextFile.substring(0, slash) + "/";
        }
        if (contextFile == null) {
            contextFile = "";
        }

        // canonize file
        /*
         * 	1.  remove all instances of "/./"
         * 	2.  remove embedded "<fname>/../"
         * 	3.  remove trailing "<fname>/.."
         * 	4.  remove leading "./"
         * 	5.  remove trailing "/." 
         */
        String tempPath = contextFile;

        int i;
        int step3 = 0;

        // Step 1 example: "/a/./b" finds "/./" at index 2 and rebuilds "/a" + "/b", giving "/a/b".
        if (canonize) {
            while ((i = tempPath.indexOf("/./")) >= 0) {
                // step 1. remove instances of "/./"
                tempPath = (new StringBuffer(tempPath.substring(0, i)).
                		append(tempPath.substring(i + 2))).toString();
            }
    
            // step2 remove embedded /../
            search:
            while (true) {
                // Step 2 example: in "/a/b/../c", "/../" is at 4 and the previous '/' is at 2, so
                // "/a" + "/c" gives "/a/c". After each removal the search restarts from the start.
                // A "/../" at index 0 is left here, since the match must be above 0.
                for (i = 0; (i = tempPath.indexOf("/../", i)) > 0; i += 3) {
                    // search for the path before the "/../"
                	if ((step3 = tempPath.lastIndexOf('/', i - 1)) >= 0) {
                		tempPath = (new StringBuffer(tempPath.substring(0, step3)).append(tempPath.substring(i + 3))).toString();
                		continue search;
                	}
                }
                break;
            }
    
            // step 3.  remove trailing /..
            while ((tempPath.endsWith("/..")) && (step3 = tempPath.lastIndexOf('/', tempPath.indexOf("/..") - 1)) >= 0) {
                // Step 3 example: "/a/b/.." has its first "/.." at 4 and the previous '/' at 2, so
                // it becomes "/a/".
                tempPath = tempPath.substring(0, step3 + 1);
            }
    
            // step 4.  remove leading ./
            if (tempPath.startsWith("./") && (tempPath.length() > 2)) {
                // The length check keeps a path that is exactly "./" unchanged.
                tempPath = tempPath.substring(2);
            }
    
            // step 5.  remove trailing /.
            if (tempPath.endsWith("/.")) {
                // Only the '.' is dropped, so "/a/." becomes "/a/".
                tempPath = tempPath.substring(0, tempPath.length() - 1);
            }
        }

        // remove leading "/.."
        if (tempPath.startsWith("/../")) {
            // A remaining leading "/../" loses one level, so "/../x" becomes "/x"; this runs
            // whether or not canonize was set.
            tempPath = tempPath.substring(3, tempPath.length());
        }

        // スペースエンコード対応
        if (this.encodePath && tempPath != null) {
        	// A space in the path is "%20": a '+' there is read as a plus.
        	String[] parts = StringUtil.split(tempPath, " ");
        	// Encoding each space-separated part on its own keeps the '+' that urlEncode would
        	// produce for a space out of the path.
        	tempPath = encodeSafe(parts[0]);
        	for (int p = 1; p < parts.length; p++) {
        		tempPath += "%20" + encodeSafe(parts[p]);
        	}
        }
        
        // reconstruct the url
        setURL(url,
        	   url.scheme,
        	   contextHost,
        	   contextPort,
        	   contextAuthority,
        	   contextUserInfo,
        	   tempPath,
        	   contextQuery,
        	   contextFragment
        );
    }


    /**
      * Sets the specified 8 components of the URL.
      * @param u the URL to modify
      * @param proto the scheme name
      * @param host hostname
      * @param port port number
      * @param auth authority
      * @param user user info
      * @param file file on the remote host
      * @param query the query
      * @param ref the current ref in the file
      */
     private void setURL(Url u, String proto, String host,
    		 				int port, String auth, String user, String file,
    		 				String query, String ref)
     {
         // All nine fields are overwritten, so any field the caller left null is cleared in the
         // target.
         u.scheme = proto;
         u.host = host;
         u.port = port;
         // fullPath is derived here and nowhere else, so it matches path and query only as of the
         // last setURL call.
         u.fullPath = query == null ? file : file + "?" + query;
         u.userInfo = user;
         u.path = file;
         u.fragment = ref;
         u.query = query;
         u.authority = auth;
     }
     

     /**
      * converts a Url class into a string 
      * @param url Url
      * @return URL文字列
      */
     public static String toUrlString(Url url) 
     {
         // pre-compute length of StringBuffer
         int len = (url.scheme == null ? 0 : url.scheme.length()) + 1;
         // The capacity estimate adds one for ':', two for "//", and one each for '?' and '#'.
         if (url.authority != null && url.authority.length() > 0)
             len += 2 + url.authority.length();
         if (url.path != null)
             len += url.path.length();
         if (url.query != null)
             len += 1 + url.query.length();
         if (url.fragment != null)
             len += 1 + url.fragment.length();

         StringBuffer result = new StringBuffer(len);
         if (url.scheme != null) {
             result.append(url.scheme);
             result.append(":");
         }
         if (url.authority != null && url.authority.length() > 0) {
             result.append("//");
             result.append(url.authority);
         }
         if (url.path != null) {
             // hierarchical URL
             if (url.path.length() == 0) {
                 // An empty path is printed as "/", so a host-only URL always ends in a slash.
                 result.append('/');
             } else {
                 result.append(url.path);
             }
         }
         if (url.query != null) {
             result.append('?');
             result.append(url.query);
         } 
         if (url.fragment != null) {
             result.append("#");
             result.append(url.fragment);
         }
         return result.toString();
     }
     
     /**
      * URLデコード
      * 
      * URLデコード文字列をデコードする
      * 
      * @param s 文字列
      * @param enc エンコーディング
      * @return URLデコード文字列
      */
      private static String urlDecode(String s, String enc) throws UnsupportedEncodingException {
    	
      	// 作業用
      	String decode = null;
      	// Output is collected here but returned only if some '+' or escape was actually decoded.
      	StringBuffer sb = new StringBuffer();
      	
      	boolean needToChange = false;
		int numChars = s.length();
		int i = 0;
		
		while (i < numChars) {
	    	char c = s.charAt(i);
	    	switch (c) {
	    	case '+':
	        	sb.append(' ');
	        	i++;
	        	needToChange = true;
	        	break;
	    	case '%':
	        	try {
	            	// Each escape takes three chars, so (numChars - i) / 3 bytes is enough for the
	            	// whole escape run starting at i.
	            	byte[] bytes = new byte[(numChars-i)/3];
	            	int pos = 0;
	
	            	while (((i+2) < numChars) && (c=='%')) {
	            		// A run of escapes is gathered into one byte array and decoded in a single
	            		// String call, so a multi-byte character split across several escapes is
	            		// rebuilt whole.
	            		bytes[pos++] = (byte)Integer.parseInt(s.substring(i+1,i+3), 16);
	            		i+= 3;
	                	if (i < numChars) c = s.charAt(i);
	            	}
	
	            	// A trailing, incomplete byte encoding such as	"%x" will cause an exception to be thrown
	            	if ((i < numChars) && (c=='%')) {
	                	throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
	            	}
	
	            	// A null enc decodes with the platform default charset; an unknown name throws
	            	// UnsupportedEncodingException to the caller.
	            	if (enc != null) {
	            		decode = new String(bytes, 0, pos, enc);
	            	} else {
	            		decode = new String(bytes, 0, pos);
	            	}
	            	sb.append(decode);
	            	needToChange = true;
	        	} catch (NumberFormatException e) {
	            	throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern - " + e.getMessage());
	        	}
	        	break;
	        default:
	        	sb.append(c);
	        	i++;
	        	break;
	    	}
		}
		
		// With no '+' or escape present, the original reference is returned unchanged.
		if (needToChange) {
			s = sb.toString();
		}

		return s;
	}
     
     /**
      * URLエンコード文字列取得
      * 
      * @param text URLエンコードしたい文字列
      * @param safeChars エンコードせずにそのまま出力する文字
      * @return URLエンコード文字列
      */
     public final static String urlEncode(String text, String safeChars) {
     	String result = "";
     	// 渡された文字列が空の場合は空文字を返す
     	if (StringUtil.isEmpty(text)) {
     		return result;
     	}
     	// 例外が発生したら処理したい文字列そのまま返す
     	result = text;
     	 	
     	try {
     		StringBuffer temp = new StringBuffer();
     		// The byte form comes from StringUtil.getBytes, and each byte is emitted as a char or
     		// as one %XX escape.
     		byte[] c = StringUtil.getBytes(text);
     		int bytesInArray = c.length;
     		for (int index = 0; index < bytesInArray; index++) {
     			byte b = c[index];
     			
     			// スペースエンコード対応
     			// 改行文字追加
     			if (b == 32) {
     				// A space becomes '+', which is why the path encoding in resolveInto splits on
     				// spaces and joins with "%20" instead.
     				temp.append("+");
     			} else if (b == 10) {
     				temp.append("%0A");
     			} else if ((b >= 0x30 && b <= 0x39) || (b >= 0x41 && b <= 0x5A)
     					|| (b >= 0x61 && b <= 0x7A) || b == '.' || b == '-' || b == '_' || b == '*') {
     				temp.append((char) b);
     			} else if (safeChars != null && safeChars.indexOf(b) != -1) {
     				// Bytes at or above 0x80 are negative here, so they never match a safe char
     				// and always end up escaped.
     				temp.append((char) b);
     			} else {
     				temp.append('%');
     				// Negative bytes give long hex strings: byte 0xE3 is -29, whose hex is
     				// "ffffffe3", trimmed to the last two digits "e3". A value below 0x10, such as
     				// 0x0D, gives "d" and is padded to "0d". Digits come out lowercase.
     				String hex = Integer.toHexString(b);
     				if (hex.length() < 2) {
     					temp.append('0');
     				} else if (hex.length() > 2) {
     					hex = hex.substring(hex.length() - 2);
     				}
     				temp.append(hex);
     			}
     		}
     		result = temp.toString();
     	} catch (Exception e) {/* NOP */}
     	return result;
     }
     
     
     /**
      * ダウンロードリンク作成
      * 
      * <p>
      * ダウンロードエントリーを作成します。
      * </p>
      * 
      * <p>
      * 作成したダウンロードエントリーは(0：URL, 1：オートラベル, 2：マニュアルラベル, 3：ファイル名, 4：タイプ)となります。
      * </p>
      * 
      * @param url URL文字列
      * @param labelAuto オートラベル
      * @return エントリ
      */
     public static String[] makeDownloadEntry(String url, String labelAuto) {
     	// Empty manual label, file name and type force the name to be derived from the URL.
     	return makeDownloadEntry(url, labelAuto, "", "", "");
     }
     
     
     /**
      * ダウンロードリンク作成
      * <pre>
      * <br>[処理の流れ]
      * <br>1. ファイル名が指定されていれば、それを使用する
      * <br>2. 上記無い場合は、タイプに対応するファイル名を使用する
      * <br>3. 上記でも無い場合は、URLの「filename=」またはURLの末尾より取得する
      * </pre>
      */
     public static String[] makeDownloadEntry(String url, String labelAuto, String labelManual,
     										String fileName, String type) {
     	// Precedence: an explicit file name wins, then a name looked up for the type. Every
     	// returned entry has five elements and the type slot always holds "down:lnk".
     	if(StringUtil.isNotEmpty(fileName)) {
            return new String[]{url, labelAuto, labelManual, fileName, "down:lnk"};
         } 
     	 else if(StringUtil.isNotEmpty(type)){
    		 String typeFileName = DownloadManager.getFileNameForType(type);
    		 return new String[]{url, labelAuto, labelManual, typeFileName , "down:lnk"};
    	 }
         else {
            // When tokenizing yields a single piece, the default file name is used; otherwise the
            // last '/'-separated piece is the candidate.
            String tmp[] = StringUtil.tokenize(url, "/", false);
            String defaultName = FileBase.getDefaultFileName();
            String temp;
            if(tmp.length == 1) {
            	temp = defaultName;
            } else {
                temp = tmp[tmp.length - 1];
            }
            
            String fn = "filename=";
            try {

            	// A "filename=" anywhere in the URL overrides the last piece. The text after it,
            	// up to the next '/', is UTF-8 decoded, so "filename=a%20b.txt" gives "a b.txt".
            	int fnPos = url.indexOf(fn);
            	if (fnPos != -1) {
            		temp = url.substring(fnPos + fn.length(), url.length());
            		int ts = temp.indexOf('/');
            		if (ts != -1) temp = temp.substring(0, ts);
            		temp = urlDecode(temp, "UTF-8");
            	} else {
            		int qPos = temp.indexOf("?");
            		// qPos > 0 means a piece that starts with '?' keeps its query text.
            		if (qPos > 0) temp = temp.substring(0, qPos);
            		
            		try {
            			temp = urlDecode(temp, null);
            		} catch (Exception e) {
            			temp = defaultName;
            		}
            	}
            } catch (final Exception e) {
            	// Any failure in either branch, including a bad escape, falls back to the default
            	// file name.
            	temp = defaultName;
            }
            
            return new String[]{url, labelAuto, labelManual, temp , "down:lnk"};
         }
     }

     /**
      * 引数のパス情報を元に補完済みURLを作成
      * 
      * @param currentPath 実行コンテンツのパス
      * @param path 下位パス
      * @return パス
      */
     public final static String resolveUrl(String currentPath, String path) {
         /* 絶対パスの場合 */
         String trimedPath;
         String tempPath;
         if ( path != null && path.length() != 0 ) {
             // The path is trimmed before the prefix check, and the trimmed form is what gets
             // resolved below.
             trimedPath = path.trim();
             if (trimedPath != null
	          && (trimedPath.startsWith("http://")
	           || trimedPath.startsWith("ext:")
	           || trimedPath.startsWith("tel:"))) {
                 return trimedPath;
	         }
         } else {
             return currentPath;
         }

    	 tempPath = currentPath;
         if( tempPath.indexOf("://") == -1 && !tempPath.startsWith("ext:") ) {
             // A current path lacking "://" is treated as host-based http text, so that the Url
             // constructor finds a scheme and authority.
             tempPath = "http://" + tempPath;
         }

         /* 相対パスのＵＲＬを作成 */
         Url u = new Url(tempPath);
         // The base Url becomes the context: a spec without a scheme inherits host, port and path
         // and is merged or canonized against them.
         u = new Url(u, trimedPath);
         return Url.toUrlString(u);
     }
 
     /**
      * 変数置換
      * 
      * $(名前)または$(接頭辞:名前)形式の変数を、ハッシュテーブルの値で置換する。
      * 値が無い変数は何も出力しない。
      * 
      * @param str 置換前文字列
      * @param subEntry 置換文字列
      * @return 置換済み文字列
      */
     public final static String substitute(final String str, Hashtable subEntry) {
     	// Two-state scanner: st 1 copies plain text and switches on '$'; st 2 reads a variable
     	// name, appends its value and returns to st 1. For "a$(pre:name)b" with name mapped to
     	// "X", the result is "aXb".
     	char[] tmp    = str.toCharArray();
     	int index     = 0;               //スキャンの位置
     	int len       = str.length();    //最大の位置
     	
     	StringBuffer sbuf = new StringBuffer(len);        //結果を得るためのバッファ
     	int st     = 1;
     	// 置き換え文字変数[$]
     	StringBuffer dicVal = null;
     	String tmpDicVal   = null;
     	String dicVar = null;
    	
     	while( true ) {
     		boolean next = false;
     		char in;
     		switch( st ) {
 	    		//通常文字領域
     			case 1:
     				//スキャナーが最後に着た時
     				if(index >= len) return sbuf.toString();
     				//残っていいれば次の文字
    				in = tmp[index++];
    				if(in == -1) return sbuf.toString();
     				// The '$' itself is never copied to the output.
     				if(in == '$') {
     					// 変数フラグセット
     					st = 2;
     				} else sbuf.append(in);
     				next = true;
     				break;
 				// 変数部の定義処理部
     			case 2:
     				dicVar = null;
     				// A fresh buffer for each variable, so names from earlier variables never
     				// carry over.
     				dicVal = new StringBuffer();
  					loop:
  						while( (index < len) && ((in = tmp[index++]) != ')') ) {
  							// The loop ends at ')', which is consumed. A char that is not
  							// alphanumeric, ':' or '_' ends the name and is stepped back over, so
  							// it is copied as plain text. In "$x y" the name is "x" and the space
  							// is kept.
  							switch ((int) in) {
  								//変数開始文字
  								case '(':
  									// '(' is skipped wherever it appears, so "$name" without
  									// parentheses is read the same way as "$(name)".
  									continue;
  									//文字変数終了文字
  								case -1:
  									break loop;
  									//変数部入力
  								case '$':
  									// A '$' inside a variable goes straight to the output rather
  									// than starting a nested variable.
  									sbuf.append(in);
  									break;
  								default:
  									//変数文字列として文字列セットになるかの確認
  									if (StringUtil.isAlphanumeric(in) || (in == ':') || (in == '_')) {
  										dicVal.append(in);
  									} else {
  										//変数名以外の文字なので、通常文字として処理させる
  										index--;
  										break loop;
  									}
  							}
  						}
					tmpDicVal = dicVal.toString();
					// Only text after the first ':' is the lookup key, and only when the ':' is
					// not at index 0; a name ":x" keeps its colon.
					if(tmpDicVal.indexOf(':') > 0) {
						tmpDicVal = tmpDicVal.substring(tmpDicVal.indexOf(':') + 1,tmpDicVal.length());
					}
					// A missing key appends nothing, so unknown variables vanish from the output.
					dicVar = (String)subEntry.get(tmpDicVal);
					if (dicVar != null) {
						sbuf.append(dicVar);
					}
					st = 1;
					next = true;
					break;
		    	default:
		    }
			//次のステップへ
			if(next)continue;
			return sbuf.toString();
		}
    }

     /**
      * ホスト部とパスを分割する
      * 
      * @param path サーバーへアクセスするまでの情報
      * @return [0]:ホスト部、[1]:パス
      */
    public final static String[] splitHostAndPath(String path) {
		String host = null;
    	String part = null;

    	int i = path.indexOf("://");
    	// The i < 6 bound strips only a scheme of at most five chars, such as "http" or "https".
    	if (i != -1 && i < 6) path = path.substring(i + 3);
    	
    	int slash = path.indexOf("/");
	    // slash > 0 requires a non-empty host before the first '/'. For "host:8080/a?b=1" the
	    // result is "host:8080" and "/a?b=1".
	    if (slash > 0) {
			host = path.substring(0, slash);
			part = path.substring(slash);
			if (part == null || part.length() == 0) {
	            part = "/";
			}
	    } else {
			int q = path.indexOf("?");
			// With no '/', the host ends at '?' and the path part keeps the '?', so "host?q" gives
			// "host" and "?q"; with neither, the path is "/".
			if (q > 0) {
				host = path.substring(0, q);
				part = path.substring(q);
			} else {
				host = path;
				part = "/";
			}
	    }
        String [] hostAndPart = new String[2];
        
        // portNoが省略された場合の「：」をトリムします
        if(host!=null && host.endsWith(":")){
        	// A bare trailing ':' with an omitted port is removed, so "host:" becomes "host".
        	host=host.substring(0,host.length()-1);
        }
        
        hostAndPart[0] = host;
        hostAndPart[1] = part;
        return hostAndPart;
    }
	
    /**
     * Tells whether a link address is not "img", the address of an image-only link.
     * 
     * @param url link address
     * @return true when it is not "img"
     */
    public static boolean isNotImg(final String url){
    	// Calling equals on the literal makes a null url return true.
    	return !"img".equals(url);
    }

}
