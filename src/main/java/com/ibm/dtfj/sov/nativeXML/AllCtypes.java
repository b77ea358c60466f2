package com.ibm.dtfj.sov.nativeXML;

import com.ibm.dtfj.sov.utils.Trace;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

// CType : store info about all the typedefs in the map, its subclass and field types.
public class AllCtypes {
    public static final int TYPE_PRIMITIVE = 1; 
    public static final int TYPE_STRUCT = 2;
    public static final int TYPE_UNION = 3;
    public static final int TYPE_ENUM = 4;
    public static final int TYPE_POINTER = 5;
    public static final int TYPE_ARRAY = 6;
    public static final int TYPE_FUNCTION = 7;
    public static final int TYPE_ALIAS = 8;
    public static final int TYPE_STRUCTTAG=9; // fake name since we only make one reference to either a struct tag or a tag name.
    /**
     * Indexed directly by the TYPE_ constants, so the order here must match their values:
     * baseTypeName[TYPE_STRUCT] is "Structure". Entry 0 only pads the array so that index 1 is
     * "Primitive".
     */
    public static String[] baseTypeName = 
    { 
	    "PRIMITIVE",
        "Primitive",
        "Structure",
        "Union",
        "Enum",
        "Pointer",
        "Array",
        "Function",
        "Alias",
        "StructureTag"
    };

    HashSet seenItems = new HashSet();
    HashSet seenNames = new HashSet();
    /**
     * Set only by dumpAllTypesAsXML. indentAndPrint needs it first.
     */
    PrintStream xmlStream;
    /**
     * Keyed by Integer type number, so iteration and dump order run in ascending type number, with
     * negative built-ins first.
     */
    TreeMap	allTypes = new TreeMap();
    /**
     * Null until dumpAllTypesAsXML starts. The member and array dump paths append to it and need
     * it set.
     */
    LinkedList fieldsToDump;
    
    /**
     * Returns the existing entry when the number is already known. A forward reference (field
     * type, pointee, alias) therefore gets a placeholder that a later full create fills in place,
     * and every reference shares one object.
     */
    CType create(int typeNum){
        CType t;
        if((t = find(typeNum)) == null){
            t = this.new CType();
            t.typeNum = typeNum;
            allTypes.put(new Integer(typeNum),t);
        }
        return t;
    }

    private CType parseTypeNum(String definition, int typeIndex) {
      // Everything from typeIndex to the end must be digits, e.g. "*28" with typeIndex 1 gives 28.
      // Anything else makes parseInt throw NumberFormatException.
      CType t = create(Integer.parseInt(definition.substring(typeIndex)));
      return t;    
    }

    public CType create(int typeNum,int baseType,int size,String name,String definition){
    	CType c = create(typeNum);
    	c.baseType = baseType;
    	c.size = size;
    	c.name = name;
    	c.definition = definition;
    	if (definition != null && definition.length() > 0) {
    		c.parseStab(definition);
    	}
    	return c;
    }
    
    public CType find(int typeNum){
    	CType t = (CType)allTypes.get(new Integer(typeNum));
    	return t;    
    }

    
    public void postProcess(){
        // resolve aliases, set referees based on direct references, setup field types after potential alias resolution
        for(Iterator it = allTypes.values().iterator(); it.hasNext();){
            CType t = (CType)it.next();
            if(t.baseType == TYPE_ALIAS){
                continue;
            }
            // store this referenced CType as having a reference to it
            if(t.baseType == TYPE_ARRAY){
                t.arrayInfo.type = t.arrayInfo.type.unAlias();
                t.arrayInfo.type.arrayElementOf.add(t);
            }
            if(t.baseType == TYPE_POINTER || t.baseType == TYPE_FUNCTION){
                t.derefType = t.derefType.unAlias();
                if( t.derefType != null )t.derefType.directReferees.add(t);
            }
            for(int i = 0; i < t.numFields; i++){
                String name = t.fieldNames[i];
                if(name == null){
                    continue;
                }
                FieldInfo n = (FieldInfo)t.fields.get(name);
                if (name.equals("next")) {
                	t.linkedForward = true;
                }
                if (name.equals("prev")) {
                	t.linkedBackward = true;
                }
                CType tempType = n.type.unAlias();
                n.type = tempType;      // set the resolved type
				n.parent = n.parent.unAlias();		// set the resolved parent    
                // store who uses this type and how 
                if(tempType != t){
                    // A field whose type is its own parent is not recorded. getParentNames climbs
                    // usedIn recursively and would otherwise never stop on a directly
                    // self-embedding type.
                    n.type.usedIn.add(n);
                }
                // go dig around for the actual type that this type points to
                if(n.type.baseType == TYPE_POINTER){
                    // Follows pointer-to-pointer chains to the final pointee. A `next` pointer
                    // back to the enclosing struct is not added to that struct's referees.
                    CType referenceType = tempType;
                    while(referenceType.derefType != null){
                        referenceType = referenceType.derefType;
                    }
                    if(referenceType != t){
                        referenceType.referees.add(n);
                    }
                }
            }
        }
        
        // We will remove all entries that correspond to aliases and make the others point to the actual deal.
        // Do this at the end of all of the above so that we can ignore the fact that something is an alias
        // and perform all other analysis correctly
        for(Iterator it = allTypes.values().iterator(); it.hasNext();){
				CType a = (CType)it.next();
            if(a.baseType == TYPE_ALIAS){
                CType real = a.unAlias();
                if(real != null && (real.name == null || real.name.length() == 0)){
						// Some Alias entries decode as the alias rather than the thing they alias and thus have null name.
						// We want the actual name.
                    real.name = a.name;
                }
                // remove the alias from allTypes
                it.remove();
            }
        }
    }
    
