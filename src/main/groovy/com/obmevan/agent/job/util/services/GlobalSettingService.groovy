/*
 * Sends a GraphQL mutation that sets one value of a global setting and returns what the server
 * reports. The static method builds the request body as a JSON string, sends it with the caller's
 * context through GraphQLClient, and reads the mutation's field from the response.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.dto.Context

import static groovy.json.StringEscapeUtils.escapeJava

class GlobalSettingService {
    static updateGlobalSettingValue(String settingKey, String valueKey, String value, Context context) {
        // Values are escaped so quotes or line breaks cannot break out of the JSON strings
        String json = """
            {
                "operationName":"updateGlobalSettingValue",
                "variables":
                    {
                        "settingKey": "${escapeJava(settingKey)}",
                        "valueKey": "${escapeJava(valueKey)}",
                        "value": "${escapeJava(value)}"
                    },
                "query":"mutation updateGlobalSettingValue(\$settingKey: String!, \$valueKey: String!, \$value: String!) { updateGlobalSettingValue(settingKey: \$settingKey, valueKey: \$valueKey, value: \$value) { id } }"
            }
        """

        def jsonResp = GraphQLClient.executeRequest(json, context)
        // The query selects only id, so this result carries just the updated record's id.
        return jsonResp.data.updateGlobalSettingValue
    }
}
