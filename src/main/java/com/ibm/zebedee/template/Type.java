/*
 * Parses one structure-declaration line into a tree node. Comments or boundaries that spill onto
 * following lines are read from the reader. The constructor moves a cursor n along the line to
 * read a level, a name, an optional "(dim)" and up to two attribute tokens. processToken turns the
 * first token into a type with byte and bit lengths, and processBoundary handles the second.
 * processComment captures and XML-escapes the trailing comment. addChild links nodes into a tree,
 * so length() can sum child bits for nodes that have no length of their own.
 */
package com.ibm.zebedee.template;

import java.io.LineNumberReader;

class Type {
	/**
	 * Stays "ANON" unless processToken recognises a data attribute, as for level-1 or
	 * attribute-less entries.
	 */
	String type = "ANON";
	private int level;
	private int length;
	private boolean hasLength;
	private boolean lastType;
	private boolean isArray;
	private int arrayLength;
	private int numBits;
	private int offset;
	private String name;
	private String comment;
	String boundary;
	private Type[] children;
	
	private Type parent;
	
	
	/**
	 * The cursor starts at index 1, so column 0 is never examined.
	 */
	Type(String line, LineNumberReader reader) throws Exception
	{
		// Constant?
		if( line.indexOf(';') > line.indexOf('=') && line.indexOf('=') > line.indexOf('%') ) 
		{
			
			// The test holds when ';' follows '=' and '=' follows any '%'; an absent '%' gives -1,
			// so the test also holds then. The comment is consumed before ConstantFound is thrown,
			// so the reader is left past it.
			processComment(line,reader, line.indexOf(';'));
			throw new ConstantFound();
		}
		
		// Get level
		
		int n=1, p=n;
		while( n < line.length() )
		{
			if( line.charAt(n) != ' ' )
				break;
			n++;
		}
		// A line holding nothing but spaces after column 0 has no level.
		if( n == line.length() )
		{
			throw new NoLevelFound();
		}
		
		if( line.charAt(n) == 'D' )
		{
			// first line, skip 'DCL <Name>'
			while( line.charAt(n) != ' ' ) n++;
			while( line.charAt(n) == ' ' ) n++;
		}
		p=n;
		while( Character.isDigit(line.charAt(n)) )
			n++;
		// Throws NumberFormatException when no digits stand at the level position.
		level = Integer.parseInt(line.substring(p,n));
		while( line.charAt(n) == ' ' ) n++;
		p=n;
		while( true )
		{
			if( line.charAt(n) == ' ' )
				break;
			if( line.charAt(n) == ',' )
				break;
			if( line.charAt(n) == ';' )
				break;
			n++;
		}
		
		name = line.substring(p,n);
				
		// get rid of unfriendly characters
		
		name = name.replaceAll("@", "");
		// Regex metacharacters need escaping because replaceAll takes a pattern; for example
		// "A@B(1)" becomes "AB1".
		name = name.replaceAll("#", "");
		name = name.replaceAll("\\(", "");
		name = name.replaceAll("\\)", "");
		name = name.replaceAll("\\$", "");
		name = name.replaceAll(":", "");
		
		// A level-1 line carries only its level and name, so the rest of it is never parsed.
		if( level == 1 )
		{
			// Nothing else for level 1
			return;
		}
		
		while( line.charAt(n) == ' ' ) n++;
			
		// A delimiter straight after the name means the entry has no attributes; ';' also marks it
		// as the last member.
		if( line.charAt(n) == ',' || line.charAt(n) == ';'
				|| line.charAt(n) == '?' )
		{
			if( line.charAt(n) == ';' )
				lastType = true;
			processComment(line,reader,n);
			return;
		}
			
		if( line.charAt(n) == '(' )
		{
			n++; // skip (
			p = n;
			
			while( line.charAt(n) != ')' )
				n++;
			
			String dim = line.substring(p,n);
			
			// "(0:7)" gives 7-0+1 = 8 elements, and "(5)" gives 5.
			int c = dim.indexOf(':');
			if( c != -1 )
			{
				// range
				arrayLength = Integer.parseInt(dim.substring(c+1)) - Integer.parseInt(dim.substring(0,c)) + 1;
							
			}
			else
			{
				arrayLength = Integer.parseInt(dim);
			}
			
			isArray = true;
			n++;// skip )
			while( line.charAt(n) == ' ' ) n++;
				
			
		}
			
			
		p=n;
		while( true )
		{
			if( line.charAt(n) == ' ' )
				break;
			if( line.charAt(n) == ',' )
				break;
			if( line.charAt(n) == ';' )
				break;
			n++;
		}
		
		// A token ending in '(' was cut at a space inside its brackets. Scanning resumes to the
		// next delimiter, so "CHAR( 8)" becomes one token that parseInt can read by skipping the
		// space.
		if( line.charAt(n-1) == '(' )
		{
			// skip to end bracket
			n++;
			while( true )
			{
				if( line.charAt(n) == ' ' )
					break;
				if( line.charAt(n) == ',' )
					break;
				if( line.charAt(n) == ';' )
					break;
				n++;
			}
			
		}
		
		
		String token1 = line.substring(p,n);
		
		while( line.charAt(n) == ' ' ) n++;
			
		if( line.charAt(n) == ',' || line.charAt(n) == ';' )
		{
			if( line.charAt(n) == ';' )
				lastType = true;
			processToken(token1);
			processComment(line,reader,n);
			return;
		}
		
		p=n;
		while( true )
		{
			if( line.charAt(n) == ' ' )
				break;
			if( line.charAt(n) == ',' )
				break;
			if( line.charAt(n) == ';' )
				break;
			n++;
		}
		String token2 = line.substring(p,n);
		
		while( line.charAt(n) == ' ' ) n++;
			
		// A second token followed by a delimiter is taken as a boundary.
		if( line.charAt(n) == ',' || line.charAt(n) == ';' )
		{
			// token 2 is boundary
			if( line.charAt(n) == ';' )
				lastType = true;
			
			processToken(token1);
			processBoundary(token2);
			processComment(line,reader,n);
			return;
			
		}
			
		
		// A comment between the type and the boundary pushes the boundary onto the next line.
		// There it is read up to ',' or ';' with its spaces, so processBoundary may need its
		// split-at-space fallback.
		if( token2.equals("/*") )
		{
			// Boundary must be on next line.
			line = reader.readLine();
			
			n=1;
			while( line.charAt(n) == ' ' ) n++;
			
			p=n;
			while( true )
			{
				if( line.charAt(n) == ',' )
					break;
				if( line.charAt(n) == ';' )
					break;
				n++;
			}
			token2 = line.substring(p,n);
		}
		else
		{
			throw new Exception("expected comma or semi-colon, token2 = " + token2);
		}
		
		// From here on, line may be that continuation line.
		if( line.charAt(n) == ';' )
			lastType = true;
		
		processToken(token1);
		processBoundary(token2);
		processComment(line,reader,n);
		
		
	}
	
