package com.obmevan.agent.job.util.auth

import org.apache.commons.collections4.map.PassiveExpiringMap
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertEquals

class TokenExpirationPolicyTest {

    @Test
    void eachTokenExpiresAtItsOwnTime() {
        def tokens = new PassiveExpiringMap<String, TokenExpirationPolicy.Token>(new TokenExpirationPolicy())
        long now = System.currentTimeMillis()
        tokens.put('expired', new TokenExpirationPolicy.Token('a', now - 1000))
        tokens.put('valid', new TokenExpirationPolicy.Token('b', now + 60_000))
        tokens.put('forever', new TokenExpirationPolicy.Token('c', -1))

        assertEquals(['forever', 'valid'] as Set, tokens.keySet())
        assertEquals('b', tokens.get('valid').value)
    }
}
