/*
 * Checks the parsing and address rules with no app running: parseChannels, parseGuide and the Api
 * address builders.
 */
package xyz.evrivik.tv

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest {
    @Test fun answersParseWithDefaultsAndDropWhatIsntWhole() {
        val (g, cs) = parseChannels(JSONObject("""{"groups":["News"],"chans":[{"id":5}]}"""))
        assertEquals(listOf("News"), g)
        // A channel with only an id takes defaults for every other field, while a channel with no
        // id throws.
        assertEquals(Chan(5, 0, "", "", 0, false, false), cs[0])
        assertThrows(JSONException::class.java) { parseChannels(JSONObject("""{"chans":[{"n":1}]}""")) }
        // An empty guide entry becomes Prog(0, 0, ""), and a key that isn't a number is dropped.
        assertEquals(mapOf(4L to listOf(Prog(100, 200, "News"), Prog(0, 0, ""))),
            parseGuide(JSONObject("""{"g":{"4":[[100,200,"News"],[]],"x":[[1,2,"y"]]}}""")))
    }

    @Test fun addressesCarryTheEncodedLogin() {
        val api = Api("a b", "p&q")
        // The login is form-encoded in the path: a space becomes + and & becomes %26.
        assertEquals("$SERVER/movie/a+b/p%26q/7.mp4", api.movieUrl("7", ""))
        assertEquals("$SERVER/timeshift/a+b/p%26q/1440/100/4.ts", api.shiftUrl(4, 100))
    }
}
