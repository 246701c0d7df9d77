package com.norlerex.charles.cphexcalc;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.math.BigInteger;

public class MainActivity extends AppCompatActivity  implements PopupMenu.OnMenuItemClickListener {

    // Storage for previously displayed memory register for SettingsActivity interruption
    static boolean m_fClearOnNext0;
    static boolean m_fAllowEquals0;
    static boolean m_fSigned0;
    static boolean m_fTextResized0;
    static int m_nBase0;
    static boolean m_fHasMemory0;
    static long m_n64Number0;
    static long m_n64LastNumber0;
    static long m_n64Memory0;
    static long m_n64BaseMask0;
    static int m_nButtonSelectedId0;
    static int m_nStackIndex0;
    static int m_nLastOp0;
    static boolean m_fError0;
    /**
     * Set by save() and consumed by restore(), which lets a recreated activity reload the snapshot
     * once.
     */
    static boolean m_fSavedState;

    /**
     * Fixed at MAX_STACK elements and reused, never reallocated.
     */
    STACK_ELEMENT[] m_Stack = { new STACK_ELEMENT(), new STACK_ELEMENT(), new STACK_ELEMENT(), new STACK_ELEMENT() };

    static int[] m_nSaveStack = new int[4];
    static long[] m_n64SaveStack = new long[4];

    RESTORE_POINT m_Restore;

    static int m_nRestore0;
    static long m_n64Restore0;

    /**
     * Two entries, matching the depth the precedence rules can reach.
     */
    static int[] m_nSaveRestore = new int[2];
    static long[] m_n64SaveRestore = new long[2];

    // Stuff to help us sized the display numbers correctly
    float m_flScaledDensity;
    float m_flWidthDisplay;
    float m_flTextSize;               //initial text size in pixels
    boolean m_fGotMetrics;

    // Basic calculator state
    long m_n64Number;                // accumulated number
    long m_n64LastNumber;            // last number calculated (for = operations)
    long m_n64Memory;                // value of memory accumulator
    int m_nStackIndex;               // stack pointer to next free element
    int m_nButtonSelectedId;         // R.id value for the selected operator
    int m_nLastOp;                   // last operator carried out
    boolean m_fHasMemory;            // set if something has been put in the memory
    boolean m_fClearOnNext;          // next digit entered will clear current number
    boolean m_fError;                // set when an error condition has occurred
    boolean m_fAllowEquals;          // set on an operator when a number has been entered (so the =)
    boolean m_fHuge;                 // set when we using a full 64-bit number
    boolean m_fTextResized;          // true if the text size has been changed
    boolean m_fHasDozenal;           // true is dozenal available in this mode
    long m_n64BaseMask;              // bit mask for the current base
    long m_n64SignedMask;            // sign bit mask for signed numbers
    int m_nBase;                     // Base: 2 = binary, 8 = octal, 10 = decimal, 12 = dozenal, 16 = hexadecimal
    Button m_ButtonSelectedOp;       // the button for the operator that is currently selected
    boolean m_fSigned;               // we are using signed integers
    boolean m_fClick;                // we should use sound on buttons
    boolean m_fPrecedence;           // we should take operator precedence into account
    boolean m_fBackspace;            // clear entry should backspace one digit at a time
    Paint m_Paint;                   // paint for measuring text size on the display

    // Operators (precedence)
    public static final int OPERATOR_PLUS    = 1;
    public static final int OPERATOR_MINUS   = 2;
    public static final int OPERATOR_TIMES   = 3;
    public static final int OPERATOR_DIVIDE  = 4;
    public static final int OPERATOR_AND     = 5;
    public static final int OPERATOR_XOR     = 6;
    public static final int OPERATOR_OR      = 7;
    public static final int OPERATOR_MOD     = 8;
    public static final int OPERATOR_LAST    = OPERATOR_MOD;

    public static final int MAX_STACK       = 4;

    /**
     * Indexed by OPERATOR_ code, with entry 0 unused. Times, divide and mod bind tighter than the
     * others.
     */
    int[]    PRECEDENCE = { -1, 0, 0, 1, 1, 0, 0, 0, 1 };


    // Functions
    public static final int  FUNCTION_NEG      = 0;
    public static final int  FUNCTION_NOT      = 1;
    public static final int  FUNCTION_SHL      = 2;
    public static final int  FUNCTION_SHR      = 3;
    public static final int  FUNCTION_ROL      = 4;
    public static final int  FUNCTION_ROR      = 5;

    public static final int FUNCTION_LAST      = FUNCTION_ROR;

    // Bases
    public static final int BASE_HEX      = 0x10;
    public static final int BASE_DECIMAL  = 10;
    public static final int BASE_OCTAL    = 8;
    public static final int BASE_BINARY   = 2;
    public static final int BASE_DOZENAL  = 12;

    // Buttons
    Button m_ButtonMOut;
    Button m_ButtonHex;
    Button m_ButtonDec;
    Button m_ButtonOct;
    Button m_ButtonBin;
    Button m_ButtonDoz;

    Button m_Button2;
    Button m_Button3;
    Button m_Button4;
    Button m_Button5;
    Button m_Button6;
    Button m_Button7;
    Button m_Button8;
    Button m_Button9;
    Button m_ButtonA;
    Button m_ButtonB;
    Button m_ButtonC;
    Button m_ButtonD;
    Button m_ButtonE;
    Button m_ButtonF;
    TextView m_wndDisplay;

    /**
     * Parallel to SIGNED_MASK and indexed by the "nbits" setting. Each signed mask is the top bit
     * of its width.
     */
    long[] BASE_MASK = { 0xff, 0xfff, 0xffff, 0xffffff, 0xffffffffL, 0xffffffffffffL, 0xffffffffffffffffL };
    long[] SIGNED_MASK = { 0x80, 0x800, 0x8000, 0x00800000L, 0x80000000L, 0x800000000000L, 0x8000000000000000L };

    // Different radix
    int[] BASE = { BASE_HEX, BASE_DECIMAL, BASE_OCTAL, BASE_BINARY, BASE_DOZENAL };
    SoundPool   m_soundPlayer;
    int         m_soundClick;

    /**
     * Indexed by digit value.
     */
    char[] HEXCHAR = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private static final BigInteger TWO_64 = BigInteger.ONE.shiftLeft(64);

