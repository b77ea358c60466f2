package com.ibm.jvm.ras.dump.format;

/**
 * A group of registers of one type, such as GPR or FPR. getStackPointer may return null when no
 * stack pointer is associated with the bank.
 */
public abstract class DvRegisterBank {

   
    /**
     * Access the registers for this bank. Note that the registers may be broken
     * down into subcomponents, as if subregisters.
     * 
     * @return an array of registers
     * 
     */
    public abstract DvRegister[] getRegisters();

    /**
     * 
     * @return a string with the register bank type (e.g. PSW) Type could be:
     *	 	'PSW'
     *	     'GPR'
     *		 'SPR'
     *		'FPR'
     *		 'Condition'
     */
    public abstract String type();
    
    /**
     * 
     * @return an address representing the stack pointer associated with the register bank or null.
     * 	
     * 
     */

    public abstract DvAddress getStackPointer();

}
