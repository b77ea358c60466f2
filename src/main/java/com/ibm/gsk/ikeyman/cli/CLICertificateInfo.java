/*
 * Holds the settings for one certificate command and fills them from the values in `defaults`.
 * Setters called after construction override those values. init() then rewrites the target
 * database name: it adds the extension for the store type to a bare name, or works out the type
 * from the extension of a dotted name, and puts the configured folder in front of a relative path.
 * Next it checks the token module for imports and finally runs super.init(). Because init() reads
 * the fields the setters write, call the setters before init().
 */
package com.ibm.gsk.ikeyman.cli;

import com.ibm.gsk.ikeyman.ikeycmd;

import java.io.File;
import java.util.StringTokenizer;

public final class CLICertificateInfo extends CLIRequestInfo {

    private boolean deflt;
    private long expire;
    /**
     * Holds 0, or 1 when the default says "weak"; these match STRONG (0x00) and WEAK (0x01) in
     * CLIConstants.
     */
    private int encryption;
    private String targetPassword;
    private String targetExtension;
    /**
     * Starts true, and the constructor clears it only when the loaded default is "false".
     */
    private boolean trust = true;
    /**
     * Store type code compared against CMS, WEBDB, SSLIGHT, JKS, JCEKS and PKCS12; init() may
     * replace it with a type taken from the file extension.
     */
    private int targetDbType;
    /**
     * The constructor sets one of "all", "CA", "personal" or "site"; the setter accepts any
     * string.
     */
    private String list;
    private boolean format;
    /**
     * Stays null unless a name default or setTargetDb supplies it; init() may add an extension and
     * a folder to it in place.
     */
    private String targetDb;
    private int version;
    private int keySize;
    private String tokenDriverName;
    private String secondPasswordForToken;
    /**
     * Starts at UNKNOW (0) and changes only through setTokenType.
     */
    private int tokenType;
    private String secondDBName;
    private String secondDBPswd;
    private String serialNumber;

    /**
     * Reads only fields of `defaults` that are not null, so any setting left unconfigured keeps
     * the built-in value assigned here.
     */
    public CLICertificateInfo(int action) {
        super(action);

//
//      Initialize fields with default values if any
//

        if ((defaults.certTrust != null) &&
           (defaults.certTrust.equalsIgnoreCase("false"))) {
            trust = false;
        }

        expire = 365;
        if(defaults.certExpire != null) {
            // Long.valueOf throws NumberFormatException if certExpire is not a whole number, so a
            // bad default stops construction.
            expire = Long.valueOf(defaults.certExpire).longValue();
        }

        encryption = 0;
        if((defaults.certEncryption != null) &&
           (defaults.certEncryption.equalsIgnoreCase("weak"))) {
            encryption = 1;
        }

        // KEYDB and CMS are both 1 in CLIConstants, so with no defaultDbType configured the CMS
        // branch below runs and the CMS name, password and extension defaults apply.
        targetDbType = KEYDB;
        targetExtension = "kdb";
        if (defaults.defaultDbType != null) {
            // A configured type code that matches none of the branches below leaves targetDb and
            // targetPassword null and the extension at "kdb".
            targetDbType = (Integer.valueOf(defaults.defaultDbType).intValue());
        }
        if(targetDbType == CMS) {
            if (defaults.CMSname != null) {
                targetDb = defaults.CMSname;
            }
            if (defaults.defaultCMSPw != null) {
                targetPassword = defaults.defaultCMSPw;
            }
            targetExtension = "kdb";
            if (defaults.CMSext != null) {
                targetExtension = defaults.CMSext;
            }
        }
        else if (targetDbType == WEBDB) {
            if (defaults.WEBDBname != null) {
                targetDb = defaults.WEBDBname;
            }
            if (defaults.defaultWEBDBPw != null) {
                targetPassword = defaults.defaultWEBDBPw;
            }
            targetExtension = "kyr";
            if (defaults.WEBDBext != null) {
                targetExtension = defaults.WEBDBext;
            }
        }
        else if (targetDbType == SSLIGHT) {
            if (defaults.SSLname != null) {
                targetDb = defaults.SSLname;
            }
            if (defaults.defaultSSLPw != null) {
                targetPassword = defaults.defaultSSLPw;
            }
            targetExtension = "class";
            if (defaults.SSLext != null) {
                targetExtension = defaults.SSLext;
            }
        }
        else if (targetDbType == PKCS12) {
            if (defaults.PKCS12FileName != null) {
                targetDb = defaults.PKCS12FileName;
            }
            if (defaults.defaultPKCS12Pw != null) {
                targetPassword = defaults.defaultPKCS12Pw;
            }
            targetExtension = "p12";
            if (defaults.PKCS12ext != null) {
                targetExtension = defaults.PKCS12ext;
            }
        }

        format = true;
        if ((defaults.certFormat != null) &&
            (defaults.certFormat.equalsIgnoreCase("false"))) {
            format = false;
        }

	// Unrecognised certListOption values fall back to "all".
	list = "all";
        if (defaults.certListOption != null) {
            if(defaults.certListOption.equalsIgnoreCase("CA")) {
                list = "CA";
	    }
            else if (defaults.certListOption.equalsIgnoreCase("personal")) {
                list = "personal";
            }
            else if (defaults.certListOption.equalsIgnoreCase("site") &&
                     targetDbType != CMS) {
                list = "site";
            }
        }

        version = 3;

        deflt = false;
        if ((defaults.certDefault != null) &&
            (defaults.certDefault.equalsIgnoreCase("true"))) {
            deflt = true;
        }

        keySize = 1024;
        if (defaults.certKeySize != null) {
            // Like expire, a non-numeric certKeySize makes Integer.valueOf throw during
            // construction.
            keySize = Integer.valueOf(defaults.certKeySize).intValue();
        }

        tokenDriverName = null;
        secondPasswordForToken = null;
        tokenType = UNKNOW;
        secondDBName = null;
        secondDBPswd = null;
    }

