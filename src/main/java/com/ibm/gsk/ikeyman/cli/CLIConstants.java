package com.ibm.gsk.ikeyman.cli;

/**
 * Numeric codes shared by the command line. Values are compared with ==, so each one has to stay
 * unique within its own group. Groups overlap: KEYDB, CMS, BAD_EXIT and WEAK are all 0x01, so a
 * value means nothing without knowing which group it came from.
 */
public interface CLIConstants
{
    //
    // Action constants
    //
    String versionNumber = "2.00";
    String buildDate = "1 Oct, 2003";
    String buildLocation = "Gold Coast";

    /**
     * Mode and action codes draw from one range, 0x00 to 0x1e. HELP and VERSION sit at 0x15 and
     * 0x16, between the keydb and certificate actions, so the next free action value is 0x1f.
     */
    int OK                  = 0x00;
    int KEYDB               = 0x01;
    int CERTIFICATE         = 0x02;
    int CERTREQUEST         = 0x03;
    int HELP                = 0x15;
    int VERSION             = 0x16;
    //
    // Keydb action constants
    //
    int CREATEDB            = 0x04;
    int CHANGEPW            = 0x05;
    int STASHPW             = 0x06;
    int CONVERT             = 0x07;
    int DELETEDB            = 0x08;
    int RECREATE            = 0x09;
    int LISTCERT            = 0x0a;
    int DETAILSCERT         = 0x0b;
    int EXPORT              = 0x0c;
    int IMPORT              = 0x0d;
    int EXTRACTCERT         = 0x0e;
    int RECEIVE             = 0x0f;
    int SIGN                = 0x10;
    int ADD                 = 0x11;
    int MODIFY              = 0x12;
    int SETDEFAULT          = 0x13;
    int GETDEFAULT          = 0x14;
    //
    // Certificate action constants
    //
    int CREATECERT          = 0x17;
    int DELETECERT          = 0x19;
    
    //
    // Certificate Request action constants
    //
    int CREATEREQ           = 0x18;
    int DELETEREQ           = 0x1a;
    int LISTREQ           = 0x1b;

    int DETAILSREQ         = 0x1c;
    int EXTRACTREQ         = 0x1d;
    
    int LISTKEYDB=0x1e; 
    
    //
    // Error codes
    //
    
    int ERROR                                  = 0xFF;
    int BAD_MODE                     = 0xFE;
    int BAD_KEYDB_ACTION             = 0xFD;
    int BAD_CERTREQUEST_ACTION       = 0xFC;
    int BAD_CERTIFICATE_ACTION       = 0xFB;
    int INVALID_OPTION               = 0xFA;
    int TOO_MANY_OPTIONS             = 0xF9;

    int INVALID_FORMAT                         = 0xF8;
    int INVALID_EXPIRE                         = 0xF7;
    int BAD_KEY_SIZE                           = 0xF6;
    int INVALID_TYPE                           = 0xF5;   
    int INVALID_LIST_OPTION                    = 0xF4;
    int INVALID_TRUST                          = 0xF3;
    int NO_PARAMS                              = 0xF2;
    int INVALID_ENCRYPTION                     = 0xF1;
    int NEED_REQUIRED_OPTIONS         = 0xF0;
    int INVALID_VERSION                = 0xEF;
    int NO_DB_NAME_SPECIFIED                   = 0xEE;
    int NO_PASSWORD_SPECIFIED                  = 0xED;
    int NO_TARGET_SPECIFIED            = 0xEC;

    int NO_LABEL_SPECIFIED                     = 0xEB;
    int NO_FILE_SPECIFIED                      = 0xEA;
    int WEBDB_NOT_SUPPORTED                    = 0xE9;
    int NO_KEYDB_ACTION_SPECIFIED  = 0xE8;
    int NO_CERTREQUEST_ACTION_SPECIFIED= 0xE7;
    int NO_CERTIFICATE_ACTION_SPECIFIED= 0xE6;
    int NO_DB_TYPE_SPECIFIED                   = 0xE5;
    int NO_EXPIRE_DAYS_SPECIFIED               = 0xE4;
    int NO_NEW_PASSWORD_SPECIFIED              = 0xE3;
    int NO_OLD_DB_FORMAT_SPECIFIED             = 0xE2;
    int NO_NEW_DB_FORMAT_SPECIFIED             = 0xE1;
    int NO_KEY_SIZE_SPECIFIED                  = 0xE0;
    int NO_X509_VER_SPECIFIED                  = 0xDF;
    int NO_DEFAULT_CERT_VALUE_SPECIFIED        = 0xDE;
    int NO_CERT_FORMAT_SPECIFIED               = 0xDD;
    int NO_TRUST_STATUS_SPECIFIED              = 0xDC;
    int NO_TARGET_PASSWORD_SPECIFIED           = 0xDB;
    int NO_ENCRYP_SPECIFIED            = 0xDA;
    
    int LABEL_NULL                     = 0xD9;
    int NATIVE_NOT_ENABLED					= 0xD8; 

	/**
	 * GSKKM CLI status error code: -pw is not required for new file creation.
	 */
	int NOPWD_PW_NOT_REQUIRED_NEW =0xD7;
	
	/**
	 * GSKKM CLI status error code: a parameter is not required.
	 */
	int GSKKM_CLI_PARAMETER_NOT_REQUIRED =0xD6;
	
	/**
	 * GSKKM CLI status error code: the target key database has no password.
	 */
	int NOPWD_PW_TARGETKDB_HASNO_PWD = 0xD5;
	
	/**
	 * GSKKM CLI status error code: no cryptographic module name specified.
	 */
	int NO_CRYPTOKI_MODULENAME_SPECIFIED=0xD4;       
	
