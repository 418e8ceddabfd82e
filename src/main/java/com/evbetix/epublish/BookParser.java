/*
 * Reads a manuscript HTML file line by line and fills a Book from it. Each line is tested in a
 * fixed order: an h1 line gives title and author, and img lines with id cover, title or asterism
 * give image references. An h2 line starts a new chapter, and other lines up to "</body>" go into
 * the current chapter. Lines before the first h2 gather in an unnamed chapter that is never saved.
 * Fonts come separately from a "fonts" folder beside the file.
 */
package com.evbetix.epublish;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookParser
{
    Book parse(String strBookFile) throws IOException
    {
        Book book = new Book();

    	// Reads the whole file into memory as UTF-8; a malformed byte sequence throws an
    	// IOException out of parse.
    	List<String> listLine = Files.readAllLines(new File(strBookFile).toPath());
    	book.setLines(listLine);
    
        parseAndSaveChapters(book, listLine);

        parseAndSaveFonts(book, strBookFile);

    	return book;
    }

    private void parseAndSaveChapters(Book book, List<String> listLine)
    {
        // Unnamed placeholder: lines before the first h2 collect here and are dropped, because
        // saveCurrentChapter keeps only named chapters.
        Chapter chapterCurrent = new Chapter();
        for (String strLine : listLine)
        {
            // The order of tests matters: an h1 or image line is consumed here and never becomes
            // chapter text. An h2 line that also holds an img with one of those ids counts as an
            // image, not as a chapter break.
            if (isTitle(strLine))
            {
                book.setTitle(parseTitle(strLine));
                book.setAuthor(parseAuthor(strLine));
            }
            else if (isCover(book, strLine))
            {
                book.setCover(parseCover(strLine));
            }
            else if (isTitleImage(book, strLine))
            {
                book.setTitleImage(parseTitleImage(strLine));
            }
            else if (isAsterismImage(book, strLine))
            {
                book.setAsterismImage(parseAsterismImage(strLine));
            }
            else if (strLine.contains("<h2"))
            {
                saveCurrentChapter(chapterCurrent, book);
                chapterCurrent = new Chapter();
                chapterCurrent.setName(parseChapterName(strLine));
                setContentType(chapterCurrent, strLine);
            }
            else if (strLine.startsWith("  <li>"))
            {
                chapterCurrent.getLines().add(strLine + "</li>");
            }
            else if (strLine.startsWith("</body>"))
            {
                saveCurrentChapter(chapterCurrent, book);
                break;
            }
            else
            {
                chapterCurrent.getLines().add(strLine);
            }
        }    
    }

    private void saveCurrentChapter(Chapter chapterCurrent, Book book)
    {
        if (null != chapterCurrent.getName())
        {
            book.getListChapter().add(chapterCurrent);
        }
    }

    private String parseChapterName(String strLine)
    {
        return extractContent(strLine, "h2");
    }

    private boolean isTitle(String strLine)
    {
        return strLine.contains("<h1");
    }

    private String parseTitle(String strLine)
    {
        // "<h1>Night Train<br><br>Author Name</h1>" gives the title "Night Train" and the author
        // "Author Name"; without the separator the author is empty.
        return extractContent(strLine, "h1").split("<br><br>")[0];
    }

    private String parseAuthor(String strLine)
    {
        String strTitleAndAuthor = extractContent(strLine, "h1");
        String[] parts = strTitleAndAuthor.split("<br><br>");
        if (parts.length > 1)
        {
            return parts[1];
        }
        else
        {
            return "";
        }
    }

    private String extractContent(String strLine, String strTag)
    {
        // The leading .* is greedy, so the last opening tag on the line is used. A line with the
        // opening tag but no closing tag yields "[no content]".
        Pattern pattern = Pattern.compile(".*<" + strTag + "[^>]*>(.*)</" + strTag + ".*");
        Matcher matcher = pattern.matcher(strLine);
        if (matcher.matches())
        {
            return matcher.group(1);
        }
        else
        {
            return "[no content]";
        }
    }

    private boolean isCover(Book book, String strLine)
    {
        return isImageWithId(strLine, "cover");
    }
    
    private String parseCover(String strLine)
    {
        return parseImageWithId(strLine, "cover");
    }

    private boolean isTitleImage(Book book, String strLine)
    {
        return isImageWithId(strLine, "title");
    }
    
    private String parseTitleImage(String strLine)
    {
        return parseImageWithId(strLine, "title");
    }
    
    private boolean isAsterismImage(Book book, String strLine)
    {
        return isImageWithId(strLine, "asterism");
    }
    
    private String parseAsterismImage(String strLine)
    {
        return parseImageWithId(strLine, "asterism");
    }
    
    private boolean isImageWithId(String strLine, String strId)
    {
        return isImage(strLine) && strLine.contains("id=\"" + strId + "\"");
    }
    
    private String parseImageWithId(String strLine, String strId)
    {
        // id must come directly before src, with one space between, so <img id="cover"
        // src="cover.jpg"> gives "cover.jpg". Any other attribute order returns null even though
        // isImageWithId accepted the line.
        Pattern pattern = Pattern.compile(".*<img id=\""+ strId + "\" src=\\\"([^\\\"]*)\\\".*");
        Matcher matcher = pattern.matcher(strLine);
        if (matcher.matches())
        {
            return matcher.group(1);
        }
        else
        {
            return null;
        }
    }
    
    private boolean isImage(String strLine)
    {
        return strLine.contains("<img");
    }

    private void parseAndSaveFonts(Book book, String strBookFile)
    {
        // For a bare file name getParentFile is null, and File with a null parent resolves "fonts"
        // against the working directory.
        File fileFontsFolder = new File(new File(strBookFile).getParentFile(), "fonts");
        if (fileFontsFolder.exists() && fileFontsFolder.isDirectory())
        {
            File[] afileFont = fileFontsFolder.listFiles(pathname -> 
            {
                String strPathname = pathname.getName();
                return strPathname.endsWith(".ttf") || 
                        strPathname.endsWith(".otf") || 
                        strPathname.endsWith(".woff2");
            });
            for (File file : afileFont)
            {
                BookFont bookfont = new BookFont();
                bookfont.setFileFont(file);

                // Splits on dots, so "Serif.ttf" gives the name "Serif" and the suffix "ttf"; for
                // "Serif.Bold.ttf" the suffix taken is "Bold".
                String strFontName = file.getName().split("\\.")[0];
                String strFontSuffix = file.getName().split("\\.")[1];
                bookfont.setSuffix(strFontSuffix);

                // computeIfAbsent creates the list the first time a name appears, so Serif.ttf and
                // Serif.woff2 share one entry.
                List<BookFont> listFonts = book.getMapNameToFontList().computeIfAbsent(strFontName, t -> new ArrayList<>());
                listFonts.add(bookfont);
            }
        }
    }
        
    private void setContentType(Chapter chapterCurrent, String strLine)
    {
        // A chapter named "Dedication" is Pre whatever its class. Otherwise the h2 class picks
        // Pre, Post or Promo, and any other line keeps Chapter's default of Content.
        if ("Dedication".equals(chapterCurrent.getName()))
        {
            chapterCurrent.setContentType(ContentType.Pre);
        }
        else if (strLine.contains("h2 class=\"Pre\""))
        {
            chapterCurrent.setContentType(ContentType.Pre);
        }
        else if (strLine.contains("h2 class=\"Post\""))
        {
            chapterCurrent.setContentType(ContentType.Post);
        }
        else if (strLine.contains("h2 class=\"Promo\""))
        {
            chapterCurrent.setContentType(ContentType.Promo);
        }
    }
}
