package com.ibm.jvm.ras.dump.format;

/**
 * One register from a dump, possibly split into subregisters. subcall_id 0 selects the base
 * register, and getCount gives how many subregisters exist, so getValue and getName should be
 * called with ids inside that range.
 */
public abstract class DvRegister {

		/**
	   *  Access the content of the register as an Address.
	   *	This is sometimes useful when the content is known as an address but you want
       *  to access it via the DvAddress functionality.
	   * @return this register (as an address)
	   *
	   */
        public  abstract DvAddress getAddressValue ();
	
       /**
        *  Access the content of the register as a string.
        * @return this register (as a string)
        *
        */
        public  abstract String getStringValue ();
      
        /**
         *  Access the content of the register as an array of strings. 
         *  This is useful for register values that can be broken down into nodes under this register.  
         * @return this register (as a string array)
         *
         */
        public  abstract String [] getStringArray ();

        /**
         *   Optional description of the register or its sub-fields, as returned by the dump reader.
         * 
         * @return this register description string
         *
         */
        public  abstract String description ();
        
        /**
         *  Get value of the Register, allowing for a possible subcall_id. 
         * @param subcall_id - identifies the subregister ( 0 = base register) 
         * @return this register at the subregister level requested
         *
         */
        public  abstract long getValue (int subcall_id);
        
        /**
         *  Get a name for the register plus its sub_id - e.g. for a floating point register
         *  F0: F1: etc
         * @param subcall_id - identifies the subregister ( 0 = base register) 
         * @return the name of this register at the subregister level requested
         *
         */
        public  abstract String getName (int subcall_id);
        
        /**
         * @return the number of different subregisters associated with this register
         *
         */
        
        public  abstract long getCount ();


}