	/**
	 * Prefixes are tested in order, so "pointer(" must come before "pointer", "bit(" before "bit",
	 * and "fixed(" before "fixed". Bit widths round up to whole bytes: "ptr(31)" gives (31+7)/8 =
	 * 4 bytes and 32 bits. A token that matches no type is handled as a boundary.
	 */
	void processToken(String token) throws Exception
	{
		
		token = token.toLowerCase();
		if( token.startsWith("ptr(") )
		{
			length = (parseInt(token,4) + 7)/8;
			numBits = length*8;
			hasLength = true;
			type = "PTR";
		}
		else if( token.startsWith("pointer(") )
		{
			length = (parseInt(token,8) + 7)/8;
			numBits = length*8;
			hasLength = true;
			type = "PTR";
		}
		else if( token.startsWith("pointer") )
		{
			length = (32+7)/8;
			numBits = length*8;
			hasLength = true;
			type = "PTR";
		}
		else if( token.startsWith("isa(leptr)") )
		{
			length = (32+7)/8;
			numBits = length*8;
			hasLength = true;
			type = "PTR";
		}
		else if( token.startsWith("bit(") )
		{
			numBits = parseInt(token, 4);
			// Only at Plx2Xml.toplevel does a bit field get a byte length; "bit(12)" there gives 2
			// bytes. Nested bit fields keep length 0 and count only through numBits in the
			// parent's length().
			if( level == Plx2Xml.toplevel )
				length = (numBits+7)/8;
			hasLength = true;
			type = "BIT";
		}
		else if( token.startsWith("bit") )
		{
			if( level == Plx2Xml.toplevel )
				throw new Error("lonely bit");
			numBits = 1;
			hasLength = true;
			type = "BIT";
		}
		else if( token.startsWith("fixed(") )
		{
			length = (parseInt(token,6) + 7)/8;
			numBits = length*8;
			hasLength = true;
			type = "FIXED";
		}
		else if( token.startsWith("isa(lefixed)") || token.startsWith("fixed") )
		{
			length = (32+7)/8;
			numBits = length*8;
			hasLength = true;
			type = "FIXED";
		}
		else if( token.startsWith("char(") )
		{
			// The count is already in bytes, so it is not rounded.
			length = parseInt(token,5);
			numBits = length*8;
			hasLength = true;
			type = "CHAR";
		}
		else
			processBoundary(token);
		
	}

