/*
 * Command-line entry point that parses an HTML manuscript into a Book, turns its image references
 * into absolute paths beside that file, prints a summary and passes the book to an EPubExporter
 * that writes "novel.epub". Arguments after the book file are either "--style" followed by a
 * BookStyle name, or a chapter count. Both go into static fields that main fills before it builds
 * the App, so they hold for that one run.
 */
package com.evbetix.epublish;

import java.io.File;
import java.io.IOException;

public class App 
{
    private final String strBookFile;
    private final String strNovelEpub;
    /**
     * Null unless a numeric argument was given; execute uses null to choose the export with no
     * chapter limit.
     */
    private static Integer iChapterLimit;
    private static BookStyle bookStyle = BookStyle.Draft;

    public App(String strBookFile, String strNovelEpub)
    {
        this.strBookFile = strBookFile;
        this.strNovelEpub = strNovelEpub;
    }

    BookParser parser = new BookParser();
    BookExporter exporter = new EPubExporter();

    public static void main( String[] astrArg ) throws IOException
    {
        if (astrArg.length < 1)
        {
            showUsage();
            System.exit(1);
        }

        String strBookFile = astrArg[0];

        // Any argument other than "--style" and its value is read with Integer.parseInt as the
        // chapter limit, and a later one replaces an earlier one.
        for (int iiArg = 1; iiArg < astrArg.length; ++iiArg)
        {
            if ("--style".equals(astrArg[iiArg]))
            {
                // Steps past the style value so the next pass of the loop does not read it as a
                // chapter limit.
                ++iiArg;
                bookStyle = BookStyle.valueOf(astrArg[iiArg]);
                System.out.println("Book style set to " + bookStyle);
            }
            else
            {
                iChapterLimit = Integer.parseInt(astrArg[iiArg]);
            }
        }

        try
        {
            App app = new App(strBookFile, "novel.epub");
            app.exporter.setBookStyle(bookStyle);
            app.execute();
        }
        catch (Exception xpt)
        {
            System.err.println("Exception: " + xpt);
            xpt.printStackTrace();
            System.exit(2);
        }
    }

    private static void showUsage()
    {
        System.err.println("EPublish");
        System.err.println("");
        System.err.println("Usage:");
        System.err.println("  java epublish.jar com.evbetix.epublish.App novel.html");
    }

    private void execute() throws IOException, Exception
    {
        Book book = parser.parse(strBookFile);
        if (book.hasCover())
        {
            // Image references are relative to the manuscript's folder, so "img/cover.jpg" in
            // /books/novel.html becomes /books/img/cover.jpg. Calling getAbsoluteFile first keeps
            // getParentFile from returning null when the book file is given as a bare name.
            book.setCoverFilename(new File(new File(strBookFile).getAbsoluteFile().getParentFile(), book.getCover()).getAbsolutePath());
        }
        if (book.hasTitleImage())
        {
            book.setTitleImageFilename(new File(new File(strBookFile).getAbsoluteFile().getParentFile(), book.getTitleImage()).getAbsolutePath());
        }
        if (book.hasAsterismImage())
        {
            book.setAsterismImageFilename(new File(new File(strBookFile).getAbsoluteFile().getParentFile(), book.getAsterismImage()).getAbsolutePath());
        }
        System.out.println("Book Info: " + book);

        if (null == iChapterLimit)
        {
            exporter.export(book, strNovelEpub);
        }
        else
        {
            System.out.println("Limiting export to " + iChapterLimit + " chapters.");
            exporter.export(book, strNovelEpub, iChapterLimit);
        }
    }
}
