// Stands in for an ad service's configuration: this build has no ad network and shows no ads.
package wsmr.notredame.book;

public class AdConfig {
    public enum AdSlot { CONTENT }
}
