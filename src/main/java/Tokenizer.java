/*
 * Splits a string into tokens separated by any character of a delimiter set, exposed as an
 * Enumeration. In this program it breaks FTP replies at commas and local addresses at dots. Runs
 * of delimiters are skipped, so empty tokens between adjacent delimiters are never returned.
 * hasMoreTokens caches the next token start in nextStart, and nextToken reuses it unless
 * nextTokenUsing has changed the delimiters since.
 */
import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class Tokenizer implements Enumeration {
    
    private int position = 0;
    private int length;
    private int nextStart = -1;
    private String text;
    private String delimiters;
    private boolean returnDelims;
    private boolean delimPending = false;
    /**
     * Largest delimiter character; any character above it cannot be a delimiter, so the indexOf
     * search is skipped for it.
     */
    private char maxDelim;
    
    
    private void computeMaxDelim() 
    {
        if (delimiters == null) {
            maxDelim = 0;
            return;
        }

        char m = 0;
        for (int i = 0; i < delimiters.length(); i++) {
            char c = delimiters.charAt(i);
            if (m < c)
            m = c;
        }
        maxDelim = m;
    }
    

    /**
     * This constructor is private and the public one passes false, so delimiters are never
     * returned as tokens.
     */
    private Tokenizer(String str, String delim, boolean returnDelims) 
    {
        text = str;
        length = str.length();
        delimiters = delim;
        this.returnDelims = returnDelims;
        computeMaxDelim();
    }

    
    public Tokenizer(String str, String delim) 
    {
        this(str, delim, false);
    }

    
    /**
     * Advances past every delimiter from startPos and returns the first non-delimiter index, or
     * length if only delimiters remain. For example, ",,a" scanned from 0 gives 2.
     */
    private int skipDelimiters(int startPos) 
    {
        if (delimiters == null) throw new NullPointerException();

        int position = startPos;
        while (!returnDelims && position < length) {
            char c = text.charAt(position);
            if ((c > maxDelim) || (delimiters.indexOf(c) < 0))
            break;
            position++;
        }
        return position;
    }

    
    /**
     * Returns the index just past the token, which is either the next delimiter or length. For
     * example, "19,136" scanned from 0 gives 2.
     */
    private int scanToken(int startPos) 
    {
        int position = startPos;
        while (position < length) {
            char c = text.charAt(position);
            if ((c <= maxDelim) && (delimiters.indexOf(c) >= 0))
            break;
            position++;
        }
        if (returnDelims && (startPos == position)) {
            char c = text.charAt(position);
            if ((c <= maxDelim) && (delimiters.indexOf(c) >= 0))
            position++;
        }
        return position;
    }

    
    private boolean hasMoreTokens() 
    {
        // The token start is cached in nextStart, so the next nextToken call can skip a rescan.
        nextStart = skipDelimiters(position);
        if (nextStart < length)
            return true;
        else
            return false;
    }

    
    public final String nextToken() 
    {
        /* 
         * Reuse the start found by hasMoreTokens() unless the
         * delimiters have changed since then.
         */
        position = (((nextStart >= 0) && !delimPending) 
            ? nextStart : skipDelimiters(position));

        /*
         * clear the cached scan state
         */
        delimPending = false;
        nextStart = -1;

        /*
         * position is now at the beginning of the token.
         */
        if (position >= length)
            throw new NoSuchElementException();

        int start = position;
        position = scanToken(position);
        return text.substring(start, position);
    }

    
    /**
     * The new delimiters also stay in force for every later call.
     */
    public final String nextTokenUsing(String delim) 
    {
        /* 
         * Switch delimiters and force the next token to be rescanned
         * with them.
         */
        delimiters = delim;
        delimPending = true;
        computeMaxDelim();
        return nextToken();
    }

    
    public final boolean hasMoreElements() 
    {
        return hasMoreTokens();
    }

    
    public final Object nextElement() 
    {
        return nextToken();
    }

}
