/**
 * Holds a cookie; toString renders name=value; or just name; when the normalized value fails
 * StringUtil.isNotEmpty, renders nothing when the name fails it, and stores the normalized value
 * back into value.
 */
public final class Cookie {
    public String name;

    public String value;

    public String domain;

    public String path;

    public long expires = 0l;

    public long maxAgeExpires = 0l;

    public final String toString() {
        StringBuffer cookieString = new StringBuffer();
        if (StringUtil.isNotEmpty(this.name)) {
            cookieString.append(this.name);
            if (StringUtil.isNotEmpty(this.value = StringUtil.normalize(this.value))) {
                cookieString.append("=").append(this.value);
            }
            cookieString.append(";");
        }
        return cookieString.toString();
    }
}
