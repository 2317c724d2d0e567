/*
 * One class fills two roles, picked by how it is registered. As an insets listener it pads the
 * view by the system-bar insets: type 26 gets only bottom padding, and every other type gets only
 * top padding. As a purchases listener it does nothing when purchases change. The insets are
 * handed back unchanged, so views further down still receive them.
 */
package events;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

// Edge-to-edge padding (26 bottom navigation, 27 fragment container) and the billing listener (28).
public class WindowInsetsListener implements OnApplyWindowInsetsListener, PurchasesUpdatedListener {

    public final int type;

    public WindowInsetsListener(int type) {
        this.type = type;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // setPadding replaces all four sides, so padding set in the layout is overwritten. For
        // example, a 48 px navigation bar gives the padding (0, 0, 0, 48).
        if (type == 26) v.setPadding(0, 0, 0, bars.bottom);
        else v.setPadding(0, bars.top, 0, 0);
        return insets;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A new purchase is synced with the panel at the next launch, with the existing ones
    }
}