    public void dumpAllTypes(PrintStream s){
        for(Iterator it = allTypes.values().iterator(); it.hasNext();){
            CType t = (CType)it.next();
            s.println(t.toString());
        }
    }
    
	public void dumpAllTypesAsXML(PrintStream stream) {
		xmlStream = stream;
		indentAndPrint("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		indentAndPrint("<Map xmlns=\"http://www.ibm.com/jtc/jformat\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.ibm.com/jtc/jformat nativeStructure.xsd \">");
		// one run through to give references, then one more to push definition. If the same name is used twice, we'll have used the definition and we don't dump the second instance
		for(int pass = 1; pass <= 2; pass++){
			for (Iterator iter = allTypes.values().iterator(); iter.hasNext();) {
				CType c = (CType) iter.next();
				if( pass == 1 && 
					( !c.referees.isEmpty()       ||
					  !c.directReferees.isEmpty() ||
					  !c.usedIn.isEmpty()         ||
					  !c.arrayElementOf.isEmpty() ))continue; // this ensures that any definitions of things are in the output before any references
				// Skips primitives, built-ins (baseType 0 or negative) and unnamed types as
				// top-level objects. They appear only inline or through the work list.
				if (c.baseType > TYPE_PRIMITIVE && 
					c.name != null && c.name.length() > 0 &&
					!c.name.equals("__unnamed") && !c.name.equals("(null)")) {
	    				// The work list is fresh for each top-level object. Dumping an entry can
	    				// append more, and the loop ends when seenItems and seenNames stop further
	    				// output.
	    				fieldsToDump = new LinkedList();
					c.xmlDumpDataObject();
					while(!fieldsToDump.isEmpty()){
						// these are subfields that we have determined were worth pursuing
						CType type = (CType)fieldsToDump.removeFirst();
						if( type.baseType > TYPE_PRIMITIVE )type.xmlDumpDataObject();
					}
				}
	    		}
		}

		indentAndPrint("</Map>");
	}
	
	/**
	 * Kept across calls, so balanced output leaves it at 0 for the next dump.
	 */
	private int indentLevel = 0;
	// lets start with a few spaces for text purposes
	private static String manySpaces = "                                        ";
	private static final int INDENTBY = 4;
	void indentAndPrint(String xmlString) {		
		// Four cases: "<?" leaves the indent alone; "</" steps back before printing; "/>" prints
		// at the current level; anything else is an opening tag and indents after. Every opening
		// line needs a matching "</" line.
		if ( xmlString.regionMatches(0, "<?", 0, 2) ) {
			indentedPrint(xmlString);
		} else {
		    if ( xmlString.regionMatches(0, "</", 0, 2) ) {
				indentLevel -= INDENTBY;
				indentedPrint(xmlString);
		    }else if ( xmlString.regionMatches(xmlString.length()-2, "/>", 0, 2) ) {
				indentedPrint(xmlString);
		    }else {
		    	indentedPrint(xmlString);
				indentLevel += INDENTBY;
		    }
		}
	}
	
