/*
 * Walks the class chains recorded in a JVM dump to build a shared table of class details, then
 * formats methods, static fields, instance fields and instance values for a chosen class.
 * getClasses calls getClassesForCategory for three hint-named chains. Each chain entry is either
 * recorded through storeClass or, when it carries a nonzero shared_class_id, handed to
 * processSharedClass, which follows mirror-table entries and also calls storeClass. storeClass
 * appends ClassDetails to DvClassCommands' classes vector and indexes them by address and by
 * upper-cased name, and the display methods and getInstanceValues look classes up there. The
 * static block sizes start at zero and are set by getClasses, so the methods that step through
 * method or field blocks need getClasses to have run first.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.CType;
import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.dump.format.ClassDetails;
import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvAddressException;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvConstants;
import com.ibm.jvm.ras.dump.format.DvDump;
import com.ibm.jvm.ras.dump.format.DvThread;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.util.Vector;

/*
 * Functions and data shared by SOV Type verbs which relate to areas of (GENERAL) classloader support (as
 * interpreted by SOV JVMs)
 *
 */
public class DvClassSupportSov extends CommandPlugin {

    private static DvClassSupportSov selfRef = null;
    private static int ptrLength = 4;
    /**
     * Byte size of one methodblock, taken from the type definitions in getClasses; showMethods
     * adds it to move from one block to the next in a class's contiguous methods array, so while
     * it is zero every pass reads the same block.
     */
    private static int methodBlockSize = 0;
    /**
     * Byte size of one fieldblock, set by getClasses; showStatics and showFields add it to step
     * through the fields array, and the stride only moves once getClasses has run.
     */
    private static int fieldBlockSize = 0;
    private static int cc1 = 0; // No. of classes found via loadedClasses.
    private static int cc2 = 0; // No. of classes found via loadedACSClasses
    private static int cc3 = 0; // No. of classes found via loadedSystemClasses
    /**
     * Not reset anywhere here; getClassesForCategory and processSharedClass add to it for each
     * stored class, and storeClass reads it to skip the duplicate-address check until a first
     * class exists and to number the proposed entry in its circularity message.
     */
    private static int totalClassesCount = 0; // Total classes found
    /**
     * Empty array handed back by getSyntax.
     */
    private static String[] commandsSupported = { };

    /**
     * Suffix list returned by getSuffixes.
     */
    private static String[] mySuffixes = { "sov" } ;

    /**
     * Address of the class mirror table, zero until processSharedClass reads it from the
     * CLASSMIRRORS hint; entries are pointer-sized, so with 8-byte pointers shared_class_id 5 sits
     * at mirrorTable + 40.
     */
    private static long mirrorTable = 0L;
    /**
     * Set by showFields to the value offset of the field named "value" whenever java/lang/String's
     * fields are shown.
     */
    private static long stringValueOffset = 0L;

    /**
     * The ClassDetails stored for java/lang/String, kept by storeClass so getInstanceValues can
     * skip the name lookup for strings; null until such a class has been stored.
     */
    private static ClassDetails javaLangString = null;
    /**
     * Appended to getInstanceValues' text whenever that method ends with success false.
     */
    private final static String badString = "Unable to get Instance Values";

    public String[] getSuffixes( ) { return mySuffixes; }

    /**
     * Each construction overwrites the static selfRef and re-reads ptrLength from DvUtils, so
     * these statics reflect the latest instance.
     */
    public DvClassSupportSov() {
        selfRef = this ;
        ptrLength = DvUtils.pointerLength();
    }

    public String pluginName() { return "General plugin supporting DVClassCommands (for sov)"; }
    public String[] getSyntax() { return commandsSupported ; }
    public String[] guiPopupSyntax() { return null; }

    /*
     * getClasses ....... get details of all the classes in the core
     *        in order to populate the classes hashtable.
     */
    public void getClasses(Vector result) {

        // Has it already been run? If so theClassesVector will have entries
        if ( 0 == DvClassCommands.getTheClassesVector().size()) {
            // no entries currently set up
            cc1 = getClassesForCategory("LOADEDCLASSES", result);
            // The system-class chain is walked before the ACS chain, so its classes get lower
            // indices in the classes vector; the counts go into cc3 and cc2 to match their names.
            cc3 = getClassesForCategory("LOADEDSYSTEMCLASSES", result);
            cc2 = getClassesForCategory("LOADEDACSCLASSES", result);

            // Lines are reported as loadedClasses, ACS, System, which is not the order the chains
            // were walked in.
            result.add(" Number of classes found via loadedClasses       = " + cc1);
            result.add(" Number of classes found via loadedACSClasses    = " + cc2);
            result.add(" Number of classes found via loadedSystemClasses = " + cc3);
        }
        // Block sizes are looked up on every call, including when the table was already built, so
        // the show methods have a stride after any run of getClasses.
        methodBlockSize = CType.find("methodblock").getSize();
        fieldBlockSize = CType.find("fieldblock").getSize();
        DvUtils.writetoTrace("methodblock size is x" + Integer.toHexString(methodBlockSize));
        DvUtils.writetoTrace("fieldblock size is x" + Integer.toHexString(fieldBlockSize));
    }

    /*
     * getClassesForCategory
     *    Build up details of the classes for a category
     */
    private int getClassesForCategory(String category, Vector result) {
        DvUtils.writetoTrace("Entry: DvClassCommands.getClassesForCategory -" + category);
        DvDump currentDump = DvConsole.theDump;
        int classCount = 0;
        // The current thread from the dump gives the JVM id used to pick that JVM's hints.
        final DvThread thread = (DvThread) DvUtils.getAPT(DvConsole.theDump,"T");
        long current_position = 0L;
        long Java_lang_Class_obj_position=0L;
        final DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(currentDump,"A");

        // The hint is a hex string with the start address of this category's chain; a null hint
        // yields the message below and a count of 0.
        final String hint = DvUtils.getJVMHint(DvUtils.jvmFromThreadId(thread.id()),category);
        if (null != hint) {
            current_position = DvUtils.hexToLong(hint);
            try {
                DvUtils.writetoTrace("  current_start = " + Long.toHexString(current_position));
                Java_lang_Class_obj_position = 0L;
                if (0L != current_position) {
                    // A zero start address leaves the obj position at 0, so delta becomes 0 and
                    // the loop below is never entered.
                    Java_lang_Class_obj_position = DvUtils.getFieldAddress(current_position, new String[] { "Hjava_lang_Class", "obj" }, space);
                }
                // Distance from a chain entry to its obj field, taken once from the first entry
                // and passed to storeClass, which subtracts it to get the class address; start
                // 0x1000 with obj at 0x1008 gives delta 8, so obj 0x2008 is recorded as class
                // 0x2000.
                final long delta = Java_lang_Class_obj_position - current_position;
                // The walk ends when the next obj position is 0, when an entry is not stored, or
                // when an address read throws.
                while (0L != Java_lang_Class_obj_position ) {
                    final long saved_current_position = Java_lang_Class_obj_position;
                    boolean knownClass = false ;

                    DvAddress shared_class_id_position = space.createAddress(DvUtils.getFieldAddress(Java_lang_Class_obj_position, new String[] {
                            "Classjava_lang_Class", "shared_class_id" }, space));
                    // shared_class_id is read as a 4-byte int at the obj position; nonzero marks a
                    // shared class reached through the mirror table.
                    int shared_class_id = space.readInt(shared_class_id_position);
                    if (0 != shared_class_id) {
                        // Shared classes
                        classCount += processSharedClass(
                                        Java_lang_Class_obj_position,
                                        space,currentDump,delta,shared_class_id,result);
                    } else {
                        // Non-shared classes are stored with mirror_obj 0, so storeClass reads
                        // statics from this entry itself.
                        knownClass = storeClass(Java_lang_Class_obj_position,space,currentDump,delta,result, 0L);
                        if ( true == knownClass ) { // Slot for class added.....
                            totalClassesCount++ ;
                            classCount++;
                        }
                    }
                    // knownClass stays false after the shared branch, so a shared entry always
                    // ends this chain walk once processSharedClass returns.
                    if ( true == knownClass ) {
                        // get the address of a ClassMirror data (for the next
                        // go
                        // around the mill)
                        Java_lang_Class_obj_position = DvUtils.getPtrFromPtr(
                                            currentDump,
                                            space,
                                            DvUtils.getFieldAddress(
                                                saved_current_position,
                                                new String[] {
                                                    "MirroredClassData",
                                                    "memory_table" }, space));

                        // The memory_table field of the current entry holds the next entry's
                        // address; a zero pointer ends the chain, otherwise the loop continues
                        // from that entry's obj field.
                        final long next_class_position = Java_lang_Class_obj_position;
                        if (0L != Java_lang_Class_obj_position)
                            Java_lang_Class_obj_position = DvUtils
                                        .getFieldAddress(
                                            next_class_position,
                                            new String[] {
                                              "Hjava_lang_Class", "obj" }, space);
                    } else
                        Java_lang_Class_obj_position = 0; // Can't continue

                }
            } catch (DvAddressException e) {
                // An address failure stops this category; classes already stored stay in the
                // vector and the count so far is still returned.
                result.add(" DvAddressException whilst accessing class");
                result.add(" data from file:\n" + e.getMessage());
            }
        } else {
            // Reached when the JVM has no hint under this category name.
            result.add(" Hint missing for category " + category);
            result.add(" Probably due to mismatch in types file.");
        }
        DvUtils.writetoTrace("Exit: DvClassCommands.getClassesForCategory -" + category + "  count=" + classCount);
        return classCount ;
    }