	void processComment(String line, LineNumberReader reader, int from) throws Exception
	{
		// look for first '/*'
		
		int slash1 = line.indexOf("/*", from);
		comment = "null";
		if( slash1 != -1 )
		{
			StringBuffer cbuf = new StringBuffer();
			int slash2 = -1;
			while( true )
			{
				slash2 = line.indexOf("*/", slash1+1);
				int end;
				if(slash2 == -1 )
					end=71;
				else
					end=69;
				
				if( line.length() > end )
					cbuf.append(line.substring(slash1+2,end));
				else
					cbuf.append(line.substring(slash1+2));
				
				if( slash2 != -1 )
					break;
				
				line = reader.readLine();
				if( line == null )
					throw new Error("Unexpected EOF looking for comment end");
				slash1=0;
			}
			
			// collapse runs of spaces
			int i = 0;
			// For example, "a   b" becomes "a b".
			while( i < cbuf.length() - 1 )
			{
				if( cbuf.charAt(i) == ' ' && cbuf.charAt(i+1) == ' ' )
					cbuf.deleteCharAt(i);
				else
					i++;
			}
			
			// get rid of leading space
			while( cbuf.length() > 0 && cbuf.charAt(0) == ' ')
				cbuf.deleteCharAt(0);
						
			// get rid of trailing space
			while( cbuf.length() > 0 && cbuf.charAt(cbuf.length()-1) == ' ') 
				cbuf.deleteCharAt(cbuf.length()-1);
			
			// Strip trailing data type marker (eg, ' @CH')
			
			int id = cbuf.lastIndexOf(" @");
			// For example, "Length of area @CH" becomes "Length of area".
			if( id != -1 )
				cbuf.delete(id,cbuf.length());
			
			// '&' is escaped before the other characters so the ampersands those escapes add are
			// not escaped again.
			comment = cbuf.toString();
			
			// check for XML entities and replace with escapes
			
			comment = comment.replaceAll("&", "&amp;");
			comment = comment.replaceAll("<", "&lt;");
			comment = comment.replaceAll(">", "&gt;");
			comment = comment.replaceAll("\"", "&quot;");
			comment = comment.replaceAll("'", "&apos;");
				
		}
		
		
	
	}
	
