// Stands in for constraintlayout's ViewTransition: the tag id it sets (p) and the one it clears (q), -1 for none.
package androidx.constraintlayout.motion.widget;

public class ViewTransition {
    public int p = -1;
    public int q = -1;
}
