package app.device;

/**
 * Mutable holder for two strings; either field may be null.
 */
class StringPair {
  public String first;
  public String second;

  public StringPair(String first, String second) {
    this.first = first;
    this.second = second;
  }
}
