/*
 * Stand-in for uk.co.deanwild.materialshowcaseview.ShowcaseConfig (MaterialShowcaseView library).
 * The library is not served by any Maven registry, so the app builds against this.
 * Settings a MaterialShowcaseSequence applies to each of its items: here the delay before each shows.
 */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {

    private long delay;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    long getDelay() {
        return delay;
    }
}