	/**
	 * Skips spaces, then reads decimal digits up to the first non-digit. It returns 0 if none are
	 * found, and ("bit(12)", 4) gives 12.
	 */
	private static int parseInt(String str, int offset) throws NumberFormatException
	{
		int n = 0;
		boolean foundAtLeastOneDigit = false;
		
		while( str.charAt(offset) == ' ' ) offset++;
		
		while( true ) {
			while( str.charAt(offset) >= '0' && str.charAt(offset) <= '9' )
			{
				n *= 10;
				n += str.charAt(offset) - '0';
				offset++;
				foundAtLeastOneDigit = true;
			}
			return n;
		}
		
		
	}
	
		
	/**
	 * The dword, word and hword forms round offset up to a multiple of 8, 4 or 2; offset 13
	 * becomes 16, 16 or 14. Unknown text with a space is retried on the part before the first
	 * space, so "bdy(word) x" aligns to a word and leaves boundary as "bdy(word)".
	 */
	void processBoundary(String bdy) throws Exception
	{
		bdy=bdy.toLowerCase();
		boundary = bdy;
		if( bdy.equals("bdy(dword)") )
		{
			// align to next double word
			offset = (offset+7) & ~7;
		}
		else if( bdy.equals("bdy (dword)") )
		{
			// align to next double word
			offset = (offset+7) & ~7;
		}
		else if( bdy.equals("bdy(dword") )
		{
			// align to next double word
			offset = (offset+7) & ~7;
		}
		else if( bdy.equals("bdy(word)") )
		{
			// align to next word
			offset = (offset+3) & ~3;
		}
		else if( bdy.equals("bdy(hword)") )
		{
			// align to next halfword
			offset = (offset+1) & ~1;
		}
		else if( bdy.equals("abnormal") || bdy.equals("abnl") )
		{
			// ignored
		}
		else if( bdy.startsWith("/*") )
		{
			// comment, ignored
		}
		else if( bdy.startsWith("based") )
		{
			// ignored
		}
		else
		{
			// Maybe we have a boundary with some random rubbish added
			
			int sp = bdy.indexOf(' ');
			if( sp != -1 )
			{
				processBoundary(bdy.substring(0,sp));
			}
			else
			{
				throw new Exception("Unknown boundary: " + bdy);
			}
			
		}
		
	}
	
	void setOffset(int offset)
	{
		this.offset = offset;
	}
	
	int offset() { return offset; }
	
	int level() { return level; }
	
	boolean isArray() { return isArray; }
	
	boolean lastType()
	{
		return lastType;
	}
	
	Type parent() {return parent; }
	
	String type() { return type; }
	
	/**
	 * Without its own length, a node sums its children's bits and rounds up; bit(3) plus bit(5)
	 * gives 1 byte. With a length, an array multiplies the element length by its element count.
	 */
	int length()
	{
		
		if( !hasLength )
		{
			if( isArray )
				throw new Error("tbc");
			int nb = 0;
			for( int i=0; i<children.length; i++ )
				nb += children[i].numBits;
			return (nb+7)/8;
		}
		
		return isArray? length * arrayLength: length;
		
	}
	
	/**
	 * Only arrays have a separate element length; any other node raises Error.
	 */
	int elementLength()
	{
		if( !isArray )
			throw new Error("no no no");
		return length;
	}
	
	int arrayLength()
	{
		if( !isArray )
			throw new Error("no no no");
		return arrayLength;
	}
	
	/**
	 * A "*" placeholder name is reported as "none".
	 */
	String name() { 
		if( name.equals("*") ) return "none";
		return name; 
	}
	
	String comment() { return comment; }
	
	/**
	 * Grows the array by one each call, keeping insertion order, and sets the child's back-link.
	 */
	void addChild(Type child)
	{
		if( children == null )
		{
			children = new Type[1];
			children[0] = child;
		}
		else
		{
			Type [] tmp = new Type[children.length+1];
			System.arraycopy(children, 0, tmp, 0, children.length);
			tmp[children.length] = child;
			children = tmp;
		}
		child.parent = this;
		
	}

}
