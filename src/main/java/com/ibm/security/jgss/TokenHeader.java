package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class TokenHeader
{
	private static final byte ZERO_BYTE = (byte)0x0;
	private static final byte GSS_TOKEN_TAG = (byte)0x60;

	private Oid mechanism = null;
	private byte[] mechToken = null;
	private int mechTokenLen = 0;
	private int encodedLength = 0;
	private Debug debug = new Debug();

	public TokenHeader(byte[] token)
		throws GSSException
	{
		// Make sure there is something to parse
		if (token == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0x0, decodeText(""));
		
		parseToken(new ByteArrayInputStream(token), false);
	}

	public TokenHeader(byte[] token, boolean readToken)
		throws GSSException
	{
		// Make sure there is something to parse
		if (token == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0x0, decodeText(""));
		
		parseToken(new ByteArrayInputStream(token), readToken);
	}
	
	public TokenHeader(InputStream is) 
		throws GSSException
	{
		parseToken(is, false);
	}
	
	public TokenHeader(InputStream is, boolean readToken) 
		throws GSSException
	{
		parseToken(is, readToken);
	}

	// Used to construct a token to send
	public TokenHeader(Oid mech, byte[] token)
		throws GSSException
	{
		mechanism = mech;
		mechToken = token;
	}
	
	/**
	 * Writes the output stream, an asn1 encoding of this token header.
	 * @param os The OutputStream to write to.
	 * @exception org.ietf.jgss.GSSException with major code of FAILURE.
	 */

	public void asn1Encode(OutputStream os) 
		throws GSSException
	{

		// Make sure there is somewhere to write to
		if (os == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0x0, decodeText(""));

		byte[] token = asn1Encode();
		if (token != null)
		{
			try
			{
				encodedLength = token.length;
				os.write(token);
				os.flush();
			}	
			catch (Exception e)
			{
				I18NException.throwGSSException(GSSException.FAILURE, 0x0, decodeText(""), 
							new String[] { e.toString() });
			}
		}
	}

	public byte[] asn1Encode()
		throws GSSException
	{
		// Make sure there is something to encode
		if (mechanism == null)
			throw new GSSException(GSSException.FAILURE, 0x0, decodeText("")); 
		if (mechToken == null)
			throw new GSSException(GSSException.FAILURE, 0x0, decodeText("")); 
		
		try
		{
			byte[] oid = mechanism.getDER();
			debug.out(6, decodeText(""));
			debug.out(6, oid);
			debug.out(6, decodeText(""));
			debug.out(6, mechToken);

			// The token is encoded as a binary ASN.1 DER 
			// [Type, Length, Value] encoding, length being the length of both
			// the object identifier and mechanism token.
			byte[] tokenToEncode = new byte[oid.length + mechToken.length];
			System.arraycopy(oid, 0, tokenToEncode, 0, oid.length);
			System.arraycopy(mechToken, 0, tokenToEncode, oid.length, mechToken.length);
			
			DerOutputStream tmp = new DerOutputStream();
	   		tmp.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, ZERO_BYTE), tokenToEncode);
			byte[] token = tmp.toByteArray();
			debug.out(6, decodeText(""));
			debug.out(6, token);
			encodedLength = token.length;
			return token;
		}	
		catch (Exception e)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0x0, decodeText(""), 
							new String[] { e.toString() });
		}
		return null;
		
	}
	
	public Oid getMechanism()
	{
		return mechanism;
	}

	public int getMechTokenLen()
	{
		return mechTokenLen;
	}

	public byte[] getMechToken()
	{
		return mechToken;
	}

	// Length, in bytes, of entire GSS-API header encoding
	static int computeTokenLength(Oid mech, int mechTokenLen)
		throws GSSException
	{
		int maxLen = mech.getDER().length + mechTokenLen;
		return maxLen + derLengthFieldSize(maxLen) + 1;
	}

	private static int derLengthFieldSize(int contentLength)
	{
		if (contentLength < 128)
			return 1;
		else if (contentLength < 256)
			return 2;
		else if (contentLength < 65536)
			return 3;
		else if (contentLength < 16777216)
			return 4;
		else
			return 5;
	}

	private void parseMechanismHeader(InputStream is) throws GSSException
	{
		if (is == null)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0x0, decodeText(""));

		byte[] oid = null;
		try
		{
			// The entire token is encoded as a binary ASN.1 DER 
			// [Type, Length, Value] encoding, length being the length of both
			// the object identifier and mechanism token.
			byte tokenType = (byte)is.read();
			if (tokenType != GSS_TOKEN_TAG)
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0x0, decodeText(""), 
									new String[] { Byte.toString(tokenType) });

			int tokenLen = readDerLength(is);
			debug.out(10, decodeText("") + tokenLen);
			
			DerValue oidValue = new DerValue(is);
			oid = oidValue.toByteArray();
			mechanism = new Oid(oid);
			debug.out(10, decodeText("") + mechanism);
			
			mechTokenLen = tokenLen - oid.length;
			debug.out(10, decodeText("") + mechTokenLen);
		}
		catch (GSSException gsse)
		{
			throw gsse;
		}	
		catch (Exception e)
		{
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0x0, decodeText(""), 
					new String[] { e.toString() });
		}

	}

	private void readTokenBytes(InputStream is)
		throws GSSException
	{
		int tokenBytesLen = -1;
		if (mechTokenLen < 0)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0x0, decodeText(""), 
								new Integer[] { new Integer(mechTokenLen), new Integer(tokenBytesLen) } );
		try
		{
			// Read in pieces so that the buffer only grows with data actually received
			int chunkLen = Math.min(mechTokenLen, 8192);
			byte[] chunk = new byte[chunkLen];
			ByteArrayOutputStream received = new ByteArrayOutputStream(chunkLen);
			int total = 0;
			while (total < mechTokenLen)
			{
				int n = is.read(chunk, 0, Math.min(chunkLen, mechTokenLen - total));
				if (n < 0)
					break;
				received.write(chunk, 0, n);
				total += n;
			}
			tokenBytesLen = (total == 0 && mechTokenLen > 0) ? -1 : total;
			mechToken = received.toByteArray();
		}	
		catch (Exception e)
		{
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0x0, decodeText(""), 
							new String[] { e.toString() });
		}
		if (tokenBytesLen != mechTokenLen) 
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0x0, decodeText(""), 
								new Integer[] { new Integer(mechTokenLen), new Integer(tokenBytesLen) } );
		debug.out(6, decodeText(""));
		debug.out(6, mechToken);
	}

	private void parseToken(InputStream is, boolean readToken)
		throws GSSException
	{
		parseMechanismHeader(is);
		if (readToken)
			readTokenBytes(is);
	}	

	// Really only examine a value's tag for a particular zero-indexed, low-numbered tag.
	// Usually, the context specific bit is part of the integer tag. Need to mask off
	private boolean tagMatches(DerValue val, byte expectedTag)
	{
		return ((val.getTag() & 0x1F) == expectedTag);
	}

	// Convenience function providing a much friendlier API
	private int readDerLength(InputStream is)
		throws GSSException
	{
		try
		{
			int byteVal = is.read();
			return readLengthValue(byteVal, is);
		}	
		catch (GSSException gsse)
		{
			throw gsse;
		}
		catch (Exception e)
		{
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0x0, decodeText(""), 
								new String[] { e.toString() });
		}
		return -1;
	}
	
	private int readLengthValue(int lenByte, InputStream is)
		throws GSSException
	{	
		int result = -1;
		
		// This is acutally a lengt value
		// Many lengths fall between 0 - 127
		if ((lenByte & 0x80) == 0) 
		{
			result = lenByte;
		} 
		else 
		{
			// An indefinite length is reported as -1
			lenByte &= 0x7f;
			if (lenByte == 0) 
			{
				return -1;
			} 
			else if (lenByte < 0 || lenByte > 4) 
			{
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0x0, decodeText(""), 
									new Integer[] { new Integer(lenByte) } );
			}
			try		
			{				
				result = 0;
				while (lenByte > 0) 
				{
					result = (result << 8) + (0xFF & is.read());
					lenByte--;
				}
			}
			catch (Exception e)
			{
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0x0, decodeText(""), 
							new String[] { e.toString() });
			}
			if (result < 0)
			{
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0x0, decodeText(""), 
									new Integer[] { new Integer(result) } );
			}
		}	
		return result;
	}

	public int getEncodedLength()
	{
		return encodedLength;
	}

    private static String decodeText(String text)
    {
        char[] raw = text.toCharArray();
        int i = 0;
        int len = raw.length;

        do {
            raw[i] ^= ((i % 5) == 0 ?  0x08 : ((i % 5) == 1 ? 0x04 : ((i % 5) == 2 ? 0x71 : ((i % 5) == 3 ? 0x25 : 0x5A))));
            i++;
        } while(i < len);

        return new String(raw);
    }

}
