package expo.modules.linknative

/** Wraps an argument in single quotes for a shell command line, escaping embedded single quotes. */
internal object QuoteFunction : kotlin.jvm.functions.Function1<String, CharSequence> {
  /**
   * Closes the quote, adds an escaped quote, then reopens, so it's becomes 'it'\''s'.
   */
  override fun invoke(it: String): CharSequence = "'" + it.replace("'", "'\\''") + "'"
}