    public CharSequence getClipboardText()
    {
        CharSequence    clipboardData = null;

        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if( clipboardManager == null )
            return( null );

        if( !clipboardManager.hasPrimaryClip() )
            return( null );

        ClipData    clipData = clipboardManager.getPrimaryClip();


        // Null means no manager, no clip, no items, or no or empty text. The display menu relies on this.
        if( clipData != null && clipData.getItemCount() > 0 )
        {
            ClipData.Item   item = clipboardManager.getPrimaryClip().getItemAt(0);

            if( item == null )
                return( null );

            if (item.getText() != null && item.getText().length() != 0)
                clipboardData = item.getText();
        }

        return( clipboardData );
    }

    protected void copyToClipboard()
    {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if( clipboardManager == null )
            return;

        // Copies the text exactly as shown, including a minus sign or the error message.
        ClipData clipData = ClipData.newPlainText("text", m_wndDisplay.getText().toString());
        clipboardManager.setPrimaryClip(clipData);
    }

    protected int getDigitForBase(char value)
    {
        int digit;

        digit = -1;

        // Fast decimal digit
        if( value >= '0' && value <= '9' )
        {
            digit = value - '0';
            // A digit is accepted only below the current base, so base 8 rejects '8' and 'A'.
            return( digit < m_nBase ? digit : -1 );
        }

        // Or letter (upper or lowercase will do)
        if( value >= 'a' && value <= 'f' )
        {
            digit = 10 + (value - 'a');
            return( digit < m_nBase ? digit : -1 );
        }

        if( value >= 'A' && value <= 'F' )
        {
            digit = 10 + (value - 'A');
            return( digit < m_nBase ? digit : -1 );
        }

        return(-1);
    }

    protected void clipboardToDisplay(CharSequence clipboardData)
    {
        long            n64Number;
        long            newDigit;
        int             length;
        int             index;
        char            value;
        boolean         fNoNumber;
        boolean         fNegative;
        boolean         fLeading;

        n64Number = 0;
        length = clipboardData.length();
        fNegative = false;
        fLeading = true;
        // The loop must consume every character for the paste to happen. Any other non-digit,
        // including a trailing one, drops the whole paste.
        fNoNumber = length != 0;
        index = 0;
        while( length != 0 && fNoNumber )
        {
            value = clipboardData.charAt(index++);

            newDigit = getDigitForBase(value);
            if( newDigit < 0 )
            {
                // There are a few legal non-digits we should accept before the first digit
                if( fLeading )
                {
                    // Leading minus means convert to negative
                    if( value == '-' )
                    {
                        // Leading '-' signs toggle, so "--5" pastes 5. Leading spaces and '+' are
                        // skipped.
                        fNegative = !fNegative;
                        length--;
                        continue;
                    }

                    // Leading space or plus should be ignored
                    if( value == ' ' || value == '+' )
                    {
                        length--;
                        continue;
                    }
                }

                // Otherwise there nosthing else to look at in the clipboard data
                fNoNumber = false;
                break;
            }

            // Accumulation wraps in 64 bits, and only the bits within the width mask are kept.
            n64Number *= m_nBase;
            n64Number += newDigit;
            fLeading = false;
            length--;
        }

        if( fNoNumber )
        {
            if( fNegative )
                n64Number = -n64Number;

            onDigitBefore();
            // A negative paste is stored in two's complement, e.g. "-1" at 8 bits becomes 0xFF.
            m_n64Number = n64Number & m_n64BaseMask;
            displayNumber();
        }
    }

    protected  void pasteFromClipboard()
    {
        CharSequence    clipboardData;

        clipboardData = getClipboardText();

        if( clipboardData != null )
            clipboardToDisplay(clipboardData);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clipboard_paste:
                pasteFromClipboard();
                return true;

            case R.id.clipboard_copy:
                copyToClipboard();
                return true;

            default:
                break;
        }

