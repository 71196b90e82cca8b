/*
 * Pairs a Format with a URL string. Both fields are set only in the constructor and are compared
 * by value in equals and hashCode.
 */
package myt.power;

public class YtFile
{

    private Format format;
    private String url= "";

    YtFile(Format format, String url)
    {
        this.format = format;
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }

    public Format getFormat()
    {
        return format;
    }

    /**
     * @deprecated use {@link #getFormat()} instead
     */
    @Deprecated
    public Format getMeta()
    {
        // Returns the same object as getFormat.
        return format;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o ) return true;
        // Requires the exact same runtime class, so an instance of a subclass is never equal to a
        // YtFile.
        if ( o == null || getClass() != o.getClass() ) return false;

        YtFile ytFile = (YtFile) o;

        if ( format != null ? !format.equals( ytFile.format ) : ytFile.format != null ) return false;
        return url != null ? url.equals( ytFile.url ) : ytFile.url == null;

    }

    @Override
    public int hashCode()
    {
        // A null field contributes 0, matching equals, which treats two nulls as equal.
        int result = format != null ? format.hashCode() : 0;
        result = 31 * result + ( url != null ? url.hashCode() : 0 );
        return result;
    }

    @Override
    public String toString()
    {
        return "YtFile{" +
            "format=" + format +
            ", url='" + url + '\'' +
            '}';
    }
}
