/*
 * Holds one chapter's heading, raw lines and content type. Word count and completeness both use
 * the same token stream. Completeness is cached after the first check, so later changes to lines
 * do not alter it.
 */
package com.evbetix.epublish;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

class Chapter
{
    String name;
    List<String> lines = new ArrayList<String>();
    /**
     * Null until isComplete first runs, after which it holds that answer.
     */
    Boolean bIsComplete = null;
    ContentType contentType = ContentType.Content;
    
    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public List<String> getLines()
    {
        return lines;
    }
    public void setLines(List<String> lines)
    {
        this.lines = lines;
    }
    public ContentType getContentType()
    {
        return contentType;
    }
    public void setContentType(ContentType contentType)
    {
        this.contentType = contentType;
    }
    public String toString()
    {
        return name + " (" + contentType.name() + ") has " + lines.size() + " lines and " + computeWordCount() + " words";
    }
    int computeWordCount()
    {
        return (int)streamWords().count();
    }
    // Space-separated tokens, skipping blanks and tokens carrying paragraph tags
    private Stream<String> streamWords()
    {
        // "Hello world." counts as 2 words, but "<p>Hello world.</p>" splits into "<p>Hello" and
        // "world.</p>", and both are dropped, giving 0.
        return lines.stream()
        .flatMap(line -> Arrays.asList(line.split(" ")).stream())
        .filter(t -> !t.trim().isEmpty())
        .filter(t -> !t.contains("p>"));
    }
    // Complete when free of placeholders and, for content chapters, longer than 500 words; computed once
    synchronized boolean isComplete()
    {
        if (null == this.bIsComplete)
        {
            // For example, a 600-word Content chapter containing "TBD" is incomplete, while a
            // 100-word Pre chapter with no placeholders is complete.
            this.bIsComplete = 
                streamWords().noneMatch(t -> t.contains("TBD") || t.contains("___"))
                    &&
                (computeWordCount() > 500 || ! ContentType.Content.equals(contentType));  
        }

        return this.bIsComplete;
    }
}
