package expo.modules.linknative

/** Wraps an argument in single quotes for a shell command line, escaping embedded single quotes. */
internal object QuoteFunction : (String) -> CharSequence {
  /**
   * Closes the quote, adds an escaped quote, then reopens, so it's becomes 'it'\''s'.
   */
  override fun invoke(arg: String): CharSequence = "'" + arg.replace("'", "'\\''") + "'"
}