    /**
     * showMethods ..... Display method block details for a nominated class
     *
     * @param possibleClass
     *            - class details
     * @param result
     *            - results vector
     * @param neat
     *            - expunge format identifiers
     */
    public void showMethods( final ClassDetails possibleClass,
                                      Vector result, final Boolean neat) {
        final DvDump currentDump = DvConsole.theDump;
        DvUtils.writetoTrace("Entry: DvClassCommands.showMethods");
        final DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(currentDump,"A");
        // Added to the zero-based loop index so blocks are shown as #1, #2 and so on.
        final int counter = 1; // used to number the methodblocks

        // Word size decides whether clazzCheck compares a 64-bit or an unsigned 32-bit pointer.
        final boolean sixtyFourBit = DvUtils.is64BitSystem(currentDump
                    .getArchitecture());
        result.add("\n Method Block details follow.....\n" + " ===========================\n");
        // The result vector holds ClassDetails and CTypeObject objects as well as strings, so
        // consumers must handle mixed element types.
        result.add((ClassDetails) possibleClass);
        result.add("\n");
        // methods_count is a short; zero or a negative value prints the no-methods line instead of
        // walking blocks.
        if (0L < possibleClass.methods_count) {
                long position = possibleClass.methods;
                for (int i = 0; i < possibleClass.methods_count; i++) {
                    final DvAddress address = space.createAddress(position);
                    // Blocks outside the dump are reported and skipped, but position still
                    // advances so later blocks keep their places.
                    final boolean checkedOK = DvUtils.checkAddressInDump(address,space);
                    if (true == checkedOK) {

                        // The whole block is formatted as the methodblock type and added after the
                        // header below.
                        final CTypeObject ctd = DvUtils.formatAddrAsType(space,address,"methodblock");
                        // Consistency checks....
                        if ( false == clazzCheck(i,address,possibleClass.address,space,sixtyFourBit) ) {
                            // clazzCheck reads the word at the block's start address and compares
                            // it with the owning class address.
                            result.add("    *** Consistency check failed - clazz field not matching (showMethods)");
                        }

                        // Placeholders survive when member or name is absent or a read fails.
                        String methodName = "!!!Not established!!!";
                        String signature = "!!!Not established!!!";
                        CTypeObject member = null ;
                        CTypeObject nameField = null ;
                        CTypeObject signatureField = null ;

                        member = ctd.getField("member") ;
                        if ( null != member ) {
                            nameField = member.getField("name") ;
                            signatureField = member.getField("signature") ;
                            if ( null != nameField ) {
                                DvAddress nameAddr = null ;
                                try {
                                    // Name and signature fields hold pointers to strings; up to
                                    // 256 bytes are read at each and converted to text.
                                    nameAddr = space.readPointer(space.createAddress(nameField.getAddr()));
                                    methodName = DvUtils.getStringFromBytes(space.readBytes(nameAddr,256L));
                                    // Read in the same try as the name, so a failed signature read
                                    // keeps the name already obtained and the signature
                                    // placeholder.
                                    nameAddr = space.readPointer(space.createAddress(signatureField.getAddr()));
                                    signature = DvUtils.getStringFromBytes(space.readBytes(nameAddr,256L));
                                } catch (DvAddressException e) {
                                    // Name and/or signature unobtainable
                                }
                            }
                        }
                        final StringBuffer sb = new StringBuffer();
                        sb.append("\n Method Block #" ) ;
                        sb.append(i + counter ) ;
                        sb.append(" : ");
                        sb.append(methodName);
                        sb.append("\n    Signature: ");
                        sb.append(signature);
                        sb.append("\n =====================================" ) ;
                        sb.append("\n");
                        result.add(sb.toString());
                        // The formatted block follows its numbered header in the output.
                        result.add(ctd);
                    } else {
                        result.add("   *** Method block #"
                            + i
                            + " address ("
                            + Long.toHexString(position)
                            + ") not valid***");
                    }
                    // Moves to the next block; with methodBlockSize 0x40 and methods at 0x8000,
                    // block #2 is read at 0x8040.
                    position = position + (long) methodBlockSize; // increment the address by the method block size
                }
        } else {
            result.add("   *** Class has NO METHODS ***");
        }
        DvUtils.writetoTrace("Exit: DvClassCommands.showMethods");
    }
    // showMethods

