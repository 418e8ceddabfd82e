/*
 * Writes a Book to a named file, either whole or with a chapter limit.
 */
package com.evbetix.epublish;

public interface BookExporter
{
    void export(Book book, String novelEpub, int iChapterLimit) throws Exception;

    void export(Book book, String novelEpub) throws Exception;

    void setBookStyle(BookStyle bookStyle);
}
