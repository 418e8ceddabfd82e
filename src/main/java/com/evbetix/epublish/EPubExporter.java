/*
 * Builds an EPUB file from a Book. export fills a new temporary folder with the mimetype file,
 * META-INF/container.xml and an OEBPS folder, then zips that folder to the target path. OEBPS
 * holds the stylesheet, package document, both tables of contents, the front pages, one XHTML file
 * per chapter, and copied font and image files. Every writer calls getChaptersToExport separately,
 * so the manifest, spine, tables of contents and chapter files agree only while bookStyle and
 * iMaxChapterToExport stay unchanged during one export. Each chapter line passes through entity,
 * dash, quote, space, paragraph and rule conversions before it is written.
 */
package com.evbetix.epublish;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Instance fields carry the style, the chapter limit and a per-chapter paragraph counter between
 * calls, so an exporter keeps the settings of its last setBookStyle and limit call for every later
 * export.
 */
public class EPubExporter implements BookExporter {
    private static final String COPYRIGHT_ENTITY = "&#169;";

    private static final SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
    /**
     * Set here and read by the zip visitor inner class; zipFolder resets it to true before each
     * zip so the first visited file becomes the uncompressed entry.
     */
    boolean isFirst = true;

    /**
     * Points readers to OEBPS/content.opf, the path writeContentOpf writes inside the temporary
     * folder.
     */
    static final String CONTAINER_XML_CONTENT =
"<?xml version=\"1.0\"?>\n" + 
"<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n" + 
"  <rootfiles>\n" + 
"    <rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>\n" + 
"  </rootfiles>\n" + 
"</container>";
    
    /**
     * FONT_NAME and FONT_URL_LIST are placeholders that makeCssForBook replaces; the block is
     * prepended to TEMPLATE_CSS only when the book has fonts.
     */
    static final String TEMPLATE_CSS_FONT = 
            "@font-face {\n" + 
            "    font-family: 'FONT_NAME';\n" + 
            "    font-wieght: normal;\n" + 
            "    font-style: normal;\n" + 
            "    src:FONT_URL_LIST;\n" + 
            "}\n" + 
            "\n";
    
    /**
     * The class selectors match markup written elsewhere here: h2 classes come from the chapter
     * content type, p.hr and img.asterism from convertHrForEpub, and body.cover from the cover and
     * title-image pages. The drop cap applies to the first paragraph after a Content heading or an
     * h3. FONT_NAME is replaced or removed by makeCssForBook.
     */
    static final String TEMPLATE_CSS =
"h1,h2,h3 {\n" + 
"  text-align: center;\n" + 
"}\n" + 
"\n" + 
"h1, h2, h3, h4, h5, h6 {\n" + 
"    hyphens: none;\n" + 
"}\n" + 
"\n" + 
"h1 {\n" + 
"    font-size: 4em;\n" + 
"}\n" + 
"\n" + 
"h2 {\n" + 
"    font-size: 2em;\n" + 
"}\n" + 
"\n" + 
"h3 {\n" + 
"    font-size: 1.2em;\n" + 
"}\n" + 
"\n" + 
"body {\n" + 
"    font-family: 'FONT_NAME', serif;\n" + 
"}\n" + 
"\n" + 
"body.cover {\n" + 
"    margin: 0;\n" + 
"    padding: 0;\n" + 
"}\n" + 
"\n" + 
"h2.Content + p::first-letter, h3 + p::first-letter {\n" + 
"    float: left;\n" + 
"    font-size: 430%;\n" + 
"    line-height: 0.8em;\n" + 
"    padding-right: 0.1em;\n" + 
"    padding-left: 0.05em;\n" + 
"    padding-bottom: 0.1em;\n" + 
"    vertical-align: top;\n" + 
"}\n" + 
"\n" + 
"h2.Post, h2.Promo {\n" + 
"    font-style: italic;\n" + 
"}\n" + 
"\n" + 
"hr {\n" + 
"    margin: 2em;\n" + 
"    border: 0;\n" + 
"    text-align: center;\n" + 
"    font-size: 0.6em;}\n" + 
"\n" + 
"p {\n" + 
"  clear: both;\n" + 
"}\n" + 
"\n" + 
"p.hr {\n" + 
"    margin: 2em;\n" + 
"    border: 0;\n" + 
"    text-align: center;\n" + 
"    font-size: 0.6em;\n" + 
"    filter: grayscale(100%);\n" + 
"}\n" + 
"\n" + 
"p.page-center {\n" + 
"    margin: 46vh 0 30vh 0;\n" + 
"    text-align: center;\n" + 
"}\n" + 
"img.asterism {\n" + 
"    width: 1.5em;\n" + 
"    height: 1.5em;\n" + 
"    max-width: 1.5em;\n" + 
"    max-height: 1.5em;\n" + 
"}\n" + 
"hr:before {\n" + 
"    filter: grayscale(100%);\n" + 
"    content: \"\\01F50D\\00a0\\00a0\\00a0\\01F50D\\00a0\\00a0\\00a0\\01F50D\";\n" + 
"}\n";
    
