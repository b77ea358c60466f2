package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSNameImpl
extends
        Object
implements
        org.ietf.jgss.GSSName
{
  //
  // standard values defined/used by GSS for exported tokens
  //
  static byte[] exportHeader = new byte[]{
    (byte)0x04,(byte)0x01
    };

  //
  // GSSName name values as provided by the user
  //
  private String nameString = null;

  private Oid nameType = null;

  // default mechanism used when none is given

  private Oid defaultMech = GSSManagerImpl.getKrb5Mech();

  // our name element
  private GSSNameSpi nameSpi = null;

  // our manager instance (to locate mech impls)
  private GSSManagerImpl manager = null;

  // Used to hold the MechName
  private Hashtable mechNames = new Hashtable(4);

  // our debug tracing facility
  private Debug            debug        = new Debug();

  public static Oid NT_HOSTBASED_SERVICE_RFC2743;

  static
  {
    try
    {
      NT_HOSTBASED_SERVICE_RFC2743 = new Oid(decodeString(""));
    }
    catch (Exception e)
    {
      new Debug().out(5,
          decodeString("") + e);
    }
  }

  //
  // Method overrides from GSSName
  //

  public boolean equals(org.ietf.jgss.GSSName another)
      throws org.ietf.jgss.GSSException
  {
    if (this == another)
      return true;
    if (another == null)
      return false;

    // never equal to an anonymous name
    if (this.isAnonymous() || another.isAnonymous())
    {
      return false;
    }

    // compare by the key string
    return (another instanceof GSSNameImpl && toKeyString().equals(((GSSNameImpl)another).toKeyString()));
  }

  public boolean equals(Object another)
  {
    try
    {
      return equals((org.ietf.jgss.GSSName)another);
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public int hashCode()
  {
    return toKeyString().hashCode();
  }

  private String toKeyString()
  {
    String name = "";
    int size = mechNames.size();

    if (size > 0)
    {
      name += size + "";

      // Now, sort mechNames to get predictable result
      String[] mechElems = null;
      java.util.Vector vectorOfMechNames = null;
      vectorOfMechNames = new java.util.Vector(size);
      for (Enumeration e = mechNames.elements(); e.hasMoreElements();)
      {
        GSSNameSpi elem = (GSSNameSpi)e.nextElement();
        vectorOfMechNames.add(elem.getMechanism() +
                              decodeString("") + elem.getStringNameType() +
                              "" + elem.toString());
      }
      mechElems = (String[])vectorOfMechNames.toArray(new String[0]);
      Arrays.sort(mechElems);
      for (int i = 0; i < mechElems.length; i++)
      {
        name += "" + mechElems[i];
      }
    }
    else
    {
      if (nameType != null)
        name += nameType + "" + nameString;
      else
        name += "" + nameString;
    }
    return name;
  }

  public org.ietf.jgss.GSSName canonicalize(org.ietf.jgss.Oid mech)
      throws org.ietf.jgss.GSSException
  {
    if (mech == null)
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_MECH, 0,
          decodeString(""));

    // see if we have this mechanism
    GSSNameSpi elem = (GSSNameSpi)mechNames.get(mech);

    // if no element for this mechanism then create one and save it!
    if (elem == null)
    {
      debug.out(5,
                decodeString(""));
      //
      // construct a MechName for this mech
      //
      elem = createMechName(nameString, nameType, mech);
      mechNames.put(mech, elem);
      nameSpi = elem;
    }

    //
    // construct the GSSNameImpl and supply it with our MechName
    //
    return new GSSNameImpl(manager, elem);
  }

  public byte[] export()
      throws org.ietf.jgss.GSSException
  {
    if (!isMN())
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.NAME_NOT_MN, 0,
          decodeString(""));

    try
    {
      byte nameBytes[] = null;
      byte mechBytes[] = null;
      GSSNameSpi name = (GSSNameSpi)mechNames.elements().nextElement();

      // get the DER encoded mechanism Oid
      mechBytes = name.getMechanism().getDER();

      // grab the binary name from the mechanism
      nameBytes = name.export();

      //
      // calculate the export buffer and then export the name
      //
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      byte header[] = new byte[]{(byte)0x04,(byte)0x01};
      buffer.write(header, 0, header.length);
      buffer.write((mechBytes.length >>> 8) & 0xff);
      buffer.write((mechBytes.length >>> 0) & 0xff);
      buffer.write(mechBytes, 0, mechBytes.length);
      buffer.write((nameBytes.length >>> 24) & 0xff);
      buffer.write((nameBytes.length >>> 16) & 0xff);
      buffer.write((nameBytes.length >>> 8) & 0xff);
      buffer.write((nameBytes.length >>> 0) & 0xff);
      buffer.write(nameBytes, 0, nameBytes.length);

      return buffer.toByteArray();
    }
    catch (Exception e)
    {
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_NAME, 0,
          decodeString(""),
          new String[]{e.toString()});
    }
    return null;
  }

  public String toString()
  {
    if (nameSpi != null)
      return nameSpi.toString();
    else
      return nameString;
  }

  public org.ietf.jgss.Oid getStringNameType()
      throws org.ietf.jgss.GSSException
  {
    if (nameSpi != null)
      return nameSpi.getStringNameType();
    else
      return nameType;
  }

  public boolean isAnonymous()
  {
    if (nameSpi != null)
      return nameSpi.isAnonymousName();
    else if (nameType != null)
      return nameType.equals(org.ietf.jgss.GSSName.NT_ANONYMOUS);
    else
      return false;
  }

  public boolean isMN()
  {
    return mechNames.size() == 1;
  }

  public GSSNameSpi getMechName(org.ietf.jgss.Oid mech)
  {
    return (GSSNameSpi)mechNames.get(mech);
  }

  //
  // Package only constructors
  //

  /*
   *  It takes the name string and, for exported names, creates the
   *  underlying GSSNameSpi for the mechanism found in the token.
   */
  GSSNameImpl(GSSManagerImpl impl, String nameStr,
              org.ietf.jgss.Oid nameType)
      throws org.ietf.jgss.GSSException
  {
    // sanity check
    if (nameStr == null)
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_NAME, 0,
          decodeString(""));

    this.nameType = nameType;

    this.manager = impl;
    this.nameString = nameStr;

    // check name type to see if this is an external rep
    if (nameType != null && nameType.equals(GSSName.NT_EXPORT_NAME))
    {
      byte[] nameBytes = null;
      try
      {
        nameBytes = nameStr.getBytes(decodeString(""));
      }
      catch (Exception e)
      {
        nameBytes = nameStr.getBytes();
      }

      GSSNameSpi mechElem = parseExportedName(nameBytes);

      Oid mech = mechElem.getMechanism();
      // store the MechName
      mechNames.put(mech, mechElem);
      this.nameSpi = mechElem;
    }
  }

  GSSNameImpl(GSSManagerImpl impl, byte[] namebytes,
              org.ietf.jgss.Oid nameType)
      throws org.ietf.jgss.GSSException
  {
    // sanity check
    if (namebytes == null)
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_NAME, 0,
          decodeString(""));

    this.nameType = nameType;

    this.manager = impl;

    // check name type to see if this is an external rep
    if (nameType != null && nameType.equals(GSSName.NT_EXPORT_NAME))
    {
      GSSNameSpi mechElem = parseExportedName(namebytes);

      Oid mech = mechElem.getMechanism();
      this.nameString = mechElem.toString();
      // store the MechName
      mechNames.put(mech, mechElem);
      this.nameSpi = mechElem;
    }
    else
    {
      // decode with the named charset, falling back to the platform default
      try
      {
        this.nameString = new String(namebytes, decodeString(""));
      }
      catch (Exception e)
      {
        this.nameString = new String(namebytes);
      }
    }
  }

  GSSNameImpl(GSSManagerImpl manager, String name,
              org.ietf.jgss.Oid nameType,
              org.ietf.jgss.Oid mech)
      throws org.ietf.jgss.GSSException
  {
    // construct via primary constructor for char[] names
    this(manager, name, nameType);

    if (mech == null)
    {
      mech = defaultMech;
    }
    canonicalize(mech);
  }

  GSSNameImpl(GSSManagerImpl manager, byte[] name,
              org.ietf.jgss.Oid nameType,
              org.ietf.jgss.Oid mech)
      throws org.ietf.jgss.GSSException
  {
    // construct via primary constructor for byte[] names
    this(manager, name, nameType);

    if (mech == null)
    {
      mech = defaultMech;
    }
    canonicalize(mech);
  }

  private GSSNameSpi parseExportedName(byte[] bytes)
      throws org.ietf.jgss.GSSException
  {
    // parse the bytes into mech and name type
    int i = 0;
    if (bytes.length < 2)
    {
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_NAME, 0,
          decodeString(""),
          new Integer[]{new Integer(bytes.length)});
    }

    // make sure the bytes match what we expected
    if (bytes[0] != exportHeader[0] ||
        bytes[1] != exportHeader[1])
    {
      // output some kustom error info
      String isén = "" +
                       Integer.toHexString(bytes[0]) + "" +
                       Integer.toHexString(bytes[1]) +
                       "";
      String shouldBe = "" +
                       Integer.toHexString(exportHeader[0]) +
                       "" +
                       Integer.toHexString(exportHeader[1]) +
                       "";

      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_NAME, 0,
          decodeString(""),
          new String[]{isén, shouldBe});
    }
    i += 2;

    // decode out the mechanism
    int mLen = 0;
    byte mBytes[] = null;
    Oid mech = null;
    if (bytes.length < i+2)
    {
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_NAME, 0,
          decodeString(""),
          new Integer[]{new Integer(bytes.length)});
    }
    mLen = (((bytes[i] & 0xff) << 8) + ((bytes[i+1] & 0xff) << 0));
    i += 2;
    if (bytes.length < i+mLen)
    {
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_NAME, 0,
          decodeString(""),
          new Integer[]{new Integer(bytes.length)});
    }
    mBytes = new byte[mLen];
    // pull out the mechanism triplet
    System.arraycopy(bytes, i, mBytes, 0, mBytes.length);
    i += mLen;
    mech = new Oid(mBytes);

    // verify that the mechanism was decoded
    if (mech == null)
    {
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_MECH, 0,
          decodeString(""));
    }

    // decode out the name data
    int nLen = 0;
    byte nBytes[] = null;
    if (bytes.length < i+4)
    {
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_NAME, 0,
          decodeString(""),
          new Integer[]{new Integer(bytes.length)});
    }
    nLen = (((bytes[i] & 0xff) << 24) +
            ((bytes[i+1] & 0xff) << 16) +
            ((bytes[i+2] & 0xff) << 8) +
            ((bytes[i+3] & 0xff) << 0));
    i += 4;
    if (bytes.length < i+nLen)
    {
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_NAME, 0,
          decodeString(""),
          new Integer[]{new Integer(bytes.length)});
    }
    nBytes = new byte[nLen];
    // pull out the name bytes
    System.arraycopy(bytes, i, nBytes, 0, nLen);

    return importMechName(nBytes, mech);
  }

  private GSSNameSpi importMechName(byte[] export, Oid mech)
      throws org.ietf.jgss.GSSException
  {
    // ! IMPORTANT we call to the MANAGER and not the FACTORY
    // directly (the manager takes care of all our factory access)
    return this.manager.createNameSpi(export,
                                      GSSName.NT_EXPORT_NAME, mech);
  }

  private GSSNameSpi createMechName(String name, Oid nameType, Oid mech)
      throws org.ietf.jgss.GSSException
  {
    // ! IMPORTANT we call to the MANAGER and not the FACTORY
    // directly (the manager takes care of all our factory access)
    return this.manager.createNameSpi(name, nameType, mech);
  }

  /*
   *  This constructor builds a representation of a MechName instance.
   */
  //
  //////////////////////////////////////////////////////////
  // We do not call to the manager's createName() method  //
  // or we would encounter an unresolvable call cycle !!! //
  //////////////////////////////////////////////////////////
  GSSNameImpl(GSSManagerImpl manager, GSSNameSpi mechName)
  {
    this.manager = manager;

    // pull out the mechanism
    Oid mechType = mechName.getMechanism();
    // save it into our holding Hashtable
    mechNames.put(mechType, mechName);
    this.nameSpi = mechName;

    // load up our oid information using our mechname instance
    nameType = mechName.getStringNameType();
    nameString = mechName.toString();
  }

  // xor each character with a rotating five-value key
  private static String decodeString(String s)
  {
    char y[]=s.toCharArray();final int l=y.length;int x=0;
    do{y[x]^=((x%5)==4)?108:(
      ((x%5)==3)?34:(((x%5)==2)?120:(((x%5)==1)?21:25)));++x;}while(x<l);
    return new String(y);
  }
}
