/*
 * Checks Chapter's word counting and completeness rules on chapters built by the chapter helper
 * from a content type and raw lines.
 */
package com.evbetix.epublish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChapterTest
{
    static Chapter chapter(ContentType contentType, String... astrLine)
    {
        Chapter chapter = new Chapter();
        chapter.setContentType(contentType);
        chapter.setLines(List.of(astrLine));
        return chapter;
    }

    @Test
    void wordsSkipBlanksAndParagraphTags()
    {
        // Blank lines and tokens holding a paragraph tag count as nothing, even "<p>three</p>", so
        // only one, two and four count.
        assertEquals(3, chapter(ContentType.Content, "<p>", "  one  two", "<p>three</p> ", "", "four").computeWordCount());
    }

    @Test
    void completeNeedsNoPlaceholdersAndOver500WordsOfContent()
    {
        // Exactly 500 words is not enough and 501 is; a ___ or TBD placeholder blocks completion
        // at any length, and a Post chapter needs no minimum.
        String strWords = "word ".repeat(500);
        assertFalse(chapter(ContentType.Content, strWords).isComplete());
        assertTrue(chapter(ContentType.Content, strWords, "more").isComplete());
        assertFalse(chapter(ContentType.Content, strWords, "the ___ place").isComplete());
        assertTrue(chapter(ContentType.Post, "short").isComplete());
        assertFalse(chapter(ContentType.Post, "TBD.").isComplete());
    }
}
