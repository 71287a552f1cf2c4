/*
 * Signs in as an ambassador, whose New inspection opens the dealer list filled by DealerService.
 * The search narrows the list, and a tapped dealer becomes the current dealer in Mi.Current before
 * the category screen opens.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import static com.bramerix.mobileinspect.app.mi.ui.Ui.*;
import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.service.DealerService;
import com.bramerix.mobileinspector.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** An ambassador's new inspection starts with the dealer: the search filters the list and a pick becomes the current dealer. */
public class DealerActivityTest extends AppTest {

    @Test
    public void ambassadorSearchesAndPicksADealer() {
        // This account opens the dealer screen on New inspection, where the account used elsewhere
        // goes on to other screens.
        signIn("inspector", "inspect1");
        run(DealerService.class);  // started by the sign-in
        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        records.findViewById(R.id.new_inspection_btn).performClick();
        DealerActivity dealers = next(records, DealerActivity.class);
        ListView list = view(dealers, ListView.class);
        // The list fills asynchronously, so the test waits for all three dealers.
        until(() -> list.getCount() == 3);

        tap(dealers, "Search");
        // Typing south in the search field narrows the three dealers to one.
        view(dealers, AutoCompleteTextView.class).setText("south");
        until(() -> list.getCount() == 1);
        tap(dealers, "Demo Motors South");

        // The tapped dealer's id, 102, becomes the current dealer, and the category screen opens
        // next.
        assertEquals(102, Mi.Current.Dealer().dealer_id);
        next(dealers, CategoryActivity.class);
    }
}