    /**
     * showStatics ..... Display Statics for a nominated class
     *
     * @param possibleClass
     *            - class details
     * @param result
     *            - results vector
     * @param neat
     *            - expunge format identifiers
     */
    public void showStatics(final ClassDetails possibleClass, Vector result, Boolean neat) {
        DvUtils.writetoTrace("Entry: DvClassCommands.showStatics");
        final DvDump currentDump = DvConsole.theDump;
        // Starts the shown numbering at 1.
        final int counter = 1; // used to number the fieldblocks - i.e. to start
                                // numbering at 1 rather than 0
        final boolean sixtyFourBit = DvUtils.is64BitSystem(currentDump.getArchitecture());
        final DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(currentDump,"A");
        // Pointer size scales shared_class_id into the mirror table in staticClassValueAddress.
        final int sizeOfPointer = (int) space.pointerSize();

        result.add("\n Statics for " + possibleClass.name + "\n" + " ===========================\n");
        // Statics are listed only when storeClass marked the class's loader as initialized.
        if ( true == possibleClass.loaderInitd) {
            if (0L < possibleClass.fields_count) {
                long position = possibleClass.fields;
                for (int i = 0; i < possibleClass.fields_count; i++) {
                    final DvAddress address = space.createAddress(position);
                    final boolean checkedOK = DvUtils.checkAddressInDump(address,space);

                    if (true == checkedOK) {
                        // Stays 0 if the access read fails, which fails the static test below, so
                        // the field is skipped.
                        short access = 0;
                        try {
                            DvAddress access_pos = space.createAddress(DvUtils.getFieldAddress(position,
                                new String[] { "MemberBlock", "access" }, space));
                            access = space.readShort(access_pos);
                        } catch (DvAddressException e) {
                            // Access flags could not be obtained.....
                        }

                        // 0x08 is the ACC_STATIC access flag of the class file format, so only
                        // static fields are listed here.
                        if ((0x08 & access) == 0x08) {
                            final CTypeObject ctd = DvUtils.formatAddrAsType(space,address,"fieldblock");
                            // Consistency checks....
                            if ( false == clazzCheck(i,address,possibleClass.address,space,sixtyFourBit) ) {
                                result.add("    *** Consistency check failed - clazz field not matching (showStatics)");
                            }
                            long valueAddress = 0;
                            long signatureAddress = 0;
                            long nameAddress = 0;
                            long modifierAddress = 0;
                            long sharedClassIdAddress = 0;
                            String signature = null ;
                            try {
                                signatureAddress = DvUtils.getFieldAddress(position, new String[] { "MemberBlock", "signature" }, space);
                                nameAddress = DvUtils.getFieldAddress(position, new String[] { "MemberBlock", "name" }, space);
                                // A nonzero shared_class_id in the fieldblock sends the value
                                // lookup through the mirror table below.
                                sharedClassIdAddress = DvUtils.getFieldAddress(position, new String[] { "fieldblock", "shared_class_id" }, space);
                                valueAddress = DvUtils.getFieldAddress(position, new String[] { "fieldblock", "value" }, space);
                                // On 64-bit dumps name and signature are 8-byte pointers, while
                                // the value field is read as a 4-byte int.
                                if (sixtyFourBit) {
                                    nameAddress = space.readLong(space.createAddress(nameAddress));
                                    valueAddress = space.readInt(space.createAddress(valueAddress));
                                    signatureAddress = space.readLong(space.createAddress(signatureAddress));
                                } else {
                                    // Masking keeps 32-bit pointers unsigned; a stored 0x80000000
                                    // reads as -2147483648 and becomes 2147483648.
                                    nameAddress = space.readInt(space.createAddress(nameAddress)) & 0xFFFFFFFFL;
                                    valueAddress = space.readInt(space.createAddress(valueAddress)) & 0xFFFFFFFFL;
                                    signatureAddress = space.readInt(space.createAddress(signatureAddress)) & 0xFFFFFFFFL;
                                }
                                // A shared class keeps its static values in the mirror table
                                long sharedClassId = space.readInt(space.createAddress(sharedClassIdAddress));
                                if (0L != sharedClassId) {
                                    // Here valueAddress is the field's offset into that shared
                                    // class's static values array; a lookup failure returns 0,
                                    // which prints as unobtainable below.
                                    valueAddress = staticClassValueAddress(sharedClassId, valueAddress, sizeOfPointer,space);
                                }
                                // Any read failure in this try leaves later addresses at 0 and
                                // signature null, which selects the unobtainable branch.
                                signature = DvUtils.stringFromAddress(signatureAddress,space);
                            } catch (DvAddressException e) {
                                // Signature and/or name unobtainable
                                // Name and signature left as null so that value
                                // formatting will not throw an exception
                            }

                            // Fields whose name pointer is 0 get no name line but still get access
                            // flags.
                            if (0 != nameAddress)
                                result.add(" Field #" + (counter + i) + " @0x"
                                    + Long.toHexString(position) + " : "
                                    + DvUtils.stringFromAddress(nameAddress,space));
                            // A value is printed only when both value and signature addresses are
                            // nonzero.
                            if (0 != valueAddress && 0 != signatureAddress) {
                                result.add("     " + DvClassCommands.fieldValue(valueAddress,signature,space,false));
                            } else {
                                // Shows both raw addresses so the unobtainable case can be
                                // diagnosed.
                                result.add("valueAddress:0x" + Long.toHexString(valueAddress) + "  sigAddress:0x" + Long.toHexString(signatureAddress));
                                result.add(DvUtils.stringFromAddress(signatureAddress,space));
                                result.add(" !!! Value unobtainable for this field");
                            }
                            result.add("      Access flags:"
                                + DvConstants.interpretAccess(access));

                        } // end of (access check)
                    } else {
                        // Index here is zero-based, unlike the #n numbering of valid fields.
                        result.add("   *** Field block #" + i + " address ("
                            + Long.toHexString(position) + ") not valid***");
                    }
                    // Stepping happens for every block, static or not, valid or not.
                    position = position + (long) fieldBlockSize; // increment the address by the field block size
                }
            } else {
                result.add("   *** Class has NO FIELDS ***");
            }
        } else {
            result.add("   *** Loader not initialized - statics invalid ***");
        }
        DvUtils.writetoTrace("Exit: DvClassCommands.showStatics");
    }
    // ShowStatics

    /*
     * Return address of a certain statics (as identified by shared_class_id)
     * static values array (note - one per shared class)
     *
     * shared_class_id - index into the mirror table
     * position_in - offset of the value within the static values
     *
     * Returns - address of statics
     */
    private static long staticClassValueAddress(final long shared_class_id, final long position_in, final long pointersize,
            final DvAddressSpace space) {
        long position_out = 0 ;

        DvUtils.writetoTrace("Entry: DvClassCommands.staticClassValueAddress");
        // One pointer per shared class id; 4-byte pointers and id 3 give mirrorTable + 12.
        final long mirrorAddr = mirrorTable + (pointersize * shared_class_id);
        try {
            // Follows the table slot to its entry, takes that entry's obj field, then the
            // static_variable_values field inside its MirroredClassData.
            final long statics_address = DvUtils.getFieldAddress(DvUtils
                .getFieldAddress(DvUtils.getPtrFromPtr(DvConsole.theDump,
                                                    space, mirrorAddr),
                                 new String[] { "Hjava_lang_Class","obj" },space),
                      new String[] { "MirroredClassData","static_variable_values" },space);
             // Dereferences the field to get the base of the statics array.
             final long static_variable_values_address = DvUtils.getPtrFromPtr(DvConsole.theDump,space,statics_address);
             // Base plus field offset; base 0x5000 and offset 0x10 give 0x5010.
             position_out = static_variable_values_address + position_in;
        } catch (DvAddressException e) {
            // Failure is traced and 0 returned, which callers treat as no value address.
            DvUtils.trace("DvClassCommands:staticClassValueAddress caught DvAddressException!",0,true);
            position_out = 0L;
        }
        DvUtils.writetoTrace("Exit: DvClassCommands.staticClassValueAddress" + Long.toHexString(position_out));
        return position_out;
    }

