/*
 * Helpers that act on Robolectric screens the way a user would and hand control from one screen to
 * the next. Views are found by a depth-first walk from the window's decor view that skips hidden
 * subtrees. Taps go through the enclosing list when there is one, and each action idles the main
 * looper afterwards. Robolectric does not run started services and activities on its own, so run
 * and next take them from the shadow queues and build them. That is how categoryScreen, vinScreen
 * and typeScreen chain the category, inspection type and pre-workflow steps into the next screen.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerix.mobileinspect.app.mi.service.CategoryService;
import com.bramerix.mobileinspect.app.mi.service.InspectionTypeService;
import com.bramerix.mobileinspect.app.mi.service.PreWorkflowService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** What a user does on the screens under Robolectric: find views, tap, wait, run the started services. */
public class Ui {

    /** Runs the main looper until the condition holds (loaders and AsyncTasks work on other threads). */
    public static void until(BooleanSupplier condition) {
        // 200 rounds with a 25 ms sleep give up after about five seconds. The looper is idled
        // before each check so that results posted from background threads are delivered first.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked so that callers keep a plain signature.
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** The first shown view of the class. */
    public static <T extends View> T view(Activity screen, Class<T> type) {
        // Passing null as the text makes find match on type alone.
        return type.cast(find(screen.getWindow().getDecorView(), type, null));
    }

    /** The first shown TextView (menu items included) with the text, or with it as content description. */
    public static TextView text(Activity screen, String text) {
        return (TextView) find(screen.getWindow().getDecorView(), TextView.class, text);
    }

    /** Taps the view showing the text (a list row through its list), then runs the looper. */
    public static void tap(Activity screen, String text) {
        TextView v = text(screen, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" on " + screen.getClass().getSimpleName());
        // The loop below climbs to the child directly under a ListView, or to the top of the
        // hierarchy when the view is not in a list.
        View row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof ListView)) row = (View) row.getParent();
        if (row.getParent() instanceof ListView) {
            ListView list = (ListView) row.getParent();
            // Clicking the row view itself would bypass the list's item listener, so the click is
            // replayed through the list with the row's position and id.
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, Class<?> type, String text) {
        // A view that is GONE or INVISIBLE hides its whole subtree, so no match is ever returned
        // from inside it.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Text is compared only when it is given, and text is only passed together with TextView,
        // so the cast holds. A view matches on its shown text or, failing that, on its content
        // description.
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText())
                || text.equals(String.valueOf(v.getContentDescription())))) return v;
        // The walk is pre-order, so the first match in child order wins and an earlier visible
        // view with the same text hides later ones.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs, as the system would, the started services of the class; the others started so far are dropped. */
    public static <S extends IntentService> void run(Class<S> service) {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                // Each matching intent is handled synchronously on the test thread, in the order
                // the services were started.
                Robolectric.buildIntentService(service, started).handleIntent();
            }
        }
        // Idling afterwards delivers anything the services posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The category screen with the categories its service fetched. The service is run before the
     * screen starts its list: this support library's loader, restarted while it loads, can stay stuck.
     */
    public static CategoryActivity categoryScreen() {
        // The activity is only created here, so the service's data is stored before start begins
        // loading the list.
        ActivityController<CategoryActivity> screen = Robolectric.buildActivity(CategoryActivity.class).create();
        run(CategoryService.class);
        CategoryActivity categories = screen.start().postCreate(null).resume().visible().get();
        // The list fills asynchronously, so the helper waits until a top-level category shows.
        until(() -> text(categories, "Vehicles") != null);
        return categories;
    }

    /** The signed-in user's way to the VIN screen: Vehicles, Cars, then the Condition report type. */
    public static NewInspectionActivity vinScreen() {
        CategoryActivity categories = categoryScreen();
        tap(categories, "Vehicles");
        // Tapping a category loads its subcategories on the same screen, so the next tap has to
        // wait for them.
        until(() -> text(categories, "Cars") != null);
        tap(categories, "Cars");
        return typeScreen(categories, "Condition report", NewInspectionActivity.class);
    }

    /** Picks the inspection type on the screen the category screen opened; its pre-workflow opens the next screen. */
    public static <A extends Activity> A typeScreen(CategoryActivity categories, String type, Class<A> nextScreen) {
        // Picking the category started the type screen, and its service must run before any types
        // can appear.
        InspectionTypeActivity types = next(categories, InspectionTypeActivity.class);
        run(InspectionTypeService.class);
        until(() -> text(types, type) != null);
        tap(types, type);
        // Tapping a type starts the pre-workflow service, and that service's result leads the type
        // screen to start nextScreen.
        run(PreWorkflowService.class);
        return next(types, nextScreen);
    }

    /** Picks the first option of every row still showing "Tap to select" on the major options screen. */
    public static void pickOptions(VehicleMajorOptionActivity options) {
        // At most 11 rounds run, so a row that stays unselected cannot loop forever; each round
        // handles the first row still unselected.
        for (int row = 0; row < 11 && text(options, "Tap to select") != null; row++) {
            tap(options, "Tap to select");
            Intent selector = shadowOf(options).getNextStartedActivity();
            OptionSelectorActivity choices = Robolectric.buildActivity(OptionSelectorActivity.class, selector).setup().get();
            ListView list = (ListView) choices.findViewById(android.R.id.list);
            // Clicking the selector's first row sets its result, which is then fed back to the
            // options screen as if the selector had returned.
            list.performItemClick(list.getChildAt(0), 0, 0);
            shadowOf(options).receiveResult(selector, Activity.RESULT_OK, shadowOf(choices).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen the activity started last, as the system would. */
    public static <A extends Activity> A next(Activity from, Class<A> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent, meaning nothing was started, fails here with the same message as a wrong
        // screen.
        if (intent == null || !intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + ", started " + intent);
        }
        // setup runs create, start, postCreate and resume, and makes the activity visible.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
