/*
 * Holds what the parser pulls from a manuscript: title, author, three image references with their
 * resolved paths, the chapter list, the raw lines and fonts grouped by name. toString builds the
 * progress report that App prints. It totals words only from chapters whose content type is
 * Content, then derives page, reading-time and word-goal figures from that total by integer
 * division.
 */
package com.evbetix.epublish;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Book
{
    /**
     * Divisors for the page and reading-time estimates; integer division rounds down, so 549 words
     * give one page and two minutes.
     */
    private static final int WORDS_PER_PAGE = 275;
    private static final int WORDS_PER_MINUTE_ESTIMATE = 250;

    private String title;
    private String author;
    /**
     * Holds the reference as written in the manuscript, while coverFilename holds the absolute
     * path App resolves from it; the title and asterism fields pair up the same way.
     */
    private String cover;
    private String coverFilename;
    private String titleImage;
    private String titleImageFilename;
    private String asterismImage;
    private String asterismImageFilename;

    /**
     * The parser sets this; toString reads its size, so it must be set before a report is built.
     */
    private List<String> listLine;
    private List<Chapter> listChapter = new ArrayList<Chapter>();
    /**
     * Maps a font's base name to its files, for example "Serif" to Serif.ttf and Serif.woff2.
     */
    private Map<String,List<BookFont>> mapNameToFontList = new HashMap<>();

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public String getCover()
    {
        return cover;
    }

    public void setCover(String cover)
    {
        this.cover = cover;
    }

    public String getCoverFilename()
    {
        return coverFilename;
    }

    public void setCoverFilename(String coverFilename)
    {
        this.coverFilename = coverFilename;
    }

    public String getTitleImage()
    {
        return titleImage;
    }

    public void setTitleImage(String titleImage)
    {
        this.titleImage = titleImage;
    }

    public String getTitleImageFilename()
    {
        return titleImageFilename;
    }

    public void setTitleImageFilename(String titleImageFilename)
    {
        this.titleImageFilename = titleImageFilename;
    }

    public String getAsterismImage()
    {
        return asterismImage;
    }

    public void setAsterismImage(String asterismImage)
    {
        this.asterismImage = asterismImage;
    }

    public String getAsterismImageFilename()
    {
        return asterismImageFilename;
    }

    public void setAsterismImageFilename(String asterismImageFilename)
    {
        this.asterismImageFilename = asterismImageFilename;
    }

    void setLines(List<String> listLine)
    {
        this.listLine = listLine;
    }

    public List<Chapter> getListChapter()
    {
        return listChapter;
    }

    void setChapters(List<Chapter> listChapter)
    {
        this.listChapter = listChapter;
    }

    public Map<String,List<BookFont>> getMapNameToFontList() 
    {
        return mapNameToFontList;
    }

    public void setMapNameToFontList(Map<String,List<BookFont>> mapNameToFontList) 
    {
        this.mapNameToFontList = mapNameToFontList;
    }

    public String toString()
    {
        String str = "The book \"" + this.title + "\" by " + this.author + " has " + listChapter.size() + " chapters:";
        int words = 0;
        int icChapter = 1;
        for (Chapter chapter : listChapter)
        {
            // Numbering starts at 1 and counts every chapter, whatever its content type.
            str += "\n* Chapter " + icChapter++ + ": " + chapter + (chapter.isComplete() ? " ✔️" : "");

            // Pre, Post and Promo chapters are listed but left out of the word total.
            if (ContentType.Content.equals(chapter.contentType))
            {
                words += chapter.computeWordCount();
            }
        }
        str += "\nand cover " + this.cover + " (" + this.coverFilename + ")";
        str += "\nand title image " + this.titleImage + " (" + this.titleImageFilename + ")";
        str += "\nand asterism image " + this.asterismImage + " (" + this.asterismImageFilename + ")";
        if (!mapNameToFontList.isEmpty())
        {
            for (Map.Entry<String,List<BookFont>> entryNameToFontList : mapNameToFontList.entrySet())
            {
                String strFontName = entryNameToFontList.getKey();
                str += "\nusing font: " + strFontName + " from files [";
                List<BookFont> listFonts = entryNameToFontList.getValue();
                for (BookFont font : listFonts)
                {
                    str += " " + font.getFileFont().getName();
                }
                str += " ]\n";
            }
        }
        str += "with " + listLine.size() + " lines and " + words + " words.";

        final int iNanoWriMoGoal = 50000;
        final int iWordsPerDay = 500;
        // With a 50,000-word goal at 500 a day, 12,345 words leave 37,655 to go, 75 days and 24%
        // complete, all truncated by integer division. Past the goal, words to go and days become
        // negative.
        int iWordsToGo = iNanoWriMoGoal - words;
        int iDaysAt500 = iWordsToGo / iWordsPerDay;
        // Multiplying by 100 before dividing keeps the percentage from truncating to zero for any
        // total under the goal.
        int iPercentComplete = (100 * words) / iNanoWriMoGoal;
        str += "\n\nProgress: " + iWordsToGo + " words short of 50,000.  " + iPercentComplete + "% complete.  " + iDaysAt500 + " days to go.";

        int iPageEstimate = words / WORDS_PER_PAGE;
        str += "\n Estimated page count: " + iPageEstimate;

        int iReadingTimeEstimateMinutes = words / WORDS_PER_MINUTE_ESTIMATE;
        str += "\n Estimated reading time (minutes): " + iReadingTimeEstimateMinutes;

        return str;
    }

    /**
     * Null means no img line with that id was found, and App resolves a path only for references
     * that are present.
     */
    boolean hasCover()
    {
        return null != cover;
    }

    boolean hasTitleImage()
    {
        return null != titleImage;
    }

    boolean hasAsterismImage()
    {
        return null != asterismImage;
    }
}
