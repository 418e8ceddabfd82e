/*
 * Calls convertForEpub directly on single strings to pin down its entity, dash and quote
 * rewriting.
 */
package com.evbetix.epublish;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EPubExporterTest {
    EPubExporter exporter = new EPubExporter();

    @Test
    void entitiesAndDashesAreConverted() {
        // Named entities become numeric ones, and -- becomes an em dash with or without spaces,
        // but not inside an HTML comment.
        assertEquals("&#169; 2026&#160;A &#8212; B&#8212;C", exporter.convertForEpub("&copy; 2026&nbsp;A &mdash; B--C"));
        assertEquals("<!-- note -- here -->", exporter.convertForEpub("<!-- note -- here -->"));
    }

    @Test
    void quotesCurlOnlyOutsideParagraphTagsAndLinks() {
        // A leading apostrophe becomes an opening single quote; a line holding a classed <p> tag
        // or a link comes back unchanged, quotes and apostrophes included.
        assertEquals("\u2018Tis \u201cHe\u2019s here,\u201d she said.", exporter.convertForEpub("'Tis \"He's here,\" she said."));
        assertEquals("<p class=\"x\">It's", exporter.convertForEpub("<p class=\"x\">It's"));
        assertEquals("See <a href=\"x.html\">\"it\"</a>", exporter.convertForEpub("See <a href=\"x.html\">\"it\"</a>"));
    }
}