	/**
	 * GSKKM CLI status error code: no cryptographic token label specified.
	 */
	int NO_CRYPTOKI_LABEL_SPECIFIED=0xD3;
	
	/**
	 * Error code for an invalid file name.
	 */
	int CMN_INVALID_FILE_NAME=0xD2;
	
	/**
	 * GSKKM CLI status error code: a parameter is not supported.
	 */
	int NOT_SUPPORTED_PARAMETER=0xD1; 
	
	/**
	 * GSKKM CLI status error code: operation not supported in the Microsoft Certificate Store.
	 */
	int GSKKM_CLI_MICROSOFT_INVALID_OPERATION=0xD0;   
	
	/**
	 * GSKKM CLI status error code for Windows 2000 support.
	 */
	int GSKKM_CLI_WIN2K_SUPPORT = 0xCF;	
	
	/**
	 * GSKKM CLI status error code: cryptographic token not supported.
	 */
	int GSKKM_ERR_CRYPTOGRAPHIC_TOKEN_NOT_SUPPORT = 0xCE;
	
	/**
	 * GSKKM CLI status error code.
	 */
	int NOPWD_KDB               = 0xCD;
	
	/**
	 * Error code for a missing Subject Alternate Name flag.
	 */
	int NO_ALT_NAME_SPECIFIED = 0xCC; 
	
	/**
	 * Error code for a key store that does not support the Subject Alternate Name type.
	 */
	int SUBJECT_ALT_NAME_NOT_SUPPORTED = 0xCB;
	
	/**
	 * Error code for an invalid alternative name type.
	 */
	int INVALID_ALT_NAME_OPTION = 0xCA;
	
	/**
	 * Error code for a null password.
	 */
	int NULL_PASSWORD_SPECIFIED = 0xC9;
        
    int MISSING_RESOURCE_ERROR         = 0xC8;
    int MISSING_FILE_ERROR             = 0xC7;
    int FILE_IO_ERROR                  = 0xC6;
    int MISSING_RESOURCE_FILE          = 0xC5;
  
    int GENERAL_KEYSTORE_ERROR         = 0xC4;
    int NO_KEYSTORE_OP_ERROR         = 0xC3;
    int GENERAL_KEYSTORE_MANAGER_ERROR = 0xC2;
    int GENERAL_EXCEPTION_ERROR        = 0xC1;
    int GSKKM_ERR_CRYPTO               = 0xC0;
    int GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL = 0xBF;
    int GSKKM_ERR_CMN_KEYDB_NEW_SSCERT = 0xBE;
    int GSKKM_ERR_CMN_KEYDB_GET_KEY_BY_LABEL = 0xBD;
    int GSKKM_ERR_FILENAME_NULL        = 0xBC;
    int GSKKM_ERR_CMN_PASSWORD_NULL    = 0xBB;
    int GSKKM_ERR_CMN_KEYDB_OPEN       = 0xBA;
    int GENERAL_IO_EXCEPTION_ERROR     = 0xB9;
    
    //
    // Keydb argument constants
    //
    int DB_CHANGEPW_MAX_ARGS    = 0x0C;
    int DB_CONVERT_MAX_ARGS     = 0x0B;
    int DB_CREATE_MAX_ARGS      = 0x0C;
    int DB_DELETE_MAX_ARGS      = 0x08;
    int DB_STASHPW_MAX_ARGS     = 0x0A;
    int DB_LIST_MAX_ARGS        = 0x0A;
    //
    // Certificate argument constants
    //
    int CERT_ADD_MAX_ARGS       = 0x11;
    int CERT_CREATE_MAX_ARGS    = 0x1a;
    int CERT_DELETE_MAX_ARGS    = 0x0d;
    int CERT_DETAILS_MAX_ARGS   = 0x0e;
    int CERT_EXPORT_MAX_ARGS    = 0x17;
    int CERT_EXTRACT_MAX_ARGS   = 0x11;
    int CERT_GETDEFAULT_MAX_ARGS= 0x0d;
    int CERT_IMPORT_MAX_ARGS    = 0x17;
    int CERT_LIST_MAX_ARGS      = 0x10;
    int CERT_MODIFY_MAX_ARGS    = 0x11;
    int CERT_RECEIVE_MAX_ARGS   = 0x13;
    int CERT_SETDEFAULT_MAX_ARGS= 0x0c;
    int CERT_SIGN_MAX_ARGS      = 0x15;


    //
    // Certificate request argument constants
    //
    int CERTREQ_CREATE_MAX_ARGS    = 0x1a;
    int CERTREQ_DELETE_MAX_ARGS    = 0x0d;
    int CERTREQ_DETAILS_MAX_ARGS   = 0x0e;
    int CERTREQ_EXTRACT_MAX_ARGS   = 0x0f;
    int CERTREQ_LIST_MAX_ARGS      = 0x0b;
    int CERTREQ_RECREATE_MAX_ARGS  = 0x0d;
    

    //
    // Return codes for when we need to quit
    //
    int BAD_EXIT                   = 0x01;
    //
    // KeyDB return codes
    //
    int CMS                        = 0x01;
    int WEBDB                      = 0x02;
    int SSLIGHT                    = 0x03;
    int PKCS                       = 0x04;
    int PKCS11                     = 0x05;
    int JKS 		   = 0x06;   
    int JCEKS  		   = 0x07;   
    int PKCS12        	   = 0x08;
    int MSDB                       = 0x09;    
	int CMS_PKCS11				   = 0x0A;
	int JAVA_PKCS11				   = 0x0B;
	int UNKNOW                     = 0x00;
	
    //
    // Miscellaneous constants
    //
    int STRONG                     = 0x00;
    int WEAK                       = 0x01;

}
