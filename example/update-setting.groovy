/*
 * Sets one value of a global setting and prints the record id the server returns.
 *
 * Usage: update-setting.groovy <setting key> <value key> <value>
 * The endpoint comes from the system property settings.graphql.url or the environment variable
 * SETTINGS_GRAPHQL_URL, and the token from SETTINGS_TOKEN.
 */
import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.services.GlobalSettingService

if (args.length != 3) {
    System.err.println 'Usage: update-setting.groovy <setting key> <value key> <value>'
    System.exit(1)
}
String url = System.getProperty('settings.graphql.url') ?: System.getenv('SETTINGS_GRAPHQL_URL')
if (!url) {
    System.err.println 'Set settings.graphql.url or SETTINGS_GRAPHQL_URL to the settings endpoint'
    System.exit(1)
}
def context = new Context(url: url, token: System.getenv('SETTINGS_TOKEN') ?: 'local-token')
println GlobalSettingService.updateGlobalSettingValue(args[0], args[1], args[2], context)
