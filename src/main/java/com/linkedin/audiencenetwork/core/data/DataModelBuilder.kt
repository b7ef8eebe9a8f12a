package com.linkedin.audiencenetwork.core.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Used to build objects of primary SDK models
 */
interface DataModelBuilder {
    /**
     * Attempts to build data from JSON network response
     *
     * @param response the JSON object network response
     * @return built [DataModel] or null
     */
    fun build(response: JSONObject): DataModel?

    /**
     * Attempts to build data from array JSON network response
     *
     * @param response the JSON array network response
     * @return built [DataModel] or null
     */
    fun build(response: JSONArray): DataModel?

    suspend fun build(): Any?

    /**
     * Counterpart of build() using Rest.li encoding; both return Any?, so callers must cast to the
     * type they expect.
     */
    suspend fun buildWithRestLiEncoding(): Any?
}
