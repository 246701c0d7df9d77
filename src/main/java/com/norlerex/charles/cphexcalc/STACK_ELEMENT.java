package com.norlerex.charles.cphexcalc;

// STACK_ELEMENT
//
// Defines a class for holding operators and their arguments.
//

class STACK_ELEMENT {
    int    nOperator;
    /**
     * Signed 64-bit, so values with the top bit set read negative.
     */
    long   n64Number;
}