	private void indentedPrint(String xmlString) {
		int ib = indentLevel;
		// ">" rather than ">=" lets exactly 40 fall through to substring. For example, 88 prints
		// two blocks of 40 and then 8 spaces. A negative level makes substring throw.
		for (; ib > manySpaces.length(); ib -= manySpaces.length()) {
			xmlStream.print(manySpaces);
		}
		xmlStream.println(manySpaces.substring(0, ib) + xmlString);
	}

    public class FieldInfo{
        CType parent;
        public CType type;
        int   fieldNum;
        /**
         * Offset and size are in bytes, converted from stab bits. fieldNum is the declaration
         * position and indexes fieldNames.
         */
        public int	  offset;
        public int	  size;
        String	name;// This is an element of a parent struct or union
        FieldInfo(CType parent, CType type, int fieldNum, int offset, int size, String name){
            this.parent = parent;
            this.type = type;
            this.fieldNum = fieldNum;
            this.offset = offset;
            this.size = size;
            this.name = name;
        }
    }

    // The class for storing enum values.
    class EnumValue{
	    String name;
	    int value;
	    EnumValue(String name, int value){
		    this.name = name;
		    this.value = value;
	    }
	    
	    void xmlDump(){
	    	indentAndPrint("<EnumerationValue name=\"" + name + "\" value=\"" + value + "\" />");
	    }
    }
    
    class Referee{
	    CType type; 
	    FieldInfo field;
	    Referee(CType type, FieldInfo field){
	        this.type = type;
	        this.field = field;
	    }
    }
    
    public class ArrayInfo {
	    int dimensions;
	    int[] start;
	    int[] end;
	    public CType type;
	    public String toString(){
	    	// Requires parseArray to have run, since only index 0 of start and end is filled.
	    	return "dimensions : " + dimensions + " start[0] : " + start[0] + "end[0]" + end[0] + " type : " + type.typeNum;
	    }
    }

    class CaseIndependentStringComparator implements Comparator {
	public int compare(Object o1, Object o2){
	    // Upper-cased comparison: names differing only in case compare equal, and Arrays.sort
	    // keeps their existing order.
	    return ((String)o1).toUpperCase().compareTo(((String)o2).toUpperCase());
	}
    }
    	
	// basic information about a type	
	public class CType {

        public int typeNum;
        public int size;
        public int baseType;
        public String name;
        
        
        String definition; // stab definition of the type, for good measure
        CType aliasType;
        

        HashSet referees = new HashSet(); // list of fields in other objects that point to me
        HashSet usedIn = new HashSet(); // list of fields in other objects that are of my type
        HashSet directReferees = new HashSet(); // list of CTypes that point directly to me
        HashSet arrayElementOf = new HashSet(); // list of array CTypes whose elements are of my type
    

        // if we find a "next" field, then we will expect a "prev", note it as such
        boolean linkedForward = false;
        boolean linkedBackward = false;
        
        // is a struct
        public int numFields; // only set for structs/unions
        public HashMap fields; // set of fieldInfo for structs and unions
                        // For unions, the fieldInfos will all be at offset 0 for they are alternative names
                        // For structs, the fields are each at an appropriate offset for their size
        public String fieldNames[]; // array of ordered fieldnames for easy retrieval of ordered fields for writing structs
        
        // or is a pointer or function
        public CType derefType; // only set for pointers / functions
        
        // is array
        public ArrayInfo arrayInfo;

        // is ENUM
        ArrayList enumValues;

        public String toString(){
            StringBuffer sb = new StringBuffer();
            sb.append("CType # : " + typeNum + "(" + name + ")\n");
            sb.append("\tbase type : " + baseType + "\n");
            sb.append("\tSize : " + size + "\n");
            if(aliasType != null){
                sb.append("\tAlias for : " + aliasType.typeNum + "\n");
            }
            if(numFields > 0){
                for(int i = 0; i < numFields; i++){
                    FieldInfo field = (FieldInfo)fields.get(fieldNames[i]);
                    sb.append("\tfield[" + i + "] name : " + fieldNames[i] + " type : " + field.type.typeNum + " at offset : " + field.offset +"\n");
                }
            }
            if(derefType != null){
                sb.append("\tderefType : " + derefType.typeNum + "\n");
            }
            if(arrayInfo != null){
                sb.append("\t ArrayInfo : " + arrayInfo.toString() + "\n");
            }
            return sb.toString();
        }

