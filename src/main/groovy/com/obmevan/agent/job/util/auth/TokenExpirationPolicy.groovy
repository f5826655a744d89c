/*
 * Lets a PassiveExpiringMap of tokens drop each entry at the expiry time stored in its own Token,
 * not after one shared lifetime.
 */
package com.obmevan.agent.job.util.auth

import org.apache.commons.collections4.map.PassiveExpiringMap.ExpirationPolicy

class TokenExpirationPolicy implements ExpirationPolicy<String, TokenExpirationPolicy.Token> {

    /**
     * The map reads the returned value as an absolute expiry time, so a token expires exactly at
     * expiresAt; a negative value keeps it forever.
     */
    long expirationTime(String k, Token value) {
        value.getExpiresAt()
    }

    static class Token {
        final String value
        final long expiresAt

        Token(String value, long expiresAt) {
            this.value = value
            this.expiresAt = expiresAt
        }

        @Override
        String toString() {
            value
        }

    }
}
