/*
 * Parses a small manuscript with BookParser and checks title, author, chapter order and types, and
 * per-chapter lines. Text before the first h2 and after </body> is expected to be dropped, and a
 * Post-classed heading ahead of the first Content chapter is expected as Pre. An unclosed <li>
 * gains its </li>, and an h1 without a br pair gives an empty author.
 */
package com.evbetix.epublish;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BookParserTest
{
    @TempDir
    Path pathFolder;

    @Test
    void chaptersTakeTheirContentTypeAndLinesFromTheHtml() throws Exception
    {
        Path pathNovel = Files.writeString(pathFolder.resolve("novel.html"),
            "<h1>Untitled</h1>\nbefore any chapter\n"
            + "<h2 class=\"Post\">Dedication</h2>\n"
            + "<h2 class=\"Pre\">Foreword</h2>\n"
            + "<h2>One</h2>\n<ul>\n  <li>first\n</ul>\n"
            + "<h2 class=\"Promo\">Next Book</h2>\n"
            + "<h2 class=\"Post\">Notes</h2>\n</body>\nafter the body\n");
        Book book = new BookParser().parse(pathNovel.toString());

        assertEquals("Untitled", book.getTitle());
        assertEquals("", book.getAuthor());
        assertEquals("Dedication:Pre Foreword:Pre One:Content Next Book:Promo Notes:Post",
            book.getListChapter().stream().map(chapter -> chapter.getName() + ":" + chapter.getContentType())
                .collect(Collectors.joining(" ")));
        // Index 2 is chapter One, whose lines keep their leading indentation.
        assertEquals(List.of("<ul>", "  <li>first</li>", "</ul>"), book.getListChapter().get(2).getLines());
        assertEquals(List.of(), book.getListChapter().get(4).getLines());
    }
}