        // parse a single field, increment i on each character we use up and return
        private int parseField(String definition, int i, int fieldNum){
            // Start with a pattern like this field :    darfship:1024,0,32;

            // Name of the field, then :
            String name;
            int start = i;
    			if( (i = definition.indexOf(':', start)) < 0 ){
				// at this point, all that is left is a method name
				return definition.length();
			}


            name = definition.substring(start, i);
            i++;
            //definition.charAt(i) should be a digit, find the comma
            start = i;
            i = definition.indexOf(',', i);
            // The text between ':' and ',' is a type number, optionally followed by '=' and an
            // inline definition of that type.
            String typeText = definition.substring(start,i);
            int eq = typeText.indexOf('=');
            int type = Integer.parseInt(eq < 0 ? typeText : typeText.substring(0, eq));
            CType fieldType = create(type);
            if(eq >= 0)fieldType.parseStab(typeText.substring(eq + 1));
            //field offset
            
            start = ++i;
            i = definition.indexOf(',', i);
            // "next:26,32,32;" gives type 26, offset 32/8 = 4 bytes and size 4 bytes. Bit counts
            // that are not multiples of 8 truncate, e.g. 33 bits gives offset 4.
            int offset = Integer.parseInt(definition.substring(start,i)) / 8; // Stabs represent this in bits
            start = ++i;
            i = definition.indexOf(';', i);
            int size = Integer.parseInt(definition.substring(start,i)) / 8; // Stabs represent this in bits
            // store the field in a field list
            fields.put(name, new FieldInfo(this, fieldType, fieldNum, offset, size, name));
            // increment once to move past the semicolon
            i++;
            return i;
        }
        
        // parse struct definition, increment i on each character we use up
        private void parseStruct(String definition, int i){
            int fieldNum = 0;
            int start = i;
            // pattern is s5subject_t:t1:1024=s8prev:26=*28,0,32;next:26,32,32;subject:129,64,32;;
            // the 5 above is length of struct/union tag
            // skip to field
            i++;
            fields = new HashMap();
            // Only a definition that is exactly "s0" takes this path. Any other empty struct ends
            // with numFields 0.
            if(definition.equals("s0")){ // empty struct s0
                if(name == null)name = "void";
                return;
            }
            while(definition.charAt(i) >= '0' && definition.charAt(i) <= '9'){
                i++;
            }
            // we'll try and set a size based on what we find
            if(size == 0)size = Integer.parseInt(definition.substring(start+1,i));
            while(i < definition.length()){
                i = parseField(definition, i, fieldNum);
                fieldNum++;
            }
            numFields = fields.size();
            fieldNames = new String[numFields];
            // HashMap iteration is unordered. fieldNames is rebuilt by fieldNum so that it lists
            // fields in declaration order.
            for(Iterator it = fields.keySet().iterator(); it.hasNext();){
                String fieldName = (String)it.next();
                FieldInfo n = (FieldInfo)fields.get(fieldName);
                int myFieldNum = n.fieldNum;
                fieldNames[myFieldNum] = fieldName;
            }
        }       

        
        private void parseArray(String definition) {
            arrayInfo = new ArrayInfo();
            int i=0;
            while(definition.charAt(i) != ';'){
                i++;
            }
            int start = i+1;
            i++;
            // index / range info TODO { start indices, end indices, unit sizes }
            arrayInfo.dimensions = 1;
            arrayInfo.start = new int[1];
            arrayInfo.end = new int[1];
            while(definition.charAt(i) != ';'){
                i++;
            }
            // The index type before the first ';' is skipped. "ar1;0;9;26" gives start 0, end 9
            // and element type 26. A missing ';' makes charAt throw
            // StringIndexOutOfBoundsException.
            arrayInfo.start[0] = Integer.parseInt(definition.substring(start,i));
            start = i+1;
            i++;
            while(definition.charAt(i) != ';'){
                i++;
            }
            arrayInfo.end[0] = Integer.parseInt(definition.substring(start,i));
            start = i+1;
            i++;
            while(i < definition.length() && definition.charAt(i) != ';'){
                i++;
            }
            int type = Integer.parseInt(definition.substring(start,i));
            // store the type
            arrayInfo.type = create(type);	        
        }

