/*
 * Checks Util's text helpers with fixed inputs and expected outputs.
 */
package com.caltelin.tabgame

import com.caltelin.tabgame.system.Util
import org.junit.Assert.assertEquals
import org.junit.Test

/** The text helpers that clean a waypoint text for reading aloud and for short labels. */
class UtilTextTest {
    @Test
    fun textFunctions() {
        assertEquals("<strong>A</strong><br><em>b</em> <u>c</u> <a href=\"http://x\">x</a> <img src=\"p.png\"/><br>",
            Util.bbcode("[B]A[/b]\n[i]b[/i] [u]c[/u] [url=http://x]x[/url] [img]p.png[/img][br]"))
        // The start marker also matches "<STYLE x>" in upper case, and every marked block is cut
        // out.
        assertEquals("ac e", Util.removeFromStartingToEndString("a<STYLE x>b</style>c <style>d</style>e", "<style", "/style>"))
        // With no start marker, the text is returned unchanged.
        assertEquals("open <end", Util.removeFromStartingToEndString("open <end", "<audio", "/audio>"))
        assertEquals("A b <c> & \"d\" 'e'", Util.removeHtmlTags("<p>A<br/>b</p> &lt;c&gt; &amp; &quot;d&quot; &#39;e&#39;"))
        // For a limit of 5, "abcdef" keeps two characters plus "...". Null gives "".
        assertEquals(listOf("abc", "ab...", ""), listOf(Util.checkStringLength("abc", 3), Util.checkStringLength("abcdef", 5), Util.checkStringLength(null, 3)))
    }
}
