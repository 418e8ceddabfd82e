/*
 * Drives the EPublish App end to end by starting a separate java process for each run, then checks
 * its exit code, the report it prints and the EPUB zip it leaves in the working folder. Each test
 * writes the NOVEL manuscript with writeNovel and calls run with command-line arguments. It then
 * reads the result through readEpub, which also XML-parses every markup entry, or through
 * chapterNames. run stores the captured streams in strOut and strErr, so assertions on them must
 * follow the run they belong to. Every run writes novel.epub to the same path, so a later run
 * replaces the book an earlier one made.
 */
package com.evbetix.epublish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.AnnotatedElementContext;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.io.TempDirFactory;

// Runs EPublish as a user does: a java process in a working folder that holds a small novel.
// The working folder is on tmpfs and is also the process's java.io.tmpdir, so the export's
// temporary folder lists its files in the order tmpfs gives (newest first). Its platform charset
// is ISO-8859-1 (its report still prints in UTF-8), and every XML file of the book must parse.
class AppTest
{
    /**
     * Makes JUnit create each test's folder under /dev/shm, a tmpfs mount on Linux, instead of the
     * default temporary folder; createTempDirectory adds a unique suffix to the prefix so tests
     * never share a folder.
     */
    static class OnTmpfs implements TempDirFactory
    {
        @Override
        public Path createTempDirectory(AnnotatedElementContext elementContext, ExtensionContext extensionContext) throws IOException
        {
            return Files.createTempDirectory(Path.of("/dev/shm"), "epublish");
        }
    }

    /**
     * Fresh for each test method and deleted by JUnit afterwards; it is at once the child's
     * working folder, its java.io.tmpdir, and where out.txt, err.txt and novel.epub land.
     */
    @TempDir(factory = OnTmpfs.class)
    Path pathWork;

    /**
     * Standard output and error of the most recent run, overwritten by each call to run.
     */
    String strOut;
    String strErr;

    /**
     * The %s after the h1 is filled by writeNovel with optional img lines, and the br pair splits
     * title from author. The 800 repeated words put The Keeper over the completion threshold,
     * while Arrival keeps a TBD placeholder, straight quotes, a double hyphen and an hr for the
     * converters to rewrite; Dedication has no class yet is reported as Pre.
     */
    static final String NOVEL =
        "<html>\n<body>\n<h1>The Lighthouse<br><br>Ada &amp; Ben Quill</h1>\n%s"
        + "<h2>Dedication</h2>\n<p>\nFor Sam.\n"
        + "<h2>Arrival</h2>\n<p>\n\"Home,\" she said -- at last.\n<p>\nIt's quiet here.\n<hr />\nTBD\n"
        + "<h2>The Keeper</h2>\n<p>\n" + "word ".repeat(800) + "\n"
        + "<h2 class=\"Promo\">Q & A</h2>\n<p>\nComing soon.\n"
        + "<h2 class=\"Post\">About the Author</h2>\n<p>\nAda writes by the sea.\n"
        + "</body>\n</html>\n";

    /**
     * Creates the folder, where "." means pathWork itself, writes novel.html into it with the
     * image lines substituted, and returns the file's path so tests can put images or fonts beside
     * it.
     */
    Path writeNovel(String strFolder, String strImageLines) throws IOException
    {
        Path pathFolder = Files.createDirectories(pathWork.resolve(strFolder));
        return Files.writeString(pathFolder.resolve("novel.html"), String.format(NOVEL, strImageLines));
    }

