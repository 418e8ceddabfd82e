/*
 * Pairs one font file with the extension the parser splits off its name, such as "woff2" for
 * Serif.woff2.
 */
package com.evbetix.epublish;

import java.io.File;

public class BookFont 
{
    private File fileFont;
    private String suffix;

    public File getFileFont() 
    {
        return fileFont;
    }

    public void setFileFont(File fileFont) 
    {
        this.fileFont = fileFont;
    }

    public String getSuffix() 
    {
        return suffix;
    }

    public void setSuffix(String suffix) 
    {
        this.suffix = suffix;
    }
}
