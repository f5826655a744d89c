package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.dto.Context
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stubs.SettingsGraphQLServer

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertNotEquals
import static org.junit.jupiter.api.Assertions.assertThrows

class GlobalSettingServiceTest {

    SettingsGraphQLServer server

    @BeforeEach
    void startServer() {
        server = new SettingsGraphQLServer().start(0)
    }

    @AfterEach
    void stopServer() {
        server.stop()
    }

    @Test
    void updatesValuesAndReturnsTheSettingRecordId() {
        def context = new Context(url: server.url, token: 'test-token')

        def first = GlobalSettingService.updateGlobalSettingValue('alerts', 'email', 'on', context)
        def second = GlobalSettingService.updateGlobalSettingValue('alerts', 'sms', 'say "hi"\nbye', context)
        def other = GlobalSettingService.updateGlobalSettingValue('theme', 'color', 'dark', context)

        assertEquals(first.id, second.id)
        assertNotEquals(first.id, other.id)
        assertEquals([email: 'on', sms: 'say "hi"\nbye'], server.settings.alerts.values)
        assertEquals([color: 'dark'], server.settings.theme.values)
    }

    @Test
    void aRejectedRequestThrows() {
        def context = new Context(url: server.url, token: null)

        assertThrows(IOException) { GlobalSettingService.updateGlobalSettingValue('alerts', 'email', 'on', context) }
    }
}
