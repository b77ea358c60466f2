package com.ibm.jvm.ras.findroots;

import java.io.IOException;
import java.io.LineNumberReader;

class VersionDetector {
    
    static final String VERSIONSTR="// Version: ";
    private boolean flags;
    
    public boolean hasFlags() {
        return flags;
    }
    
    public VersionDetector(LineNumberReader in) throws IOException {
            detect(in);
    }
    
    private void detect(LineNumberReader in) throws IOException {
        String line = in.readLine();
        // If this is a newer file, our version number comes first
        String versionString=null;
        // A "// Version: " first line marks a newer file; any other first line is taken as the
        // data line itself.
        if(line != null && line.startsWith(VERSIONSTR)) {
           line.substring(VERSIONSTR.length()+1);
        } else {
           // This is the first line,
           // we already have it but it is not the "// Version: x.y"
           versionString=line;
        }
        
        // Allow for possible changes to the comment header
        while(versionString==null || 
              versionString.startsWith("//")) { // is a comment
           // Comment lines before the first data line are skipped.
           versionString = in.readLine();  
           if(versionString==null) {
               throw new IOException("No data line found before end of file at line "+
                                     in.getLineNumber());
           }
        }
        
        // Character 11 is '<' when the file has flags and '[' when it has none
        if(versionString.length()>11) {
            // Lines of 11 characters or fewer, or with another character at position 11, are
            // rejected.
            if(versionString.charAt(11)=='[') {
                flags = false;
            } else if(versionString.charAt(11)=='<') {
                flags = true;
            } else {
                throw new IOException("No size start marker at position 11 on line "+
                                      in.getLineNumber()+ " :"+versionString); 
            }
        } else {
            throw new IOException("No size start marker at position 11 on line "+
                                  in.getLineNumber()+ " :"+versionString); 
        }
        // Closes the reader passed in, so the caller cannot read further from it.
        in.close();
    }
    
}