    /**
     * showFields ..... Display field blocks for a nominated class
     *
     * @param possibleClass
     *            - class details
     * @param result
     *            - results vector
     * @param neat
     *            - expunge format identifiers
     * @return FieldInfo  various details about the fields for a class
     */
     public static DvClassCommands.FieldInfo showFields(final ClassDetails possibleClass, Vector result, Boolean neat, DvDump currentDump) {
        DvUtils.writetoTrace("Entry: DvClassCommands.showFields");
        final int counter = 1; // used to number the fieldblocks - i.e. to start
                                // numbering at 1 rather than 0
        final boolean sixtyFourBit = DvUtils.is64BitSystem(currentDump.getArchitecture());
        final DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(currentDump,"A");

        // Field details are cached per exact class name in fieldsHashByName; an existing entry is
        // returned as it stands and not added to again, so repeated calls create no duplicate
        // fields.
        DvClassCommands.FieldInfo rc = null ;
        boolean generateFieldInfo = false ;

        // result may be null; then nothing is printed but FieldInfo is still built and cached.
        if ( null != result ) {
            result.add("\n Fields (non-static) for " + possibleClass.name + "\n" + " =====================================\n");
        }
        // Build up basic data about the class's fields - for later use
        rc = (DvClassCommands.FieldInfo) DvClassCommands.fieldsHashByName.get(possibleClass.name);
        if ( null == rc ) {
            generateFieldInfo = true ;
            rc = new DvClassCommands.FieldInfo();
        }
        // A fields_count of zero or below prints the no-fields line, and an empty FieldInfo is
        // still cached for the class.
        if (0L < possibleClass.fields_count) {
            long position = possibleClass.fields;
            for (int i = 0; i < possibleClass.fields_count; i++) {
                final DvAddress address = space.createAddress(position);
                final boolean checkedOK = DvUtils.checkAddressInDump(address,space);

                if (true == checkedOK) {
                    // Stays 0 if unreadable, so such a field counts as non-static and is listed
                    // here.
                    short access = 0;
                    try {
                        DvAddress access_pos = space.createAddress(DvUtils.getFieldAddress(position,
                                    new String[] { "MemberBlock", "access" },space));
                        access = space.readShort(access_pos);
                    } catch (DvAddressException e) {
                        // Access flags could not be obtained.....
                    }

                    // Complement of the ACC_STATIC test in showStatics, so the two methods split
                    // the same field array.
                    if ((0x08 & access) != 0x08) {
                        // non static field !
                        final CTypeObject ctd = DvUtils.formatAddrAsType(space,address,"fieldblock");
                        // Consistency checks....
                        if ( null != result ) {
                            if ( false == clazzCheck(i,address,possibleClass.address,space,sixtyFourBit) ) {
                                result.add("    *** Consistency check failed - clazz field not matching (showFields)");
                            }
                        }

                        long valueAddress = 0;
                        long signatureAddress = 0;
                        long nameAddress = 0;
                        String signature = null ;

                        try {
                            signatureAddress = DvUtils.getFieldAddress(position, new String[] { "MemberBlock", "signature" },space);
                            nameAddress = DvUtils.getFieldAddress(position, new String[] { "MemberBlock", "name" },space);
                            valueAddress = DvUtils.getFieldAddress(position, new String[] { "fieldblock", "value" },space);
                            // The value field is read as an unsigned 32-bit offset on both word
                            // sizes; name and signature pointers follow the dump's pointer width.
                            if (true == sixtyFourBit) {
                                nameAddress = space.readLong(space.createAddress(nameAddress));
                                valueAddress = space.readInt(space.createAddress(valueAddress)) & 0xFFFFFFFFL;
                                signatureAddress = space.readLong(space.createAddress(signatureAddress));
                            } else {
                                nameAddress = space.readInt(space.createAddress(nameAddress)) & 0xFFFFFFFFL;
                                valueAddress = space.readInt(space.createAddress(valueAddress)) & 0xFFFFFFFFL;
                                signatureAddress = space.readInt(space.createAddress(signatureAddress)) & 0xFFFFFFFFL;
                            }
                            // signature stays null if any earlier read in this try throws.
                            signature = DvUtils.stringFromAddress(signatureAddress,space);

                        } catch (DvAddressException e) {
                            // Signature and/or name unobtainable
                        }

                        String fieldValue = "" ;
                        if (0L != nameAddress) {
                            final String fieldName = DvUtils.stringFromAddress(nameAddress,space);
                            final String strFmt = " Field #" + (counter + i) + " @0x" + Long.toHexString(position)
                                    + " : " + fieldName;
                            if ( null != result ) {
                                result.add(strFmt);
                            }
                            // Records where String's character data starts relative to an
                            // instance.
                            if ( fieldName.equals("value") && possibleClass.name.equals("java/lang/String") ) {
                                stringValueOffset = valueAddress ;
                            }
                        }
                        // Unlike showStatics, only a nonzero signature address is needed to
                        // attempt a value.
                        if (0L != signatureAddress) {
                            // Now get value (for the signature indicated) held at valueAddress
                            fieldValue = "     " + DvClassCommands.fieldValue(valueAddress,signature,space,true);
                            if ( null != result ) {
                                result.add(fieldValue);
                            }
                        } else {
                            if ( null != result ) {
                                result.add("valueAddress:0x" + Long.toHexString(valueAddress)
                                    + "  sigAddress:0x"
                                    + Long.toHexString(signatureAddress));
                                result.add(DvUtils.stringFromAddress(signatureAddress,space));
                                result.add(" !!! Value unobtainable for this field");
                            }
                        }
                        if ( null != result ) {
                            result.add("      Access flags:"
                                + DvConstants.interpretAccess(access));
                        }
                        // Store details in fieldinfo object
                        if ( true == generateFieldInfo ) {
                            // The value read here is stored as the field offset; getInstanceValues
                            // adds it to an instance's data base address.
                            rc.addField(DvUtils.stringFromAddress(nameAddress,space),
                                  DvUtils.stringFromAddress(signatureAddress,space),
                                  valueAddress,
                                  access);
                        }
                    } // end of (access check)
                } else {
                    if ( null != result ) {
                        result.add("   *** Field block #" + i + " address ("
                            + Long.toHexString(position) + ") not valid***");
                    }
                }
                // Advances by fieldBlockSize whether or not this block was printed.
                position = position + (long) fieldBlockSize; // increment the address by the field block size
            }
        } else {
            if ( null != result ) {
                result.add("   *** Class has NO FIELDS ***");
            }
        }
        // Only newly built FieldInfo is cached, keyed by the exact class name, not the upper-cased
        // form used by classHashByName.
        if ( true == generateFieldInfo ) {
            DvClassCommands.fieldsHashByName.put(possibleClass.name,rc);
        }
        DvUtils.writetoTrace("Exit: DvClassCommands.showFields");
        // Never null: either the cached or the newly built FieldInfo.
        return rc;
    }
    // showFields

    /**
     * showClass ..... Display a class block for a nominated class
     *
     * @param possibleClass
     *            - class details
     * @param result
     *            - results vector
     * @param neat
     *            - expunge format identifiers
     */
    public static void showClass(final ClassDetails possibleClass, Vector result, Boolean neat, final DvDump currentDump) {
        // neat false prints fully formatted class structures; neat true adds the ClassDetails
        // object itself.
        if (false == neat.booleanValue()) {
            result.add("\n " + possibleClass.name + "\n" + " ========================================\n");
            // A nonzero mirror_obj is set only for classes stored through processSharedClass.
            if ( 0 != possibleClass.mirror_obj ) {
                final StringBuffer sb = new StringBuffer();
                sb.append("  *** Warning: this is a shared class *** ");
                sb.append("\n");
                sb.append("  MirroredClassData is at 0x");
                sb.append(Long.toHexString(possibleClass.mirror_obj));
                result.add(sb.toString());
            }
            // Formats the Hjava_lang_Class structure at the class address recorded by storeClass.
            result.add(DvBaseFmtCmds.doFormatEx("as Hjava_lang_Class",currentDump, Long.toHexString(possibleClass.address)));
            if ( 0 != possibleClass.mirror_obj ) {
                result.add("\n  *** As this is a shared class MirroredClassdata will effectively\n      overlay the MirroredClass data shown above ***** \n");
                // The mirror data is also formatted from its own address, since for shared classes
                // it supersedes the values above.
                result.add(DvBaseFmtCmds.doFormatEx("as MirroredClassData",currentDump, Long.toHexString(possibleClass.mirror_obj)));
            }
        } else {
            result.add((ClassDetails) possibleClass);
        }
    }

