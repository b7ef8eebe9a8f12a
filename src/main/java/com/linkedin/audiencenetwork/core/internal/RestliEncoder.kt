package com.linkedin.audiencenetwork.core.internal

import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Encoder for JSON to Rest.li Url parameter format.
 */
object RestliEncoder {
    private const val restliUrlObjectStart = "("
    private const val restliUrlObjectEnd = ")"
    private const val restliUrlKeyValueSeparator = ":"
    private const val restliUrlParamSeparator = ","
    private const val restliUrlEmptyString = "''"
    private const val restliUrlListDeclaration = "List"

    /**
     * The only public function, to be called as the entry point for the encoder
     *
     * @param value the Json element which needs to be encoded for Rest.li query parameters
     * @return value of [JsonElement] encoded if encoding was successful else [restliUrlEmptyString]
     */
    fun getEncodedValue(value: JsonElement): String {
        // Any exception during encoding yields '', the Rest.li empty string.
        return try {
            encode(value)
        } catch (exception: Exception) {
            null
        } ?: restliUrlEmptyString
    }

    /**
     * Keys and values are both URL-encoded. For example, {"a":"x y"} becomes (a:x+y), and an empty
     * object becomes ().
     */
    private fun encode(map: Map<String, JsonElement>): String {
        val encodedString = map.entries.joinToString(
            prefix = restliUrlObjectStart,
            separator = restliUrlParamSeparator,
            postfix = restliUrlObjectEnd
        ) {
            listOf(
                encode(it.key),
                restliUrlKeyValueSeparator,
                encode(it.value)
            ).joinToString("")
        }
        return encodedString
    }

    /**
     * For example, [1,2] becomes List(1,2), and an empty array becomes List().
     */
    private fun encode(list: List<JsonElement>): String {
        val encodedString = list.joinToString(
            prefix = "$restliUrlListDeclaration$restliUrlObjectStart",
            separator = restliUrlParamSeparator,
            postfix = restliUrlObjectEnd
        ) {
            encode(it).toString()
        }
        return encodedString
    }

    /**
     * URL Encode string parameters
     *
     * @param stringToEncode string that needs to be encoded
     *
     * @return URL encoded string
     */
    private fun encode(stringToEncode: String): String {
        // Percent-encoding the structural characters ( ) : , keeps values from being read as
        // delimiters. A space becomes +.
        return URLEncoder.encode(stringToEncode, "UTF-8")
    }

    private fun encode(parameter: JsonElement): String? {
        // A string primitive is encoded by its content without quotes. JsonNull is a primitive
        // whose content is null, so it encodes as that text.
        val encoded = when (parameter) {
            is JsonPrimitive -> encode(parameter.content)
            is JsonArray -> encode(parameter.toList())
            is JsonObject -> encode(parameter.toMap())
            else -> null
        }
        return encoded
    }
}