        return false;
    }

    protected void getMetrics()
    {
        DisplayMetrics  metrics;
        View            buttonI;

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Take a guess as to how many characters we can put on the screen
        m_flScaledDensity = metrics.scaledDensity;

        // getHeight() is an int, so the size is truncated, e.g. 100 px high gives 66 px text.
        m_flTextSize = m_wndDisplay.getHeight() * 2 / 3;
        m_wndDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_flTextSize);
        m_flWidthDisplay = m_wndDisplay.getWidth();

        // Check for small displays
        if( metrics.widthPixels < 640 )
        {
            // Shrink the text on the I button
            buttonI = findViewById(R.id.buttonI);

            ((Button) buttonI).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }


        m_fGotMetrics = true;
    }

    protected void initialise()
    {
        m_n64Number = 0;
        m_n64LastNumber = 0;
        m_n64Memory = 0;
        m_nStackIndex = 0;
        m_nLastOp = 0;
        m_fHasMemory = false;
        m_fError = false;
        m_fClearOnNext = false;
        m_fAllowEquals = false;
        m_fTextResized = false;
        m_fHasDozenal = false;
        m_fPrecedence = true;
        m_ButtonSelectedOp = null;
        m_nButtonSelectedId = 0;
        m_Paint = new Paint();


        // The restore point must exist before restore(), which writes into its two stack elements.
        m_Restore = new RESTORE_POINT();
        m_Restore.nStackIndex = 0;
        m_Restore.Stack = new STACK_ELEMENT[2];
        m_Restore.Stack[0] = new STACK_ELEMENT();
        m_Restore.Stack[1] = new STACK_ELEMENT();



        restore();
        updateMR();

        // Runs after restore so that the width, signedness and options come from preferences
        // rather than the snapshot.
        settingsChanged(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            m_soundPlayer = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .build();
        }
        else
        {
            m_soundPlayer = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        // A load result of 0 leaves m_soundClick at 0, which makes playSoundFX play nothing.
        if (m_soundPlayer != null) {
            m_soundClick = m_soundPlayer.load(this, R.raw.keyclick, 1);
        }
        else
        {
            m_soundClick = 0;
        }


        m_wndDisplay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                PopupMenu   popup;

                popup = new PopupMenu(MainActivity.this, m_wndDisplay);
                popup.setOnMenuItemClickListener(MainActivity.this);

                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_display, popup.getMenu());
                // The second menu item is disabled while the clipboard holds no usable text.
                if( getClipboardText() == null )
                    popup.getMenu().getItem(1).setEnabled(false);
                popup.show();
                return( false );
            }
        });

    }

    protected void restore()
    {
        int i;

        // The static snapshot is one-shot. It is used only if save() ran in this process, and it
        // is cleared below. Statics survive the activity being recreated, but not the process
        // being restarted.
        if( !m_fSavedState )
            return;

        m_fTextResized = m_fTextResized0;
        m_fError = m_fError0;
        m_fClearOnNext = m_fClearOnNext0;
        m_fAllowEquals = m_fAllowEquals0;
        m_fHasMemory = m_fHasMemory0;
        m_n64Number = m_n64Number0;
        m_n64LastNumber = m_n64LastNumber0;
        m_n64Memory = m_n64Memory0;
        // The restored base is followed by settingsChanged(true) in initialise, which resets the
        // base from the "nbase" preference. setBase writes that preference on each mode change.
        m_nBase = m_nBase0;
        m_nStackIndex = m_nStackIndex0;
        m_nLastOp = m_nLastOp0;

        // Only the entries in use are copied back into the preallocated stack elements.
        for( i = 0; i < m_nStackIndex; i ++ )
        {
            m_Stack[i].nOperator = m_nSaveStack[i];
            m_Stack[i].n64Number = m_n64SaveStack[i];
        }

        m_Restore.n64Number = m_n64Restore0;
        m_Restore.nStackIndex = m_nRestore0;


        for( i = 0; i < m_Restore.nStackIndex; i ++ )
        {
            m_Restore.Stack[i].n64Number = m_n64SaveRestore[i];
            m_Restore.Stack[i].nOperator = m_nSaveRestore[i];
        }


        m_nButtonSelectedId = m_nButtonSelectedId0;
        if( m_nButtonSelectedId0 != 0 )
            m_ButtonSelectedOp = (Button) findViewById(m_nButtonSelectedId0);
        else
            m_ButtonSelectedOp = null;

        if( m_ButtonSelectedOp != null )
            m_ButtonSelectedOp.setSelected(true);

        m_fSavedState = false;
    }

    protected void save()
    {
        int i;

        m_nButtonSelectedId0 = m_nButtonSelectedId;

        m_fTextResized0 = m_fTextResized;
        m_fError0 = m_fError;
        m_fClearOnNext0 = m_fClearOnNext;
        m_fAllowEquals0 = m_fAllowEquals;

        m_fSigned0 = m_fSigned;

        m_fHasMemory0 = m_fHasMemory;
        m_n64Number0 = m_n64Number;
        m_n64LastNumber0 = m_n64LastNumber;
        m_n64Memory0 = m_n64Memory;

        // The mask and signedness are saved so onActivityResult can tell whether the settings
        // changed them.
        m_n64BaseMask0 = m_n64BaseMask;
        m_nBase0 = m_nBase;
        m_nStackIndex0 = m_nStackIndex;
        m_nLastOp0 = m_nLastOp;

        for( i = 0; i < m_nStackIndex; i ++ )
        {
            m_nSaveStack[i] = m_Stack[i].nOperator;
            m_n64SaveStack[i] = m_Stack[i].n64Number;
        }

        m_n64Restore0 = m_Restore.n64Number;
        m_nRestore0 = m_Restore.nStackIndex;

        for( i = 0; i < m_Restore.nStackIndex; i ++ )
        {
            m_n64SaveRestore[i] = m_Restore.Stack[i].n64Number;
            m_nSaveRestore[i] = m_Restore.Stack[i].nOperator;
        }

        m_fSavedState = true;
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // View sizes are zero until layout, so the metrics are read on the first focus gain and
        // only once.
        if( hasFocus && !m_fGotMetrics )
        {
            getMetrics();
            displayNumber();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The state goes into statics rather than the Bundle.
        save();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Each onCreate builds its own sound pool.
        m_soundPlayer.release();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        // Wire up to the display window and all the buttons
        m_wndDisplay = (TextView) findViewById(R.id.textView);

        m_Button2 = (Button) findViewById(R.id.button2);
        m_Button3 = (Button) findViewById(R.id.button3);
        m_Button4 = (Button) findViewById(R.id.button4);
        m_Button5 = (Button) findViewById(R.id.button5);
        m_Button6 = (Button) findViewById(R.id.button6);
        m_Button7 = (Button) findViewById(R.id.button7);
        m_Button8 = (Button) findViewById(R.id.button8);
        m_Button9 = (Button) findViewById(R.id.button9);
        m_ButtonA = (Button) findViewById(R.id.buttonA);
        m_ButtonB = (Button) findViewById(R.id.buttonB);
        m_ButtonC = (Button) findViewById(R.id.buttonC);
        m_ButtonD = (Button) findViewById(R.id.buttonD);
        m_ButtonE = (Button) findViewById(R.id.buttonE);
        m_ButtonF = (Button) findViewById(R.id.buttonF);

        m_ButtonHex = (Button) findViewById(R.id.buttonHex);
        m_ButtonDec = (Button) findViewById(R.id.buttonDec);
        m_ButtonOct = (Button) findViewById(R.id.buttonOct);
        m_ButtonBin = (Button) findViewById(R.id.buttonBin);
        m_ButtonDoz = (Button) findViewById(R.id.buttonDoz);

        m_ButtonMOut = (Button) findViewById(R.id.buttonMr);


        // Apply preference defaults but don't overwrite the settings that may have changed
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        initialise();
    }

    protected void clearDisplay()
    {
        m_n64Number = 0;
        resetDisplay();
        displayNumber();
    }

    protected void selectOperator( int nButtonId, int nOperation )
    {
        // Turn off the old selected operator
        if( m_ButtonSelectedOp != null )
            m_ButtonSelectedOp.setSelected(false);

        // An id of 0 deselects the operator and also forgets the last operation used by repeated
        // =.
        m_ButtonSelectedOp = nButtonId != 0 ? (Button) findViewById(nButtonId) : null;
        m_nButtonSelectedId = nButtonId;

        if( nButtonId != 0 )
        {
            m_ButtonSelectedOp.setSelected(true);
            m_nLastOp = nOperation;
        }
        else
            m_nLastOp = 0;     // cancelling bombs out..
    }

    protected void pushOperator( int nOperator )
    {
        // A push beyond MAX_STACK is ignored without any signal.
        if( m_nStackIndex >= MAX_STACK )
            return;

        m_Stack[m_nStackIndex].n64Number = m_n64Number;
        m_Stack[m_nStackIndex].nOperator = nOperator;
        m_nStackIndex++;
    }

    protected void restoreState()
    {
        m_n64Number = m_Restore.n64Number;

        m_nStackIndex = m_Restore.nStackIndex;

        // These check are paranoia. The restore point should always be set-up correctly
        if( m_nStackIndex != 0 )
        {
            m_Stack[0].n64Number = m_Restore.Stack[0].n64Number;
            m_Stack[0].nOperator = m_Restore.Stack[0].nOperator;

            if( m_nStackIndex > 1 )
            {
                m_Stack[1].n64Number = m_Restore.Stack[1].n64Number;
                m_Stack[1].nOperator = m_Restore.Stack[1].nOperator;
            }
        }
    }

    protected void saveState()
    {
        m_Restore.n64Number = m_n64Number;
        m_Restore.nStackIndex = m_nStackIndex;

        // Element 0 is copied even for an empty stack; restoreState ignores it then.
        m_Restore.Stack[0].n64Number = m_Stack[0].n64Number;
        m_Restore.Stack[0].nOperator = m_Stack[0].nOperator;

        if( m_nStackIndex > 1 )
        {
            m_Restore.Stack[1].n64Number = m_Stack[1].n64Number;
            m_Restore.Stack[1].nOperator = m_Stack[1].nOperator;
        }

    }

    protected void onPressedOperator( int nButtonId, int nOperator )
    {
        boolean   fRestored;

        if( nOperator <= 0 )
            return;

        if( nOperator > OPERATOR_LAST )
            return;

        buttonClick();

        // Pressing a second operator without entering a number replaces the first. The stack is
        // rewound to the snapshot taken before the previous operator, so that precedence is judged
        // against the replacement.
        fRestored = false;

        // If another operator button is already selected then this is a new sequence.
        if( m_ButtonSelectedOp != null && m_nStackIndex != 0 )
        {
            // We have to put back on to the calculator stack the number of operations already done in case precedence rears it head
            restoreState();
            fRestored = true;
        }

        // Save a copy of the stack before doing anything else
        saveState();


        // Do all current operations on the stack unless the proposed operator takes precedence over the last one on the stack
        if( m_nStackIndex != 0 )
        {

            // Evaluates the whole stack unless the new operator binds tighter than the one on top.
            // With only two levels the stack therefore never holds more than two entries, which is
            // what the two-element restore point relies on. Example: 2 + 3 × pushes both, then =
            // gives 3*4 first and then 2+12 = 14.
            if( !m_fPrecedence || PRECEDENCE[nOperator] <= PRECEDENCE[m_Stack[m_nStackIndex- 1].nOperator])
                calculate();
            else if( fRestored )
                displayNumber();     // bring back the display number without change
        }

        // pushOperator silently drops the operator when MAX_STACK entries are in use.
        pushOperator(nOperator);

        // Hiliter the accepted operator (that hasn't now been over-ruled) and wait for the next number
        selectOperator(nButtonId, nOperator);
        m_fClearOnNext = true;
    }

    // Single operator alternatives: NEGATE, NOT, SHL, SHR, ROL, ROR
    protected void onPressedFunction( int nFunction )
    {
        boolean fBit;

        buttonClick();

        switch( nFunction )
        {
            case FUNCTION_NEG:
                m_n64Number = -m_n64Number;
                break;

            case FUNCTION_NOT:
                m_n64Number ^= 0xffffffffffffffffL;
                break;

            case FUNCTION_SHL:
                m_n64Number <<= 1;
                break;

            case FUNCTION_SHR:
                m_n64Number >>= 1;
                break;

            case FUNCTION_ROL:
                // Rotation works within the current width. The signed mask marks the top bit, e.g.
                // 8 bits 0x81 ROL gives 0x03 and 0x01 ROR gives 0x80.
                fBit = (m_n64Number & m_n64SignedMask) != 0;
                m_n64Number <<= 1;
                if( fBit )
                    m_n64Number |= 1;
                break;

            case FUNCTION_ROR:
                fBit = (m_n64Number & 1) != 0;
                m_n64Number >>>= 1;
                if( fBit )
                    m_n64Number |= m_n64SignedMask;
                break;

            default:
                return;
        }

        m_fClearOnNext = true;
        // NEG and NOT act on all 64 bits, and this mask trims them back, e.g. 8-bit NEG of 1 gives
        // 0xFF.
        m_n64Number &= m_n64BaseMask;
        displayNumber();
    }

    // Main operation function: applies the operator to the left and right values, returning the right value on error
    protected long operate( long n64Left, long n64Right, int nOperator )
    {

        switch( nOperator )
        {
            case OPERATOR_PLUS:
                return( n64Left + n64Right );

            case OPERATOR_MINUS:
                return( n64Left - n64Right );

            case OPERATOR_TIMES:
                return( n64Left * n64Right );

            case OPERATOR_DIVIDE:
                // Division is unsigned, so in narrow widths a masked negative value divides as its
                // large positive pattern.
                if( n64Right != 0 )
                    return( divideUnsigned(n64Left, n64Right) );
                m_fError = true;
                break;

            case OPERATOR_AND:
                return( n64Left & n64Right );

            case OPERATOR_XOR:
                return( n64Left ^ n64Right );

            case OPERATOR_OR:
                return( n64Left | n64Right );

            case OPERATOR_MOD:
                if( n64Right != 0 )
                    return( n64Left % n64Right );

                m_fError = true;
                break;


            default:
                break;
        }

        // A divide or mod by zero flags the error and yields the right operand, which is 0.
        // Unknown operators also yield the right operand.
        return( n64Right );
    }

    // Do the specific operation conveyted in stack element
    protected void operate( int nIndex )
    {
        int     nOperator;

        nOperator = m_Stack[nIndex].nOperator;
        m_n64Number = operate( m_Stack[nIndex].n64Number, m_n64Number, nOperator );

        // Masking after every step makes each intermediate result wrap to the current width.
        m_n64Number &= m_n64BaseMask;                       // adjust number for the base
        displayNumber();
    }

    protected boolean calculate()
    {
        if( m_nStackIndex == 0 )
            return( false );

        // Entries are popped from the top, and each result becomes the right operand of the entry
        // below. An error stops the loop, but the stack is still emptied.
        while( m_nStackIndex != 0 && !m_fError )
        {
            m_nStackIndex--;
            operate( m_nStackIndex );
        }

        m_nStackIndex = 0;
        if( m_fError )
            m_fClearOnNext = true;

        return( true );
    }

    protected void playSoundFX(int resID) {
        if (m_soundClick != 0) {
            m_soundPlayer.play(m_soundClick, 1, 1, 0, 0, 1);
        }
    }

    protected void buttonClick()
    {
        if( !m_fClick )
            return;

        playSoundFX(R.raw.keyclick);
    }

    protected void    updateMR()
    {
        m_ButtonMOut.setSelected(m_fHasMemory);
    }

    protected void displayBinary()
    {
        char[]      text = new char[256];        // up to 255 bits, plus trailing NUL
        long        n64;
        long        nMask;
        long        nTest;
        String      s;
        int         nStart;
        int         length;


        if( m_n64Number == 0 )
        {
            m_wndDisplay.setText("0");
            return;
        }

        // Build a mask for this value
        nMask = 1;
        // Finds the highest set bit. nMask ends at that power of two and length is the bit count,
        // e.g. 5 gives mask 4 and length 3 for "101". With bit 63 set the mask goes negative,
        // which is why it is halved with divideUnsigned.
        n64 = m_n64Number;
        length = 0;
        do
        {
            n64 = divideUnsigned(n64, BASE_BINARY);
            if( n64 != 0 )
                nMask *= BASE_BINARY;

            length++;
        }
        while( n64 != 0 );

        if( length > 254 )      // allow for trailing NUL
            return;


        // Generate the string
        nStart = 0;
        n64 = m_n64Number;

        for( int i = 0; i < length; i ++ )
        {

            nTest = (n64 & nMask);
            if( nTest != 0 )
            {
                text[nStart] = '1';
                n64 -= nTest;
            }
            else
                text[nStart] = '0';

            nMask = divideUnsigned(nMask, BASE_BINARY);
            nStart++;
        }

        text[nStart] = 0;
        s = String.copyValueOf(text, 0, nStart);
        checkDisplayForText(s);
        m_wndDisplay.setText(s);
    }

    protected void displayInBase( int nBase )
    {
        char[]      text = new char[256];        // room for any 64-bit number in the base
        long        n64;
        String      s;
        long        nNumber;
        int         nStart;
        int         nIndex;

        if( m_n64Number == 0 )
        {
            m_wndDisplay.setText("0");
            return;
        }

        // Digits are written leftwards from index 254. The remainder is n - q*base, e.g. 12 in
        // base 12 yields "10".
        text[255] = 0;
        nIndex = 255;
        nNumber = m_n64Number;
        nStart = 0;
        while( nNumber != 0 )
        {
            n64 = divideUnsigned(nNumber, nBase);
            n64 = nNumber - (n64 * nBase);
            nNumber = divideUnsigned(nNumber, nBase);

            // We know the remainder is one digit in the base...
            nIndex--;
            text[nIndex] = n64 < nBase ? HEXCHAR[(int) n64] : '0';
            nStart++;

            if( nIndex < 0 )
                break;
        }

        s = String.copyValueOf(text, nIndex, nStart);
        checkDisplayForText(s);
        m_wndDisplay.setText(s);
    }

    public String toUnsignedString(long n)
    {
        BigInteger x = BigInteger.valueOf(n);

        // Negative longs are lifted by 2^64, e.g. -1 becomes 18446744073709551615.
        if (x.signum() < 0) {
            x = x.add(TWO_64);
        }
        return x.toString();
    }

    protected void displayDecimal()
    {
        String  s;

        // In 64-bit mode signed output comes straight from the long, and unsigned output goes
        // through BigInteger. Below 64 bits a set width sign bit is shown as minus the two's
        // complement within the mask. For 8 bits, 0xFF shows -1 and 0x80 shows -128.
        if( m_fHuge )
        {
            // Easy / 64-bits doubling as signed or unsigned long or for INT64_MIN its 0x8000000000000000 (which is a pretty big unsigned number. 19 digits)
            if( m_fSigned )
                s = String.format("%d", m_n64Number);
            else
                s = toUnsignedString(m_n64Number);
        }
        else
        {
            // Negative numbers need a little care
            if( m_fSigned && (m_n64Number & m_n64SignedMask) != 0 )
                s = String.format("-%d", ((~m_n64Number) & m_n64BaseMask) + 1);
            else
                s = toUnsignedString(m_n64Number);
        }
        checkDisplayForText(s);
        m_wndDisplay.setText(s);
    }

    protected void  checkDisplayForText( String s )
    {
        float   flSizeTest;
        float   flWidth;

        // Resizing waits until getMetrics has run. Before that the scaled density and display
        // width are still zero.
        if (m_flScaledDensity <= 0)
            return;

        Paint paint = m_wndDisplay.getPaint();
        flSizeTest = m_wndDisplay.getTextSize();
        flWidth = paint.measureText(s);

        // If the text is larger than the screen we need to reduce the size
        if( flWidth > m_flWidthDisplay )
        {
            while( flWidth > m_flWidthDisplay )
            {
                // Shrinks one scaled-density step at a time until the text fits. It gives up at
                // zero size and keeps the last size tried.
                flSizeTest -= m_flScaledDensity;                        // reduce the size each time round the loop
                if (flSizeTest <= 0)                                    // protection against getting stuck with zero sized text
                    return;

                m_wndDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, flSizeTest);
                flWidth = paint.measureText(s);
            }

            m_fTextResized = true;
        }
        else if( m_fTextResized )
        {
            // Use a temporary paint rather than play with the actual display text size or we will see shrinking and expanding rather than just a resize to the largest font that will get the whole number on
            flSizeTest = m_flTextSize;
            // Regrowing is measured on the scratch Paint from the original size downwards. This
            // way the display goes straight to the largest size that fits instead of visibly
            // shrinking and expanding.
            m_Paint.setTextSize(flSizeTest);
            flWidth = m_Paint.measureText(s);


            // The display text is smaller but will the next best thing be big enough for our text?
            while( flWidth > m_flWidthDisplay )
            {
                flSizeTest -= m_flScaledDensity;                        // reduce the size each time round the loop
                if (flSizeTest <= 0)                                    // protection against getting stuck with zero sized text
                    return;

                m_Paint.setTextSize(flSizeTest);
                flWidth = m_Paint.measureText(s);
            }


            if( flSizeTest == m_flTextSize )
                resetDisplay();                         // we're back to the original text size
            else
                m_wndDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, flSizeTest);
        }
    }

    protected void resetDisplay()
    {
        if( !m_fTextResized )
            return;

        // Return the screen text to the default
        m_wndDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_flTextSize);
        m_fTextResized = false;
    }

    protected void displayNumber()
    {
        String              s;


        if( m_fError )
        {
            resetDisplay();
            m_wndDisplay.setText(R.string.string_error);
            return;
        }

        s = null;
        switch( m_nBase )
        {
            case BASE_HEX:
                // %X prints a negative long as its unsigned two's complement pattern.
                s = String.format("%X", m_n64Number);
                break;

            case BASE_OCTAL:
                if( (m_n64Number >> 32) == 0 )
                    s = String.format("%o", (int) m_n64Number);
                else
                {   // We have to hand build this because there is no 64-bit integer equivalent for %o
                    int nLow;
                    int nMid;
                    int nHigh;
                    long n64;

                    // The value is split into 30-bit chunks of ten octal digits each, plus the top
                    // 4 bits (30+30+4 = 64). Lower chunks are zero-padded. Example: 2^40 gives
                    // nMid 02000 and nLow 0, printed as "2000" followed by ten zeros.
                    nLow = (int) (m_n64Number & 0x3fffffff);
                    n64 = m_n64Number >> 30;
                    nMid = (int) (n64 & 0x3fffffff);
                    n64 >>= 30;

                    // Masking with 0xf discards the sign extension that >> brought in.
                    nHigh = (int) (n64 & 0xf);
                    if( nHigh != 0 )
                        s = String.format("%o%010o%010o", nHigh, nMid, nLow);
                    else if( nMid != 0 )
                        s = String.format("%o%010o", nMid, nLow);
                    else
                        s = String.format("%o", nLow);
                }
                break;

            case BASE_DECIMAL:
                displayDecimal();
                break;

            case BASE_BINARY:
                displayBinary();
                break;

            case BASE_DOZENAL:
                displayInBase(BASE_DOZENAL);
                break;

            default:
                break;
        }

        if( s != null )
        {
            checkDisplayForText(s);
            m_wndDisplay.setText(s);
        }
    }

    // Division function that can handle signed or unsigned (because Java doesn't cover this like C does)
    protected long divideUnsigned( long n64, long n64Divisor )
    {
        // Treats both operands as unsigned 64-bit values, since Java's / is signed. The divisor
        // must be nonzero; a zero divisor reaches n64 / n64Divisor and throws. Example: dividing
        // 0xFFFFFFFFFFFFFFFF (2^64-1) by 10 halves to 2^63-1, which divides to 922337203685477580.
        // Doubling gives 1844674407370955160, which leaves a remainder of 15. Since 15 >= 10 the
        // result becomes 1844674407370955161.
        long    n64Result;

        // Check the divisor sign
        if( n64Divisor >= 0 )
        {
            // Easy if the dividend is also unsigned
            if( n64 >= 0 )
                return( n64 / n64Divisor );


            // Otherwise fake dividing by 2 and multiplying by two to ensure we keep the right sign
            n64Result = (n64 >>> 1) / n64Divisor;
            // Halving the dividend can lose up to one divisor's worth from the quotient. The
            // remainder left after subtracting result*divisor is checked, and the result is bumped
            // by one when that remainder is still at least the divisor.
            n64Result <<= 1;

            // There is potentially missing remainder here, but we only have an integer result
            n64 -= (n64Result * n64Divisor);

            // Check for an adjusted remainder caused by dividing the dividend
            if( n64 < 0 || n64 >= n64Divisor )
                n64Result++;

            return( n64Result );
        }

        // The result is going to be 1 or 0. It will only be 1 is the dividend is equal or larger the divisor (beause the sign bit is set, where as the divisor isn't
        if( n64 < 0 && n64 >= n64Divisor )
            n64Result = 1;
        else
            n64Result = 0;

        // A divisor with its top bit set is at least 2^63 unsigned, so the quotient is 0 or 1.
        // When both values are negative, a signed >= gives the same answer as an unsigned one.
        return( n64Result );
    }

    protected boolean overFlowing( int newDigit )
    {
        long n64Test;

        n64Test = m_n64Number * m_nBase;
        n64Test += newDigit;

        if( m_fHuge )
        {
            // Divide back down
            n64Test = divideUnsigned( n64Test, m_nBase);

            // This check ONLY overflows on a 64 bit number because we don't have a 65th bit to see the carry the the multiply caused, but we can catch this with the division
            if( compareUnsigned(n64Test, m_n64Number) == 0 )
                return( false );

            // In 64-bit mode a lost carry is detected by dividing back down. (n*base + d) / base
            // equals n only when nothing wrapped past bit 63, provided d < base.
            return(true);
        }

        // If the number is bigger than the base mask then we need forget the digit and make it a number size accepted by the current base
        if( compareUnsigned(n64Test, m_n64BaseMask) <= 0 )
            return( false );
        // Below 64 bits the candidate is compared with the width mask, e.g. 8 bits decimal with 25
        // becomes 259 > 255, so it is refused.
        return( true );
    }

    public void onClickAC(View view) {
        buttonClick();

        // Wipe everything clean and start again (including the operator selection stack)
        selectOperator( 0, 0 );
        m_nStackIndex = 0;
        m_fError = false;
        m_fClearOnNext = false;
        m_fAllowEquals = false;

        clearDisplay();
    }

    public void onClickCE(View view) {
        // After an error, CE behaves as AC.
        if (m_fError) {
            onClickAC(null);
            return;
        }

        buttonClick();

        // CE cancels operator select OR the number being entered in the calculator and effectively undoes what was in progress, but does not clear the operator selection stack
        if (m_ButtonSelectedOp != null)
        {
            m_ButtonSelectedOp.setSelected(false);
            m_ButtonSelectedOp = null;
            m_nButtonSelectedId = 0;

            // wind back to the state before that operator was pressed
            restoreState();
        } else if (m_fClearOnNext || !m_fBackspace)
            m_n64Number = 0;
        else {
            // Backspace drops the last digit, e.g. hex 1A3 becomes 1A. It applies only while a
            // number is still being typed; otherwise CE clears to 0.
            m_n64Number = divideUnsigned(m_n64Number, m_nBase);
        }

        m_fAllowEquals = false;
        displayNumber();
    }

    public void onClickEquals(View view) {
        buttonClick();

        // EQUALS will do one more operation if there is a number entered AND the last operation was successful
        if( m_ButtonSelectedOp != null )
        {
            m_ButtonSelectedOp.setSelected(false);
            m_ButtonSelectedOp = null;
            m_nButtonSelectedId = 0;
        }

        if( m_fAllowEquals )
        {
            // A repeated = applies the last operator again with the remembered right operand. For
            // example, 5 + 3 = shows 8, and a further = shows 11.
            m_n64Number = operate(m_n64Number, m_n64LastNumber, m_nLastOp);
            m_n64Number &= m_n64BaseMask;
            displayNumber();
        }
        else
        {
            // The first = remembers the current entry as the right operand for later repeats.
            m_n64LastNumber = m_n64Number;
            // An empty stack leaves the flags untouched, so = with no pending operator does
            // nothing further.
            if( !calculate() )
                return;
        }

        m_fClearOnNext = true;
        m_fAllowEquals = true;
    }

    protected void onDigitBefore()
    {
        // Any number pressed after a selected operator, will cancel the operator selection (but have no effect on the stack
        if( m_ButtonSelectedOp != null )
        {
            m_ButtonSelectedOp.setSelected(false);
            m_ButtonSelectedOp = null;
            m_nButtonSelectedId = 0;
        }

        // Any entry after an error starts from a full clear, and after an operator or result the
        // next entry starts a new number.
        if( m_fError )
            onClickAC(null);
        else if( m_fClearOnNext )
        {
            m_fClearOnNext = false;
            m_fError = false;
            m_n64Number = 0;
        }

        // Clearing this makes the next = evaluate the stack instead of repeating the last
        // operation.
        m_fAllowEquals = false;
    }

    protected void onDigit(int digit) {

        if (digit >= m_nBase) {
            return;
        }

        buttonClick();

        onDigitBefore();

        // Only the decimal and dozenal bases have numbers larger than 'unit' digits of the base mask
        int maxdig;

        // For binary, octal and hex, the mask is 2^k-1 and n*base is a multiple of base, so if
        // n*base fits then any digit below the base fits too. Decimal and dozenal have to test the
        // real digit: 25*10 = 250 fits in 8 bits but 259 does not.
        maxdig = (m_nBase == BASE_DECIMAL || m_nBase == BASE_DOZENAL) ? digit : 0;

        if( overFlowing(maxdig) )
            return;

        m_n64Number = (m_n64Number * m_nBase) + digit;
        displayNumber();

    }

    public void onClickF(View view) {
        onDigit(0xf);
    }

    public void onClickE(View view) {
        onDigit(0xe);
    }

    public void onClickD(View view) {
        onDigit(0xd);
    }

    public void onClickC(View view) {
        onDigit(0xc);
    }

    public void onClickB(View view) {
        onDigit(0xb);
    }

    public void onClickA(View view) {
        onDigit(0xa);
    }

    public void onClick9(View view) {
        onDigit(9);
    }

    public void onClick8(View view) {
        onDigit(8);
    }

    public void onClick7(View view) {
        onDigit(7);
    }

    public void onClick6(View view) {
        onDigit(6);
    }

    public void onClick5(View view) {
        onDigit(5);
    }

    public void onClick4(View view) {
        onDigit(4);
    }

    public void onClick3(View view) {
        onDigit(3);
    }

    public void onClick2(View view) {
        onDigit(2);
    }

    public void onClick1(View view) {
        onDigit(1);
    }

    public void onClick0(View view) {
        onDigit(0);
    }

    public void onClick00(View view) {
        long    nPrevious;

        buttonClick();

        onDigitBefore();

        if( overFlowing( 0) )
            return;

        // The number is temporarily set to n*base so overFlowing can check the second digit. It is
        // put back if that digit would not fit.
        nPrevious = m_n64Number;
        m_n64Number = nPrevious * m_nBase;
        if( overFlowing( 0) )
        {
            m_n64Number = nPrevious;
            return;
        }

        m_n64Number = nPrevious * (m_nBase * m_nBase);

        displayNumber();
    }

    public void onClickMPlus(View view) {
        buttonClick();

        m_n64Memory += m_n64Number;
        // Memory wraps to the current width.
        m_n64Memory &= m_n64BaseMask;
        m_fHasMemory = true;
        m_fClearOnNext = true;
        updateMR();
    }

    public void onClickMMinus(View view) {
        buttonClick();

        m_n64Memory -= m_n64Number;
        m_n64Memory &= m_n64BaseMask;

        m_fHasMemory = true;
        m_fClearOnNext = true;
        updateMR();
    }

    public void onClickMin(View view) {
        buttonClick();

        m_n64Memory = m_n64Number;
        m_fHasMemory = true;
        m_fClearOnNext = true;
        updateMR();
    }

    // Write the number in the [M]emory [R]egister to the display
    public void onClickMR(View view) {
        buttonClick();

        onDigitBefore();
        m_n64Number = m_n64Memory;
        // A recalled value is replaced by the next digit instead of being appended to.
        m_fClearOnNext = true;
        displayNumber();
    }

    // [M]emory [C]lear. Deletes the value in the memory register
    public void onClickMC(View view) {
        buttonClick();

        m_n64Memory = 0;
        m_fHasMemory = false;
        m_ButtonMOut.setSelected(false);
    }

    public void onClickSHL(View view) {
        onPressedFunction(FUNCTION_SHL);
    }

    public void onClickSHR(View view) {
        onPressedFunction(FUNCTION_SHR);
    }

    public void onClickROL(View view) {
        onPressedFunction(FUNCTION_ROL);
    }

    public void onClickROR(View view) {
        onPressedFunction(FUNCTION_ROR);
    }

    public void onClickNEG(View view) {
        onPressedFunction(FUNCTION_NEG);
    }

    public void onClickNOT(View view) {
        onPressedFunction(FUNCTION_NOT);
    }

    public void onClickMOD(View view) {
        onPressedOperator(view.getId(), OPERATOR_MOD);
    }

    public void onClickAND(View view) {
        onPressedOperator(view.getId(), OPERATOR_AND);
    }

    public void onClickXOR(View view) {
        onPressedOperator(view.getId(), OPERATOR_XOR);
    }

    public void onClickOR(View view) {
        onPressedOperator(view.getId(), OPERATOR_OR);
    }

    public void onClickPlus(View view) {
        onPressedOperator(view.getId(), OPERATOR_PLUS);
    }

    public void onClickMinus(View view) {
        onPressedOperator(view.getId(), OPERATOR_MINUS);
    }

    public void onClickMultiply(View view) {
        onPressedOperator(view.getId(), OPERATOR_TIMES);
    }

    public void onClickDivide(View view) {
        onPressedOperator(view.getId(), OPERATOR_DIVIDE);
    }

    protected void setBase( int nBase, boolean fSavePreference )
    {
        // A base of 0 means no preference stored and falls back to hex.
        if ( nBase == 0 )
            nBase = BASE_HEX;

        m_nBase = nBase;
        // Digits 0 and 1 are always enabled. Each other digit is enabled only when it is below the
        // base.
        m_Button2.setEnabled( nBase > 2 );
        m_Button3.setEnabled( nBase > 2 );
        m_Button4.setEnabled( nBase > 2 );
        m_Button5.setEnabled( nBase > 2 );
        m_Button6.setEnabled( nBase > 2 );
        m_Button7.setEnabled( nBase > 2 );
        m_Button8.setEnabled( nBase > 8 );
        m_Button9.setEnabled( nBase > 8 );
        m_ButtonA.setEnabled( nBase > 10 );
        m_ButtonB.setEnabled( nBase > 10 );
        m_ButtonC.setEnabled( nBase > 12 );
        m_ButtonD.setEnabled( nBase > 12 );
        m_ButtonE.setEnabled( nBase > 12 );
        m_ButtonF.setEnabled( nBase > 12 );

        m_ButtonHex.setSelected( m_nBase == BASE_HEX );
        m_ButtonDec.setSelected( m_nBase == BASE_DECIMAL );
        m_ButtonOct.setSelected( m_nBase == BASE_OCTAL );
        m_ButtonBin.setSelected( m_nBase == BASE_BINARY );
        if( m_fHasDozenal )
            m_ButtonDoz.setSelected(m_nBase == BASE_DOZENAL);

        if( fSavePreference )
        {
            SharedPreferences.Editor    editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putInt("nbase", m_nBase);
            editor.apply();
        }
    }
    
    protected void SetMode(int nBase )
    {
        int nOld = m_nBase;

        if( nBase == nOld )
            return;

        setBase( nBase, true);
        if( nOld == BASE_DECIMAL )
            m_n64Number &= m_n64BaseMask;

        displayNumber();
    }

    public void onClickHEX(View view) {
        buttonClick();
        SetMode( BASE_HEX );
    }

    public void onClickDEC(View view) {
        buttonClick();
        SetMode( BASE_DECIMAL );
    }

    public void onClickOCT(View view) {
        buttonClick();
        SetMode( BASE_OCTAL );
    }

    public void onClickBIN(View view) {
        buttonClick();
        SetMode( BASE_BINARY );
    }

    public void onClickDOZ(View view) {
        buttonClick();
        SetMode( BASE_DOZENAL );
    }

    public void onClickSettings(View view) {
        Intent intent;

        buttonClick();
        save();     // backup the calculator memory just in case
        intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        m_fSavedState = false;   // we aren't returning to this activity by pressing BACK, so don't restore

        settingsChanged(false);
        // The number is cut down to a narrower width chosen in settings. A signedness change only
        // affects how decimal is displayed.
        if( m_n64BaseMask0 != m_n64BaseMask )
        {
            m_n64Number &= m_n64BaseMask;
            displayNumber();
        }
        else if( m_nBase == BASE_DECIMAL && m_fSigned0 != m_fSigned )
        {
            displayNumber();
        }
    }

    protected void updateModes()
    {
        if( m_fHasDozenal )
        {
            if( m_ButtonDoz.getVisibility() != View.VISIBLE )
            {
                m_ButtonDoz.setVisibility(View.VISIBLE);
                m_ButtonDoz.setSelected(m_nBase == BASE_DOZENAL);
            }
        }
        else
        {
            if( m_ButtonDoz.getVisibility() == View.VISIBLE )
            {
                m_ButtonDoz.setVisibility(View.GONE);

                // If dozenal has been turned off AND it is on then force it off now
                if( m_nBase == BASE_DOZENAL )
                {
                    // Hiding dozenal while it is the active base forces hex. The visibility checks
                    // make this act only when the setting flips.
                    m_ButtonHex.setSelected(true);
                    SetMode(BASE_HEX);
                }
            }
        }
    }

    protected void  settingsChanged( boolean fResetBase )
    {
        int             nWidthIndex;
        SharedPreferences   prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if( fResetBase )
            setBase(prefs.getInt("nbase", BASE_HEX), false);

        // The width index is stored as a string. Values outside 0..6 fall back to 6, the full 64
        // bits.
        nWidthIndex = Integer.parseInt(prefs.getString("nbits", "6"));
        if( nWidthIndex < 0 || nWidthIndex > 6 )
            nWidthIndex = 6;
        m_fClick = prefs.getBoolean("switch_keyclick", true);
        m_fBackspace = prefs.getBoolean("switch_cebackspace", false);
        m_fSigned = prefs.getBoolean("switch_signed", true);
        m_fPrecedence = prefs.getBoolean("switch_precedence", true);
        m_fHasDozenal = prefs.getBoolean("switch_dozenal", false);

        // Index to width: 0→8, 1→12, 2→16, 3→24, 4→32, 5→48, 6→64 bits. Only 64 bits counts as
        // huge.
        m_n64BaseMask = BASE_MASK[nWidthIndex];
        m_n64SignedMask = SIGNED_MASK[nWidthIndex];
        m_fHuge = (nWidthIndex == 6);

        updateModes();
    }

    protected int compareUnsigned( long nLeft, long nRight )
    {
        // Unsigned order: a top bit set only on the left means left is bigger, and set only on the
        // right means right is bigger. When both have it, the lower 63 bits decide.
        if( (nLeft & 0x8000000000000000L) != 0 )
        {       // nLeft is over the signed boundary
            if( (nRight & 0x8000000000000000L) == 0 )
                return( 1 );    // you bigger than me left and are automatically bigger than nRight

            // Both numbers are big, so throw away the top bit and compare normally
            nLeft &= 0x7fffffffffffffffL;
            nRight &= 0x7fffffffffffffffL;
        }
        else if( (nRight & 0x8000000000000000L) != 0 )
            return( -1 );


        // Now compare the value without thinking about the sign bit
        if( nLeft < nRight )
            return(-1);
        if( nLeft == nRight )
            return(0);

        return(1);
    }
}
