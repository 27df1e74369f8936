/*
 * Builds the provider list once, at class load, from a single DefaultProvider. Any construction
 * failure surfaces as a ServiceConfigurationError that wraps the cause.
 */
package app.concurrent

import app.provider.DefaultProvider
import java.util.Arrays
import java.util.ServiceConfigurationError

abstract class ServiceProviders {
    companion object {
        @JvmField
        val providers = try {
            Arrays.asList(DefaultProvider()).iterator()
        } catch (e: Throwable) {
            throw ServiceConfigurationError(e.message, e)
        }.asSequence().toList()
    }
}