    /**
     * Starts App in a new JVM from the running one's java.home and class path, so it sees the same
     * compiled classes, and blocks until it exits. ISO-8859-1 as file.encoding makes any read or
     * write relying on the platform charset differ from UTF-8, while sun.stdout.encoding keeps the
     * report in UTF-8, so Files.readString, which decodes UTF-8, reads the check marks intact.
     */
    int run(String... astrArg) throws Exception
    {
        List<String> listCommand = new ArrayList<>(Arrays.asList(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djava.io.tmpdir=" + pathWork, "-Dfile.encoding=ISO-8859-1", "-Dsun.stdout.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), App.class.getName()));
        listCommand.addAll(Arrays.asList(astrArg));
        File fileOut = pathWork.resolve("out.txt").toFile();
        File fileErr = pathWork.resolve("err.txt").toFile();
        // Output goes to files rather than pipes, so a long report cannot fill a pipe buffer and
        // stall waitFor.
        int iExit = new ProcessBuilder(listCommand).directory(pathWork.toFile())
            .redirectOutput(fileOut).redirectError(fileErr).start().waitFor();
        strOut = Files.readString(fileOut.toPath());
        strErr = Files.readString(fileErr.toPath());
        return iExit;
    }

    /**
     * Returns every entry of novel.epub keyed by name in zip order, decoded as UTF-8. Entries
     * ending in xml, opf, ncx or xhtml are first parsed with a default DocumentBuilder, which
     * throws on malformed XML and so fails the test; image and font entries are only decoded,
     * never parsed.
     */
    Map<String, String> readEpub() throws Exception
    {
        Map<String, String> mapEntry = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(pathWork.resolve("novel.epub").toFile()))
        {
            for (ZipEntry entry : zip.stream().toList())
            {
                byte[] abyte = zip.getInputStream(entry).readAllBytes();
                if (entry.getName().matches(".*\\.(xml|opf|ncx|xhtml)"))
                {
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(abyte));
                }
                mapEntry.put(entry.getName(), new String(abyte, StandardCharsets.UTF_8));
            }
        }
        return mapEntry;
    }

    /**
     * Expected exit codes: 1 with a Usage message when no argument is given, 2 with an Exception:
     * prefix for a file that does not exist, and nonzero with no book for an unknown style name.
     * The book lands in the working folder, not beside book/novel.html.
     */
    @Test
    void startChecksItsArgumentsAndWritesTheEpubToTheWorkingFolder() throws Exception
    {
        assertEquals(1, run());
        assertTrue(strErr.contains("Usage:"));

        assertEquals(2, run("missing.html"));
        assertTrue(strErr.startsWith("Exception: "));

        writeNovel("book", "");
        assertNotEquals(0, run("book/novel.html", "--style", "Fancy"));
        assertFalse(Files.exists(pathWork.resolve("novel.epub")));

        assertEquals(0, run("book/novel.html", "--style", "Prod"));
        assertTrue(strOut.startsWith("Book style set to Prod\n"));
        assertTrue(Files.exists(pathWork.resolve("novel.epub")));
    }

    @Test
    void reportDescribesTheManuscript() throws Exception
    {
        writeNovel(".", "");
        assertEquals(0, run("novel.html"));
        // Each chapter line shows type, line count and word count; a check mark follows only
        // complete chapters, so Arrival, with TBD and under 500 words, has none.
        assertTrue(strOut.startsWith("Book Info: The book \"The Lighthouse\" by Ada &amp; Ben Quill has 5 chapters:\n"
            + "* Chapter 1: Dedication (Pre) has 2 lines and 2 words ✔️\n"
            + "* Chapter 2: Arrival (Content) has 6 lines and 12 words\n"
            + "* Chapter 3: The Keeper (Content) has 2 lines and 800 words ✔️\n"
            + "* Chapter 4: Q & A (Promo) has 2 lines and 2 words ✔️\n"
            + "* Chapter 5: About the Author (Post) has 2 lines and 5 words ✔️\n"), strOut);
        // Totals count only Content words: 12 + 800 = 812, and 50,000 − 812 = 49188 short. 812 /
        // 50,000 is 1.624%, printed as 1%, so the percentage is truncated rather than rounded.
        assertTrue(strOut.contains("with 24 lines and 812 words.\n\n"
            + "Progress: 49188 words short of 50,000.  1% complete.  98 days to go.\n"
            + " Estimated page count: 2\n"
            + " Estimated reading time (minutes): 3\n"), strOut);
    }

    /**
     * The default style is the draft: only the two Content chapters are exported, numbered from 1,
     * and the incomplete chapter's title carries an extra marker entity in both tables of
     * contents.
     */
    @Test
    void draftExportsContentChaptersWithDraftNotes() throws Exception
    {
        writeNovel(".", "");
        assertEquals(0, run("novel.html"));

        try (ZipFile zip = new ZipFile(pathWork.resolve("novel.epub").toFile()))
        {
            List<? extends ZipEntry> listEntry = zip.stream().toList();
            // EPUB readers expect mimetype as the first entry and uncompressed; all other entries
            // are expected deflated.
            assertEquals("mimetype", listEntry.get(0).getName());
            assertEquals(ZipEntry.STORED, listEntry.get(0).getMethod());
            assertTrue(listEntry.stream().skip(1).allMatch(entry -> ZipEntry.DEFLATED == entry.getMethod()));
        }
        Map<String, String> mapEntry = readEpub();
        assertEquals("application/epub+zip", mapEntry.get("mimetype"));
        // Sorting keeps this check independent of zip order; exactly two chapter files match the
        // two Content chapters.
        assertEquals(List.of("META-INF/container.xml", "OEBPS/1.xhtml", "OEBPS/2.xhtml", "OEBPS/content.opf",
            "OEBPS/copyright.xhtml", "OEBPS/template.css", "OEBPS/title.xhtml", "OEBPS/toc.ncx", "OEBPS/toc.xhtml",
            "mimetype"), mapEntry.keySet().stream().sorted().toList());

        assertTrue(mapEntry.get("OEBPS/content.opf").contains("<dc:title id=\"t1\">The Lighthouse (Draft)</dc:title>"));
        assertTrue(mapEntry.get("OEBPS/toc.xhtml").contains("<a href=\"1.xhtml\">Arrival &#x1F6A7;</a>"));
        assertTrue(mapEntry.get("OEBPS/toc.xhtml").contains("<a href=\"2.xhtml\">The Keeper</a>"));
        assertTrue(mapEntry.get("OEBPS/toc.ncx").contains("<text>Arrival &#x1F6A7;</text>"));
        assertTrue(mapEntry.get("OEBPS/toc.ncx").contains("<text>The Keeper</text>"));
        assertTrue(mapEntry.get("OEBPS/copyright.xhtml").contains("<p>This is a pre-release copy."));
        assertTrue(mapEntry.get("OEBPS/copyright.xhtml").contains("<p>Draft export date: " + LocalDate.now() + "</p>"));
        assertTrue(mapEntry.get("OEBPS/title.xhtml").contains("<h1>THE LIGHTHOUSE</h1>"));
        assertTrue(mapEntry.get("OEBPS/title.xhtml").contains("<h2>ADA &amp; BEN QUILL</h2>"));
        assertTrue(mapEntry.get("OEBPS/template.css").contains("body {\n    font-family: serif;\n}"));
        // Traces Arrival through conversion: straight quotes become curly ones, -- becomes an em
        // dash entity, the apostrophe becomes a right single quote, each <p> is closed before the
        // next opens, and <hr /> becomes a paragraph of class hr holding three marker entities
        // separated by non-breaking spaces.
        assertTrue(mapEntry.get("OEBPS/1.xhtml").contains("<h2 class=\"Content\">Arrival</h2>\n<p>\n"
            + "\u201cHome,\u201d she said &#8212; at last.\n</p><p>\nIt\u2019s quiet here.\n"
            + "</p><p class=\"hr\">&#x1F50D;&#160;&#160;&#160;&#x1F50D;&#160;&#160;&#160;&#x1F50D;</p><p>\n"
            + "TBD\n</p>\n</body>"), mapEntry.get("OEBPS/1.xhtml"));
    }

    /**
     * Prod drops the Draft suffix, the pre-release note and the incomplete markers, and exports
     * Pre, Content and Post chapters but not the Promo one; the Dedication in 1.xhtml is written
     * without its h2. Promo exports the Content chapters plus the Promo one and names its export
     * date.
     */
    @Test
    void prodAndPromoStylesPickTheirChaptersAndNotes() throws Exception
    {
        writeNovel(".", "");
        assertEquals(0, run("novel.html", "--style", "Prod"));
        Map<String, String> mapEntry = readEpub();
        assertTrue(mapEntry.get("OEBPS/content.opf").contains("<dc:title id=\"t1\">The Lighthouse</dc:title>"));
        assertFalse(mapEntry.get("OEBPS/copyright.xhtml").contains("pre-release"));
        assertFalse(mapEntry.get("OEBPS/toc.xhtml").contains("&#x1F6A7;"));
        assertEquals("Dedication,Arrival,The Keeper,About the Author", chapterNames(mapEntry));
        assertFalse(mapEntry.get("OEBPS/1.xhtml").contains("<h2"));
        assertTrue(mapEntry.get("OEBPS/4.xhtml").contains("<h2 class=\"Post\">About the Author</h2>"));

        assertEquals(0, run("novel.html", "--style", "Promo"));
        mapEntry = readEpub();
        assertTrue(mapEntry.get("OEBPS/content.opf").contains("The Lighthouse (Promotional Chapter)</dc:title>"));
        assertTrue(mapEntry.get("OEBPS/copyright.xhtml").contains("<p>This is a promotional chapter exported on " + LocalDate.now()));
        assertEquals("Arrival,The Keeper,Q &amp; A", chapterNames(mapEntry));
    }

    @Test
    void chapterLimitCountsOnlyContentChapters() throws Exception
    {
        writeNovel(".", "");
        // A trailing number after the style caps Content chapters only: with 1, The Keeper is left
        // out but Dedication and About the Author stay.
        assertEquals(0, run("novel.html", "--style", "Prod", "1"));
        assertTrue(strOut.contains("\nLimiting export to 1 chapters.\n"));
        assertEquals("Dedication,Arrival,About the Author", chapterNames(readEpub()));
    }

    /**
     * Reads chapter names from toc.ncx in file order: for each N with an OEBPS/N.xhtml entry it
     * takes the text of the navPoint with id chN, stopping at the first missing number. Names come
     * back XML-escaped, hence Q &amp; A, and the split index throws if a chapter file has no
     * matching navPoint.
     */
    String chapterNames(Map<String, String> mapEntry)
    {
        List<String> listName = new ArrayList<>();
        for (int iChapter = 1; mapEntry.containsKey("OEBPS/" + iChapter + ".xhtml"); ++iChapter)
        {
            String strNavPoint = mapEntry.get("OEBPS/toc.ncx").split("<navPoint id=\"ch" + iChapter + "\"")[1];
            listName.add(strNavPoint.substring(strNavPoint.indexOf("<text>") + 6, strNavPoint.indexOf("</text>")));
        }
        return String.join(",", listName);
    }

    @Test
    void imagesBesideTheNovelGoIntoTheBook() throws Exception
    {
        // Images are found by their id, cover, title and asterism, with src resolved beside the
        // novel file. Each file holds only text, enough to check that its bytes are copied
        // unchanged.
        Path pathNovel = writeNovel("book", "<img id=\"cover\" src=\"cover.jpg\" alt=\"\">\n"
            + "<img id=\"title\" src=\"title.png\">\n<img id=\"asterism\" src=\"asterism.png\">\n");
        for (String strImage : List.of("cover.jpg", "title.png", "asterism.png"))
        {
            Files.writeString(pathNovel.resolveSibling(strImage), strImage + " pixels");
        }
        assertEquals(0, run("book/novel.html"));
        assertTrue(strOut.contains("\nand cover cover.jpg (" + pathNovel.resolveSibling("cover.jpg") + ")\n"));
        assertTrue(strOut.contains("\nand asterism image asterism.png (" + pathNovel.resolveSibling("asterism.png") + ")"));

        Map<String, String> mapEntry = readEpub();
        assertEquals("cover.jpg pixels", mapEntry.get("OEBPS/cover.jpg"));
        assertEquals("title.png pixels", mapEntry.get("OEBPS/title.png"));
        assertEquals("asterism.png pixels", mapEntry.get("OEBPS/asterism.png"));
        assertTrue(mapEntry.get("OEBPS/cover.xhtml").contains("src=\"cover.jpg\""));
        // The cover page must be the first spine item so readers open on it.
        assertTrue(mapEntry.get("OEBPS/content.opf").contains("<spine toc=\"ncx\">\n    <itemref idref=\"coverpage\" />\n"));
        assertTrue(mapEntry.get("OEBPS/toc.xhtml").contains("<li><a href=\"cover.xhtml\">Cover</a></li>"));
        assertTrue(mapEntry.get("OEBPS/toc.ncx").contains("<content src=\"cover.xhtml\" />"));
        assertTrue(mapEntry.get("OEBPS/title.xhtml").contains("src=\"title.png\""));
        // A title image replaces the h1 heading on the title page.
        assertFalse(mapEntry.get("OEBPS/title.xhtml").contains("<h1>"));
        String strAsterism = "<img class=\"asterism\" src=\"asterism.png\"/>";
        // The asterism image takes the place of each of the three hr marker entities.
        assertTrue(mapEntry.get("OEBPS/1.xhtml").contains("</p><p class=\"hr\">" + strAsterism + "&#160;&#160;&#160;"
            + strAsterism + "&#160;&#160;&#160;" + strAsterism + "</p><p>"));
    }

    @Test
    void fontsBesideTheNovelAreEmbeddedAndUsed() throws Exception
    {
        // Only the .ttf and .woff2 files in the fonts folder beside the novel are expected in the
        // book; notes.txt checks that other extensions are skipped. The files hold no real glyph
        // data because they are only copied.
        Path pathFonts = Files.createDirectories(writeNovel("book", "").resolveSibling("fonts"));
        for (String strFont : List.of("Garamond.ttf", "Garamond.woff2", "notes.txt"))
        {
            Files.writeString(pathFonts.resolve(strFont), strFont);
        }
        assertEquals(0, run("book/novel.html"));
        assertTrue(strOut.contains("\nusing font: Garamond from files ["));

        Map<String, String> mapEntry = readEpub();
        assertEquals("Garamond.ttf", mapEntry.get("OEBPS/fonts/Garamond.ttf"));
        assertEquals("Garamond.woff2", mapEntry.get("OEBPS/fonts/Garamond.woff2"));
        assertFalse(mapEntry.containsKey("OEBPS/fonts/notes.txt"));
        assertTrue(mapEntry.get("OEBPS/content.opf").contains("href=\"fonts/Garamond.ttf\" media-type=\"font/ttf\""));
        assertTrue(mapEntry.get("OEBPS/content.opf").contains("href=\"fonts/Garamond.woff2\" media-type=\"font/woff2\""));
        String strCss = mapEntry.get("OEBPS/template.css");
        // The @font-face rule opens the stylesheet, and body falls back to serif after the
        // embedded family.
        assertTrue(strCss.startsWith("@font-face {\n    font-family: 'Garamond';\n"), strCss);
        assertTrue(strCss.contains("url(fonts/Garamond.ttf) format('ttf')"));
        assertTrue(strCss.contains("url(fonts/Garamond.woff2) format('woff2')"));
        assertTrue(strCss.contains("body {\n    font-family: 'Garamond', serif;\n}"));
    }
}
