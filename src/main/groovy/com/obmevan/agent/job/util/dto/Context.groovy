package com.obmevan.agent.job.util.dto

/**
 * Where and as whom a GraphQL request is sent: the endpoint URL and the bearer token.
 */
class Context {
    String url
    String token
}
