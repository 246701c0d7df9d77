/*
 * Robolectric tests drive MainActivity through its key views and check the display text and the
 * keys' selected and enabled states. start builds the activity, and keys presses digits or key ids
 * and returns what the display shows. Settings are written straight into the default shared
 * preferences before start, or changed through the real SettingsActivity. openSettings, click,
 * choose and back must run in that order, because they share m_Settings and m_SettingsIntent and
 * replay the lifecycle of a calculator that leaves the screen and comes back.
 */
package com.norlerex.charles.cphexcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The fixed 360 by 640 dp screen at hdpi gives every run the same display width, which the
 * text-fitting test measures against.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class MainActivityTest {

    /**
     * Indexed by digit value, so DIGIT[Character.digit(c, 16)] turns 'B' into 11 and then buttonB;
     * a character that is not a hex digit gives -1 and an ArrayIndexOutOfBoundsException.
     */
    static final int[] DIGIT = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
            R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.buttonA, R.id.buttonB, R.id.buttonC,
            R.id.buttonD, R.id.buttonE, R.id.buttonF };

    /**
     * Replaced by start and by recreate, so m_Activity must be fetched again after each of them.
     */
    ActivityController<MainActivity> m_Controller;
    MainActivity m_Activity;
    /**
     * Set by openSettings and used by click, choose and back.
     */
    ActivityController<SettingsActivity> m_Settings;
    Intent m_SettingsIntent;

    // Starts the calculator as the phone does: created, shown, then given the window's focus
    void start()
    {
        // Calling start a second time in a test builds a new activity on the same stored state,
        // which is how the tests check what the calculator remembers.
        m_Controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        m_Activity = m_Controller.get();
    }

    // Presses the keys in turn through their android:onClick handlers and returns the display. A key
    // is its id, or a number in a string whose digit keys are pressed.
    String keys( Object... keys )
    {
        for( Object key : keys )
        {
            // Upper or lower case is accepted, so keys("1A", R.id.button00) presses button1,
            // buttonA and then button00.
            if( key instanceof String )
            {
                for( char c : ((String) key).toCharArray() )
                    m_Activity.findViewById(DIGIT[Character.digit(c, 16)]).performClick();
            }
            else
                m_Activity.findViewById((Integer) key).performClick();
        }
        // The display is read once, after all the presses, so only the final state is checked.
        return( display() );
    }

    String display()
    {
        return( ((TextView) m_Activity.findViewById(R.id.textView)).getText().toString() );
    }

    boolean selected( int id )
    {
        // The tests use selected for the current base, the pending operator, and Mr while memory
        // holds a value.
        return( m_Activity.findViewById(id).isSelected() );
    }

    boolean enabled( int id )
    {
        return( m_Activity.findViewById(id).isEnabled() );
    }

    static void setting( String key, Object value )
    {
        // commit writes synchronously, so the value is in place before the next start reads it;
        // only String and Boolean values are handled, and any other type fails the cast.
        if( value instanceof String )
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, (String) value).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, (Boolean) value).commit();
    }

    // A long press on the display; returns the list of the menu that it opens
    ListView displayMenu()
    {
        m_Activity.findViewById(R.id.textView).performLongClick();
        // The long press opens a popup rather than a dialog, so the shadow application's latest
        // popup is taken, and its content view is the menu list.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return( (ListView) popup.getContentView() );
    }

    MenuItem menuItem( ListView menu, int position )
    {
        // The adapter's items are the menu's MenuItems: Copy at position 0 and Paste at position
        // 1.
        return( (MenuItem) menu.getAdapter().getItem(position) );
    }

    ClipboardManager clipboard()
    {
        return( (ClipboardManager) m_Activity.getSystemService(Context.CLIPBOARD_SERVICE) );
    }

    String paste( String text )
    {
        clipboard().setPrimaryClip(ClipData.newPlainText("text", text));
        // Position 1 is Paste; the null view is enough for performItemClick to reach the menu's
        // click handling.
        displayMenu().performItemClick(null, 1, 0);
        return( display() );
    }

    // The settings key opens the settings screen as the calculator leaves the foreground
    SettingsActivity openSettings()
    {
        keys(R.id.buttonI);
        // The started intent is kept so that back can return the result to the same request.
        m_SettingsIntent = shadowOf(m_Activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), m_SettingsIntent.getComponent().getClassName());
        // Pausing, saving state and stopping the calculator copies what happens when the settings
        // screen covers it.
        m_Controller.pause().saveInstanceState(new Bundle()).stop();

        // The settings activity is built from the captured intent, so it starts exactly as the
        // calculator asked.
        m_Settings = Robolectric.buildActivity(SettingsActivity.class, m_SettingsIntent).setup();
        return( m_Settings.get() );
    }

    // Clicks the settings with these titles, as a user would
    void click( String... titles )
    {
        // SettingsActivity puts its fragment in android.R.id.content, so that is where it is
        // looked up.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) m_Settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = fragment.getListView();
        for( String title : titles )
        {
            // Only the rows the RecyclerView has laid out are children, so a title below the
            // visible rows is never found.
            for( int i = 0; i < list.getChildCount(); i++ )
            {
                TextView text = list.getChildAt(i).findViewById(android.R.id.title);
                if( title.equals(text.getText().toString()) )
                    list.getChildAt(i).performClick();
            }
            // Idling the main looper lets the preference change and any dialog it opens run before
            // the next title is looked for.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // BACK from the settings screen shows the calculator again
    void back()
    {
        m_Settings.pause().stop().destroy();
        // A cancelled result with null data is what BACK returns; it reaches the calculator before
        // the calculator is restarted and resumed, the same order the platform uses.
        shadowOf(m_Activity).receiveResult(m_SettingsIntent, Activity.RESULT_CANCELED, null);
        m_Controller.restart().resume().windowFocusChanged(true);
    }

    // Picks an entry of the list dialog that a list setting opened
    void choose( String entry )
    {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for( int i = 0; i < list.getCount(); i++ )
            if( entry.equals(list.getAdapter().getItem(i).toString()) )
                list.performItemClick(list.getChildAt(i), i, i);
        // Idling runs the dialog's dismissal and the preference write before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensCalculatorAtZeroInHex()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher entry has to name MainActivity for the phone to open the
        // calculator.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        m_Activity = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
        assertEquals("0", display());
        assertFalse(m_Activity.getSupportActionBar().isShowing());
        assertTrue(selected(R.id.buttonHex));
        assertFalse(selected(R.id.buttonDec));
        assertTrue(enabled(R.id.buttonF));
        // With the default settings the dozenal key is hidden.
        assertEquals(View.GONE, m_Activity.findViewById(R.id.buttonDoz).getVisibility());
    }

    @Test
    public void digitsBuildTheNumberAndAnOverflowingDigitIsRefused()
    {
        start();
        assertEquals("1A00", keys("1A", R.id.button00));
        // Of 17 F's only sixteen fit in 64 bits, and 00 is refused too because it would shift the
        // value past 64 bits.
        assertEquals("FFFFFFFFFFFFFFFF", keys(R.id.buttonAC, "FFFFFFFFFFFFFFFFF", R.id.button00));

        // Decimal tests the real digit: 1844674407370955161 takes a 5 (2^64 - 1, signed -1) but not a 6
        assertEquals("1844674407370955161", keys(R.id.buttonAC, R.id.buttonDec, "18446744073709551616"));
        assertEquals("-1", keys("5"));
    }

    @Test
    public void operatorsWorkWithEquals()
    {
        start();
        assertEquals("8", keys("6", R.id.buttonPlus, "2", R.id.buttonEquals));
        assertEquals("4", keys("6", R.id.buttonMinus, "2", R.id.buttonEquals));
        // In hex: 6 × 2 = 12, shown as C, and 7 / 2 truncates to 3.
        assertEquals("C", keys("6", R.id.buttonMultiply, "2", R.id.buttonEquals));
        assertEquals("3", keys("7", R.id.buttonDivide, "2", R.id.buttonEquals));
        assertEquals("1", keys("7", R.id.buttonMod, "2", R.id.buttonEquals));
        // C & A is 1100 & 1010 = 1000 = 8; OR gives 1110 = E and XOR gives 0110 = 6.
        assertEquals("8", keys("C", R.id.buttonAnd, "A", R.id.buttonEquals));
        assertEquals("E", keys("C", R.id.buttonOr, "A", R.id.buttonEquals));
        assertEquals("6", keys("C", R.id.buttonXor, "A", R.id.buttonEquals));
    }

    @Test
    public void repeatedEqualsRepeatsAndASecondOperatorReplacesTheFirst()
    {
        start();
        assertEquals("8", keys("6", R.id.buttonPlus, "2", R.id.buttonEquals));
        // Each further = adds the last operand again: 8 + 2 = A, then A + 2 = C.
        assertEquals("A", keys(R.id.buttonEquals));
        assertEquals("C", keys(R.id.buttonEquals));

        keys("2", R.id.buttonPlus, R.id.buttonMultiply);
        assertFalse(selected(R.id.buttonPlus));
        assertTrue(selected(R.id.buttonMultiply));
        // With multiply replacing plus, the result is 2 × 3 = 6.
        assertEquals("6", keys("3", R.id.buttonEquals));
    }

    @Test
    public void timesBindsTighterThanPlus()
    {
        start();
        // The sum waits behind the multiply, so the display shows 3 rather than 5; 2 + 3 × 4 = 14
        // is E.
        assertEquals("3", keys("2", R.id.buttonPlus, "3", R.id.buttonMultiply));
        assertEquals("E", keys("4", R.id.buttonEquals));
        // A minus after 2 + 3 works the sum out first
        assertEquals("5", keys("2", R.id.buttonPlus, "3", R.id.buttonMinus));
        // The result is 5 − 1 = 4.
        assertEquals("4", keys("1", R.id.buttonEquals));
    }

    @Test
    public void divideOrModByZeroShowsTheError()
    {
        start();
        assertEquals("Error", keys("7", R.id.buttonDivide, "0", R.id.buttonEquals));
        assertEquals("Error", keys("7", R.id.buttonMod, "0", R.id.buttonEquals));
        // The next digit starts again from a full clear
        assertEquals("6", keys("5", R.id.buttonPlus, "1", R.id.buttonEquals));
    }

    @Test
    public void functionsActOnTheNumber()
    {
        start();
        // Negating 1 in 64 bits gives all ones; NOT of that is 0.
        assertEquals("FFFFFFFFFFFFFFFF", keys("1", R.id.buttonNeg));
        assertEquals("0", keys(R.id.buttonNot));
        assertEquals("6", keys("3", R.id.buttonShl));
        assertEquals("3", keys(R.id.buttonShr));
        // The top bit of 8000000000000001 rotates into bit 0: 2 | 1 = 3; ROR moves it back.
        assertEquals("3", keys("8000000000000001", R.id.buttonRol));
        assertEquals("8000000000000001", keys(R.id.buttonRor));
    }

    @Test
    public void eightBitsWrapEntryFunctionsAndSignedDecimal()
    {
        // The tests treat list value "0" as 8 bits, as this test's name says.
        setting("nbits", "0");
        start();
        // In 8 bits 10000001 rotated left gives 00000011 = 3.
        assertEquals("3", keys("81", R.id.buttonRol));
        assertEquals("81", keys(R.id.buttonRor));
        // The result is 256 − 0x81 = 0x7F.
        assertEquals("7F", keys(R.id.buttonNeg));
        // 259 is more than 255, so the 9 is refused; the following 5 makes 255, which shows signed
        // as -1.
        assertEquals("25", keys(R.id.buttonAC, R.id.buttonDec, "259"));
        assertEquals("-1", keys("5"));
    }

    @Test
    public void rorShiftsAZeroIntoTheTopBit()
    {
        start();
        // ROR is checked on its own with bit 0 clear, so the top bit of the result shows what
        // shift fills it.
        assertEquals("4000000000000000", keys("8000000000000000", R.id.buttonRor));
    }

    @Test
    public void clearKeys()
    {
        start();
        // CE clears the entry and keeps the pending operation
        assertEquals("0", keys("5", R.id.buttonPlus, "3", R.id.buttonCE));
        assertEquals("9", keys("4", R.id.buttonEquals));

        // CE just after an operator cancels it
        assertEquals("5", keys(R.id.buttonAC, "5", R.id.buttonPlus, R.id.buttonCE));
        assertFalse(selected(R.id.buttonPlus));
        assertEquals("3", keys("3", R.id.buttonEquals));

        // AC clears all, pending operator included
        assertEquals("0", keys("5", R.id.buttonPlus, R.id.buttonAC));
        assertFalse(selected(R.id.buttonPlus));
        assertEquals("3", keys("3", R.id.buttonEquals));

        // After an error CE acts as AC
        assertEquals("0", keys("7", R.id.buttonDivide, "0", R.id.buttonEquals, R.id.buttonCE));
        assertEquals("5", keys("2", R.id.buttonPlus, "3", R.id.buttonEquals));
    }

    @Test
    public void ceBackspaceDropsTheLastDigit()
    {
        setting("switch_cebackspace", true);
        start();
        // Backspace drops one digit: 1A3 becomes 1A.
        assertEquals("1A", keys("1A3", R.id.buttonCE));
        // Sixteen digits lose the last one and become fifteen, with the top digit now one place
        // lower.
        assertEquals("800000000000000", keys(R.id.buttonAC, "8000000000000000", R.id.buttonCE));
        // Once the number is no longer being typed, CE clears it
        assertEquals("0", keys(R.id.buttonMin, R.id.buttonCE));
    }

    @Test
    public void memoryKeys()
    {
        start();
        assertFalse(selected(R.id.buttonMr));
        keys("5", R.id.buttonMin);
        assertTrue(selected(R.id.buttonMr));
        // Memory goes 5 + 3 = 8, then 8 − 1 = 7.
        assertEquals("8", keys("3", R.id.buttonMPlus, R.id.buttonMr));
        assertEquals("7", keys("1", R.id.buttonMMinus, R.id.buttonMr));
        keys(R.id.buttonMc);
        assertFalse(selected(R.id.buttonMr));
        // After Mc, recall gives 0.
        assertEquals("0", keys(R.id.buttonMr));
    }

    @Test
    public void baseKeysShowTheNumberAndTheBaseIsRemembered()
    {
        start();
        assertEquals("FF", keys(R.id.buttonDec, "255", R.id.buttonHex));
        assertEquals("377", keys(R.id.buttonOct));
        assertTrue(selected(R.id.buttonOct));
        assertFalse(selected(R.id.buttonHex));
        // In octal, digit keys from 8 up are disabled; in decimal, A to F are disabled.
        assertFalse(enabled(R.id.button8));
        assertTrue(enabled(R.id.button7));
        assertEquals("11111111", keys(R.id.buttonBin));
        assertEquals("255", keys(R.id.buttonDec));
        assertFalse(enabled(R.id.buttonA));

        keys(R.id.buttonBin);
        // The new activity opens in binary, so the base was stored across activities.
        start();
        assertTrue(selected(R.id.buttonBin));
        assertFalse(enabled(R.id.button2));
        assertTrue(enabled(R.id.button1));
    }

    @Test
    public void octalShowsNumbersAbove32BitsAt48Bits()
    {
        setting("nbits", "5");
        start();
        // 0x100000000 is 2^32, which is 4 × 8^10, so octal shows 4 followed by ten zeros.
        assertEquals("40000000000", keys("100000000", R.id.buttonOct));
    }

    @Test
    public void dozenalRefusesADigitThatOverflows()
    {
        setting("nbits", "0");
        setting("switch_dozenal", true);
        start();
        assertEquals(View.VISIBLE, m_Activity.findViewById(R.id.buttonDoz).getVisibility());
        keys(R.id.buttonDoz);
        assertTrue(selected(R.id.buttonDoz));
        assertTrue(enabled(R.id.buttonB));
        assertFalse(enabled(R.id.buttonC));
        // In dozenal 19 is 21; the B would make 21 × 12 + 11 = 263, past 8 bits, so it is refused.
        assertEquals("19", keys("19B"));
        // The result is 21 × 12 + 3 = 255, which is FF in hex.
        assertEquals("193", keys("3"));
        assertEquals("FF", keys(R.id.buttonHex));
    }

    @Test
    public void displayMenuCopiesAndPastes()
    {
        start();
        ListView menu = displayMenu();
        assertEquals("Copy", menuItem(menu, 0).getTitle());
        assertEquals("Paste", menuItem(menu, 1).getTitle());
        // Paste starts disabled because the clipboard is empty.
        assertFalse(menuItem(menu, 1).isEnabled());

        keys("1A");
        displayMenu().performItemClick(null, 0, 0);
        // Copy puts the display's text, as shown in the current base, on the clipboard.
        assertEquals("1A", clipboard().getPrimaryClip().getItemAt(0).getText().toString());

        keys(R.id.buttonAC);
        menu = displayMenu();
        assertTrue(menuItem(menu, 1).isEnabled());
        menu.performItemClick(null, 1, 0);
        assertEquals("1A", display());

        // A clip without text leaves paste disabled
        clipboard().setPrimaryClip(ClipData.newRawUri("uri", Uri.parse("content://a/b")));
        // A clip that holds only a URI counts as no text.
        assertFalse(menuItem(displayMenu(), 1).isEnabled());
    }

    @Test
    public void pasteReadsANumberInTheBase()
    {
        start();
        // A leading minus is taken as negation, so -1 becomes all ones in 64 bits.
        assertEquals("FFFFFFFFFFFFFFFF", paste("-1"));
        // The leading space and plus are skipped, and the lower-case a is read as a hex digit.
        assertEquals("1A", paste(" +1a"));
        // Two minus signs cancel out.
        assertEquals("5", paste("--5"));
        // Anything else drops the paste
        assertEquals("5", paste("12G"));
        keys(R.id.buttonDec);
        // In decimal, 1A has a letter that is not a digit, so the display keeps 5.
        assertEquals("5", paste("1A"));
        assertEquals("-12", paste("-12"));
    }

    @Test
    public void keysClick()
    {
        start();
        // Clearing first means only sounds played by this key press are counted.
        shadowOf(m_Activity.m_soundPlayer).clearPlayed();
        keys("1");
        assertTrue(shadowOf(m_Activity.m_soundPlayer).wasResourcePlayed(R.raw.keyclick));
    }

    @Test
    public void stateIsKeptWhenTheScreenTurns()
    {
        start();
        keys("7", R.id.buttonMin, "5", R.id.buttonPlus);

        // recreate saves state and builds a new activity, so the display, the pending plus and the
        // memory all have to come back from the saved state.
        m_Controller.recreate();
        m_Activity = m_Controller.get();
        assertEquals("5", display());
        assertTrue(selected(R.id.buttonPlus));
        assertTrue(selected(R.id.buttonMr));
        // The pending 5 + 3 still completes to 8, and memory still holds 7.
        assertEquals("8", keys("3", R.id.buttonEquals));
        assertEquals("7", keys(R.id.buttonMr));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void displayTextShrinksToFitAndGrowsBack()
    {
        start();
        TextView display = m_Activity.findViewById(R.id.textView);
        float size = display.getTextSize();

        // Sixty-four binary ones have to fit, so the text size drops.
        keys("FFFFFFFFFFFFFFFF", R.id.buttonBin);
        float binary = display.getTextSize();
        assertTrue(binary < size);
        assertTrue(display.getPaint().measureText(display()) <= display.getWidth());

        keys(R.id.buttonHex);
        assertTrue(display.getTextSize() > binary);
        assertTrue(display.getPaint().measureText(display()) <= display.getWidth());

        keys(R.id.buttonAC);
        // After AC the size returns exactly to the start value, with a delta of 0.
        assertEquals(size, display.getTextSize(), 0);
    }

    @Test
    public void settingsKeyOpensTheSettingsAndAWidthCutsTheNumber()
    {
        start();
        keys("5", R.id.buttonMin, "1FF", R.id.buttonPlus);

        SettingsActivity settings = openSettings();
        assertEquals("Settings", settings.getTitle().toString());
        assertTrue(settings.getSupportActionBar().isShowing());
        click("Word width");
        choose("8 bits");
        back();

        // In 8 bits the 1FF on the display is cut to FF, and the pending plus stays.
        assertEquals("FF", display());
        assertTrue(selected(R.id.buttonPlus));
        assertTrue(selected(R.id.buttonMr));
        // FF + 3 = 102, which is cut to 02 in 8 bits; memory's 5 stays the same.
        assertEquals("2", keys("3", R.id.buttonEquals));
        assertEquals("5", keys(R.id.buttonMr));
    }

    @Test
    public void switchesTakeEffectWhenComingBack()
    {
        start();
        // With the default signed decimal, 1 negated shows as -1.
        assertEquals("-1", keys(R.id.buttonDec, "1", R.id.buttonNeg));

        openSettings();
        // Each click toggles a switch away from its default.
        click("Signed decimal", "Dozenal base", "CE deletes the last digit", "Key click", "Operator precedence");
        back();
        // Unsigned decimal now shows all 64 one bits as 2^64 − 1.
        assertEquals("18446744073709551615", display());
        assertEquals(View.VISIBLE, m_Activity.findViewById(R.id.buttonDoz).getVisibility());
        shadowOf(m_Activity.m_soundPlayer).clearPlayed();
        assertEquals("12", keys("123", R.id.buttonCE));
        assertFalse(shadowOf(m_Activity.m_soundPlayer).wasResourcePlayed(R.raw.keyclick));
        // Without precedence the sum is worked out first: (2 + 3) × 4 = 20 in decimal.
        assertEquals("20", keys(R.id.buttonAC, "2", R.id.buttonPlus, "3", R.id.buttonMultiply, "4", R.id.buttonEquals));
    }
}