    /**
     * Matches a named, decimal or hex character reference such as &amp;, &#160; or &#x1F6A7;,
     * since \w also covers the x and the hex digits.
     */
    private static final String XML_REFERENCE = "&#?\\w+;";
    private static final String EM_DASH_ENTITY = "&#8212;";
    private static final String NBSP_REPLACEMENT_XML = "&#160;";
    /**
     * Closes the current paragraph, writes a centred paragraph of three copies of one character
     * reference separated by three non-breaking spaces each, then reopens a plain paragraph, so
     * the surrounding markup stays balanced.
     */
    private static final String HR_REPLACEMENT_HTML = "</p><p class=\"hr\">&#x1F50D;&#160;&#160;&#160;"
            + "&#x1F50D;&#160;&#160;&#160;&#x1F50D;</p><p>";
    /**
     * Same layout as HR_REPLACEMENT_HTML, but each {img} is replaced by an asterism image tag when
     * the book has one.
     */
    private static final String HR_REPLACEMENT_IMG_HTML = 
            "</p><p class=\"hr\">"
            + "{img}&#160;&#160;&#160;{img}&#160;&#160;&#160;{img}</p><p>";
    /**
     * Counts lines containing "<p" within the chapter being written; resetParagraphTagCount sets
     * it back to zero at the start of each chapter.
     */
    private int ciParagraphTags = 0;
    /**
     * Limits only Content chapters, counted in book order; the default means no limit.
     */
    private int iMaxChapterToExport = Integer.MAX_VALUE;
    private BookStyle bookStyle = BookStyle.Draft;
    /**
     * Lists the content types each style includes. bookStyle must be one of the three keys put
     * here, because getChaptersToExport calls contains on the looked-up list directly.
     */
    private static Map<BookStyle, List<ContentType>> mapBookStyleToContentTypeList = new HashMap<>();
    static {
        mapBookStyleToContentTypeList.put(BookStyle.Prod, 
                Arrays.asList(ContentType.Pre, ContentType.Content, ContentType.Post));
        mapBookStyleToContentTypeList.put(BookStyle.Draft, 
                Arrays.asList(ContentType.Content));
        mapBookStyleToContentTypeList.put(BookStyle.Promo, 
                Arrays.asList(ContentType.Content, ContentType.Promo));
    }
    private SimpleDateFormat formatDay = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void setBookStyle(BookStyle bookStyle) {
        this.bookStyle = bookStyle;
    }

    @Override
    public void export(Book book, String strEpub, int iMaxChapterToExportRequested) throws Exception {
        // The limit stays on the instance, so later calls to the two-argument export keep it.
        this.iMaxChapterToExport = iMaxChapterToExportRequested;
        export(book, strEpub);
    }

    @Override
    public void export(Book book, String strEpub) throws Exception {
        // A new temporary directory is made on every call; each writer below creates its files
        // inside it.
        Path pathTargetFolder = Files.createTempDirectory("epub");
        // Written before anything else so zipFolder can find it at the folder root and store it
        // first.
        writeStaticFile(pathTargetFolder.toFile(), "mimetype", "application/epub+zip");
        File fileMetaInf = new File(pathTargetFolder.toFile(), "META-INF");
        fileMetaInf.mkdirs();
        writeStaticFile(fileMetaInf, "container.xml", CONTAINER_XML_CONTENT);
        
        File fileOebps = new File(pathTargetFolder.toFile(), "OEBPS");
        fileOebps.mkdirs();
        writeStaticFile(fileOebps, "template.css", makeCssForBook(book));
        
        // Besides writing the package document, this also copies the asterism image into OEBPS
        // when the book has one.
        writeContentOpf(book, new File(fileOebps, "content.opf"), fileOebps);
        writeTocHtml(book, new File(fileOebps, "toc.xhtml"));
        writeTocNcx(book, new File(fileOebps, "toc.ncx"));

        if (book.hasCover()) {
            writeCoverPage(book, fileOebps);
        }
        writeTitlePage(book, fileOebps);
        writeCopyrightPage(book, fileOebps);
        writeChapters(book, fileOebps);
        writeFonts(book, fileOebps);
        
        // The archive holds only files; directories get no entries of their own because the
        // visitor overrides only visitFile.
        zipFolder(pathTargetFolder, new File(strEpub).toPath());
    }

