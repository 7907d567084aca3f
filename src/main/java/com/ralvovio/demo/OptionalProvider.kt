package com.ralvovio.demo

/**
 * Simple interface for something which can optionally provide a value.
 */
interface OptionalProvider {
    fun provide(): ProvidedValue?

    object EmptyProvider: OptionalProvider {
        // Always yields null, for callers that need a provider with no value.
        override fun provide(): ProvidedValue? {
            return null
        }
    }
}

/** The value an OptionalProvider hands out. */
class ProvidedValue
