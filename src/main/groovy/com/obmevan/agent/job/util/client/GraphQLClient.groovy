package com.obmevan.agent.job.util.client

import com.obmevan.agent.job.util.dto.Context
import groovy.json.JsonSlurper

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Posts a GraphQL request body to the context's endpoint with its token and returns the parsed
 * JSON reply. A reply other than 200 throws.
 */
class GraphQLClient {

    private static final HttpClient CLIENT = HttpClient.newHttpClient()

    static def executeRequest(String json, Context context) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(context.url))
            .header('Content-Type', 'application/json')
            .POST(HttpRequest.BodyPublishers.ofString(json))
        if (context.token) {
            request.header('Authorization', "Bearer ${context.token}")
        }
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) {
            throw new IOException("GraphQL request failed with status ${response.statusCode()}: ${response.body()}")
        }
        return new JsonSlurper().parseText(response.body())
    }
}