    /*
     * getInstanceValues
     *
     * This method processes an instance of a class (identified by a position)
     * with the intention of showing a representation of all of its instance
     * values as a Java-like set of assignments ....
     *
     * It will attempt to navigate up through such Java-style assignments until
     * it reaches all classes (i.e. up to - but not including - java/lang/Object)
     *
     *
     * Input
     *   java_lang_class_obj_address (Long) : Address of instance
     *   name                        : Name of the class in question
     *
     * Output
     *   String with representation for this single instance details
     */
    public static String getInstanceValues(
        final Long java_lang_class_obj_address,
        final String name,
        final DvDump currentDump,
        Vector result) {

        long java_lang_class_obj_position = java_lang_class_obj_address.longValue();

        DvUtils.writetoTrace(" Entry: getInstanceValues "
                    + " - addr=" + Long.toHexString(java_lang_class_obj_position)
                    + "  className=" + name);
        Vector instanceList = new Vector();
        String rtrnString = "";
        boolean success = false;
        boolean haveSuper = false ;
        String superClassName = "" ;

        final DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(currentDump,"A");

        // The table is built on demand by running the class display verb when empty.
        Vector classesVector = DvClassCommands.getTheClassesVector();
        if ( 0 == classesVector.size() ) {
            final DvClassCommands verbDVClasses = new DvClassCommands() ;
            verbDVClasses.verb = "dis" ;
            verbDVClasses.verbModifier = "cls";
            verbDVClasses.displayCS() ;
        }
        // This checks the vector fetched above, so it sees entries only if displayCS filled that
        // same vector instance.
        if ( 0 != classesVector.size() ) {
            // As classes are available proceed with processing
            ClassDetails classDetailsItem = null ;

            if (null == DvClassCommands.classHashByName) {
                System.out.println("classHashByName is null");
            }
            // Names are keyed upper-cased by storeClass, so this lookup ignores case.
            Integer classIndex = (Integer) DvClassCommands.classHashByName.get(name.toUpperCase());

            // classHashByAddr holds class addresses (chain position minus delta), so a hit means
            // the address is a class itself rather than an instance.
            final Integer ccbaReturn = (Integer) DvClassCommands.classHashByAddr.get(java_lang_class_obj_address);
            // ccbaReturn == null signifies that it is an instance !
            if ( ccbaReturn == null ) {
                // An expansion of the actual value is wanted for this
                // instance
                success = true;
                if (name.equals("java/lang/String")) {
                    // Strings use the cached entry, so no superclass is followed for them.
                    classDetailsItem = javaLangString;
                } else if (null != classIndex) {
                    classDetailsItem = (ClassDetails) classesVector.get(classIndex.intValue());
                    // A superclass is expanded only when its address is nonzero and it is not
                    // java/lang/Object.
                    if ( 0L != classDetailsItem.superAddress ) {
                    if (false == classDetailsItem.superName.equals("java/lang/Object") ) {
                            haveSuper = true ;
                            superClassName = classDetailsItem.superName ;
                        }
                    }
                }  else {
                    // An unknown name takes the array branch below, which resets success to true,
                    // so a non-array unknown name returns empty text.
                    success = false;
                }
                if ( true == success ) {
                    // Retrieve FieldInfo object for the class name / super class
                    DvClassCommands.FieldInfo finfo = null ;
                    // FieldInfo is cached by exact name, while the fallback below finds the class
                    // by upper-cased name.
                    finfo = (DvClassCommands.FieldInfo) DvClassCommands.fieldsHashByName.get(name);
                    if ( null == finfo ) {
                        // Fields haven't yet been gathered - ensure that they are gathered
                        final Integer classIndex2 = (Integer) DvClassCommands.classHashByName.get(name.toUpperCase());

                        if ( null != classIndex2 ) {
                            final Vector v2 = new Vector() ;
                            // Run only to fill the cache; the throwaway vector collects the
                            // listing.
                            showFields((ClassDetails) classesVector.get(classIndex2.intValue()),v2,new Boolean(true),currentDump);
                            // try again.....
                            finfo = (DvClassCommands.FieldInfo) DvClassCommands.fieldsHashByName.get(name);
                        }
                    }
                    if ( null == finfo ) {
                        success = false ; // Something went awry with trying to get field information
                    } else {
                        currentDump.getArchitecture();
                        long valueAddress = 0;
                        String signature = "";
                        String fieldName = "";
                        long offset = 0 ;
                        String tempText = "" ;

                        // name, signature and offset lists are parallel, one entry per non-static
                        // field.
                        final int fieldCount = finfo.name.size() ;

                        try {
                            // Retrieve base address of the instance data
                            final long instanceDataPosition = DvUtils.getFieldAddress(java_lang_class_obj_position,
                                 new String[] { "Hjava_lang_Object", "obj" },space);

                            // Each line is "(offset) name<tab>value"; base 0x3000 and offset 8
                            // read the value at 0x3008.
                            for ( int inst = 0 ; inst < fieldCount ; inst ++ ) {
                                signature = (String) finfo.signature.get(inst) ;
                                offset = ((Long) finfo.offset.get(inst)).longValue() ;
                                fieldName = (String) finfo.name.get(inst) ;
                                // Add value to return string
                                tempText = rtrnString + "\n(" + offset + ") " + fieldName + "\t" ;
                                rtrnString = tempText + DvClassCommands.fieldValue(instanceDataPosition + offset,signature,space,false);
                            }
                           // Recursion reuses the same instance address with the superclass's
                           // fields and stops at a class whose super is Object or absent.
                           if ( true == haveSuper ) {
                                // We have a superclass
                                final Long superAddr = new Long(java_lang_class_obj_position) ;
                                final String tempString = getInstanceValues(superAddr,superClassName,currentDump,result);
                                // A superclass that could not be expanded returns text ending in
                                // badString, which is still non-empty and is appended.
                                if ( null != tempString ) {
                                    if ( false == tempString.equals("") ) {
                                       rtrnString = rtrnString + "\n    ===== Super Class expansion for: " + superClassName +  tempString;
                                    }
                                }
                            }
                        } catch (DvAddressException e) {
                            // An address failure replaces all text built so far.
                            rtrnString = " DvAddressException in DvClassCommands:getInstanceValues";
                        }
                    }
                } else {
                    // Currently this will apply to (arrays)
                    String preInterpretation = null ;

                    // Only names beginning "array " are expanded; other names leave the text
                    // empty.
                    if ( name.startsWith("array ")  ) {
                        long arrayAddress = 0L ;
                        int arrayCount = -1 ;

                        // Element kinds map to JVM descriptor prefixes, such as "[C" for char and
                        // "[L" for object references.
                        if ( name.equals("array char") ) {
                            preInterpretation = "[C" ;
                        } else if ( name.equals("array int") )      {
                            preInterpretation = "[I";
                        } else if ( name.equals("array boolean") )  {
                            preInterpretation = "[Z";
                        } else if ( name.equals("array long") ) {
                            preInterpretation = "[J";
                        } else if ( name.equals("array objects")) {
                            preInterpretation = "[L";
                        } else if ( name.equals("array byte") ) {
                            preInterpretation = "[B";
                        } else if ( name.equals("array short") ) {
                            preInterpretation = "[S";
                        } else if ( name.equals("array double") ) {
                            preInterpretation = "[D";
                        } else if ( name.equals("array float") ) {
                            preInterpretation = "[F";
                        }
                        try {
                            arrayAddress = java_lang_class_obj_position ;
                            // The element count is used only in the fallback message when no
                            // descriptor matched.
                            arrayCount =
                               getArrayElementCount(java_lang_class_obj_position,space) ;
                            if ( null != preInterpretation ) {
                                // The array is rendered by interpretValue from its descriptor and
                                // start address.
                                rtrnString = rtrnString + "\n\t <<" + DvClassCommands.interpretValue(preInterpretation, arrayAddress, space, true) + ">>";
                            } else {
                                rtrnString = " No array expansion available" + "\nArray Size:" + arrayCount + "\n" ;
                            }
                        } catch (DvAddressException e) {
                            rtrnString = "  exception in array processing in getInstanceValues" ;
                        }
                    }
                    success = true ;
                }
            } else {
                // Success is true here, so the caller gets this message without badString.
                rtrnString = " No instance values: ClassClass rather than instance of class";
                success = true;  // later handled
            }
        } else {
            if ( null != result ) {
                result.add("\n After displayCS there are still no classes available\n");
            }
        }
        DvUtils.writetoTrace(" Exit: getInstanceValues");
        if ( true == success ) {
            return rtrnString ;
        }  else {
            // Failure text is whatever was built followed by badString.
            return rtrnString + badString ;
        }
    }

