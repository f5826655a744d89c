/*
 * STAND-IN, not the real settings service: a small GraphQL endpoint on the JDK's HttpServer that
 * GlobalSettingService can be pointed at on this machine. It answers only the
 * updateGlobalSettingValue mutation: it stores the value under its setting and value keys and
 * returns the setting's record id, a new id for a new setting and the same id on later updates.
 * Requests must carry a bearer token. Run it with the port as the only argument (default 8089);
 * the tests start it on a free port.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.util.concurrent.atomic.AtomicLong

class SettingsGraphQLServer {

    /** setting key -> [id: record id, values: [value key: value]] */
    final Map<String, Map> settings = [:].asSynchronized()
    private final AtomicLong nextId = new AtomicLong(1)
    private HttpServer server

    SettingsGraphQLServer start(int port) {
        server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        server.createContext('/graphql') { HttpExchange exchange -> handle(exchange) }
        server.start()
        return this
    }

    String getUrl() {
        "http://localhost:${server.address.port}/graphql"
    }

    void stop() {
        server.stop(0)
    }

    private void handle(HttpExchange exchange) {
        def reply
        int status = 200
        if (exchange.requestMethod != 'POST') {
            status = 405
            reply = [errors: [[message: 'POST only']]]
        } else if (!exchange.requestHeaders.getFirst('Authorization')?.startsWith('Bearer ')) {
            status = 401
            reply = [errors: [[message: 'Missing bearer token']]]
        } else {
            def request = new JsonSlurper().parse(exchange.requestBody)
            if (request.operationName == 'updateGlobalSettingValue') {
                def v = request.variables
                Map record = settings.computeIfAbsent(v.settingKey as String) { [id: nextId.getAndIncrement() as String, values: [:]] }
                record.values.put(v.valueKey, v.value)
                reply = [data: [updateGlobalSettingValue: [id: record.id]]]
            } else {
                reply = [errors: [[message: "Unknown operation: ${request.operationName}"]]]
            }
        }
        byte[] body = JsonOutput.toJson(reply).getBytes('UTF-8')
        exchange.responseHeaders.add('Content-Type', 'application/json')
        exchange.sendResponseHeaders(status, body.length)
        exchange.responseBody.withStream { it.write(body) }
    }

    static void main(String[] args) {
        def stub = new SettingsGraphQLServer().start(args ? args[0] as int : 8089)
        println "Settings GraphQL stand-in listening on ${stub.url}"
    }
}