        // parse enum values of the form key:value,key:value,...
        private void parseEnum(String definition, int i) {
	        enumValues = new ArrayList();
	        i++;
	        if(definition.charAt(i) == '-'){
		        i++;
	        }
            // Skips an optional signed number and its ':' before the first key.
            while(definition.charAt(i) >= '0' && definition.charAt(i) <= '9'){
                i++;
            }
            if( definition.charAt(i) == ':' )i++;
            int start = i;
            int end = i;
            while(end < definition.length()){
	            String key = null;
	            String value = null;
	            // Parsing stops when no ':' remains or the key would be empty. For
	            // "eRED:0,GREEN:1,;" that happens after GREEN at the final ';'.
	            if( (end = definition.indexOf(':', start)) < 0 || end == start )break;
	            key = definition.substring(start, end);
	            start = end+1;
	            // Every value must be followed by ','. Without it indexOf returns -1 and substring
	            // throws.
	            end = definition.indexOf(',', start);
	            value = definition.substring(start, end);
	            // Values above Integer.MAX_VALUE are stored as the int with the same low 32 bits,
	            // e.g. 2147483648 becomes Integer.MIN_VALUE.
	            if(value.equals("2147483648"))value = "-2147483648";
	            start = end+1;
	            enumValues.add(new EnumValue(key, (int)Long.parseLong(value)));
            }
        }

        // parse a stabs based type definition and do the parsing
        private void parseStab(String definition){
            if(definition == null || definition.length() == 0)return;
            int i=0;
            // A leading 'V' or 'k' is skipped before the type letter is read.
            if(definition.charAt(i) == 'V' || definition.charAt(i) == 'k'){ // ignore old name
                i++;
            }
            BLOCK:{
                switch(definition.charAt(i)){
                    case '-': // followed immediately by digits, a built-in type
                        // A built-in type keeps its negative number as baseType, e.g. "-1" gives
                        // baseType -1. unAlias later swaps such a type for the CType registered
                        // under that negative number.
                        baseType = Integer.parseInt(definition.substring(i));
                        break BLOCK;
                    case 's': 
                        baseType = TYPE_STRUCT;
                        parseStruct(definition,i);
                        break BLOCK;
                    case 'f': 
                        // function
                        baseType = TYPE_FUNCTION;
                        derefType = parseTypeNum(definition, i+1);
                        break BLOCK;
                    // 'r' and 'Y' keep the baseType that was passed to create.
                    case 'r':
                        break BLOCK;
                    case '*':
                        baseType = TYPE_POINTER; // a pointer needs to be resolved i.e. copy back type info
                        derefType = parseTypeNum(definition, i+1);
                        break BLOCK;
                    case 'u': // a union
                        baseType = TYPE_UNION;
                        parseStruct(definition,i);
                        break BLOCK;
                    case 'Y': // A file name definition, just ignore it for now
                    	break BLOCK;
                    case 'a':
                        baseType = TYPE_ARRAY;
                        parseArray(definition);
                        break BLOCK;
                    case 'e':
                        baseType = TYPE_ENUM;
                        Trace.writeToTrace("Found an enum "+definition  );
                        parseEnum(definition,i);                
                        break BLOCK;
                    default: // should be an alias
                        baseType = TYPE_ALIAS;
                        aliasType = parseTypeNum(definition,i);
                        // A type defined as an alias of its own number is left with a null
                        // aliasType. It stays TYPE_ALIAS, so postProcess removes it from allTypes.
                        if(aliasType == this){
	                        aliasType = null;
	                        if(name == null)name = "void";
                        }
                        break BLOCK;
                }
            }
        }
    
		private CType() {
		}
		
			// follow an alias link to the end
	        public CType unAlias(){
	        		CType previous = null;
	                CType retval = this;
	                // A type that aliases itself directly makes retval equal previous on the next
	                // step and returns null. A chain ending in a null aliasType returns its last
	                // alias, which is still TYPE_ALIAS.
	                while(retval.baseType == TYPE_ALIAS){
	                	if(retval == previous){
	                		System.err.println(this.name + " " + this.typeNum);
	                		System.err.println(retval.name + " " + retval.typeNum);
	                		return null; // I just can't deal with these self-alias things yet.
	                	}
	                	if(retval.aliasType == null){
	                		// we expect to get here at some point, but it is not look khosher
	                		break;
	                	}
	                	previous = retval;
	                    retval = retval.aliasType;
	                }
	                    // check for reference to build-in type by number, changing
	                    // retval if s uitable pre-defined type found.
	                if(retval.baseType < 0){
	                	CType p=find(retval.baseType);
	                	if(p!=null)retval=p;
	                }
	                return retval;
	        }
		