    /**
     * processSharedClass - used where a previously unencountered shared class
     * is encountered
     *
     * @param java_lang_class_obj_position -
     *            the address of the field java_lang_Class.obj associated with
     *            the preceding java_lang_Class_obj_position
     * @param space
     *            - the address space of the dump
     * @param currentDump
     * @param delta
     *            - difference between Java_lang_Class_position and
     *            Java_lang_Class_obj_position
     * @param shared_class_id
     *            - value extracted from java_lang_Class.shared_class_id (by caller)
     * @param result
     *            - output result Vector
     *
     * @return int - No. of new shared classes found
     *
     */
    private int processSharedClass(
        final long java_lang_class_obj_position,
        final DvAddressSpace space,
        final DvDump currentDump,
        final long delta,
        final int shared_class_id,
        Vector result) {

        DvUtils.writetoTrace("Entry: DvClassCommands.processSharedClass ");

        int sharedClassCount = 0 ;
        int current_shared_class_id = shared_class_id;
        final int pointerSize = (int) space.pointerSize();
        final DvThread thread = (DvThread) DvUtils.getAPT(DvConsole.theDump,"T");
        final long jvmId = DvUtils.jvmFromThreadId(thread.id());
        // The loop runs while this is false; setting it true stops it.
        boolean continueLoop = false;
        long selfAddress = 0 ; // initialised
        long thisObj = 0;
        long memory_table = 0;
        long selfValue = 0;
        long classAddr = 0;
        long nextEntry = 0 ;
        long entryAddr = 0;
        // These are the common prefix arrays used in short......
        final String[] obj_field = { "Hjava_lang_Class", "obj" };
        final String[] self_field = { "MirroredClassData", "self" };
        final String[] memory_table_field = { "MirroredClassData", "memory_table" };
        final String[] shared_class_id_field = { "Classjava_lang_Class", "shared_class_id" };

        String hint = null ;

        // The table address is looked up once and cached in the static; if the hint is absent it
        // stays 0 and later calls retry.
        if ( 0L == mirrorTable ) {
            hint = DvUtils.getJVMHint(jvmId, "CLASSMIRRORS");
            if ( null != hint ) {
                mirrorTable = DvUtils.hexToLong(hint);
            }
        }

        if (0L != mirrorTable) {
            // Slot for this id; with 8-byte pointers and id 2, entryAddr is mirrorTable + 16.
            entryAddr = mirrorTable + (pointerSize * current_shared_class_id);

            continueLoop = false ;
            while ( false == continueLoop ) {
                try {
                    // obtain address pointed to by address
                    // obtain field value for obj within Java_lang_class
                    selfAddress = 0 ;
                    thisObj = 0;
                    memory_table = 0;
                    selfValue = 0;
                    classAddr = 0;
                    // A zero slot ends the walk.
                    nextEntry = DvUtils.getPtrFromPtr(currentDump,space,entryAddr);

                    if ( 0 != nextEntry ) {

                        // thisObj is the entry's mirror data; its self field points back to the
                        // class entry to be stored.
                        thisObj = DvUtils.getFieldAddress(nextEntry,obj_field,space);
                        selfAddress = DvUtils.getFieldAddress(thisObj,self_field,space);
                        memory_table = DvUtils.getFieldAddress(thisObj,memory_table_field,space);
                        selfValue = DvUtils.getPtrFromPtr(currentDump,space,selfAddress);
                        classAddr = 0 ;
                        // A zero self pointer leaves classAddr 0 when storeClass is called.
                        if ( 0 != selfValue ) {
                            classAddr = DvUtils.getFieldAddress(selfValue,new String[] { "Hjava_lang_Class", "obj" },space);
                        }
                        // Both counts go up only when storeClass recorded the class.
                        if ( storeClass(
                               classAddr,
                               space,
                               currentDump,
                               delta,
                               result,
                               thisObj) ) {
                            // Passing thisObj as mirror_obj makes storeClass read statics from the
                            // mirror data and record it on ClassDetails.
                            sharedClassCount++ ;
                            totalClassesCount++ ;
                        }
                        // detect nextEntry and adjust static (if MirroredClassData for next
                        memory_table = DvUtils.getPtrFromPtr(currentDump,space,memory_table);
                        // Calculate entryAddr ...
                        if ( 0 != memory_table ) {
                            nextEntry = DvUtils.getFieldAddress(memory_table,obj_field,space);
                            if ( 0 != nextEntry  ) {
                                final DvAddress access_pos = space.createAddress(DvUtils.getFieldAddress(nextEntry,shared_class_id_field,space));
                                // The next id selects the next slot; an id of 0 ends the walk.
                                current_shared_class_id = space.readInt(access_pos);
                            } else {
                                current_shared_class_id = 0 ;
                            }

                        } else {
                            current_shared_class_id = 0 ;
                        }
                        if ( 0 != current_shared_class_id ) {
                            // Calculate entryAddr .... for next entry
                            entryAddr = mirrorTable + (pointerSize * current_shared_class_id);
                        } else { // stop the loop
                            continueLoop = true ;
                        }
                    } else {
                        // Empty mirror table entry - nothing more to follow
                        continueLoop = true ;
                    }
                } catch (DvAddressException e) {
                    // An address failure abandons the walk and returns the count stored so far.
                    final StringBuffer sb = new StringBuffer();
                    sb.append(" Shared classes addressing exception: ");
                    sb.append("\n  current_position=0x");
                    sb.append( Long.toHexString(entryAddr) );
                    sb.append("\n  thisObj=0x");
                    sb.append( Long.toHexString(thisObj));
                    sb.append("\n  selfAddress=0x");
                    sb.append( Long.toHexString(selfAddress) );
                    sb.append("\n processSharedClass abandoned");
                    DvUtils.trace(sb.toString(),0,true);
                    continueLoop  = true ;
                } // end-of-try
            }
        } else {
            // Without a mirror table no shared classes can be resolved, and 0 is returned.
            DvUtils.trace(" processSharedClass: CLASSMIRRORS hint was not found",0,true);
        } // end-of-if mirrorTable is 0

        DvUtils.writetoTrace("Exit: DvClassCommands.processSharedClass (" + sharedClassCount + ")");
        return sharedClassCount ;
    }

