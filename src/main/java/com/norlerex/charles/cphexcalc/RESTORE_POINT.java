package com.norlerex.charles.cphexcalc;

// RESTORE_POINT
//
// Defines data to save/restore current state.
//

class RESTORE_POINT {
    /**
     * Starts null; whoever builds a restore point must assign this array.
     */
    STACK_ELEMENT     Stack[];
    int               nStackIndex;
    long              n64Number;
}