         // recursive routine to get names of FIELDS that somebody uses this field
        private void getParentNames(FieldInfo n, ArrayList output, String bottomName){
            // for each of the places where this used
            HashSet used = n.parent.usedIn;
            if(used.isEmpty()){
                output.add(n.parent.name + "." + bottomName);
                return;
            }
            for(Iterator it = used.iterator(); it.hasNext();){
                FieldInfo parentField = (FieldInfo)it.next();
                getParentNames(parentField, output, n.name + "." + bottomName);
            }
        }

		public String getName() {
			// A blank name gets a placeholder naming the type number, so the XML never has an
			// empty name attribute.
			if (name == null || name.length() == 0) {
				return "null name for type " + typeNum;
			}
			return name;
		}
		
		private String getBaseTypeName(int typeNum) {
			if (typeNum >= 0 && typeNum < baseTypeName.length) {
				return baseTypeName[typeNum];
			}
			CType aType = AllCtypes.this.find(typeNum);
			if (aType != null) {
				// Side effect: this assigns the type's own name field, not a local. It is replaced
				// by the built-in's name even when that name is null or empty.
				name = aType.name;
				if (name != null && name.length() != 0) {
					return name;
				}
			}
			return "unknown baseType " + typeNum;
		}
		
		public void xmlDumpDataObject() {
	    	// seenItems dedupes by object and seenNames by name. Both live for the whole
	    	// AllCtypes, so a second dumpAllTypesAsXML call writes no DataObjects.
	    	if (AllCtypes.this.seenItems.contains(this)) {
	    		return;
	    	}
	    	String name = getName();
	    	if (name.equals("(null)")) {
	    		return;
	    	}
	    	if (name.equals("void")) {
	    		return;
	    	}
			// Names are dumped once. A second type with an already printed name is marked seen and
			// produces nothing.
			if(AllCtypes.this.seenNames.contains(name)){
				AllCtypes.this.seenItems.add(this);
				return;
			}
			// The name is recorded before the body is written. A nested path that reaches the same
			// name, e.g. through xmlDumpArray, stops instead of recursing.
			AllCtypes.this.seenNames.add(name);
			indentAndPrint("<DataObject name=\"" +
				getName() + "\" type=\"CTypeObject\" size=\"" + size + "\" >");
			whatToDump(true);
			indentAndPrint("</DataObject>\n");
		}

		private void whatToDump(boolean topOfCode) {
			switch (baseType) {
				case TYPE_STRUCT:
				case TYPE_UNION:
					// A named struct or union below the top level is printed only as a type
					// reference and queued for its own DataObject. It is not marked seen, so the
					// queued entry still dumps.
					if (name != null && name.length() != 0 && !topOfCode && !name.equals("__unnamed")) {
						indentAndPrint("<" + getBaseTypeName(baseType)
							+ " type=\"" + getName() + "\" />");
						AllCtypes.this.fieldsToDump.addLast(this);
						break;
					}
					xmlDumpFields();
		        	AllCtypes.this.seenItems.add(this);
					break;
				case TYPE_ENUM:
					xmlDumpEnum();
	        		AllCtypes.this.seenItems.add(this);
	        		break;
		        case TYPE_POINTER:
					xmlDumpReference();
	        		AllCtypes.this.seenItems.add(this);
					break;
		        case TYPE_ARRAY:
					xmlDumpArray();
	        		AllCtypes.this.seenItems.add(this);
					break;
		        case TYPE_FUNCTION:
					xmlDumpFunction();
	        		AllCtypes.this.seenItems.add(this);
					break;
				default:
					indentAndPrint("<Primitive type=\"" + (baseType != 0 ? getBaseTypeName(baseType) : name) + "(" + baseType + ")\" size=\"" + size + "\" />");
	        		AllCtypes.this.seenItems.add(this);
					break;
				}
		}
		
		private void xmlDumpFunction() {
			// I think functions need to be given their members as references which we can rely on to be dumped out as required.
		}