    /**
     * Runs after the options have been set. A null targetDb skips all name handling, and for SIGN
     * or EXPORT it is reported as NO_TARGET_SPECIFIED.
     */
    public void init() {

        if (targetDb != null) {
            // A name with no dot is taken as bare. For each known type the extension is reset: it
            // becomes the configured extension if one exists, otherwise the built-in one. Example:
            // after setTargetDbType(JKS) the extension from the constructor is still "kdb"; with
            // JKSext null it becomes "jks", and "keys" becomes "keys.jks".
            if( targetDb.indexOf(".") == -1 ) {
                if (targetDbType == CMS) {
                    if(!(targetExtension.equalsIgnoreCase
                        ("kdb")) && (defaults.CMSext == null)) {
                        targetExtension = "kdb";
                    }
                    else if ((defaults.CMSext != null) && 
                             !(targetExtension.equalsIgnoreCase(
                             defaults.CMSext))) {
                        targetExtension = defaults.CMSext;
                    }
                }

                if (targetDbType == JKS) {
                    if(!(targetExtension.equalsIgnoreCase
                        ("jks")) && (defaults.JKSext == null)) {
                        targetExtension = "jks";
                    }
                    else if ((defaults.JKSext != null) && 
                             !(targetExtension.equalsIgnoreCase(
                             defaults.JKSext))) {
                        targetExtension = defaults.JKSext;
                    }
                }
               
                if (targetDbType == JCEKS) {
                    if(!(targetExtension.equalsIgnoreCase
                        ("jck")) && (defaults.JCEKSext == null)) {
                        targetExtension = "jck";
                    }
                    else if ((defaults.JCEKSext != null) && 
                             !(targetExtension.equalsIgnoreCase(
                             defaults.JCEKSext))) {
                        targetExtension = defaults.JCEKSext;
                    }
				}
                

                if (targetDbType == SSLIGHT) {
                    if(!(targetExtension.equalsIgnoreCase("class")) && 
                        (defaults.SSLext == null)) {
                        targetExtension = "class";
                    }
                    else if ((defaults.SSLext != null) && 
                             !(targetExtension.equalsIgnoreCase(
                             defaults.SSLext))) {
                        targetExtension = defaults.SSLext;
                    }
                }

                if (targetDbType == WEBDB) {
                    if(!(targetExtension.equalsIgnoreCase("kyr")) &&
                         (defaults.WEBDBext == null)) {
                        targetExtension = "kyr";
                    }
                    else if ((defaults.WEBDBext != null) &&
                             !(targetExtension.equalsIgnoreCase(
                             defaults.WEBDBext))) {
                        targetExtension = defaults.WEBDBext;
                    }
                }

                if (targetDbType == PKCS12) {
                    if(!(targetExtension.equalsIgnoreCase("p12")) &&
                         (defaults.PKCS12ext == null)) {
                        targetExtension = "p12";
                    }
                    else if ((defaults.PKCS12ext != null) &&
                             !(targetExtension.equalsIgnoreCase(
                             defaults.PKCS12ext))) {
                        targetExtension = defaults.PKCS12ext;
                    }
                }

                // The name MSCertificateStore, in any case, never gets an extension added.
                if(!targetDb.equalsIgnoreCase("MSCertificateStore")) {
                    targetDb = targetDb + "." + targetExtension;
                }

                ikeycmd.debugMsg("Extension: " + targetExtension);
                ikeycmd.debugMsg("Name: " + targetDb);
	    }
            else {
                // Derive the database type from the file name extension
                StringTokenizer st = new StringTokenizer(targetDb, ".");
                st.nextToken();
                String ext = st.nextToken();
                if(ext.equalsIgnoreCase("kdb")) {
                    targetDbType  = CMS;
	        }
                else if (defaults.CMSext != null &&
                         ext.equalsIgnoreCase(defaults.CMSext)) {
                    targetDbType  = CMS;
	        }
                else if (ext.equalsIgnoreCase("class")) {
                    targetDbType  = SSLIGHT;
	        }
                else if (defaults.SSLext != null &&
                         ext.equalsIgnoreCase(defaults.SSLext)) {
                    targetDbType  = SSLIGHT;
	        }
                else if (ext.equalsIgnoreCase("p12")) {
                    targetDbType  = PKCS12;
	        }
                else if (ext.equalsIgnoreCase("jks")) {
                        targetDbType  = JKS;
	        }
				else if (ext.equalsIgnoreCase("jck")) {
                        targetDbType  = JCEKS;
	        }		
                else if (defaults.PKCS12ext != null) {
                    if (ext.equalsIgnoreCase(defaults.PKCS12ext)) {
                        targetDbType  = PKCS12;
	            }
	        }
		    }

            // Prefix relative paths with the configured file location
            if((System.getProperty("os.name").startsWith("Windows") && 
                targetDb.indexOf(':') != 1) || 
               (!System.getProperty("os.name").startsWith("Windows") && 
                targetDb.indexOf('/') != 0)) {
                // The folder for the type is preferred over the shared FileLocation. Example:
                // "keys.kdb" with CMSFileLocation "/opt/db" becomes "/opt/db" + separator +
                // "keys.kdb". If neither folder is set the name stays relative.
                if (targetDbType == CMS) {
                    if (defaults.CMSFileLocation != null) {
                        targetDb = defaults.CMSFileLocation+File.separator +
                                                              targetDb;
                    }
                    else if (defaults.FileLocation != null) {
                        targetDb = defaults.FileLocation+File.separator +
                                                          targetDb;
                    }
                }

                else if (targetDbType == JKS) {
                    if (defaults.JKSFileLocation != null) {
                        targetDb = defaults.JKSFileLocation+File.separator +
                                                              targetDb;
                    }
                    else if (defaults.FileLocation != null) {
                        targetDb = defaults.FileLocation+File.separator +
                                                          targetDb;
                    }
                }
                
                else if (targetDbType == JCEKS) {
                    if (defaults.JCEKSFileLocation != null) {
                        targetDb = defaults.JCEKSFileLocation+File.separator +
                                                              targetDb;
                    }
                    else if (defaults.FileLocation != null) {
                        targetDb = defaults.FileLocation+File.separator +
                                                          targetDb;
                    }
                }

                else if (targetDbType == WEBDB) {
                    if (defaults.WEBDBFileLocation != null) {
                        targetDb = defaults.WEBDBFileLocation+File.separator +
                                                              targetDb;
                    }
                    else if (defaults.FileLocation != null) {
                        targetDb = defaults.FileLocation+File.separator +
                                                          targetDb;
                    }
                }

                else if (targetDbType == SSLIGHT) {
                    if (defaults.SSLFileLocation != null) {
                        targetDb = defaults.SSLFileLocation+File.separator +
                                                              targetDb;
                    }
                    else if (defaults.FileLocation != null) {
                        targetDb = defaults.FileLocation+File.separator +
                                                          targetDb;
                    }
                }

                else if (targetDbType == PKCS12) {
                    if (defaults.PKCS12FileLocation != null) {
                        targetDb = defaults.PKCS12FileLocation+File.separator +
                                                              targetDb;
                    }
                    else if (defaults.FileLocation != null) {
                        targetDb = defaults.FileLocation+File.separator +
                                                          targetDb;
                    }
		        }
	    }

        } 
        else if ((action == SIGN) || (action == EXPORT))
            ikeycmd.displayHelp(null, NO_TARGET_SPECIFIED);

        // For an import into a token that has a label but no driver name, the name comes from
        // defaults.CryptographicModuleName; if that is also unset,
        // NO_CRYPTOKI_MODULENAME_SPECIFIED is reported.
        if(cliDb.getTokenLabel() != null && action == IMPORT && 
           tokenDriverName == null) {
            ikeycmd.debugMsg( ":::  "+defaults.CryptographicModuleName);
            if(defaults.CryptographicModuleName != null ){
                tokenDriverName = defaults.CryptographicModuleName;
            } else {
                   ikeycmd.displayHelp(null,NO_CRYPTOKI_MODULENAME_SPECIFIED);
            }
	    }
        
        // Runs last, so the parent init sees the final targetDb, targetDbType and tokenDriverName.
        super.init();
    }