    /**
     * Reads one class structure and appends a ClassDetails to the shared classes vector, indexed
     * by address and upper-cased name; returns false when the entry is skipped as circular or a
     * read throws. Non-shared callers pass mirror_obj 0, shared ones the mirror data address.
     */
    boolean storeClass(
        final long the_java_lang_Class_position_in,
        final DvAddressSpace space,
        final DvDump currentDump,
        final long delta,
        Vector result,
        final long mirror_obj ) {

        // Starts true and is cleared only on circularity or an address failure.
        boolean wasAddedToTheStructure = true ;
        final long the_java_lang_Class_position = the_java_lang_Class_position_in ;
        long position;
        long loader_address;
        long loaderAddress = 0;
        long majorVersionAddr = 0;
        long methodsAddr = 0;
        long statics_address = 0;
        long static_variable_values_address = 0;
        long fieldsAddr = 0;
        String className = null;
        short methodsCount = 0;
        short fieldsCount = 0;
        short instanceSize = 0;
        short staticVariableCount = 0;
        byte[] versionArray = null;
        String superClassName = null;
        long superClassAddr = 0;
        boolean loaderInitialized = false;
        short majorVersion = 0;
        short minorVersion = 0;
        long classid = 0;
        // These are the prefix arrays used....
        final String[] name_field = { "Classjava_lang_Class", "name" };
        final String[] memory_table_field = { "MirroredClassData", "memory_table" };
        final String[] loader_field = { "MirroredClassData", "loader" };
        final String[] static_variable_values_field = { "MirroredClassData", "static_variable_values" };
        final String[] major_version_field = { "Classjava_lang_Class", "major_version" };
        final String[] methods_field = { "Classjava_lang_Class", "methods" };
        final String[] fields_field = { "Classjava_lang_Class", "fields" };
        final String[] methods_count_field = { "Classjava_lang_Class", "methods_count" };
        final String[] fields_count_field = { "Classjava_lang_Class", "fields_count" };
        final String[] instance_size_field = { "Classjava_lang_Class", "instance_size" };
        final String[] static_variable_count_field = { "Classjava_lang_Class", "static_variable_count" };
        final String[] superclass_field = { "Classjava_lang_Class", "superclass" };
        final String[] super_name_field = { "Classjava_lang_Class", "super_name" };

        try {
              // First get the name
                position = DvUtils.getFieldAddress(the_java_lang_Class_position,name_field,space);
                classid = DvUtils.getFieldAddress(the_java_lang_Class_position,memory_table_field,space);
                position = 0 ;
                // Non-shared classes read their statics pointer at their own position; shared ones
                // read it from the mirror data passed in.
                if ( 0L == mirror_obj) {
                    position = DvUtils.getFieldAddress(the_java_lang_Class_position,static_variable_values_field,space);
                    statics_address = DvUtils.getPtrFromPtr(currentDump,space,position);
                } else {
                    position = DvUtils.getFieldAddress(mirror_obj,static_variable_values_field,space);
                    statics_address = DvUtils.getPtrFromPtr(currentDump,space,position);
                }

                // Get the major version
                majorVersionAddr = DvUtils.getFieldAddress(the_java_lang_Class_position,major_version_field,space);

                // Get the methods address
                position = DvUtils.getFieldAddress(the_java_lang_Class_position,methods_field,space);
                // Pointer to the contiguous methodblock array that showMethods walks.
                methodsAddr = DvUtils.getPtrFromPtr(currentDump,space,position);
              // get the fields address
                position = 0L;
                position = DvUtils.getFieldAddress(the_java_lang_Class_position,fields_field,space);
                // Pointer to the fieldblock array walked by showStatics and showFields.
                fieldsAddr = DvUtils.getPtrFromPtr(currentDump,space,position);

                // get number of methods
                position = DvUtils.getFieldAddress(the_java_lang_Class_position,methods_count_field,space);
                DvAddress access_pos = space.createAddress(position);
                // Counts and sizes are 2-byte fields read as shorts.
                methodsCount = space.readShort(access_pos);

                // get number of fields
                position = DvUtils.getFieldAddress(the_java_lang_Class_position,fields_count_field,space);
               access_pos = space.createAddress(position);
                fieldsCount = space.readShort(access_pos);

                // get the instance size
                position = DvUtils.getFieldAddress(the_java_lang_Class_position,instance_size_field,space);
                access_pos = space.createAddress(position);
                instanceSize = space.readShort(access_pos);

                // get the static variable count
                position = DvUtils.getFieldAddress(the_java_lang_Class_position,static_variable_count_field,space);
                access_pos = space.createAddress(position);
                staticVariableCount = space.readShort(access_pos);

                // get the major version
                versionArray = space.readBytes(space.createAddress(majorVersionAddr), 4);

                // get address of class-class string name address
                position = DvUtils.getFieldAddress(the_java_lang_Class_position,name_field,space);

                // Dereferences the name field to reach the class name bytes.
                position = DvUtils.getPtrFromPtr(currentDump,space,position);

                // everything is now ready to extract class data!
                // get the class string name

                try {
                    // Up to 256 bytes are read; an unreadable name becomes a placeholder carrying
                    // its address so the class is still stored.
                    final byte[] classNameArray = space.readBytes(space.createAddress(position), 256);
                    if (null != classNameArray) {
                        className = DvUtils.getStringFromBytes(classNameArray);
                    } else {
                              final StringBuffer sb = new StringBuffer();
                              sb.append(" --- unknown --- @ 0x");
                              sb.append(Long.toHexString(position));
                              className = sb.toString() ;
                    }
                } catch (DvAddressException e) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append(" --- unknown --- @ 0x");
                    sb.append(Long.toHexString(position));
                    className = sb.toString() ;
                }

                // We now need to get the super class address
                position = DvUtils.getFieldAddress(the_java_lang_Class_position,superclass_field,space);
                access_pos = space.createAddress(position);

                // A zero superclass pointer gives the name " --- none ---" and superAddress 0,
                // which stops superclass expansion in getInstanceValues.
                superClassAddr = space.readPointer(access_pos).getAddressAsLong() ;
                if (superClassAddr == 0L) {
                    superClassName = " --- none ---";
                } else {
                    // Now get the name field so that we can process the class
                    position = DvUtils.getFieldAddress(the_java_lang_Class_position,super_name_field,space);

                    position = DvUtils.getPtrFromPtr(currentDump,space,position);
                    // next we need to get the superclass name
                    try {
                        // The super name is read the same way as the class name, with a
                        // placeholder if unreadable.
                        final byte[] superClassNameArray = space.readBytes(space.createAddress(position), 256);
                        superClassName = DvUtils.getStringFromBytes(superClassNameArray);
                    } catch (DvAddressException e) {
                        final StringBuffer sb = new StringBuffer();
                        sb.append(" --- unknown --- @ 0x");
                        sb.append(Long.toHexString(position));
                        superClassName = sb.toString() ;
                    }
                }
                // time to check for loader initialization !!
                position = 0L;
                // The loader pointer lives in the mirrored class data at the class position.
                position = DvUtils.getFieldAddress(the_java_lang_Class_position,loader_field,space);
                /*
                 * If loader address is zero, assume one way or another it is
                 * initialized. For example, if it's the bootstrap loader
                 * everything is initialised. Also, if a shared class, loader
                 * will be zero.
                 */
                loader_address = 0L;
                loaderInitialized = false;
                try {
                    access_pos = space.createAddress(position);
                    loader_address = space.readPointer(access_pos).getAddressAsLong() ;
                    if (0L == loader_address) { // loader
                        loaderInitialized = true;
                    } else {
                        // Without a Classjava_lang_ClassLoader type the flag stays false, so
                        // showStatics prints its not-initialized line.
                        if (null != CType.find("Classjava_lang_ClassLoader")) {
                            // Adding delta moves from the loader pointer to its object data, the
                            // same offset used for class entries.
                            final CTypeObject loader = DvUtils.formatAddrAsType(space,space.createAddress(loader_address + delta),"Classjava_lang_ClassLoader");
                            // Any nonzero initialized word counts as initialized.
                            loaderInitialized = (0 == space.readInt(space.createAddress(loader.getField("initialized").getAddr()))) ? false : true;
                        }
                    }
                } catch (DvAddressException e) {
                    // The data must be available. Otherwise, it wouldn't
                    // have been dumped.
                    loaderInitialized = true;
                }

                // extract the major and minor version numbers for this class
                majorVersion = DvUtils.bytesToShort(versionArray, 0,currentDump.getArchitecture());
                // Bytes 0 to 1 give major and 2 to 3 give minor, in the dump architecture's byte
                // order.
                minorVersion = DvUtils.bytesToShort(versionArray, 2,currentDump.getArchitecture());

                // following is for check for circular entry in the table.............
                boolean circular = false ;
                // Same value stored as the class address; used as the classHashByAddr key.
                long localClassID = (long) the_java_lang_Class_position - ((long) delta);
                // Skipped until at least one class has been stored.
                if ( totalClassesCount > 0 ) {
                    // Check that there isn't another already set up with
                    // address of this one....
                    final Integer index = (Integer) DvClassCommands.classHashByAddr.get(new Long(localClassID));
                    if ( null != index ) {
                        // Check that the name and new location matches .....

                        final ClassDetails cdTemp = (ClassDetails) DvClassCommands.getTheClassesVector().get(index.intValue());
                        final long proposedAddress = localClassID ;
                        // An earlier entry already at this address marks the new one circular, and
                        // it is not stored.
                        if ( proposedAddress == cdTemp.address ) {
                            // At this stage the fact that we have clashes of address doesn't
                            // mean a problem is instantly reportable (to the developer)
                            // since it is still possible that a shared class has ended up
                            // with its instance expanded to a position somewhere within
                            // the range of another class.

                            result.add(" Circularity detected creating class table ");
                            // The proposed entry is numbered totalClassesCount + 1.
                            result.add("   Class " + cdTemp.name
                                                + " #" + index.intValue()
                                                + " has matching address to proposed #" + (totalClassesCount + 1));
                            circular = true ;
                            wasAddedToTheStructure = false ;
                        }
                    }
                }
                // A circular entry is not stored, and false is returned for it.
                if ( false == circular ) {
                    final ClassDetails cdNew = new ClassDetails();
                    cdNew.name = className;
                    cdNew.superName = superClassName ;
                    cdNew.superAddress = superClassAddr ;
                    // Class address is the chain position minus delta, the same value as
                    // localClassID.
                    cdNew.address = (long) the_java_lang_Class_position - (long) delta;
                    cdNew.major_version = majorVersion;
                    cdNew.minor_version = minorVersion;
                    cdNew.methods = methodsAddr;
                    cdNew.fields = fieldsAddr;
                    cdNew.methods_count = methodsCount;
                    cdNew.fields_count = fieldsCount;
                    cdNew.loaderInitd = loaderInitialized;
                    cdNew.instance_size = instanceSize;
                    cdNew.static_variable_count = staticVariableCount;
                    cdNew.static_variable_values = statics_address;
                    if ( 0L == mirror_obj ) {
                        cdNew.mirror_obj = 0L ;
                    } else {
                        cdNew.mirror_obj = mirror_obj ;
                    }
                    // Taken before add, so it equals the new element's index.
                    final int vectorIndex = DvClassCommands.getTheClassesVector().size();
                    DvClassCommands.getTheClassesVector().add(cdNew);

                    // If several classes carry this name, the last one stored is kept.
                    if ( className.equals("java/lang/String") ) {
                        javaLangString = cdNew ; // Keep a reference for efficiency
                    }
                    // The stored index is the new element's position in the classes vector.
                    DvClassCommands.classHashByAddr.put(new Long(localClassID), new Integer(vectorIndex));
                    // A repeated name overwrites the earlier index here while the address map
                    // keeps both entries.
                    DvClassCommands.classHashByName.put(cdNew.name.toUpperCase(), new Integer(vectorIndex));
                }
              } catch (DvAddressException e) {
                    // Partly read data is discarded and the class is not counted.
                    result.add(" DvAddressException whilst accessing class");
                    result.add(" data from file:\n" + e.getMessage());
                    wasAddedToTheStructure = false ;
              }
        // False when the class is skipped as circular or an address read fails.
        return wasAddedToTheStructure ;
    }   // storeClass

    /**
     * Reads the int at the Hjava_lang_Object methods field of an array object, which
     * getInstanceValues uses as its element count; address failures propagate to the caller.
     */
    static int getArrayElementCount(final long javaLangClassObjPosition, final DvAddressSpace space)
    throws DvAddressException {
        final DvAddress address = space.createAddress(DvUtils.getFieldAddress(
                                           javaLangClassObjPosition,
                                           new String[] { "Hjava_lang_Object", "methods" },space));

        return space.readInt(address);
    }

    /* ***********************************************************************
     * clazzCheck
     * Purpose: To carry out a pointer check to ensure that the
     *          indicated method block's clazz field points back to the
     *          owning class ....
     *
     * Inputs: methodIndex  - the number of the method being processed ... (for lightweight error information)
     *   address      - address of field to be checked
     *   classAddress - the address expected to be pointed to ....
     *   space        - the dump structure for the dump in question
     *
     * Output: false if address does not reference the class following the jvm segmenting and relocations
     ************************************************************************/
    private static boolean clazzCheck(
        final int methodIndex,
        final com.ibm.jvm.ras.dump.format.DvAddress address,
        final long classAddress,
        final DvAddressSpace space,
        final boolean sixtyFourBit) {

        // Stays true unless the pointer differs or cannot be read.
        boolean rc = true ;
        long pointerAddr = 0L ;

        try {
            // On 64-bit dumps the full 8-byte word at the block start is compared.
            if ( true == sixtyFourBit ) {
                pointerAddr = space.readLong(address);
                if ( classAddress != pointerAddr ) {
                    rc = false ;
                }
            } else {
                // On 32-bit dumps the word is read as an unsigned int before the comparison.
                pointerAddr = space.readInt(address) & 0xFFFFFFFFL;
                if ( classAddress != pointerAddr ) {
                    rc = false ;
                }
            }
        } catch (DvAddressException e) {
            // Shows the index plus one to match the numbering in the listings; a failed read
            // counts as a mismatch.
            DvUtils.writetoTrace(new StringBuffer().append("\n Method Block entry #")
                .append(methodIndex + 1)
                .append("\n produced DvAddressException")
                .append(Long.toHexString(classAddress))
                .append("\n Address: ")
                .toString());
            rc = false ;
        }
        return rc ;
    }
    // clazzCheck

}
