/*
 * Keeps an in-memory cookie store for HTTP connections, keyed first by domain and then by path.
 * storeFromResponse reads the Set-Cookie headers of a response, parseCookies turns each header
 * into cookies that share its attributes, and storeCookies files them in nested tables, where a
 * new cookie replaces a stored one of the same name, domain and path. For a later request,
 * attachCookies asks getCookieHeader for a header, and collectCookies walks the request path and
 * the host's parent domains to gather unexpired cookies. The domain and path strings that
 * parseCookies produces are the exact keys collectCookies looks up, so both must keep the same
 * normalisation.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class CookieJar {
   /**
    * Maps each domain key (a bare host, or a name with a leading dot) to a Hashtable from path to
    * a Vector of Cookie objects.
    */
   Hashtable cookiesByDomain;

   public CookieJar() {
      this.cookiesByDomain = new Hashtable();
   }

   public static Cookie[] parseCookies(String header, String defaultDomain) {
      if (StringUtil.isEmpty(header)) {
         return null;
      } else {
         // Holds only the shared attributes and is never one of the returned cookies.
         Cookie attributes = new Cookie();
         String[] parts = StringUtil.split(header, ";");
         Vector names = new Vector(1);
         Vector values = new Vector(1);

         int maxAge;
         int separator;
         String part;
         int i;
         String name;
         long expires;
         for(i = 0; i < parts.length; ++i) {
            name = part = parts[i];
            // A part without '=' is kept as a cookie with an empty value, except the Secure and
            // HttpOnly flags; attribute names are matched only in name=value form.
            if ((separator = part.indexOf("=")) != -1) {
               name = part.substring(0, separator);
               String value = part.substring(separator + 1, part.length());
               if (name == null) {
                  name = "";
               } else {
                  name = name.trim();
               }

               if (value == null) {
                  value = "";
               } else {
                  value = value.trim();
               }

               if (!StringUtil.isEmpty(name)) {
                  String key = name.toLowerCase();
                  if ("path".equals(key)) {
                     attributes.path = value;
                  } else if ("domain".equals(key)) {
                     attributes.domain = value;
                  } else if ("expires".equals(key)) {
                     expires = StringUtil.parseDate(value);
                     attributes.expires = expires;
                  } else if ("max-age".equals(key)) {
                     // Max-Age is in seconds and becomes an absolute time in milliseconds, so 60
                     // gives now + 60000; values of zero or below leave maxAgeExpires unset.
                     maxAge = StringUtil.parseInt(value);
                     if (maxAge > 0) {
                        long now = System.currentTimeMillis();
                        attributes.maxAgeExpires = now + (long)maxAge * 1000;
                     }
                  } else if (!"version".equals(key) && StringUtil.isValid(name)) {
                     names.addElement(name);
                     values.addElement(value);
                  }
               }
            } else if (StringUtil.isValid(name) && !"secure".equalsIgnoreCase(name.trim()) && !"httponly".equalsIgnoreCase(name.trim())) {
               names.addElement(name.trim());
               values.addElement("");
            }
         }

         // Records whether a Domain attribute was given before the default overwrites it.
         boolean hostOnly = StringUtil.isEmpty(attributes.domain);
         if (hostOnly) {
            attributes.domain = defaultDomain;
         }

         // Drops the port, so "host:8080" and "host" share one key.
         attributes.domain = stripPort(attributes.domain);
         if (!StringUtil.isEmpty(defaultDomain) && !domainMatches(stripPort(defaultDomain), attributes.domain)) {
            return null;
         }

         // A Domain attribute, even one naming the request host, covers the subdomains, which are
         // looked up under ".domain"; a cookie without one stays with its host.
         if (!hostOnly && !attributes.domain.startsWith(".")) {
            attributes.domain = "." + attributes.domain;
         }

         // Paths are kept without a trailing slash, except the root, so that they equal the parent
         // paths collectCookies derives by cutting at '/'.
         if (StringUtil.isEmpty(attributes.path)) {
            attributes.path = "/";
         } else if (attributes.path.length() > 1 && attributes.path.endsWith("/")) {
            attributes.path = attributes.path.substring(0, attributes.path.length() - 1);
         }

         Cookie[] cookies = new Cookie[names.size()];

         for(i = 0; i < names.size(); ++i) {
            if (cookies[i] == null) {
               cookies[i] = new Cookie();
            }

            cookies[i].domain = attributes.domain;
            cookies[i].path = attributes.path;
            cookies[i].expires = attributes.expires;
            cookies[i].maxAgeExpires = attributes.maxAgeExpires;
            cookies[i].name = (String)names.elementAt(i);
            cookies[i].value = (String)values.elementAt(i);
         }

         names.removeAllElements();
         values.removeAllElements();
         return cookies;
      }
   }

   /**
    * True when host equals the domain, ignoring case and one leading dot, or ends with "."
    * followed by it; a null or empty domain never matches.
    */
   private static boolean domainMatches(String host, String domain) {
      if (host == null || domain == null) {
         return false;
      }

      String h = host.toLowerCase();
      String d = domain.toLowerCase();
      if (d.startsWith(".")) {
         d = d.substring(1);
      }

      if (d.length() == 0) {
         return false;
      }

      return h.equals(d) || h.endsWith("." + d);
   }

   /**
    * Cuts at the first ':', so "example.org:443" becomes "example.org"; a null host throws
    * NullPointerException.
    */
   private static String stripPort(String host) {
      int colon;
      if ((colon = host.indexOf(':')) != -1) {
         host = host.substring(0, colon);
      }

      return host;
   }

   /**
    * Each element of batches must be a Cookie[] as returned by parseCookies, and a null or empty
    * vector does nothing. The domain and path tables are created on first use.
    */
   public final void storeCookies(Vector batches) {
      if (batches != null && batches.size() != 0) {
         for(int batch = 0; batch < batches.size(); ++batch) {
            Cookie[] cookies = (Cookie[])batches.elementAt(batch);

            for(int i = 0; i < cookies.length; ++i) {
               Cookie cookie = cookies[i];
               Hashtable paths;
               if (this.cookiesByDomain.containsKey(cookie.domain)) {
                  paths = (Hashtable)this.cookiesByDomain.get(cookie.domain);
               } else {
                  paths = new Hashtable();
                  this.cookiesByDomain.put(cookie.domain, paths);
               }

               if (paths != null) {
                  Vector list;
                  if (!paths.isEmpty() && paths.containsKey(cookie.path)) {
                     list = (Vector)paths.get(cookie.path);
                  } else {
                     list = new Vector();
                     paths.put(cookie.path, list);
                  }

                  // a cookie with the same name replaces the stored one
                  for(int j = 0; j < list.size(); ++j) {
                     if (((Cookie)list.elementAt(j)).name.equals(cookie.name)) {
                        list.removeElementAt(j);
                        break;
                     }
                  }

                  // A value of "deleted" removes the stored cookie without storing a replacement.
                  if (!"deleted".equals(cookie.value)) {
                     list.addElement(cookie);
                  }
               }
            }
         }

      }
   }

   /**
    * Returns an empty string when nothing matches; an empty path is treated as "/".
    */
   public final String getCookieHeader(String host, String path) {
      Vector matches = new Vector();
      if (StringUtil.isEmpty(path)) {
         path = "/";
      }

      this.collectCookies(stripPort(host), path, matches);
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < matches.size(); ++i) {
         buffer.append(((Cookie)matches.elementAt(i)).toString());
      }

      // Removes the last character, which the final cookie's toString appended.
      if (buffer.length() > 0) {
         buffer.deleteCharAt(buffer.length() - 1);
      }

      return buffer.toString();
   }

   // Collects unexpired cookies for the path and its parent paths, then repeats for each parent domain.
   private void collectCookies(String domain, String path, Vector result) {
      while(!this.cookiesByDomain.isEmpty()) {
         Hashtable paths;
         if ((paths = (Hashtable)this.cookiesByDomain.get(domain)) != null && !paths.isEmpty()) {
            Hashtable table = paths;
            Vector matches = result;
            String current = path;

            while(true) {
               int index;
               if (table.containsKey(current)) {
                  Vector list = (Vector)table.get(current);

                  for(index = 0; index < list.size(); ++index) {
                     Cookie cookie = (Cookie)list.elementAt(index);
                     long now = System.currentTimeMillis();
                     boolean valid;
                     // A cookie is skipped once either its Max-Age time or its Expires time has
                     // passed; a zero value means no limit of that kind.
                     valid = cookie.maxAgeExpires > 0L && now - cookie.maxAgeExpires > 0L ? false : (cookie.expires > 0L && now - cookie.expires > 0L ? false : true);
                     if (valid) {
                        matches.addElement(list.elementAt(index));
                     }
                  }
               }

               // Moves to the parent path, so "/a/b" is followed by "/a" and then "/". A path
               // without a leading slash, such as "a/b", stops after "a".
               if (!current.equals("/") && current.length() > 1 && (index = current.lastIndexOf(47)) != -1) {
                  current = index == 0 ? "/" : current.substring(0, index);
                  continue;
               }

               break;
            }
         }

         // The host is looked up bare, then as ".host" for a Domain attribute naming it.
         if (!domain.startsWith(".")) {
            domain = "." + domain;
            continue;
         }

         // For a name with a leading dot the search starts after that dot, so ".example.org"
         // yields ".org".
         int dot = domain.indexOf('.', domain.length() > 0 && domain.charAt(0) == '.' ? 1 : 0);
         if (dot == -1) {
            return;
         }

         domain = domain.substring(dot, domain.length());
      }

   }

   /**
    * Scans only header indices 0 to 15 and parses each Set-Cookie value against the request host.
    * Because storing happens only after the scan, any exception drops all of the response's
    * cookies.
    */
   public final void storeFromResponse(String host, String path, HttpConnection connection) {
      Vector batches = new Vector();

      try {
         for(int i = 0; i < 16; ++i) {
            String key = connection.getHeaderFieldKey(i);
            if (key != null && key.length() != 0 && "set-cookie".equals(key.toLowerCase())) {
               String value = connection.getHeaderField(i);
               Cookie[] cookies = parseCookies(value, host);
               if (cookies != null) {
                  batches.addElement(cookies);
               }
            }
         }

         this.storeCookies(batches);
      } catch (Throwable e) {
      }

   }

   /**
    * Sets the Cookie request property only when the header passes StringUtil.isValid. It must run
    * before the request is sent, since HttpConnection accepts request properties only in its setup
    * state. Failures are swallowed, and the request then goes without cookies.
    */
   public final void attachCookies(String host, String path, HttpConnection connection) {
      try {
         String header = this.getCookieHeader(host, path);
         if (StringUtil.isValid(header)) {
            connection.setRequestProperty("Cookie", header);
         }
      } catch (Throwable e) {
      }

   }
}