    public void setDefault(boolean deflt) {
        this.deflt = deflt;
    }

    public boolean getDefault() {
        return this.deflt;
    }

    public void setTrust(boolean trust) {
        this.trust = trust;
    }

    public boolean getTrust() {
        return this.trust;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public long getExpire() {
        return this.expire;
    }

    public void setFormat(boolean format) {
        this.format = format;
    }

    public boolean getFormat() {
        return this.format;
    }

    public void setEncryption(int encryption) {
        this.encryption = encryption;
    }

    public int getEncryption() {
        return this.encryption;
    }

    public void setTargetPassword(String targetPassword) {
        this.targetPassword = targetPassword;
    }

    public String getTargetPassword() {
        return this.targetPassword;
    }

    /**
     * The extension set here is used only when init() sees no dot in the name, and even then
     * init() may replace it with the configured or built-in extension for the type.
     */
    public void setTargetExtension(String targetExtension) {
        this.targetExtension = targetExtension;
    }

    public String getTargetExtension() {
        return this.targetExtension;
    }

    /**
     * Changing the type after construction does not recompute `list`, the password or the name
     * defaults taken in the constructor; init() uses it to choose the extension and folder.
     */
    public void setTargetDbType(int targetDbType) {
        this.targetDbType = targetDbType;
    }

    public int getTargetDbType() {
        return this.targetDbType;
    }

    /**
     * Pass a bare name to have init() add the extension and folder, or a dotted name to have the
     * type taken from its extension.
     */
    public void setTargetDb(String targetDb) {
        this.targetDb = targetDb;
    }

    /**
     * After init() this may differ from what was set, because an extension and a folder may have
     * been added.
     */
    public String getTargetDb() {
        return this.targetDb;
    }


    public void setList(String list) {
        this.list = list;
    }

    public String getList() {
        return this.list;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return this.version;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    public int getKeySize() {
        return this.keySize;
    }

    public void setTokenDriverName(String tokenDriverName) {
        this.tokenDriverName = tokenDriverName;
    }

    public String getTokenDriverName() {
        return this.tokenDriverName;
    }

    /**
     * Writes the secondPasswordForToken field, which is kept apart from targetPassword.
     */
    public void setPasswordForToken(String secondPasswordForToken) {
        this.secondPasswordForToken= secondPasswordForToken;
    }

    public String getPasswordForToken() {
        return this.secondPasswordForToken;
    }

    public void setTokenType(int tokenType) {
        this.tokenType = tokenType;
    }

    public int getTokenType() {
        return this.tokenType;
    }

    public void setSecondDBName(String secondDBName) {
        this.secondDBName = secondDBName;
    }

    public String getSecondDBName() {
        return this.secondDBName;
    }

    public void setSecondDBPswd(String secondDBPswd) {
        this.secondDBPswd = secondDBPswd;
    }

    public String getSecondDBPswd() {
        return this.secondDBPswd;
    }
    
    public String getSerialNumber(){
    	return serialNumber;
    }
    
    /**
     * Stored as given, with no format check.
     */
    public void setSerialNumber(String serialno){
    	
    	this.serialNumber = serialno;
    }

}