		private void xmlDumpEnum() {
			indentAndPrint("<Enumeration size=\"" + size + "\">");
	        for (Iterator it = enumValues.iterator(); it.hasNext();) {
	        	EnumValue enumValue = (EnumValue)it.next();
	        	enumValue.xmlDump();
	        }
			indentAndPrint("</Enumeration>");
		}

		private void xmlDumpFields() {
            for(int i = 0; i < numFields; i++){
                String fieldName = fieldNames[i];
                FieldInfo n = (FieldInfo)fields.get(fieldName);
                CType oi = n.type; // resolved type of this field
				oi.dumpMember(n);
			}
		}

		private void dumpMember(FieldInfo n) {
			CType oi = this;
			String s = "<Member name=\"" + n.name + "\" offset=\"" + n.offset + "\" type=\"";
			switch (baseType) {
			case TYPE_STRUCT:
			case TYPE_UNION:
				if (name == null || name.length() == 0 || name.equals("__unnamed")) {
					// An anonymous struct or union gets a permanent generated name, e.g. typeNum
					// 42 becomes "generatedTypeName_42". It can then pass the name checks and be
					// dumped from the work list.
					name = "generatedTypeName_" + typeNum;
				}
				indentAndPrint(s + getName() + "\" size=\"" + size + "\" />");
				AllCtypes.this.fieldsToDump.addLast(oi);
				break;
			case TYPE_ENUM:
				indentAndPrint(s + "uint\" size=\"" + size + "\" />");
        		AllCtypes.this.seenItems.add(this);
				break;
			case TYPE_POINTER:
				int numPointers = 0;
				boolean functionPointer = false;
				CType derefed = oi;
				// int** gives numPointers 2 and derefed int. The intermediate pointer types are
				// marked seen so they are never dumped on their own.
				while (derefed.derefType != null) {
        			AllCtypes.this.seenItems.add(derefed);
					derefed = derefed.derefType;
					if (derefed.baseType == TYPE_FUNCTION) {
						functionPointer = true;
					}
					numPointers++;
				}
				// oi is this, so a zero pointer size is written as 4 and stays on the type.
				if(oi.size == 0)size = 4;
				if (functionPointer) {
					indentAndPrint(s + "FunctionPointer\" size=\"" + size + "\" returnType=\"" + derefed.getName() + "\" />");
				} else  {
					indentAndPrint(s + "ReferenceTo\" size=\"" + size + "\" indirectionCount=\"" + numPointers + "\" ReferencedType=\"" + derefed.getName() + "\" />");
				}
				AllCtypes.this.fieldsToDump.add(derefed);
				break;
	        case TYPE_ARRAY:
				// This is an unfinished tag ending in elementType=". Each branch of
				// dumpArrayElement must close the quote and the tag.
				String parentIndent = s + "Array\" dimensions=\"1\" indexFirst=\"" + arrayInfo.start[0] + "\" indexLast=\"" + arrayInfo.end[0] + "\" " +
						"elementType=\"";
				arrayInfo.type.dumpArrayElement(parentIndent);
	    		AllCtypes.this.seenItems.add(this);
				break;
	        case TYPE_FUNCTION:
				indentAndPrint(s + "Function\" size=\"" + size + "\" returnType=\"" + derefType.getName() + "\" />");
				AllCtypes.this.fieldsToDump.add(derefType);
				break;
			default:
				indentAndPrint(s + (baseType != 0 ? getBaseTypeName(baseType) : name) + "\" size=\"" + size + "\" />");
        		AllCtypes.this.seenItems.add(this);
        		if (baseType != 0) {
        			// then it may be in the top (predefined) group
        			CType builtIn = AllCtypes.this.find(baseType);
        			if (builtIn != null) {
        				AllCtypes.this.seenItems.add(builtIn);
        			}
        		}
				break;
			}
		}
		