    /**
     * Walks the mimetype file on its own first, then the whole folder with the same visitor. The
     * first walk makes mimetype the first, stored entry. In the second walk isFirst is already
     * false, so mimetype is skipped and every other file is deflated at the highest level. Entry
     * names are paths relative to the source folder.
     */
    private void zipFolder(Path sourceFolderPath, Path zipPath) throws Exception {
        final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath.toFile()));
        isFirst = true;
        SimpleFileVisitor<Path> visitor = new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // The first entry is written uncompressed, as EPUB expects for the mimetype file
                if (isFirst) {
                    isFirst = false;
                    // A STORED entry must have its size, compressed size and CRC set before
                    // putNextEntry, so all three are computed from the file here.
                    zos.setMethod(ZipOutputStream.STORED);
                    zos.setLevel(Deflater.NO_COMPRESSION);
                    ZipEntry zipEntry = new ZipEntry(sourceFolderPath.relativize(file).toString());
                    zipEntry.setSize(file.toFile().length());
                    zipEntry.setCompressedSize(file.toFile().length());
                    zipEntry.setCrc(computeCrc(file.toFile()));
                    zos.putNextEntry(zipEntry);
                }
                else if (file.equals(sourceFolderPath.resolve("mimetype"))) {
                    return FileVisitResult.CONTINUE; // already written first
                }
                else {
                    // The method and level set here apply to every later entry, so they are set
                    // again for each file after the stored one.
                    zos.setMethod(ZipOutputStream.DEFLATED);
                    zos.setLevel(Deflater.BEST_COMPRESSION);
                    zos.putNextEntry(new ZipEntry(sourceFolderPath.relativize(file).toString()));
                }
                Files.copy(file, zos);
                zos.closeEntry();
                return FileVisitResult.CONTINUE;
            }

            // Reads the file in 8192-byte blocks to build the CRC-32 that a stored entry needs up
            // front; the stream is closed even if a read fails.
            private long computeCrc(File file) throws IOException {
                CRC32 crc = new CRC32();
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buf = new byte[8192];
                    for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                        crc.update(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                return crc.getValue();
            }
        };
        // Walking a regular file instead of a directory visits just that file, which puts mimetype
        // first in the archive.
        Files.walkFileTree(sourceFolderPath.resolve("mimetype"), visitor);
        Files.walkFileTree(sourceFolderPath, visitor);
        zos.close();
    }

    private static PrintStream newUtf8PrintStream(File file) throws FileNotFoundException {
        // Output is UTF-8 with no autoflush; close flushes it. PrintStream records write errors
        // internally instead of throwing them, so the callers never see them.
        return new PrintStream(new FileOutputStream(file), false, StandardCharsets.UTF_8);
    }

    private void writeStaticFile(File fileFolder, String strFilename, String content) throws IOException {
        File fileNewStatic = new File(fileFolder, strFilename);
        // Writes exactly the string's UTF-8 bytes, with no trailing newline. For mimetype the
        // content must be the bare media type.
        Files.write(fileNewStatic.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private void writeContentOpf(Book book, File fileContent, File fileOebps) throws FileNotFoundException, IOException {
        PrintStream prsContent = newUtf8PrintStream(fileContent);
        prsContent.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        prsContent.println("<package xmlns=\"http://www.idpf.org/2007/opf\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" unique-identifier=\"db-id\" "
                + "version=\"3.0\">");
        prsContent.println("");

        prsContent.println("<metadata>");
        // getTitleWithStyleNotes already escapes the title, so it is not escaped again here.
        prsContent.println("    <dc:title id=\"t1\">" + getTitleWithStyleNotes(book) + "</dc:title>");
        prsContent.println("    <dc:creator id=\"creator\">" + escapeForXml(book.getAuthor()) + "</dc:creator>");
        prsContent.println("    <dc:identifier id=\"db-id\">isbn</dc:identifier>");
        prsContent.println("    <meta property=\"dcterms:modified\">2014-03-27T09:14:09Z</meta>");
        prsContent.println("    <meta property=\"ibooks:specified-fonts\">true</meta>");
        prsContent.println("    <dc:language>en</dc:language>");
        prsContent.println("</metadata>");
        prsContent.println("");

        prsContent.println("<manifest>");
        prsContent.println("    <item id=\"toc\" properties=\"nav\" href=\"toc.xhtml\" "
                + "media-type=\"application/xhtml+xml\" />");
        prsContent.println("    <item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\" />");
        
        // The font file name serves as both the manifest id and the file name under fonts/,
        // matching what writeFonts copies and makeCssUrlList references.
        for (Map.Entry<String, List<BookFont>> entry : book.getMapNameToFontList().entrySet()) {
            for (BookFont bookFont : entry.getValue()) {
                String strFontFileName = bookFont.getFileFont().getName();
                prsContent.println("    <item id=\"" + strFontFileName + "\" href=\"fonts/" 
                        + strFontFileName + "\" media-type=\"font/"
                        + bookFont.getSuffix() + "\" />");
            }
        }
        prsContent.println("    <item id=\"template_css\" href=\"template.css\"" + 
        " media-type=\"text/css\" />");

        if (book.hasCover()) {
            prsContent.println("    <item id=\"cover\" properties=\"cover-image\" href=\"cover.jpg\" "
                    + "media-type=\"image/jpeg\" />");
            prsContent.println("    <item id=\"coverpage\" href=\"cover.xhtml\" "
                    + "media-type=\"application/xhtml+xml\" />");
        }
        if (book.hasTitleImage()) {
            prsContent.println("    <item id=\"titleImage\" href=\"title.png\" "
                    + "media-type=\"image/png\" />");        
        }
        if (book.hasAsterismImage()) {
            // Files.copy throws if the target already exists; the temporary folder is new on each
            // export, so the first copy succeeds.
            Files.copy(new File(book.getAsterismImageFilename()).toPath(), new File(fileOebps, book.getAsterismImage()).toPath());

            prsContent.println("    <item id=\"asterismImage\" href=\"asterism.png\" "
                    + "media-type=\"image/png\" />");        
        }

        prsContent.println("    <item id=\"title\" href=\"title.xhtml\" "
                + "media-type=\"application/xhtml+xml\" />");
        prsContent.println("    <item id=\"copyright\" href=\"copyright.xhtml\" "
                + "media-type=\"application/xhtml+xml\" />");
        // Index i in this list gives both the manifest id and the file name, in step with
        // writeChapters, which names files by the same positions.
        List<Chapter> listChapters = getChaptersToExport(book);
        for (int i = 0; i < listChapters.size(); i++) {
            prsContent.println("    <item id=\"" + toChapterId(i) + "\" href=\"" 
                               + toChapterFilename(i) + "\" "
                               + "media-type=\"application/xhtml+xml\" />");
        }
        prsContent.println("</manifest>");
        prsContent.println("");

        prsContent.println("<spine toc=\"ncx\">");
        if (book.hasCover()) {
            prsContent.println("    <itemref idref=\"coverpage\" />");
        }
        prsContent.println("    <itemref idref=\"title\" />");
        prsContent.println("    <itemref idref=\"copyright\" />");
        for (int i = 0; i < listChapters.size(); i++) {
            prsContent.println("    <itemref idref=\"" + toChapterId(i) + "\" />");
        }
        prsContent.println("</spine>");
        prsContent.println("");

        prsContent.println("</package>");

        prsContent.close();
    }

    private void writeTocHtml(Book book, File fileToc) throws FileNotFoundException {
        PrintStream prsToc = newUtf8PrintStream(fileToc);
        prsToc.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        prsToc.println("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">");
        prsToc.println("<head>");
        prsToc.println("<title>toc.xhtml</title>");
        prsToc.println("<link href=\"template.css\" rel=\"stylesheet\" type=\"text/css\" />");
        prsToc.println("</head>");
        prsToc.println("");
        prsToc.println("<body>");
        prsToc.println("");
        prsToc.println("    <nav id=\"toc\" epub:type=\"toc\">");
        prsToc.println("        <h1 class=\"frontmatter\">Table of Contents</h1>");
        prsToc.println("        <ol class=\"contents\">");
        
        if (book.hasCover()) {
            prsToc.println("               <li><a href=\"cover.xhtml\">Cover</a></li>");
        }

        prsToc.println("               <li><a href=\"title.xhtml\">Title Page</a></li>");
        prsToc.println("               <li><a href=\"copyright.xhtml\">Copyright</a></li>");
        
        List<Chapter> listChapters = getChaptersToExport(book);
        for (int i = 0; i < listChapters.size(); i++) {
            Chapter chapter = listChapters.get(i);
            prsToc.println("               <li>" + "<a href=\""
                    + toChapterFilename(i) + "\">" + escapeForXml(chapter.getName()) + constructionIndicator(chapter) + "</a></li>");
        }
        prsToc.println("        </ol>");

        prsToc.println("");
        prsToc.println("    </nav>");
        prsToc.println("");
        prsToc.println("</body>");
        prsToc.println("");
        prsToc.println("</html>");

        prsToc.close();
    }

    /**
     * Zero-based list index to the manifest id: 0 gives "ch1".
     */
    private String toChapterId(int i) {
        return "ch" + (i + 1);
    }
    private String toChapterPlayOrder(int i) {
        return "" + (i + 3);
    }
    
    /**
     * Writes the NCX table of contents, which mirrors toc.xhtml. The dtb:uid value matches the
     * dc:identifier in content.opf, and depth is 1 because every navPoint is flat.
     */
    private void writeTocNcx(Book book, File file) throws FileNotFoundException {
        PrintStream prsToc = newUtf8PrintStream(file);
        prsToc.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        prsToc.println("<ncx version=\"2005-1\" xml:lang=\"en\" "
                + "xmlns=\"http://www.daisy.org/z3986/2005/ncx/\">");
        prsToc.println("");

        prsToc.println("<head>");
        prsToc.println("    <meta name=\"dtb:uid\" content=\"isbn\"/>");
        prsToc.println("    <meta name=\"dtb:depth\" content=\"1\"/>");
        prsToc.println("</head>");
        prsToc.println("");

        prsToc.println("<docTitle>");
        prsToc.println("    <text>" + getTitleWithStyleNotes(book) + "</text>");
        prsToc.println("</docTitle>");
        prsToc.println("");

        prsToc.println("<navMap>");
        
        if (book.hasCover()) {
            prsToc.println("    <navPoint id=\"coverpage\" playOrder=\"0\">");
            prsToc.println("        <navLabel><text>Cover</text></navLabel>");
            prsToc.println("        <content src=\"cover.xhtml\" />");
            prsToc.println("    </navPoint>");
        }
        
        prsToc.println("    <navPoint id=\"title\" playOrder=\"1\">");
        prsToc.println("        <navLabel><text>Title Page</text></navLabel>");
        prsToc.println("        <content src=\"title.xhtml\" />");
        prsToc.println("    </navPoint>");
        prsToc.println("    <navPoint id=\"copyright\" playOrder=\"2\">");
        prsToc.println("        <navLabel><text>Copyright</text></navLabel>");
        prsToc.println("        <content src=\"copyright.xhtml\" />");
        prsToc.println("    </navPoint>");

        List<Chapter> listChapters = getChaptersToExport(book);
        for (int i = 0; i < listChapters.size(); i++) {
            prsToc.println("    <navPoint id=\"" + toChapterId(i) 
                            + "\" playOrder=\"" + toChapterPlayOrder(i) + "\">");
            Chapter chapter = listChapters.get(i);
            prsToc.println("        <navLabel><text>" + escapeForXml(chapter.getName()) + constructionIndicator(chapter) + "</text></navLabel>");
            prsToc.println("        <content src=\"" + toChapterFilename(i) + "\" />");
            prsToc.println("    </navPoint>");
        }
        
        prsToc.println("</navMap>");
        prsToc.println("");

        prsToc.println("</ncx>");

        prsToc.close();
    }

    private void writeChapters(Book book, File fileOebps) throws FileNotFoundException {
        List<Chapter> listChapters = getChaptersToExport(book);
        for (Chapter chapter : listChapters) {
            // indexOf gives the position used by toChapterFilename, so each file name lines up
            // with the numbering in the manifest and both tables of contents.
            writeChapter(book, chapter, fileOebps, listChapters.indexOf(chapter));
        }
    }

    /**
     * Walks all chapters in book order. Every Content chapter raises the counter, even if the
     * style later drops it, and Content chapters past the limit are skipped. Then any chapter
     * whose type the current style excludes is skipped. Example with limit 2 and chapters Pre, C1,
     * C2, C3, Post: Prod gives Pre, C1, C2, Post; Draft gives C1, C2; Promo gives C1, C2.
     * Non-Content chapters are never cut by the limit.
     */
    private List<Chapter> getChaptersToExport(Book book) {
        int ciContent = 0;
        List<Chapter> listChaptersToExport = new ArrayList<>();
        for (Chapter chapter : book.getListChapter()) {
            if (ContentType.Content == chapter.getContentType()) {
                ciContent++;
            }
            if (ContentType.Content == chapter.getContentType() && ciContent > iMaxChapterToExport) {
                continue;
            }
            if (!mapBookStyleToContentTypeList.get(bookStyle).contains(chapter.getContentType())) {
                continue;
            }
            listChaptersToExport.add(chapter);
        }
        return listChaptersToExport;
    }

    /**
     * Writes one chapter file. Every chapter except Pre gets an h2 whose class is the content type
     * name, which the stylesheet targets. Each line is converted, then paragraph-tag handling is
     * applied, then rule replacement. The closing </p> after the loop closes the last paragraph
     * opened by the line handling.
     */
    private void writeChapter(Book book, Chapter chapter, File fileOebps, int i) throws FileNotFoundException {
        PrintStream prsChapter = newUtf8PrintStream(new File(fileOebps, toChapterFilename(i)));
        prsChapter.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        prsChapter.println("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">");
        prsChapter.println("<head>");
        prsChapter.println("<title>1.xhtml</title>");
        prsChapter.println("<link href=\"template.css\" rel=\"stylesheet\" type=\"text/css\" />");
        prsChapter.println("</head>");
        prsChapter.println("");
        prsChapter.println("<body>");
        prsChapter.println("");
        if (!ContentType.Pre.equals(chapter.getContentType())) {
            prsChapter.println("<h2 class=\"" + chapter.getContentType().toString() + "\">" + escapeForXml(chapter.getName()) + "</h2>");
        }
        // Must run before the line loop so the first "<p" line of this chapter passes through
        // unchanged.
        resetParagraphTagCount();
        for (String line : chapter.getLines()) {
            prsChapter.println(convertHrForEpub(book, closeParagraphTag(convertForEpub(line))));
        }
        prsChapter.println("</p>");
        prsChapter.println("</body>");
        prsChapter.println("</html>");
        
        prsChapter.close();
    }

    /**
     * Index 0 becomes "1.xhtml"; the same numbering as toChapterId.
     */
    private static String toChapterFilename(int i) {
        return "" + (i + 1) + ".xhtml";
    }

    private void writeCoverPage(Book book, File fileOebps) throws FileNotFoundException, IOException {
        // Copies the cover from its source path into OEBPS under the name book.getCover() returns,
        // the same name the img src below uses.
        Files.copy(new File(book.getCoverFilename()).toPath(), new File(fileOebps, book.getCover()).toPath());
        
        PrintStream prsCover = newUtf8PrintStream(new File(fileOebps, "cover.xhtml"));
        
        prsCover.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        prsCover.println("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">");
        prsCover.println("<head>");
        prsCover.println("<title>cover.xhtml</title>");
        prsCover.println("<link href=\"template.css\" rel=\"stylesheet\" type=\"text/css\" />");
        prsCover.println("</head>");
        prsCover.println("");
        prsCover.println("<body class=\"cover\">");
        prsCover.println("<img style=\"max-width: 100vw; max-height: 100vh;\" src=\"" + book.getCover() + "\"/>");
        prsCover.println("</body>");
        prsCover.println("</html> ");

        prsCover.close();
    }

    /**
     * Writes the title page, choosing an image page when the book has a title image and a text
     * page otherwise; both branches write only the body, so the html closing tag stays here.
     */
    private void writeTitlePage(Book book, File fileOebps) throws FileNotFoundException, IOException {
        PrintStream prsTitle = newUtf8PrintStream(new File(fileOebps, "title.xhtml"));
        prsTitle.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        prsTitle.println("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">");
        prsTitle.println("<head>");
        prsTitle.println("<title>title.xhtml</title>");
        prsTitle.println("<link href=\"template.css\" rel=\"stylesheet\" type=\"text/css\" />");
        prsTitle.println("</head>");
        prsTitle.println("");
        
        if (book.hasTitleImage()) {
            writeTitleAsImage(prsTitle, book, fileOebps);
        }
        else {
            writeTitleAsText(prsTitle, book);
        }
        prsTitle.println("</html> ");

        prsTitle.close();
    }

    private void writeTitleAsText(PrintStream prsTitle, Book book) {
        prsTitle.println("<body>");
        prsTitle.println("");
        // Title and author are escaped and upper-cased while their character references stay lower
        // case; the empty h3 holding a non-breaking space adds vertical space.
        prsTitle.println("<h1>" + upperCaseForXml(book.getTitle()) + "</h1>");
        prsTitle.println("<h3>&#160;</h3>");
        prsTitle.println("<h3>A NOVEL</h3>");
        prsTitle.println("<h2>" + upperCaseForXml(book.getAuthor()) + "</h2>");
        prsTitle.println("</body>");
    }

    private void writeTitleAsImage(PrintStream prsTitle, Book book, File fileOebps) throws IOException {
        // Copies the title image into OEBPS under book.getTitleImage(), the same name the img src
        // refers to.
        Files.copy(new File(book.getTitleImageFilename()).toPath(), new File(fileOebps, book.getTitleImage()).toPath());

        prsTitle.println("<body class=\"cover\">");
        prsTitle.println("<center><img style=\"max-width: 100vw; max-height: 95vh;\" "
                + "src=\"" + book.getTitleImage() + "\"/></center>");
        prsTitle.println("</body>");
    }

    private void writeCopyrightPage(Book book, File fileOebps) throws FileNotFoundException {
        PrintStream prsCopyright = newUtf8PrintStream(new File(fileOebps, "copyright.xhtml"));
        prsCopyright.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        prsCopyright.println("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">");
        prsCopyright.println("<head>");
        prsCopyright.println("<title>copyright.xhtml</title>");
        prsCopyright.println("<link href=\"template.css\" rel=\"stylesheet\" "
                + "type=\"text/css\" />");
        prsCopyright.println("</head>");
        prsCopyright.println("");
        prsCopyright.println("<body>");
        prsCopyright.println(
                "<p>This is a work of fiction. All names, characters, and incidents are "
                + "the product of the author\u2019s imagination. Any resemblance to real events "
                        + "or persons, living or dead, is entirely coincidental.</p>");
        prsCopyright.println("<p>All Rights Reserved</p>");
        prsCopyright.println("<p>" + COPYRIGHT_ENTITY + formatYear.format(new Date()) + 
                            " " + escapeForXml(book.getAuthor()) + "</p>");
        prsCopyright.println("<p>No AI training: Without in any way limiting the author\u2019s exclusive "
                + "rights under copyright, any use of this publication to \u201ctrain\u201d artificial "
                + "intelligence (AI) technologies is expressly prohibited. The author reserves "
                + "all rights to license uses of this work for AI training and development of "
                + "machine learning models.</p>");
        if (!BookStyle.Prod.equals(bookStyle)) {
            prsCopyright.println("<p>This is a pre-release copy.  "
                + "Content is not final and may change before publishing.</p>");
        }
        
        if (BookStyle.Draft.equals(bookStyle)) {
            prsCopyright.println("<p>Draft export date: " + formatDay.format(new Date()) + "</p>");
        }
        
        if (BookStyle.Promo.equals(bookStyle)) {
            prsCopyright.println("<p>This is a promotional chapter exported on " 
                    + formatDay.format(new Date()) + "</p>");
        }
        
        prsCopyright.println(
                "<p>Novel listing, sample chapters, and more online at "
                + "<a href=\"https://author-site.example/novels\">https://author-site.example/novels</a></p>");
        prsCopyright.println("</body>");
        prsCopyright.println("</html> ");

        prsCopyright.close();
    }

    /**
     * The first line of a chapter containing "<p" passes through unchanged. Every later such line
     * is replaced as a whole by "</p><p>", which closes the previous paragraph and opens the next.
     * A line without "<p" is returned unchanged and does not count.
     */
    private String closeParagraphTag(String line) {
        if (line.contains("<p")) {
            ciParagraphTags++;
            if (ciParagraphTags > 1) {
                return "</p><p>";
            }
        }
        return line;
    }
    
    String convertForEpub(String strRaw) {
        // Order of steps: &copy; becomes the numeric entity, then dashes, then quotes, then
        // &nbsp;. The output holds numeric references, which XML accepts without the HTML named
        // entities being declared.
        return convertNbspForEpub(convertQuotesForEpub(convertEmDashForEpub(strRaw.replace("&copy;", COPYRIGHT_ENTITY))));
    }

    String convertNbspForEpub(String strRaw) {
        // &nbsp; is an HTML name that XML does not define, so it becomes the numeric reference.
        return strRaw.replace("&nbsp;", NBSP_REPLACEMENT_XML);
    }
    
    /**
     * Only the exact text "<hr />" is replaced; other spellings such as "<hr>" pass through
     * unchanged.
     */
    String convertHrForEpub(Book book, String strRaw) {
        if (book.hasAsterismImage()) {
            return strRaw.replace("<hr />", HR_REPLACEMENT_IMG_HTML
                    .replaceAll("\\{img\\}", "<img class=\"asterism\" src=\"" + book.getAsterismImage() + "\"/>"));
        }
        return strRaw.replace("<hr />", HR_REPLACEMENT_HTML);
    }

    String convertEmDashForEpub(String strRaw) {
        // &mdash; is turned into the numeric reference first, then bare double hyphens are
        // converted.
        String strEntityFixed = strRaw.replace("&mdash;", EM_DASH_ENTITY);
        return convertNonCommentDoubleHyphens(strEntityFixed);
    }

    String convertQuotesForEpub(String strRaw) {
        String strResult = strRaw;

        // Lines with paragraph tags or links keep their straight quotes
        if (!strRaw.contains("<p") && !strRaw.contains("<a href")) {
            // A straight double quote at line start or after whitespace becomes an opening curly
            // quote, and any remaining one becomes a closing quote; single quotes follow the same
            // rule. Example: He said "it's 'fine'" becomes He said “it’s ‘fine’”.
            strResult = strResult.replaceAll("(?<=\\s|^)\"", "\u201c");
            strResult = strResult.replaceAll("\"", "\u201d");
            strResult = strResult.replaceAll("(?<=\\s|^)'", "\u2018");
            strResult = strResult.replaceAll("'", "\u2019");
        }

        return strResult;
    }

    /**
     * A line holding a comment marker is left unchanged so its hyphens stay intact. Otherwise
     * replacement runs left to right without overlap: "a--b" becomes "a&#8212;b" and "---" becomes
     * "&#8212;-".
     */
    String convertNonCommentDoubleHyphens(String strOrig) {
        if (strOrig.contains("<!--") || strOrig.contains("-->")) {
            return strOrig;
        }

        return strOrig.replace("--", EM_DASH_ENTITY);
    }

    // Names come from the HTML: an ampersand or angle bracket that starts no reference or tag is escaped for XML
    String escapeForXml(String strRaw) {
        // Example: "Tom & Jerry <3" becomes "Tom &amp; Jerry &lt;3", while "&#8212;" and "<b>"
        // stay as they are.
        return strRaw.replaceAll("(?!" + XML_REFERENCE + ")&", "&amp;").replaceAll("<(?![/!?A-Za-z])", "&lt;");
    }

    // Upper case outside the character references, which XML spells in lower case
    String upperCaseForXml(String strRaw) {
        // Escapes first so new references are lowered too: "Tom & Jerry" becomes "TOM &AMP;
        // JERRY", then "TOM &amp; JERRY".
        return Pattern.compile(XML_REFERENCE).matcher(escapeForXml(strRaw).toUpperCase()).replaceAll(match -> match.group().toLowerCase());
    }

    private String makeCssForBook(Book book) {
        if (book.getMapNameToFontList().isEmpty()) {
            return TEMPLATE_CSS.replaceAll("'FONT_NAME', ", ""); // remove font if there are none.
        }

        String strFirstFontName = book.getMapNameToFontList().keySet().stream().findFirst().get();

        String strResult = TEMPLATE_CSS_FONT.replace("FONT_URL_LIST", makeCssUrlList(book, strFirstFontName))
                .replace("FONT_NAME", strFirstFontName);
        return strResult + TEMPLATE_CSS.replaceAll("FONT_NAME", strFirstFontName);
    }

    private String makeCssUrlList(Book book, String strFirstFontName) {
        String strFontUrlList = "";

        List<BookFont> list = book.getMapNameToFontList().get(strFirstFontName);
        for (int i = 0; i < list.size() -1; i++) {
            BookFont font = list.get(i);
            strFontUrlList += "\n        url(fonts/" + font.getFileFont().getName()
                    + ") format('" + font.getSuffix() + "'),";
        }
        BookFont font = list.get(list.size() - 1);
        strFontUrlList += "\n        url(fonts/" + font.getFileFont().getName()
                + ") format('" + font.getSuffix() + "')";
        return strFontUrlList;
    }

    /**
     * Copies every font of every family into OEBPS/fonts under its own file name, matching the
     * manifest hrefs. Two fonts with the same file name in different families would make the
     * second copy throw, because the target then exists.
     */
    private void writeFonts(Book book, File fileOebps) throws IOException {
        if (book.getMapNameToFontList().isEmpty()) {
            return;
        }

        File fileFontFolder = new File(fileOebps, "fonts");
        fileFontFolder.mkdirs();
        for (List<BookFont> listFonts : book.getMapNameToFontList().values()) {
            for (BookFont bookFont : listFonts) {
                Files.copy(bookFont.getFileFont().toPath(), 
                        new File(fileFontFolder, bookFont.getFileFont().getName()).toPath());
            }
        }
    }

    /**
     * Called once per chapter from writeChapter.
     */
    private void resetParagraphTagCount() {
        this.ciParagraphTags = 0;
    }

    /**
     * Only Draft exports mark incomplete chapters, by appending a space and a character reference
     * to the chapter label in both tables of contents; every other case adds nothing.
     */
    private String constructionIndicator(Chapter chapter) {
        if (BookStyle.Draft.equals(bookStyle)) {
            if (chapter.isComplete()) {
                return "";
            }
            else {
                return " &#x1F6A7;";
            }
        }
        else {
            return "";
        }
    }

    /**
     * Prod titles get no suffix. The suffix is added before escaping, so the result is ready to
     * place in XML as is.
     */
    private String getTitleWithStyleNotes(Book book) {
        String strTitle = book.getTitle();
        
        if (BookStyle.Draft.equals(bookStyle)) {
            strTitle += " (Draft)";
        } else if (BookStyle.Promo.equals(bookStyle)) {
            strTitle += " (Promotional Chapter)";
        }

        return escapeForXml(strTitle);
    }

}
