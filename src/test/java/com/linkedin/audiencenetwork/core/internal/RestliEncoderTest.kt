/*
 * Checks that RestliEncoder renders parsed JSON in Rest.li form: objects as parenthesised
 * key:value pairs, arrays as List(...), and strings unquoted.
 */
package com.linkedin.audiencenetwork.core.internal

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class RestliEncoderTest {
    private fun encode(json: String) = RestliEncoder.getEncodedValue(Json.parseToJsonElement(json))

    @Test fun encodesObjectsArraysAndNestedValues() {
        assertEquals("(a:1,b:true)", encode("""{"a": 1, "b": true}"""))
        assertEquals("List(1,x,List())", encode("""[1, "x", []]"""))
        assertEquals("(k:(l:List((m:n)),o:()))", encode("""{"k": {"l": [{"m": "n"}], "o": {}}}"""))
    }

    @Test fun reservedCharactersAreEncoded() {
        // A space becomes '+', while ':', ',', '(' and ')' are percent-escaped, in keys as well as
        // values.
        assertEquals("(a%3Ab:x+y%2C%28z%29)", encode("""{"a:b": "x y,(z)"}"""))
        assertEquals("%27%25%26", encode("\"'%&\""))
    }
}