		private void dumpArrayElement(String parentIndent) {
			switch (baseType) {
			case TYPE_STRUCT:
			case TYPE_UNION:
				if (name == null || name.length() == 0 || name.equals("__unnamed")) {
					// Ends with " >" and not "/>", so indentAndPrint indents, and the closing
					// </Member> below brings the indent back.
					indentAndPrint(parentIndent + getBaseTypeName(baseType) + "\" >");
					xmlDumpDataObject();
					indentAndPrint("</Member>");
					break;
				}
				indentAndPrint(parentIndent + getBaseTypeName(baseType) + "\" " +
					getBaseTypeName(baseType) + "Type=\"" + getName() + "\" " +
					"size=\"" + size + "\" />");
				AllCtypes.this.fieldsToDump.add(this);
				break;
			case TYPE_POINTER:
				// just dump a reference to a thing of suitable size
				// if it's a pointer to struct, set Type to name of struct, if no struct name, generate a name, that will lead to thing being dumped out
				// if it's anything else, just say what
				int numPointers = 0;
				CType derefed = this;
				while (derefed.derefType != null) {
        			AllCtypes.this.seenItems.add(derefed);
					derefed = derefed.derefType;
					numPointers++;
				}
				indentAndPrint(parentIndent + "ReferenceTo\" size=\"" + size + "\" " +
					"indirectionCount=\"" + numPointers + "\" ReferencedType=\"" +
					derefed.getName() + "\" />");
				AllCtypes.this.fieldsToDump.add(derefed);
        		AllCtypes.this.seenItems.add(this);
				break;
			case TYPE_ARRAY:
				// just dump immediate array info
				if (name == null || name.length() == 0 || name.equals("__unnamed")) {
					name = "null Name " + typeNum;
				}
				indentAndPrint(parentIndent + getName() + "\" size=\"" + size + "\" />");
        		AllCtypes.this.seenItems.add(this);
				break;
		        case TYPE_FUNCTION:
					indentAndPrint(parentIndent + "Function\" " +
						"returnType=\"" + derefType.getName() + "\" />");
					AllCtypes.this.fieldsToDump.add(derefType);
	        		AllCtypes.this.seenItems.add(this);
					break;
			default:
				indentAndPrint(parentIndent + (baseType != 0 ? getBaseTypeName(baseType) : name) + "\" size=\"" + size + "\" />");
        		AllCtypes.this.seenItems.add(this);
        		if (baseType != 0) {
        			// then it may be in the top (predefined) group
        			CType builtIn = AllCtypes.this.find(baseType);
        			if (builtIn != null) {
        				AllCtypes.this.seenItems.add(builtIn);
        			}
        		}
				break;
			}
		}

		private void xmlDumpReference() {
			int numPointers = 0;
			CType derefed = this;
			while (derefed.derefType != null) {
				derefed = derefed.derefType;
				numPointers++;
			}
			indentAndPrint("<ReferenceTo indirectionCount=\"" + numPointers + "\">");
			// Called with topOfCode false, so a named struct pointee appears as a type reference
			// and is queued.
			derefed.whatToDump(false);
			indentAndPrint("</ReferenceTo>");
		}

		private void xmlDumpArray() {
			indentAndPrint("<Array dimensions=\"1\" indexFirst=\"" + arrayInfo.start[0]
				+ "\" indexLast=\"" + arrayInfo.end[0] + "\" >");
			// An element already written is referenced by name. Otherwise its full DataObject is
			// nested inside the Array.
			if (AllCtypes.this.seenItems.contains(arrayInfo.type)) {
				indentAndPrint("<ArrayElement type=\"" + arrayInfo.type.name + "\" />");
			} else {
				arrayInfo.type.xmlDumpDataObject();
			}
			indentAndPrint("</Array>");
		}

		// This function will help with dumping any embedded structs and unions
		private void xmlDumpEmbedded(String temp) {
			indentAndPrint("<DataObject name=\"" + temp + "\" type=\"CTypeObject\">");
			whatToDump(false);
			indentAndPrint("</DataObject>");
		}

		// dump the sorted names of all fields that point to this type
		private void dumpReferees() {
			// print out names that also point to this
			// we have set up FieldInfo objects with resolved types of all members that are pointers
			ArrayList referenceNames = new ArrayList(referees.size());
			for (Iterator it = referees.iterator(); it.hasNext();) {
                FieldInfo n = (FieldInfo)it.next();
                String end = n.name;
				ArrayList parentNames = new ArrayList();
				getParentNames(n, parentNames, ""); // get all the full names of things that have fields pointing to this (n)
				for(Iterator it2 = parentNames.iterator(); it2.hasNext();){
					referenceNames.add(((String)it2.next()) + end);
				}
			}
			Object[] sortedNames = referenceNames.toArray();
			Arrays.sort(sortedNames, new CaseIndependentStringComparator());
			for(Iterator it = Arrays.asList(sortedNames).iterator(); it.hasNext();){
				indentAndPrint("<Reference ref=\"" + (String)it.next() + "\" />");
			}
		}

	}
	
}
