/*
 * Holds one slide's picture address, whether tapping it acts, and the link it opens; all three are
 * fixed at construction.
 */
package advertising;

// One picture of the dashboard's slider.
public class SlideItem {

    public final String imageUrl;
    public final boolean isClickable;
    public final String gotoLink;

    public SlideItem(String imageUrl, boolean isClickable, String gotoLink) {
        this.imageUrl = imageUrl;
        this.isClickable = isClickable;
        this.gotoLink = gotoLink;
    }
}
