// Stands in for constraintlayout's ViewTransition: the tag id it sets (mSetsTag) and the one it clears (mClearsTag), -1 for none.
package androidx.constraintlayout.motion.widget;

public class ViewTransition {
    public int mSetsTag = -1;
    public int mClearsTag = -1;
}
