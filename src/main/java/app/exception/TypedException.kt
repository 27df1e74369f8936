/*
 * Abstract base exception carrying the given sequence's text, or null, as message.
 */
package app.exception

internal abstract class TypedException(sequence: CharSequence?, type: String) : Exception(sequence?.toString())
