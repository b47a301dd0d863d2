/*
 * Immutable holder for a media URL and alt text, whose equality, hash and string form are all
 * derived from those two fields.
 */
package com.salesforce.marketingcloud.messages.cloudpage;

final class MediaValue extends CloudPageMessage.Media {

  MediaValue(String url, String altText) {
    this.url = url;
    this.altText = altText;

  }

  private final String url;
  private final String altText;

  @Override
  public String url() {
    return url;
  }

  @Override
  public String altText() {
    return altText;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Media implementation and compares through its accessors, so two nulls in a field
    // count as equal.
    if (o instanceof CloudPageMessage.Media) {
      CloudPageMessage.Media that = (CloudPageMessage.Media) o;
      return ((this.url == null) ? (that.url() == null) : this.url.equals(that.url()))
          && ((this.altText == null) ? (that.altText() == null) : this.altText.equals(that.altText()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs in each field's hash in turn, with null counting as 0, so
    // equal objects give equal hashes. For example, both fields null give 1000003 × 1000003 in int
    // arithmetic.
    int h = 1;
    h *= 1000003;
    h ^= (url == null) ? 0 : url.hashCode();
    h *= 1000003;
    h ^= (altText == null) ? 0 : altText.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "Media{"
        + "url=" + url + ", "
        + "altText=" + altText
        + "}";
  }

}
